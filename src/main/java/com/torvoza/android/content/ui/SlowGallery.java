package com.torvoza.android.content.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.GalleryTouch;

/**
 * Full-screen image gallery that moves one image per fling, however fast the swipe. Touches go to
 * the zoomable image inside each page.
 */
public class SlowGallery extends GalleryTouch {

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A finger moving right shows the previous image, as the arrow keys do.
		final boolean toPrevious = e1 != null ? e2.getX() > e1.getX() : velocityX > 0;
		final int keyCode = toPrevious ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}

	@Override
	protected int getImageViewTouchId() {
		return com.bezeq.cloud.android.R.id.full_list_item_image;
	}
}
