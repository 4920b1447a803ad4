/*
 * ImageView that shows a bitmap loaded in the background by a Helper task bound to it. setData
 * cancels the previous helper, attaches the view to the new one and runs it; the helper creates a
 * Loader, watches it, and on success posts the bitmap through Application.runOnUiThread. Helpers
 * compare equal by class and data, which lets setData skip rebinding the same item, and the cancel
 * check in the posted code keeps a replaced helper from overwriting the view.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Loader;
import info.fastpace.utils.Observer;

public class ImageViewAsyncNew extends ImageView {
		
	private volatile Helper<?> helper;
	
	public ImageViewAsyncNew(Context context) {
		super(context);
	}
	
	public ImageViewAsyncNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageViewAsyncNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Null clears the binding after cancelling the old helper; an equal helper keeps the running
	 * one and the new instance is dropped.
	 */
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
	
	public static abstract class Helper<D> extends CancelableTask {
		
		private Loader<Bitmap> loader;
		
		private final D data;
		private volatile ImageView imageView;
		
		public Helper(D data) {
			super(false);
			
			this.data = data;
		}
		
		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		protected void runImpl() throws Exception {
			if (isCanceled()) return;
			
			loader = createLoader();
			// The observer is added before runNow so it is already listening when the loader
			// starts sending updates.
			loader.addObserver(new Observer<CancelableTask>() {
	
				@Override
				public void update(CancelableTask arg) {
					// Ignores unfinished updates and cancelled loaders; a success without a bitmap
					// counts as a failure.
					if (loader.isDone() && !loader.isCanceled()) {
						if (loader.getError() != null) {
							markFailure(loader.getError());
						} else if (loader.isSuccessful()) {
							final Bitmap bitmap = loader.getResult();
							if (bitmap == null) {
								markFailure(new Exception("Bitmap null"));	
							} else {
								Application.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (!isCanceled()) {
											getImageView().setImageBitmap(bitmap);
											markSuccess();
										}
									}
								});
								
							}
						} 
					}
				}
				
			});
			runNow(loader);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((data == null) ? 0 : data.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Helper<?> other = (Helper<?>) obj;
			if (data == null) {
				if (other.data != null)
					return false;
			} else if (!data.equals(other.data))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return "Helper, Data: " + data  + ", Instance: " + super.toString();
		}
		
		protected abstract Loader<Bitmap> createLoader();
		
		public D getData() {
			return data;
		}
		
		public ImageView getImageView() {
			return imageView;
		}
	}
}
