// Stand-in for Capacitor's PluginCall: one call from the web layer, answered through the WebView.
package com.getcapacitor;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public class PluginCall {
	private final WebView webView;
	private final String callbackId;
	private final JSONObject options;

	PluginCall(WebView webView, String callbackId, JSONObject options) {
		this.webView = webView;
		this.callbackId = callbackId;
		this.options = options;
	}

	public String getString(String key) {
		Object value = options.opt(key);
		return value instanceof String ? (String) value : null;
	}

	public void resolve(JSObject data) {
		// Unlike Capacitor's, this answer omits pluginId and methodName.
		String js = "window.Capacitor.fromNative({\"callbackId\":" + JSONObject.quote(callbackId)
			+ ",\"success\":true,\"data\":" + data + "})";
		Log.d("Capacitor", "Return to JS: " + js);
		webView.post(() -> webView.evaluateJavascript(js, null));
	}
}
