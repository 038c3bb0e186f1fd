// Stand-in for Capacitor's Plugin: the bridge hands each plugin its activity.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
	Context context;

	public Context getContext() {
		return context;
	}
}
