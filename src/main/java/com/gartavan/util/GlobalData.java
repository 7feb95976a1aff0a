/*
 * Process-wide singleton holding named int values in a map. Every access is synchronized on the
 * single instance, so a put on one thread is seen by gets on others.
 */
package com.gartavan.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the whole process while it lives.
 */
public class GlobalData {

	private static GlobalData instance;

	private Map<String, Integer> ints = new HashMap<String, Integer>();

	private GlobalData() {
	}

	public static synchronized GlobalData getInstance() {
		if (instance == null) {
			instance = new GlobalData();
		}
		return instance;
	}

	public synchronized void putInt(String key, int value) {
		ints.put(key, value);
	}

	/**
	 * A missing key reads as -1, as in Preferences.getInt.
	 */
	public synchronized int getInt(String key) {
		Integer value = ints.get(key);
		// A stored -1 cannot be told apart from a missing key.
		return value == null ? -1 : value;
	}
}
