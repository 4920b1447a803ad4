// Stand-in for com.slidingmenu.lib.SlidingMenu of the SlidingMenu library, which no registry serves: a menu
// panel beside the activity's content. attachToActivity moves the window's content into this view, setMenu
// fills the panel, showMenu slides the content right to uncover the panel and showContent slides it back.
// The touch mode, shadow and fade settings are accepted and not used; a tap on the strip of content left
// beside the open menu closes it.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenedListener {
		/** Called once the menu has finished opening. */
		void onOpened();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	// Width of the content left in view beside the open menu.
	private int behindOffset;
	private boolean menuShowing;
	// 0 with the content in place, 1 with the menu fully open; slide is the animation under way.
	private float openFraction;
	private ValueAnimator slide;
	private OnOpenedListener onOpenedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
	}

	/** SLIDING_WINDOW: the window's whole content, action bar included, slides. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		above.addView(content);
		decor.addView(this);
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (menuShowing) return;
		menuShowing = true;
		behind.setVisibility(VISIBLE);
		slideTo(1f, new Runnable() {
			@Override
			public void run() {
				if (onOpenedListener != null) onOpenedListener.onOpened();
			}
		});
	}

	public void showContent() {
		if (!menuShowing) return;
		menuShowing = false;
		slideTo(0f, new Runnable() {
			@Override
			public void run() {
				behind.setVisibility(INVISIBLE);
			}
		});
	}

	/**
	 * Slides the content to the given open fraction. A newer slide replaces this one before it ends,
	 * and then endAction does not run.
	 */
	private void slideTo(float fraction, final Runnable endAction) {
		final ValueAnimator animator = ValueAnimator.ofFloat(openFraction, fraction);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				openFraction = (Float) animation.getAnimatedValue();
				above.setTranslationX(openFraction * menuWidth());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (slide != animator) return;
				slide = null;
				endAction.run();
			}
		});
		ValueAnimator previous = slide;
		slide = animator;
		if (previous != null) previous.cancel();
		animator.start();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Also places a menu opened before the first layout, when the width was still 0.
		above.setTranslationX(openFraction * menuWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return menuShowing && event.getX() >= above.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_UP
				&& event.getX() >= above.getTranslationX()) {
			showContent();
		}
		return menuShowing;
	}
}
