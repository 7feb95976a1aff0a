/*
 * Wraps one SharedPreferences store, either the app default or a named private one, with typed
 * save and get helpers that each commit at once. A null Long or Integer is stored as -1, and the
 * getters also return -1 for a missing key, so the two cases read back the same. Sets are stored
 * as one comma-joined string and parsed back by splitting on commas.
 */
package com.gartavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Preferences {

	private Context context;
	private SharedPreferences preferences;

	public Preferences(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Create preference with default access mode
	 * 
	 * @param context
	 * @param preference
	 *            Preference name
	 */
	public Preferences(Context context, String preference) {
		this.context = context;
		preferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
	}

	public void save(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void save(String key, Long value) {
		if (value == null) {
			value = -1L;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Joins elements with commas using each element's string form, in set iteration order, so {3,
	 * 7} may be saved as "3,7". A null or empty set saves a null string, which removes the key.
	 */
	public void save(String key, Set<? extends Serializable> set) {
		if (set == null) {
			save(key, (String) null);
		} else {
			StringBuilder sb = null;
			for (Serializable s : set) {
				if (sb == null) {
					sb = new StringBuilder();
					sb.append(s);
				} else {
					sb.append(",").append(s);
				}
			}
			if (sb != null) {
				save(key, sb.toString());
			} else {
				save(key, (String) null);
			}
		}
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Returns null when the key is absent or when any piece fails to parse. For example "3,x"
	 * gives null, while "3,7" gives {3, 7}.
	 */
	public Set<Long> getLongSet(String key) {
		String string = preferences.getString(key, null);
		if (string == null) {
			return null;
		}
		try {
			String[] array = string.split(",");
			Set<Long> set = new HashSet<Long>(array.length);
			for (String element : array) {
				set.add(Long.parseLong(element));
			}

			return set;
		} catch (Exception e) {
			return null;
		}
	}

	public Set<Integer> getIntSet(String key) {
		String string = preferences.getString(key, null);
		if (string == null) {
			return null;
		}
		try {
			String[] array = string.split(",");
			Set<Integer> set = new HashSet<Integer>(array.length);
			for (String element : array) {
				set.add(Integer.parseInt(element));
			}

			return set;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A missing key yields -1, the same value that save stores for a null Long.
	 */
	public Long getLong(String key) {
		return preferences.getLong(key, -1);
	}

	public void save(String key, boolean flag) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, flag);
		editor.commit();
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void save(String key, Integer value) {
		if (value == null) {
			value = -1;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public int getInt(String key) {
		return preferences.getInt(key, -1);
	}

	public void saveTime(String key) {
		SharedPreferences.Editor editor = preferences.edit();
		Date date = new Date();
		editor.putLong(key, date.getTime());
		editor.commit();
	}

	/**
	 * True when no time was saved (read as -1) or when more than period milliseconds have passed
	 * since saveTime. For example, saved at 1000, now 5000 and period 3000 gives 4000 > 3000, so
	 * true.
	 */
	public boolean isOld(String key, long period) {
		long timestamp = preferences.getLong(key, -1);
		return ((timestamp < 0) || new Date().getTime() - timestamp > period);
	}

	public void clear() {
		preferences.edit().clear().commit();
	}
}
