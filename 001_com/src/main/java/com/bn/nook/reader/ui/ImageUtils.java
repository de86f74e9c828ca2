package com.bn.nook.reader.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Debug;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.content.ContentReader;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for images, to help with image functionality such as manipulation and loading.
 */
public class ImageUtils
{

	private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Loads a bitmap from the content reader. The two bitmaps are integrated into a single large bitmap.
     *
     * @param pagePath the primary path of the page
     * @param pagePath2 the secondary path of the page
     * @param leftRightOrder true for left/right reading direction, false for right/left
     *
     * @return the large bitmap from the two pathways or null
     */
    public static final Bitmap loadMultiBitmap(String pagePath, String pagePath2, boolean leftRightOrder)
    {
        // A sample size of 1 decodes at full resolution.
        return loadMultiBitmap(pagePath, pagePath2, leftRightOrder, 1);
    }

    /**
     * Loads a bitmap from the content reader. The two bitmaps are integrated into a single large bitmap. Scaled to the given size.
     *
     * @param pagePath the primary path of the page
     * @param pagePath2 the secondary path of the page
     * @param leftRightOrder true for left/right reading direction, false for right/left
     * @param width desired page width
     * @param height desired page height
     *
     * @return the large bitmap from the two pathways or null
     */
    public static final Bitmap loadScaledMultiBitmap(String pagePath, String pagePath2, boolean leftRightOrder, int width, int height)
    {
        int sampleSize = calculateBitmapSampleSize(pagePath, pagePath2, width, height);
        return loadMultiBitmap(pagePath, pagePath2, leftRightOrder, sampleSize);
    }

