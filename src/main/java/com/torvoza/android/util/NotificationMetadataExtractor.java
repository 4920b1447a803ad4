/*
 * Finds the text colors the platform uses for notification titles and body text. It builds a
 * notification with known placeholder strings, inflates its content view and searches that view
 * for those strings. Both getters trigger this lookup lazily and then return the cached ints.
 */
package com.torvoza.android.util;

import android.app.Notification;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NotificationMetadataExtractor {


	public static int getTitleColor() {
		init();
		return titleColor;
	}


	public static int getTextColor() {
		init();
		return textColor;
	}


	/**
	 * Double-checked flag: once isInit is true, later calls skip the lock; isInit is set only
	 * after initSync has finished.
	 */
	private static void init() {
		if (!isInit) {
			synchronized (isInit) {
				if (!isInit) {
					initSync();
					isInit = true;
				}
			}
		}
	}


	// Inflates a default notification layout to read the system title and text colors.
	private static void initSync() {
		// The placeholder title and text let Recurser identify the matching TextViews purely by
		// their displayed string.
		final Notification.Builder ntf = new Notification.Builder(com.torvoza.android.Application.get())
				.setContentTitle(TITLE).setContentText(TEXT);

		final LinearLayout group = new LinearLayout(com.torvoza.android.Application.get());
		final ViewGroup event = (ViewGroup) ntf.createContentView().apply(com.torvoza.android.Application.get(), group);

		final Recurser recurser = new Recurser(TITLE);
		recurser.recurseGroup(event);
		// If no TextView matches, the field keeps its initial android.R.color identifier.
		if (recurser.color != null)
			titleColor = recurser.color;

		final Recurser recurser1 = new Recurser(TEXT);
		recurser1.recurseGroup(event);
		if (recurser1.color != null)
			textColor = recurser1.color;

		group.removeAllViews();
	}


	private static class Recurser {

		private final String text;
		private Integer color;


		private Recurser(String text) {
			this.text = text;
		}

		/**
		 * Depth-first search that stops at the first TextView whose text equals the target and
		 * stores the default color of its color state list. It returns true once found, so the
		 * callers further up the tree stop as well.
		 */
		private boolean recurseGroup(ViewGroup gp) {
			final int count = gp.getChildCount();
			for (int i = 0; i < count; i++) {
				if (null != gp.getChildAt(i) && gp.getChildAt(i) instanceof TextView) {
					final TextView text = (TextView) gp.getChildAt(i);
					final String szText = text.getText().toString();
					if (this.text.equals(szText)) {
						color = text.getTextColors().getDefaultColor();
						return true;
					}
				} else if (null != gp.getChildAt(i)
						&& gp.getChildAt(i) instanceof ViewGroup
						&& recurseGroup((ViewGroup) gp.getChildAt(i)))
					return true;
			}
			return false;
		}
	}

	private static final String TITLE = "Title";
	private static final String TEXT = "Text";

	private static Boolean isInit = false;

	private static int titleColor = android.R.color.primary_text_dark;
	private static int textColor = android.R.color.secondary_text_dark;
}
