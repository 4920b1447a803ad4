/*
 * Loads, downsamples, scales, crops and saves bitmaps for thumbnails and previews. loadBitmap
 * routes by the file name's MIME type: images are decoded through loadFromImageStream with a
 * power-of-two sample size sized to the smaller of the screen and the requested resolution, and
 * videos get a system frame thumbnail that scale then shrinks. convertToThumbnail chains scale and
 * cropToSquare, while convertToPreview uses scale alone. The display size is read once and kept in
 * static fields.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.WindowManager;

import info.fastpace.utils.Factory;
import info.fastpace.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ImageUtils {
	
	public static final int TN_MIN_RES = 160;
	public static final int PV_MIN_RES = 1024;
	/**
	 * Passed as the resolution to mean no limit: loadFromImageStream then caps only by the display
	 * size, and loadBitmap skips scaling video frames.
	 */
	public static final int NO_RES = Integer.MAX_VALUE;
	
	
	private static Double displayWidth;
	private static Double displayHeight;
	
	/**
	 * Writes b as a JPEG at quality 100; a false return from compress becomes an exception, and
	 * the stream is closed on every path.
	 */
	public static void save(Bitmap b, File f) throws FileNotFoundException, Exception {
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(f);
	        if(!b.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
	        	throw new Exception("Error comparessing to thumbnail");
	        }
		} finally {
			IOUtils.closeQuietly(outStream);
		}
	}
	
	/**
	 * The factory must return a fresh stream on each call, since the first one is spent reading
	 * only the bounds and a second is opened for the real decode. Returns null when the factory
	 * yields null, and throws when the bounds or the decode fail.
	 */
	public static Bitmap loadFromImageStream(Factory<InputStream> factory, int minRes) {
		Bitmap bitmap = null;
		
		// Each target is capped by the display, so a large minRes still stops at screen size.
		double height = Math.min(getDisplayHeight(), minRes);
		double width = Math.min(getDisplayWidth(), minRes);
		
		InputStream is = factory.create();
		if (is == null) return bitmap;
		try {				
			is = new BufferedInputStream(is, 8192);
			
			// Calculate inSampleSize
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
		    
		    int bHeight = options.outHeight;
		    int bWidth = options.outWidth;
		    if(bHeight != -1 && bWidth != -1) {
		    	
		    	double hRatio = bHeight / height;
		    	double wRatio = bWidth / width;
		    	// The larger of the two ratios decides the power-of-two sample size.
		    	double sRatio = Math.max(hRatio, wRatio);
		    	int sampleSize = (int) Math.ceil(Math.log(sRatio));
		    	int inSampleSize = (int) Math.pow(2, sampleSize);	
		    	if(inSampleSize > 1) 
		    		Log.d("Found image ratio bigger than one("+inSampleSize+"). Scaling down to fit screen resolution.");
		    	IOUtils.closeQuietly(is);
		    	is = factory.create();
		    	if (is == null) return bitmap;
		    	try {
		    		try {
		    			
		    			is = new BufferedInputStream(is, 8192);
		    			options = new BitmapFactory.Options();
		    			options.inPurgeable = true;
		    			options.inInputShareable = true;
		    			options.inSampleSize = inSampleSize;
		    			bitmap = BitmapFactory.decodeStream(is, null, options);
		    		} catch(OutOfMemoryError e) {
		    			System.gc();
		    			throw e;
		    		}
		    	    if (bitmap == null) throw new RuntimeException("Error decoding bitmap"); 
				} finally {
					IOUtils.closeQuietly(is);
				}
		    } else {
		    	throw new RuntimeException("Error decoding bitmap");
		    }
		} finally {
			IOUtils.closeQuietly(is);
		}
		return bitmap;		
	}
	
	//TODO: Doesn't handle rotation
	private static double getDisplayHeight() {
		// Read once from the default display and kept for every later call.
		if(displayHeight == null) {
			WindowManager windowManager = (WindowManager) Application.get().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			displayHeight = (double)display.getHeight();
		}
		return displayHeight;
	}

	//TODO: Doesn't handle rotation
	private static double getDisplayWidth() {
		if(displayWidth == null) {
			WindowManager windowManager = (WindowManager) Application.get().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			displayWidth = (double)display.getWidth();
		}
		return displayWidth;
	}
	
	/**
	 * Shrinks b so its shorter side equals minRes, keeping the aspect ratio; a bitmap whose
	 * shorter side is already at most minRes is returned as is. Example: 2000 high by 3000 wide
	 * with minRes 1024 gives ratio 0.667 and a first height of 682, below the width, so height
	 * becomes 1024 and width 1536.
	 */
	public static Bitmap scale(Bitmap b,int minRes) throws Exception {
        int height = b.getHeight();
        int width = b.getWidth();
        if(Math.min(height, width) > minRes) {
        	double ratio = (double) height / (double) width;
        	int baseWidth = minRes;
        	int baseHeight = (int) (baseWidth * ratio);
        	
        	if(baseHeight < baseWidth) {
        		baseHeight = minRes;
        		baseWidth = (int) (baseHeight * (1/ratio));        		
        	}
        	
        	try {
        		b = Bitmap.createScaledBitmap(b, baseWidth, baseHeight, false);
        	} catch(OutOfMemoryError e) {
        		System.gc();
				Log.d("Out of memory caught an GC invoked.");
	    		throw e;
        	}        	
        }		
        return b;
	}
	
	/**
	 * Centre crop to the shorter side; 1536 by 1024 gives a 1024 square starting at x 256, y 0.
	 */
	public static Bitmap cropToSquare(Bitmap b) {
		int baseDim = Math.min(b.getHeight(), b.getWidth());
        int baseX = (b.getWidth() - baseDim)/2;
        int baseY = (b.getHeight() - baseDim)/2;
        return Bitmap.createBitmap(b, baseX, baseY, baseDim, baseDim);        
	}
	
	public static Bitmap convertToThumbnail(Bitmap b) throws Exception {
		Bitmap tn = null;
		List<Bitmap> cleanList = new LinkedList<Bitmap>();
		

		try {			
			tn = scale(b,TN_MIN_RES);
			// Only a bitmap that scale newly made is queued for recycling; the caller's b is left
			// alone.
			if(tn != b) cleanList.add(tn);
			
			tn = cropToSquare(tn);
			
			return tn;
		} finally {
			for(Bitmap bRecycle: cleanList) {
				bRecycle.recycle();
			}
		}
	}
	
	public static Bitmap convertToPreview(Bitmap b) throws Exception {
		return scale(b,PV_MIN_RES);
	}
	
	public static Bitmap loadBitmap(File file, int minRes) throws Exception {
		MimeType simpleMimeType = MimeType.getMimeTypeFromFilename(file.getName());
		if (simpleMimeType.isImage()) {
			return loadFromImageFile(file,minRes);
		}
		if (simpleMimeType.isVideo()) {
			Bitmap b = loadFromVideoFile(file);
			if(minRes == NO_RES) return b; 
			Bitmap scaled = null;
			try {
				scaled = scale(b,minRes);
				return scaled;
			} finally {
				// Frees the video frame when scale returned a new bitmap, so only the result stays
				// alive.
				if(scaled != b) b.recycle();
			}
		}
		throw new Exception("Trying to load image from a non video/image file");
	}	
		
	private static Bitmap loadFromVideoFile(File file) throws Exception {
		Bitmap tn = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), Images.Thumbnails.MINI_KIND);
		if (tn == null) throw new Exception("Cannot create bitmap from video file: " + file.getAbsolutePath());
		return tn;
	}
	
	/**
	 * Each factory call opens a new FileInputStream, and a missing file surfaces as a
	 * RuntimeException.
	 */
	public static Bitmap loadFromImageFile(final File imageFile,int maxRes) {
		
		return loadFromImageStream(new Factory<InputStream>() {
			
			@Override
			public InputStream create() {
				try {
					return new FileInputStream(imageFile);
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}, maxRes);
	}
	
	
}
