// Stand-in for Capacitor's BridgeActivity: a WebView through whose JavaScript interface the web
// layer calls the registered plugins' @PluginMethod methods.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
	private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
	private final Map<String, Plugin> plugins = new HashMap<>();
	private WebView webView;

	public void registerPlugin(Class<? extends Plugin> pluginClass) {
		pluginClasses.add(pluginClass);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		for (Class<? extends Plugin> pluginClass : pluginClasses) {
			try {
				Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
				plugin.context = this;
				plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		webView.addJavascriptInterface(this, "androidBridge");
	}

	/** The web layer's call: {"pluginId", "methodName", "options", "callbackId"} as JSON. */
	@JavascriptInterface
	public void postMessage(String message) {
		try {
			JSONObject m = new JSONObject(message);
			Plugin plugin = plugins.get(m.getString("pluginId"));
			Method method = plugin.getClass().getMethod(m.getString("methodName"), PluginCall.class);
			if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
			// Unlike Capacitor, which runs plugin methods on its own background thread, this stub
			// calls the method on the calling thread.
			method.invoke(plugin, new PluginCall(webView, m.getString("callbackId"), m.getJSONObject("options")));
		} catch (Exception e) {
			Log.e("Capacitor", "Cannot call " + message, e);
		}
	}
}
