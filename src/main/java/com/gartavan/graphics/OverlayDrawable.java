/*
 * Wraps one drawable resource in a single-layer LayerDrawable. It tints that drawable with the
 * default color of the overlay color list, read from the style that a theme attribute points to;
 * SRC_ATOP keeps the tint to the drawable's own pixels.
 */
package com.gartavan.graphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.gartavan.R;
import com.gartavan.util.StyleUtils;

public class OverlayDrawable extends LayerDrawable {
	
	private Context context;
	private ColorStateList colorOverlay;
	
	public OverlayDrawable(int drawable, int style, Context context) {
		super(new Drawable[] { context.getResources().getDrawable(drawable) });
		this.context = context;
		TypedArray ta = StyleUtils.obtainStyledAttrsFromThemeAttr(context, style, R.styleable.Photon);
		if (ta != null) {
			this.colorOverlay = ta.getColorStateList(R.styleable.Photon_overlayColor);
			ta.recycle();
		}
		// When no style resolves or the attribute is absent, no color filter is set and the
		// drawable keeps its own colors.
		if (colorOverlay != null) {
			int color = colorOverlay.getDefaultColor();
	        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

    @Override
    public boolean isStateful() {
        return true;
    }
	
}
