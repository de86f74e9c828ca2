/*
 * Static bitmap helpers for the reader. One helper scales a bitmap into a new ARGB_8888 bitmap,
 * with an optional blur margin and shadow. The others decode one or two page images from file
 * paths into a single side-by-side RGB_565 bitmap. createScaledBitmap builds a scale matrix,
 * borrowing one cached Matrix shared across threads, and hands it to createBitmap.
 * loadScaledMultiBitmap first reads only the image bounds through ContentReader to pick a sample
 * size, while the public loadMultiBitmap uses a sample size of 1; both end in the private
 * loadMultiBitmap.
 */
package com.bn.nook.reader.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	
	private ImageUtils() {
		// prevent instantiation
	}

	
	private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * One-slot Matrix pool. A caller takes the matrix and nulls this field under the Bitmap.class
	 * lock, so two threads never share one instance, then puts it back when done.
	 */
	private static volatile Matrix sScaleMatrix;
	
	/**
	 * Decoded once at class initialisation from the activity's resources, so
	 * ReaderApplication.getActivity() must return an activity before this class is first used;
	 * every null-source call gets this same instance.
	 */
	private static Bitmap sDefaultBitmap = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(), 
			R.drawable.loading_icon);

	
	private static final String TAG = ImageUtils.class.getSimpleName();
	
	/**
	 * Scales the whole source to exactly width x height, plus any blur margin that createBitmap
	 * adds, with a separate factor per axis, so the aspect ratio is not kept. Example: a 100x200
	 * source asked for 50x50 gets 0.5 by 0.25.
	 */
	public static Bitmap createScaledBitmap(Bitmap source, int width, int height,
			float blurRadius, boolean shadowInner, Paint shadowPaint) {
		if (source == null) {
			return sDefaultBitmap;
		}
		
		Matrix m;
        synchronized (Bitmap.class) {
            // small pool of just 1 matrix
            m = sScaleMatrix;
            sScaleMatrix = null;
        }
        
        if (m == null) {
            m = new Matrix();
        }

        
        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();
        float scalex = width / (float)sourceWidth;
        float scaley = height / (float)sourceHeight;

        m.setScale(scalex, scaley);
        final Bitmap b = createBitmap(source, 0, 0, sourceWidth, sourceHeight, m,
        		blurRadius, shadowInner, shadowPaint);

        synchronized (Bitmap.class) {
            sScaleMatrix = m;
        }
        return b;
	}
	
	public final static Bitmap loadMultiBitmap(String leftUrlStr, String rightUrlStr, boolean isCenterHorizontalImage) {
		return loadMultiBitmap(leftUrlStr, rightUrlStr, isCenterHorizontalImage, 1);
	}
	
	/**
	 * Decodes a file path directly, not through ContentReader, using 2-byte RGB_565 pixels with no
	 * alpha. inSampleSize divides each dimension, and BitmapFactory applies it as a power of two.
	 * Returns null when the file can't be decoded.
	 */
	public final static Bitmap loadScaledBitmapFromStream(String leftUrlStr, int scale) {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inSampleSize = scale;
			
			return BitmapFactory.decodeFile(leftUrlStr, opt);
	}

	public static final Bitmap loadScaledMultiBitmap(String leftUrlStr, String rightUrlStr,
			boolean isCenterHorizontalImage, int screenWidth, int screenHeight) {

		int scale = calculateBitmapSampleSize(leftUrlStr, rightUrlStr, screenWidth, screenHeight);
		return loadMultiBitmap(leftUrlStr, rightUrlStr, isCenterHorizontalImage, scale);
	}
	
	/**
	 * Returns the shrink factor needed to fit the page images on the screen. It returns 2 when the
	 * screen size is not positive, when a stream fails to open, or when no stream is obtained.
	 * Widths and heights of both pages are summed before they are divided by the screen size.
	 */
	private final static int calculateBitmapSampleSize(String leftUrlStr, String rightUrlStr, int screenWidth, int screenHeight) {
		
		int scale = 2;
		if (screenWidth > 0 && screenHeight > 0) {
			InputStream leftIs = null;
			InputStream rightIs = null;

			try {
				
				if (leftUrlStr != null) {
					leftIs = ContentReader.getInstance().get(leftUrlStr);
				}

				if (rightUrlStr != null) {

					rightIs = ContentReader.getInstance().get(rightUrlStr);
				}

				BitmapFactory.Options options = new BitmapFactory.Options();

				// With bounds-only decoding, decodeStream allocates no pixels and only fills
				// outWidth/outHeight; the right image then overwrites those fields after the left
				// values are copied out.
				options.inJustDecodeBounds = true;
				int imgCount = 0;
				int imgWidthLeft = 0;
				int imgWidthRight = 0;
				
				int imgHeightLeft = 0;
				int imgHeightRight = 0;
				
				if (leftIs != null) {
					@SuppressWarnings("unused")
					Bitmap bmp = BitmapFactory.decodeStream(leftIs, null, options);
					imgWidthLeft = options.outWidth;
					imgHeightLeft = options.outHeight;
					imgCount++;
				}
				
				if (rightIs != null) {
					@SuppressWarnings("unused")
					Bitmap bmp = BitmapFactory.decodeStream(rightIs, null, options);
					imgWidthRight = options.outWidth;
					imgHeightRight = options.outHeight;
					imgCount++;
				}

				if (imgCount > 0) {

					//
					// Once we got the width / height of the image(s) of the page
					// we can calculate the currentZoomFactor.
					//
					
					final float currentZoomFactorX = (float) (imgWidthLeft + imgWidthRight) / screenWidth;
					final float currentZoomFactorY = (float) (imgHeightLeft + imgHeightRight) / screenHeight;
					
					// The smaller ratio is rounded up. Example: two 1200x1600 pages on 800x600
					// give 3.0 and 5.33, so scale 3; one 1000x1500 page on 800x1280 gives 1.25 and
					// 1.17, so ceil(1.17) is 2; a page smaller than the screen gives 1.
					float currentZoomFactor = Math.min(currentZoomFactorX, currentZoomFactorY);
					currentZoomFactor = FloatMath.ceil(currentZoomFactor);
					scale = new Double(currentZoomFactor).intValue();
					
				}
			} catch (IOException e) {
				// keep the default sample size
			} finally {
				try {
					if (leftIs != null) {
						leftIs.close();
					}
					
					if (rightIs != null) {
						rightIs.close();
					}
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return scale;
	}

	/**
	 * The output size is the matrix-mapped size plus blurRadius on the width, and plus blurRadius
	 * (or half of it when shadowInner is set) on the height. Example: a 100x200 source at scale
	 * 0.5 with blurRadius 4 gives 54x104, or 54x102 with shadowInner. The int casts drop any
	 * fraction of the radius.
	 */
	private static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
            Matrix m, float blurRadius, boolean shadowInner, Paint shadowPaint) {
		
		//Saving off width and height before replacing them with the scaled size
		int widthClone = width;
		int heightClone = height;
		
		//Creating the out Canvas here
		Canvas outCanvas = new Canvas();		
		outCanvas.translate(blurRadius / 2, blurRadius / 2);
		
		Rect scaledSrcRect = new Rect(x, y, x + width, y + height);
		RectF destRect = new RectF(0, 0, width, height);
		
		Bitmap outBitmap;
		
		// With no matrix or an identity matrix, the output keeps the source size and shadowPaint
		// is cleared, so no shadow rectangle is drawn.
		if (m == null || m.isIdentity()) {
            outBitmap = Bitmap.createBitmap(widthClone + (int) blurRadius,
            		heightClone + (int) (shadowInner ? blurRadius/2 : blurRadius), Bitmap.Config.ARGB_8888);
            shadowPaint = null;
        } else {
        	
            RectF transformed = new RectF();
            // Mapping the unscaled rectangle through m gives the scaled size, rounded to whole
            // pixels, and translating by the mapped left/top keeps the drawing at the origin even
            // when m offsets it.
            m.mapRect(transformed, destRect);
            widthClone = Math.round(transformed.width());
            heightClone = Math.round(transformed.height());
            outBitmap = Bitmap.createBitmap(widthClone + (int) blurRadius,
            		heightClone + (int) (shadowInner ? blurRadius/2 : blurRadius), Bitmap.Config.ARGB_8888);
            
            outCanvas.translate(-transformed.left, -transformed.top);
            outCanvas.concat(m);
        }
		
		// The shadow is drawn using the specified shadowPaint instance
		outCanvas.setBitmap(outBitmap);
		
		if (shadowPaint != null) {
			outCanvas.drawRect(0, 0, width, height, shadowPaint);
		}
        outCanvas.drawBitmap(source, scaledSrcRect, destRect, SCALE_PAINT);
        
        return outBitmap;                
    }
	
	/**
	 * If a right URL is given, even an empty one, the pages go side by side on a black bitmap as
	 * tall as the left page, and an empty URL still reserves a slot of the left page's width.
	 * Example: a 600x800 left page with "" yields 1200x800, and the center flag draws it at x =
	 * 600. A null right URL or a failed left decode returns the left result as is, possibly null.
	 */
	private final static Bitmap loadMultiBitmap(String leftUrlStr, String rightUrlStr, boolean isCenterHorizontalImage,
			int scale) {

		Bitmap leftImage = loadScaledBitmapFromStream(leftUrlStr, scale);

		if (rightUrlStr != null && leftImage != null) {
			Bitmap rightImage = null;
			if (!rightUrlStr.equals("")) {
				rightImage = loadScaledBitmapFromStream(rightUrlStr, scale);
			}

			int leftPageWidth = leftImage.getWidth();
			int rightPageWidth = (rightImage != null ? rightImage.getWidth() : leftImage.getWidth());
			int width = leftPageWidth + rightPageWidth;
			Bitmap bitmap = Bitmap.createBitmap(width, leftImage.getHeight(), Bitmap.Config.RGB_565);
			bitmap.setDensity(leftImage.getDensity());

			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(leftImage, (isCenterHorizontalImage ? leftImage.getWidth() : 0), 0, null);

			if (rightImage != null) {
				canvas.drawBitmap(rightImage, leftImage.getWidth(), 0, null);
			}

			leftImage.recycle();

			if (rightImage != null) {
				rightImage.recycle();
			}
			
			return bitmap;
		} else {
			return leftImage;
		}
	}

}