    /**
     * Calculates a bitmap sample size based on the given width and height.
     *
     * @param pagePath the primary path of the page
     * @param pagePath2 the secondary path of the page or null
     * @param width the desired width
     * @param height the desired height
     *
     * @return the sample size for the given width/height, or 2 if it cannot be calculated
     */
    private static final int calculateBitmapSampleSize(String pagePath, String pagePath2, int width, int height)
    {
        /* Scale down if too big: the sample size is the smaller of the ratios between the combined
         * image bounds and the desired width and height, rounded up.
         */
        if (width <= 0 || height <= 0)
        {
            // if computations are not possible, take a safe default scale factor to insure memory won't get exceeded
            return 2;
        }

        InputStream pageStream = null;
        InputStream pageStream2 = null;
        try
        {
            if (pagePath != null)
            {
                pageStream = ContentReader.getInstance().get(pagePath);
            }

            if (pagePath2 != null)
            {
                pageStream2 = ContentReader.getInstance().get(pagePath2);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only bounds are decoded here, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            // now get bounds from the images, do accumulate width and calculate 'sampleSize'
            int width1 = 0, width2 = 0, height1 = 0, height2 = 0;
            int imageCount = 0;
            if (pageStream != null)
            {
                BitmapFactory.decodeStream(pageStream, null, options);
                width1 = options.outWidth;
                height1 = options.outHeight;
                imageCount++;
            }
            if (pageStream2 != null)
            {
                // The same options object is reused, so the first image's size is read before this
                // call overwrites it.
                BitmapFactory.decodeStream(pageStream2, null, options);
                width2 = options.outWidth;
                height2 = options.outHeight;
                imageCount++;
            }

            // Stays 2 when neither stream could be opened.
            int sampleSize = 2;
            if (imageCount > 0)
            {
                // Example: two 600x800 pages against a 400x400 target give min(1200/400, 800/400)
                // = 2.0. Ratios below 1 round up to 1.
                float scaleFactor = Math.min((width1 + width2) / (float)width, Math.max(height1, height2) / (float)height);
                // BitmapFactory uses powers of two for inSampleSize, so a result of 3 decodes like
                // 2.
                sampleSize = new Double(Math.ceil(scaleFactor)).intValue();
            }
            return sampleSize;
        }
        catch (IOException ie)
        {
            Log.e(TAG, " [DRP]       Bitmap sample size calculation error");
            // If a stream cannot be read, the method falls back to the default of 2.
            return 2;
        }
        finally
        {
            // close and free up resources
            try
            {
                if (pageStream != null)
                {
                    pageStream.close();
                }

                if (pageStream2 != null)
                {
                    pageStream2.close();
                }
            }
            catch (IOException closeException)
            {
                // A failure to close is only logged and does not change the returned size.
                Log.d(TAG, " [DRP]       Input stream close error");
            }
        }
    }



    /**
     * Get bitmap from the specified URL using recommended parameters.
     * @param imageUrl image content URL
     * @param sampleSize sample size used to scale down the bitmap
     * @return null if the page cannot be loaded into a bitmap
     */
    public static final Bitmap loadDrpScaledBitmapFromStream(String imageUrl, int sampleSize)
    {
    	InputStream pageStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        try
        {
        	pageStream = ContentReader.getInstance().get(imageUrl);
           
		} catch (IOException e) {
			Log.e(TAG, " [DRP]       " + e.getMessage());
		}
		
        if (pageStream != null)
        {
            try
            {
	        // Up to three decode attempts, with a GC request after each OutOfMemoryError. If all
	        // of them fail, the method returns null.
	        for (int iteration=0; iteration<3; iteration++)
	        {
	        	try
	        	{
		            if (iteration > 0)
		            {
		                // An earlier attempt has consumed part of the stream, so it is opened again.
		                pageStream.close();
		                pageStream = ContentReader.getInstance().get(imageUrl);
		            }
		            // Returning from inside the try still runs the finally block, which closes the
		            // stream.
		            return BitmapFactory.decodeStream(pageStream, null, options);
		            
	        	}
	        	catch (IOException e)
	        	{
	        		Log.e(TAG, " [DRP]       " + e.getMessage());
	        		return null;
	        	}
	            catch (OutOfMemoryError memoryError)
	            {
	                Log.v(TAG, " [DRP]       OutOfMemoryError() " + imageUrl + "\n"
	                        + "Native size: " + Debug.getNativeHeapAllocatedSize() + "\n"
	                        + "Native free: " + Debug.getNativeHeapFreeSize());
	                // free up memory before retrying
	                onOutOfMemory();
	            }
	        }
            } finally {
            	try {
            		pageStream.close();
            	} catch(IOException e) {
            		
            	}
            }
    	}
    	return null;
    }
    
    /**
     * Get bitmap from the specified URL using recommended parameters.
     * @param imageUrl image content URL
     * @param sampleSize sample size used to scale down the bitmap
     * @return null if the page cannot be loaded into a bitmap
     */
    public static final Bitmap loadScaledBitmapFromStream(String imageUrl, int sampleSize)
    {
    	// DRP content is read through ContentReader. Other books are decoded straight from the
    	// file path.
    	if(Book.getInstance().isDrp()) {
    		return loadDrpScaledBitmapFromStream(imageUrl, sampleSize);
    	}
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        Bitmap result = BitmapFactory.decodeFile(imageUrl, options);
        return result;

    }

    /**
     * Only asks the VM to collect garbage. It releases nothing itself.
     */
    public static void onOutOfMemory()
    {
        System.gc();
    }

    /**
     * Loads a bitmap from the content reader. The two bitmaps are inserted into a single large bitmap.
     *
     * @param pagePath The first page path
     * @param pagePath2 The second page path or null
     * @param leftRightOrder true for left/right reading direction, false for right/left
     * @param sampleSize the scale factor for the images
     * @return the combined bitmap, or the first page's bitmap if there is no second path
     */
    private static final Bitmap loadMultiBitmap(String pagePath, String pagePath2, boolean leftRightOrder, int sampleSize)
    {
    	if (Constants.DBG) {
    		Log.d(TAG, " Loading image " + pagePath + " / " + pagePath2 + " with sample size " + sampleSize);
    	}

        // When pagePath2 is non-null, this page's width and height size the combined bitmap; if it
        // does not decode, null is returned.
        Bitmap pageBitmap = loadScaledBitmapFromStream(pagePath, sampleSize);

        // With no second path, the single page is returned unchanged.
        if (pagePath2 != null && pageBitmap != null)
        {
            Bitmap facingPage = null;
            // load the facing page only if a path is given
            if (!pagePath2.equals(""))
            {
                facingPage = loadScaledBitmapFromStream(pagePath2, sampleSize);
            }
            else
            {
                facingPage = null;
            }

            // An empty second path still reserves a slot as wide as the first page. Example: 600 +
            // 600 gives a 1200 pixel wide bitmap. The height is the first page's, so a taller
            // facing page is cut off.
            Bitmap temp = Bitmap.createBitmap(pageBitmap.getWidth() + ((facingPage != null)? facingPage.getWidth() : pageBitmap.getWidth()), pageBitmap.getHeight(), Bitmap.Config.RGB_565);
            // keep the density of the source bitmap
            temp.setDensity(pageBitmap.getDensity());

            // black background where no page is drawn
            Canvas c = new Canvas(temp);
            c.drawColor(0xFF000000);
            // With leftRightOrder true, the primary page goes on the right half and the facing
            // page on the left.
            c.drawBitmap(pageBitmap, (leftRightOrder) ? pageBitmap.getWidth() : 0, 0, null);
            if (facingPage != null)
            {
                c.drawBitmap(facingPage, (leftRightOrder) ? 0 : pageBitmap.getWidth(), 0, null);
            }
            // The source bitmaps are recycled after they are copied, so the caller owns only the
            // combined bitmap.
            pageBitmap.recycle();
            if (facingPage != null)
            {
                facingPage.recycle();
            }
            pageBitmap = temp;
        }
        return pageBitmap;
    }

    /**
     * Loads the bitmap options from the given resource url.
     *
     * @param imageUrl the url to load the bitmap from.
     *
     * @return the options for the loaded bitmap or null.
     */
    public static BitmapFactory.Options getBitmapOptions (String imageUrl)
    {
        // Null is returned when imageUrl is null or cannot be read. Otherwise only outWidth,
        // outHeight and the MIME type are filled in.
        BitmapFactory.Options options = null;
        InputStream reader = null;

        if (imageUrl != null)
        {
            try
            {
                reader = ContentReader.getInstance().get(imageUrl);
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(reader, null, options);
            }
            catch (IOException ie)
            {
                Log.e(TAG, " [DRP]       ImageUtils.getBitmapOptions IOException");
                options = null;
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException closeException)
                    {
                        Log.d(TAG, " [DRP]       Input stream close error");
                    }
                }
            }
        }

        return options;
    }


}
