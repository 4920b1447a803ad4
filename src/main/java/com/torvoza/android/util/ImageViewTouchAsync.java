/*
 * Zoomable image view that takes the same Helper tasks as ImageViewAsyncNew, with the same binding
 * rules: an equal helper is ignored, the previous one is cancelled, and the new one is given this
 * view and run.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.util.AttributeSet;

import com.torvoza.android.util.ImageViewAsyncNew.Helper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

public class ImageViewTouchAsync extends ImageViewTouch {

	private volatile Helper<?> helper;
	
	public ImageViewTouchAsync(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scale 1 is the fitted image, as SimpleImageViewer's zoomTo(1, 50) and getScale() > 1f expect.
		setDisplayType(DisplayType.FIT_TO_SCREEN);
	}

	public ImageViewTouchAsync(Context context) {
		super(context);
		setDisplayType(DisplayType.FIT_TO_SCREEN);
	}
	
	public void setData(Helper<?> helper) {
		if (this.helper != null) {
			if (this.helper.equals(helper)) return;
			this.helper.cancel();
		}
		
		this.helper = helper;
		if (this.helper != null) {
			this.helper.setImageView(this);
			this.helper.run();
		}
	}
	
	public Helper<?> getHelper() {
		return helper;
	}
}
