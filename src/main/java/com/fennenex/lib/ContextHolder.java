/*
 * Keeps static references to an Activity, a Context and a Service that callers set, so other code
 * can reach a Context without being passed one.
 */
package com.fennenex.lib;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;

public class ContextHolder {
	private static Activity activity;
	private static Context context;
	private static Service service;

	/**
	 * Prefers the activity, then the plain context, then the service; returns null if none of the
	 * three was set.
	 */
	public static Context getContext() {
		if (activity != null)
			return activity;
		else if (context != null)
			return context;
		else
			return service;
	}

	public static boolean hasHardwareKeyboard() {
		if (activity != null)
			return (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
		return false;
	}

	public static void setActivity(Activity act) {
		activity = act;
	}

	public static void setContext(Context con) {
		context = con;
	}

	public static void setService(Service serv) {
		service = serv;
	}
}
