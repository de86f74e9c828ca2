package com.bn.nook.reader.lib.ui.scrubber;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.util.ThumbnailUtils;

/**
 * Helpers for decoding page images and joining two pages into one spread for the scrubber.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Combines two bitmaps into one, takes a reverse flag so that it can handle the paging for
     * double spread and double fixed-layout paging.
     *
     * @param leftPath The left bitmap or first page to display in the scrubber
     * @param rightPath The right bitmap or second page, null could be passed for default blank page
     * @param isRightToLeft The direction of the page spreads
     * @param reverse The flag that dictates if the content of the pages needs to be reversed
     * @return The combined bitmap, or null if the left page could not be loaded
     */
    public final static Bitmap loadMultiBitmap(
            final String leftPath,
            final String rightPath,
            final boolean isRightToLeft,
            final boolean reverse
    ) {
        Log.d(TAG, "loadMultiBitmap " + leftPath + " / " + rightPath);
        Bitmap leftPage = null;
        Bitmap rightPage = null;

        //Attempt to load the left page bitmap
        leftPage = loadBitmap(leftPath);
        // Without a left page there is nothing to size the spread on, so no bitmap is built.
        if(leftPage == null){
            return null;
        }
        // Attempt to load the right page bitmap
        if(!TextUtils.isEmpty(rightPath)) {
            rightPage = loadBitmap(rightPath);
        }
        int  width = 0;
        //If the right page size is null, (blank page), use the left page width and height for the blank page
        if(rightPage == null){
            // A blank right page takes the left page's width, e.g. a 600 px wide left page alone
            // gives a 1200 px spread.
            width = leftPage.getWidth() + leftPage.getWidth();
        }
        else{
            // Create the resultBitmap with left & right page width and height
            width = leftPage.getWidth() + rightPage.getWidth();
        }
        // The spread's height always follows the left page.
        Bitmap resultBitmap = Bitmap.createBitmap(width, leftPage.getHeight(), Bitmap.Config.RGB_565);
        resultBitmap.setDensity(leftPage.getDensity());
        Canvas canvas = new Canvas(resultBitmap);
        // Fill the background
        canvas.drawColor(0xFFADADAD);
        // If the left or right of the page is reversed, then we reverse the page display
        // We do this by calling the drawBitmap() and passing the left and right page
        boolean left = reverse^isRightToLeft;
        // left is true when exactly one of reverse and isRightToLeft is set, and then the two
        // pages swap sides.
        Bitmap leftJob = left ? rightPage : leftPage;
        Bitmap rightJob = left ? leftPage : rightPage;
        // A missing page leaves its half of the spread blank
        if(leftJob!=null)canvas.drawBitmap(leftJob, 0, 0, null);
        // When the left slot is empty, the page on the right starts at its own width, so a lone
        // 600 px page lands at x = 600.
        if(rightJob!=null)canvas.drawBitmap(rightJob, (leftJob == null) ? rightJob.getWidth() : leftJob.getWidth(), 0, null);
        // The source bitmaps are recycled once drawn onto the spread, so they must not be used
        // afterwards.
        leftPage.recycle();
        if(rightPage!=null) rightPage.recycle();

        return resultBitmap;
    }

    public final static Bitmap loadBitmap(String path)
    {
        // Zero limits mean no downscaling, so the file is decoded at full size.
        return loadBitmap(path, 0, 0);
    }

    public final static Bitmap loadBitmap(String path, int maxWidth, int maxHeight)
    {
        if (Constants.DBG) {
            Log.d(TAG, "Loading image " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inMutable = true;
        // A limit in either direction triggers a bounds-only pass that reads the image size
        // without decoding pixels, to pick the sample size.
        if (maxWidth > 0 || maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            final int width = options.outWidth;
            final int height = options.outHeight;
            options.inSampleSize = ThumbnailUtils.calculateInSampleSize(width, height, maxWidth, maxHeight);
        }

        // This must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

}
