/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: only the members the
 * app calls. Screen starts and stops go to the log through Tracker; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;
	private static Tracker tracker;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public static synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}

	/**
	 * The context is ignored here; the real EasyTracker keeps it to read its analytics settings.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		getTracker().log("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		getTracker().log("stop " + activity.getClass().getSimpleName());
	}
}
