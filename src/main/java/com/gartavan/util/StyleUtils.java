/*
 * Reads the values of a style that is named indirectly through a theme attribute; the caller owns
 * the returned TypedArray and should recycle it.
 */
package com.gartavan.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class StyleUtils {

	/**
	 * Resolves themeAttr to a style in the context's theme and returns that style's values for
	 * attrs; null when the theme does not set themeAttr.
	 */
	public static TypedArray obtainStyledAttrsFromThemeAttr(Context context, int themeAttr, int[] attrs) {
		TypedValue value = new TypedValue();
		// A theme attribute holding a plain value rather than a reference resolves with resourceId
		// 0, so it has no style to read.
		if (!context.getTheme().resolveAttribute(themeAttr, value, true) || value.resourceId == 0) {
			return null;
		}
		return context.obtainStyledAttributes(value.resourceId, attrs);
	}
}
