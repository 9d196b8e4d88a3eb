package com.fennenex.lib;

import android.app.Activity;

import java.util.Vector;

public class ActivityLifecycle {

	/**
	 * The app's open activities: each registers in onCreate and unregisters in onDestroy, so
	 * settings such as the status bar can be applied to all of them.
	 */
	public static class ActivityRegistry {
		private static final Vector<Activity> activities = new Vector<Activity>();

		public static void register(Activity activity) {
			// Registering twice is harmless, because an activity is held at most once.
			if (!activities.contains(activity)) {
				activities.add(activity);
			}
		}

		public static void unregister(Activity activity) {
			activities.remove(activity);
		}

		public static Vector<Activity> getActivities() {
			// This returns the live list rather than a copy, so callers see later registrations.
			return activities;
		}
	}
}
