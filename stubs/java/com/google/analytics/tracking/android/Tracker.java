/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: each event is written to
 * the log under the tag "Analytics" instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public static final String TAG = "Analytics";

	public void sendEvent(String category, String action, String label, Long value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	void log(String message) {
		Log.i(TAG, message);
	}
}
