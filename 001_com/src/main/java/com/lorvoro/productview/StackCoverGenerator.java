/*
 * Builds one stacked-cover image from up to three book cover bitmaps and can cache it as a PNG in
 * the app cache directory. A StackCoverInfo holds a stack's ordered cover keys and their loaded
 * bitmaps, and a GeneratorTask for it is kept in a shared static map under the stack file name
 * until it finishes. The task's background step frames each cover and lays the frames out through
 * a CoverMatrixInterface chosen by Shape, either fanned or stepped rectangles. It draws them back
 * to front onto a single ARGB_8888 bitmap and writes the file when every cover was real. On the
 * main thread the result goes to each registered callback, and the task then removes itself from
 * the map.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class StackCoverGenerator {
    private static final String TAG = StackCoverGenerator.class.getSimpleName();

    /**
     * Shared across the process and keyed by stack file name; a second addGeneratorTask for the
     * same name replaces the earlier entry without stopping the earlier task.
     */
    private static final HashMap<String, GeneratorTask> mGeneratorTaskMap = new HashMap<String, GeneratorTask>();
    /**
     * Holds a strong reference to each added Glide target until removeTarget is called with it.
     */
    private static final ArrayList<SimpleTarget> mTargetReference = new ArrayList<SimpleTarget>();

    /**
     * Null when no task is registered, or when the task has finished and removed itself.
     */
    public static GeneratorTask getGeneratorTask(String stackFileName) {
        return mGeneratorTaskMap.get(stackFileName);
    }

    /**
     * Starts the task only while it is PENDING, because an AsyncTask runs once and execute on a
     * running or finished task throws; an unknown name does nothing.
     */
    public static void executeGeneratorTask(String stackFileName) {
        GeneratorTask generatorTask = mGeneratorTaskMap.get(stackFileName);
        if (generatorTask != null && generatorTask.getStatus() == AsyncTask.Status.PENDING) {
            generatorTask.execute();
        }
    }

    /**
     * Registers under stackInfo.mStackFileName, so the task is looked up by the same name that its
     * cached file uses.
     */
    public static GeneratorTask addGeneratorTask(Context context, StackCoverInfo stackInfo, Shape shape) {
        GeneratorTask generatorTask = new GeneratorTask(context, stackInfo, shape);
        mGeneratorTaskMap.put(stackInfo.mStackFileName, generatorTask);
        return generatorTask;
    }

    public static void removeGeneratorTask(String stackFileName) {
        mGeneratorTaskMap.remove(stackFileName);
    }

    /**
     * Does nothing when no task is registered for the name, so a callback can be detached after
     * the task has finished and removed itself.
     */
    public static void removeCallbackFromGeneratorTask(String stackFileName, GeneratorInterface Intf) {
        if (mGeneratorTaskMap.containsKey(stackFileName)) {
            mGeneratorTaskMap.get(stackFileName).removeBitmapCallback(Intf);
        }
    }

    public static void addTarget(SimpleTarget target) {
        mTargetReference.add(target);
    }

    public static void removeTarget(SimpleTarget target) {
        mTargetReference.remove(target);
    }

    public interface GeneratorInterface {
        void onBitmapReady(Bitmap bitmap);
    }

    public enum Shape {
        ROTATE, RECTANGLE
    }

    public interface CoverMatrixInterface {
        Matrix getFirstItemMatrix(int offsetX, int offsetY);

        Matrix getSecondItemMatrix(int offsetX, int offsetY);

        Matrix getThirdItemMatrix(int offsetX, int offsetY);

        void drawCover(RectF rect, Canvas canvas, Paint paint);
    }

    /**
     * Collects what one stack needs for generation: the ordered cover keys, the bitmap loaded for
     * each key and the size limit for a single cover.
     */
    public static class StackCoverInfo {
        public final String mStackId;
        public final String mStackFileName;
        /**
         * Cover key to loaded bitmap; a key with no entry, or with a bitmap of 1000 bytes or less,
         * is replaced by the default cover during generation.
         */
        public HashMap<String, Bitmap> mStackCoverStatus = new HashMap<String, Bitmap>();
        /**
         * One entry per distinct cover key, each starting as null; duplicate keys collapse here
         * while mCoverSequentialList keeps them.
         */
        public HashMap<String, SimpleTarget> mTargets = new HashMap<String, SimpleTarget>();
        /**
         * Keeps the given cover order, which decides which cover is drawn in front (index 0) and
         * which two are drawn behind it.
         */
        public ArrayList<String> mCoverSequentialList = new ArrayList<String>();

        /**
         * Zero means no limit: framing keeps the source size, and output sizing takes the largest
         * framed cover instead.
         */
        public int mCoverMaxWidth = 0;
        public int mCoverMaxHeight = 0;

        /**
         * The file name is the stack-ID prefix plus the hex hash of all extracted cover IDs
         * concatenated in order, so another cover set or order gives another file while the prefix
         * stays the same.
         */
        public StackCoverInfo(final String stackId, final ArrayList<String> covers) {
            String coverPids = new String();
            for (String cover : covers) {
                mTargets.put(cover, null);
                mCoverSequentialList.add(cover);
                coverPids += extractEan(cover);
            }
            mStackId = stackId;
            mStackFileName = getStackFileNamePrefix() + Integer.toHexString(coverPids.hashCode()) + ".png";
        }

        /**
         * Cache directory path plus the file name; the task passes this to saveStackCover.
         */
        public String getStackFilePath(Context context) {
            return context.getCacheDir().getPath() + "/" + mStackFileName;
        }

        /**
         * Hex hash of the stack ID and an underscore; removeStackCoverFile with this prefix
         * matches every cached file of the stack whatever its cover set.
         */
        public String getStackFileNamePrefix() {
            return Integer.toHexString(mStackId.hashCode()) + "_";
        }

        public void setCoverDimension(int maxWidth, int maxHeight) {
            mCoverMaxWidth = maxWidth;
            mCoverMaxHeight = maxHeight;
        }

        public int getMaxCoverWidth() {
            return mCoverMaxWidth;
        }

        public int getMaxCoverHeight() {
            return mCoverMaxHeight;
        }

        /**
         * Nulls the collections after emptying them, so any later use of them on this object
         * fails; the task calls this once it has copied the bitmaps out, and toString then reports
         * clear.
         */
        public void clear() {
            mStackCoverStatus.clear();
            mStackCoverStatus = null;

            mCoverSequentialList.clear();
            mCoverSequentialList = null;

            mTargets.clear();
            mTargets = null;
        }

        /**
         * Takes the part from the last slash (included) up to the first underscore, or to the end
         * when there is no underscore or it comes before the slash; a key with no slash is used
         * whole. Example: covers/978_s.jpg gives /978.
         */
        private String extractEan(final String cover) {
            String ean = cover;
            int firstPos = cover.lastIndexOf("/");
            int lastPos = cover.indexOf("_");
            if (firstPos >= 0) {
                if (lastPos >= firstPos) ean = cover.substring(firstPos, lastPos);
                else ean = cover.substring(firstPos);
            }
            return ean;
        }

        @Override
        public String toString() {
            return "Stack info:"
                    + "\n   ==> " + "Stack ID: " + mStackId
                    + "\n   ==> " + "Cover counts: " + ((mCoverSequentialList != null) ? mCoverSequentialList.size() : " clear")
                    + "\n   ==> " + "Cover cache file :" + mStackFileName;
        }
    }

    /**
     * Runs one stack's generation off the main thread and hands the result to the callbacks
     * registered before it finishes.
     */
    public static class GeneratorTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * True only when every cover had a usable bitmap; decides whether the result is written to
         * the cache.
         */
        private boolean isAllCoversReady = true;
        private ArrayList<GeneratorInterface> callbacks = new ArrayList<GeneratorInterface>();
        private Context context;
        private StackCoverInfo stackInfo;
        private Shape shape;

        public GeneratorTask(Context context, StackCoverInfo info, Shape shape) {
            this.context = context;
            this.stackInfo = info;
            this.shape = shape;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
            int successCount;
            // Counted before clear() nulls the list.
            int totalCount = stackInfo.mCoverSequentialList.size();

            for (String cover : stackInfo.mCoverSequentialList) {
                Bitmap bmp = stackInfo.mStackCoverStatus.get(cover);
                // A bitmap counts as loaded only if it holds more than 1000 bytes; others are
                // treated as missing.
                if (bmp != null && bmp.getByteCount() > 1000) {
                    bitmaps.add(bmp);
                }
            }

            // Empties and nulls the info's collections; from here on only its ints and file name
            // are read.
            stackInfo.clear();

            successCount = bitmaps.size();
            isAllCoversReady = (successCount == totalCount) ? true : false;
            // Fills the shortfall with the default cover resource, appended after the real covers
            // rather than in the missing covers' places. Example: 3 covers with 1 usable gives 1
            // real cover followed by 2 defaults.
            for (int i = 0; i < totalCount - successCount; i++) {
                Bitmap default_cover = BitmapFactory.decodeResource(context.getResources(), R.drawable.bn_content_default);
                bitmaps.add(default_cover);
            }

            Bitmap mStackCover = null;
            try {
                StackCoverGenerator cover_generator = new StackCoverGenerator(shape);
                // Dimensions must be set before setBitmaps, because framing scales each cover to
                // these limits.
                cover_generator.setCoverDimension(stackInfo.getMaxCoverWidth(), stackInfo.getMaxCoverHeight());
                cover_generator.setBitmaps(bitmaps);
                // The generator holds framed copies, so this list of sources is no longer needed.
                bitmaps.clear();

                mStackCover = cover_generator.generatorCover();
                // Only a complete stack is written, so an image built partly from default covers
                // is never stored as the cached file.
                if (isAllCoversReady) {
                    StackCoverGenerator.saveStackCover(stackInfo.getStackFilePath(context), mStackCover);
                }
                return mStackCover;
            } catch (Exception e) {
                Log.d(TAG, "GeneratorTask failed. " + e.getMessage());
                System.gc();
            } catch (OutOfMemoryError error) {
                Log.d(TAG, "GeneratorTask failed. " + error.getMessage());
                System.gc();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Callbacks hear only of success; on null they are just dropped.
            if (bitmap != null) {
                for (GeneratorInterface callback : callbacks) {
                    callback.onBitmapReady(bitmap);
                }
            }
            callbacks.clear();
            // Removes the entry only if it still points at this task, so a newer task registered
            // under the same name stays.
            if (mGeneratorTaskMap.get(stackInfo.mStackFileName) == this) {
                removeGeneratorTask(stackInfo.mStackFileName);
            }
        }

        public void addBitmapCallback(GeneratorInterface callback) {
            // Each callback is kept once, so registering it again does not deliver the bitmap
            // twice.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void removeBitmapCallback(GeneratorInterface callback) {
            callbacks.remove(callback);
        }
    }

    /**
     * Framed copies of the covers, owned by this generator and recycled after drawing.
     */
    private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    private CoverMatrixInterface mCoverMatrixIface;
    private int maxHeight;
    private int maxWidth;

    /**
     * Given in dp and turned into pixels by generatorCover.
     */
    private int SHADOW_RADIUS = 5;
    private Shape mCurrentShape = Shape.ROTATE;

    public StackCoverGenerator(Shape shape) {
        mCurrentShape = shape;
    }

    /**
     * Frames each bitmap at the current size limits and keeps only the framed copy; the sources
     * are not recycled here.
     */
    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        for (Bitmap bmp : bitmaps) {
            Bitmap BmpWithOutline = getBitmapWithOutline(bmp);
            mBitmaps.add(BmpWithOutline);
        }
    }

    public void setCoverDimension(int coverMaxWidth, int coverMaxHeight) {
        maxWidth = coverMaxWidth;
        maxHeight = coverMaxHeight;
    }

    /**
     * Returns null for no covers. The matrix strategy is chosen here and must exist before
     * calculateOutputBitmapSize, which asks it for the item matrices; the canvas is then sized to
     * the union of the projected covers.
     */
    public Bitmap generatorCover() {
        if (mBitmaps.size() == 0) {
            return null;
        }

        Context context = NookApplication.getContext();
        Resources resources = context.getResources();
        // Converts the stored value from dp to pixels with the display metrics.
        SHADOW_RADIUS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) SHADOW_RADIUS, resources.getDisplayMetrics());

        if (mCurrentShape == Shape.ROTATE) {
            mCoverMatrixIface = new RotateCoverGenerator();
        } else {
            mCoverMatrixIface = new RectangleCoverGenerator();
        }

        Log.d(TAG, "Generate stack cover, covers count:" + mBitmaps.size());

        RectF finalBitmapReact = calculateOutputBitmapSize(mBitmaps);
        // The RectF's width and height are cut to ints, so a fractional edge is dropped.
        final Bitmap output = Bitmap.createBitmap((int) finalBitmapReact.width(), (int) finalBitmapReact.height(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        mCoverMatrixIface.drawCover(finalBitmapReact, canvas, paint);

        // Frames are recycled once drawn, so this generator cannot draw again with the same
        // bitmaps.
        for (Bitmap b : mBitmaps) {
            b.recycle();
        }

        return output;
    }

    /**
     * Scales a cover down to fit maxWidth by maxHeight, only when both limits are set and the
     * cover is at least maxWidth wide, and puts it on a filled background with a margin of 1% of
     * its width on each side. Example: limits 200x300 and a 400x700 cover give scale 0.5 and
     * height 350, too tall, so scale becomes 300/700, size 171x300, margin 1 and frame 173x302.
     */
    public Bitmap getBitmapWithOutline(Bitmap src) {
        int MARGIN_DIMEN = 0;
        int BMP_WIDTH = 0;
        int BMP_HEIGHT = 0;
        float scale = 1.0f;
        if (maxWidth != 0 && maxHeight != 0 && src.getWidth() >= maxWidth) {
            scale = (float) maxWidth / (float) src.getWidth();

            BMP_WIDTH = maxWidth;
            BMP_HEIGHT = (int) (src.getHeight() * scale);
            if (BMP_HEIGHT > maxHeight) {
                scale = (float) maxHeight / (float) src.getHeight();
                BMP_WIDTH = (int) (src.getWidth() * scale);
                BMP_HEIGHT = maxHeight;
            }

            MARGIN_DIMEN = (BMP_WIDTH) / 100;
        } else {
            MARGIN_DIMEN = src.getWidth() / 100;
            BMP_WIDTH = src.getWidth();
            BMP_HEIGHT = src.getHeight();
        }

        Bitmap frameBitmap = Bitmap.createBitmap(BMP_WIDTH + MARGIN_DIMEN * 2, BMP_HEIGHT + MARGIN_DIMEN * 2,
                Config.ARGB_8888);
        Matrix b2Matrix = new Matrix();
        Matrix b3Matrix = new Matrix();

        b3Matrix.setTranslate((float) MARGIN_DIMEN, (float) MARGIN_DIMEN);
        Matrix b4Matrix = new Matrix();
        b4Matrix.setScale(scale, scale, 0, 0);
        // Scale applies first and the margin translation second, so the scaled cover starts at the
        // margin.
        b2Matrix.setConcat(b3Matrix, b4Matrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas canvas = new Canvas(frameBitmap);
        // Black behind the cover in appliance mode, light grey otherwise; the margin shows this
        // colour as an outline.
        if (EpdUtils.isApplianceMode()) {
            canvas.drawColor(Color.BLACK);
        } else {
            canvas.drawColor(Color.LTGRAY);
        }
        canvas.drawBitmap(src, b2Matrix, paint);

        return frameBitmap;
    }

    /**
     * Returns the bounding box of the first three covers after their item matrices at zero offset,
     * which may have a negative left or top that drawCover then shifts by. Null input gives null,
     * and an empty list gives null too.
     */
    protected RectF calculateOutputBitmapSize(ArrayList<Bitmap> bitmaps) {
        if (bitmaps == null) {
            return null;
        }

        ArrayList<RectF> dimensions = new ArrayList<RectF>();

        for (Bitmap bmp : bitmaps) {
            RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
            if (r.width() == 0 || r.height() == 0)
                Log.d(TAG, "Wrong bitmap size");
            dimensions.add(r);
        }

        // Without a full limit, the limits grow to the largest framed cover; the rectangle layout
        // measures its positions from them.
        boolean noMaximum = (maxHeight == 0 || maxWidth == 0);
        for (RectF r : dimensions) {
            if (r == null)
                continue;
            if (noMaximum) {
                this.maxWidth = Math.max(maxWidth, (int) r.width());
                this.maxHeight = Math.max(maxHeight, (int) r.height());
            }
        }

        ArrayList<RectF> possibleDimensions = new ArrayList<RectF>();
        if (dimensions.size() > 0) {
            RectF b1ProjectedRect = new RectF();
            Matrix b1Matrix = mCoverMatrixIface.getFirstItemMatrix(0, 0);
            // Each item matrix is applied to the matching cover's unrotated rectangle; mapRect
            // gives the axis-aligned box around the moved, possibly tilted rectangle.
            b1Matrix.mapRect(b1ProjectedRect, dimensions.get(0));
            possibleDimensions.add(b1ProjectedRect);
        }

        if (dimensions.size() > 1) {
            RectF b2ProjectedRect = new RectF();
            Matrix b2Matrix = mCoverMatrixIface.getSecondItemMatrix(0, 0);
            b2Matrix.mapRect(b2ProjectedRect, dimensions.get(1));
            possibleDimensions.add(b2ProjectedRect);
        }

        if (dimensions.size() > 2) {
            RectF b3ProjectedRect = new RectF();
            Matrix b3Matrix = mCoverMatrixIface.getThirdItemMatrix(0, 0);
            b3Matrix.mapRect(b3ProjectedRect, dimensions.get(2));
            possibleDimensions.add(b3ProjectedRect);
        }

        // The first projected rect is widened in place to the union of all of them.
        RectF finalRect = null;
        for (RectF r : possibleDimensions) {
            if (finalRect == null) {
                finalRect = r;
            } else {

                finalRect.left = Math.min(finalRect.left, r.left);
                finalRect.top = Math.min(finalRect.top, r.top);

                finalRect.right = Math.max(finalRect.right, r.right);
                finalRect.bottom = Math.max(finalRect.bottom, r.bottom);
            }
        }

        return finalRect;
    }

    /**
     * Writes the bitmap as PNG, for which the quality argument has no effect since PNG is
     * lossless. A null cover writes nothing, the stream is closed even when compress throws, and
     * any exception is swallowed without reaching the caller.
     */
    public static void saveStackCover(final String fileName, Bitmap cover) {
        try {
            if (cover != null) {
                File cache = new File(fileName);
                FileOutputStream out = new FileOutputStream(cache);
                try {
                    cover.compress(CompressFormat.PNG, 92, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every cache-directory file whose name starts with prefix.
     */
    public static void removeStackCoverFile(Context context, final String prefix) {
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix);
            }
        };

        removeStackCoverFileBase(context, fileFilter);
    }

    /**
     * Deletes every cache-directory file whose name contains .png, whichever code wrote it.
     */
    public static void removeAllStackCoverFile(Context context) {
        FilenameFilter fileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(".png");
            }
        };

        removeStackCoverFileBase(context, fileFilter);
    }

    /**
     * Any error, including a null listing when the directory cannot be read, is printed and stops
     * the loop.
     */
    private static void removeStackCoverFileBase(Context context, FilenameFilter fileFilter) {
        try {
            File[] files = context.getCacheDir().listFiles(fileFilter);
            for (File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fans the covers: the first sits upright at the offset, and the two behind it are scaled to
     * its width, aligned to its bottom-right corner and tilted 5 degrees in opposite directions.
     */
    private class RotateCoverGenerator implements CoverMatrixInterface {
        @Override
        public Matrix getFirstItemMatrix(int offsetX, int offsetY) {
            Matrix baseMatrix = new Matrix();
            baseMatrix.preTranslate(offsetX, offsetY);
            return baseMatrix;
        }

        /**
         * Scales the second cover about its own bottom-right corner, moves that corner onto the
         * first cover's bottom-right corner, then rotates by -5 degrees about the first cover's
         * bottom-left corner. Example: a 200-wide first cover and a 100-wide second give scale 2.
         */
        @Override
        public Matrix getSecondItemMatrix(int offsetX, int offsetY) {
            Bitmap b1 = mBitmaps.get(0);
            Bitmap b2 = mBitmaps.get(1);
            float scaleFactor = b1.getWidth() / (float) b2.getWidth();
            Matrix b2Matrix = new Matrix();
            Matrix b3Matrix = new Matrix();

            b3Matrix.setTranslate(offsetX + b1.getWidth() - b2.getWidth(), offsetY + b1.getHeight() - b2.getHeight());
            Matrix b4Matrix = new Matrix();
            b4Matrix.setScale(scaleFactor, scaleFactor, b2.getWidth(), b2.getHeight());
            b2Matrix.setConcat(b3Matrix, b4Matrix);
            b2Matrix.postRotate(-5, offsetX, offsetY + b1.getHeight());
            return b2Matrix;
        }

        /**
         * Same as the second item but for the third cover, rotated by +5 degrees about the first
         * cover's bottom-right corner so it leans the other way.
         */
        @Override
        public Matrix getThirdItemMatrix(int offsetX, int offsetY) {
            Bitmap b1 = mBitmaps.get(0);
            Bitmap b3 = mBitmaps.get(2);

            float scaleFactor = b1.getWidth() / (float) b3.getWidth();
            Matrix b2Matrix = new Matrix();
            Matrix b3Matrix = new Matrix();
            b3Matrix.setTranslate(offsetX + b1.getWidth() - b3.getWidth(), offsetY + b1.getHeight() - b3.getHeight());
            Matrix b4Matrix = new Matrix();
            b4Matrix.setScale(scaleFactor, scaleFactor, b3.getWidth(), b3.getHeight());
            b2Matrix.setConcat(b3Matrix, b4Matrix);
            b2Matrix.postRotate(5, offsetX + b1.getWidth(), offsetY + b1.getHeight());
            return b2Matrix;
        }

        @Override
        public void drawCover(RectF finalBitmapRect, Canvas canvas, Paint paint) {
            int offsetX, offsetY;
            // One to three covers are drawn; a stack of four or more shows its first three.
            // Backmost items go first so that the first cover ends up on top.
            switch (mBitmaps.size()) {
                case 1:
                    // A single cover is upright at the origin, so the union starts at zero and no
                    // shift is needed.
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(0, 0), paint);
                    break;
                case 2:
                    // Tilted covers reach past the origin; rounding the negative left and top up
                    // and shifting by them keeps every corner on the canvas.
                    offsetX = (int) Math.ceil(Math.abs(finalBitmapRect.left));
                    offsetY = (int) Math.ceil(Math.abs(finalBitmapRect.top));
                    canvas.drawBitmap(mBitmaps.get(1), mCoverMatrixIface.getSecondItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(offsetX, offsetY), paint);
                    break;
                case 3:
                default:
                    offsetX = (int) Math.ceil(Math.abs(finalBitmapRect.left));
                    offsetY = (int) Math.ceil(Math.abs(finalBitmapRect.top));
                    canvas.drawBitmap(mBitmaps.get(2), mCoverMatrixIface.getThirdItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(1), mCoverMatrixIface.getSecondItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(offsetX, offsetY), paint);
                    break;
            }
        }
    }

    /**
     * Stacks the covers so that each one further back sticks out 5% of maxWidth more to the right,
     * with all bottoms on one line. Back items get less room: 90%, 85% and 80% of maxWidth for the
     * first, second and third. Example: maxWidth 200 gives a step of 10 and right edges at 180,
     * 190 and 200.
     */
    private class RectangleCoverGenerator implements CoverMatrixInterface {
        /**
         * Fits src into the box keeping its aspect ratio: width decides unless the scaled height
         * reaches the limit. Example: a 400x500 cover in 180x300 gives 0.45 and height 225, so
         * width decides.
         */
        private float calculateScaleRatio(Bitmap src, float availableWidth, float availableHeight) {
            float scaleRatio = availableWidth / src.getWidth();
            if ((src.getHeight() * scaleRatio) >= availableHeight) {
                scaleRatio = availableHeight / src.getHeight();
            }

            return scaleRatio;
        }

        @Override
        public Matrix getFirstItemMatrix(int offsetX, int offsetY) {
            if (mBitmaps.size() < 1 || mBitmaps.size() > 3) {
                return null;
            }

            Bitmap src = mBitmaps.get(0);
            int shiftRatio = (int) ((double) maxWidth * 0.05);
            int realMaxWidth = maxWidth - (shiftRatio * 2);
            float scaleRatio = calculateScaleRatio(src, realMaxWidth, maxHeight);

            // x puts the right edge two steps short of maxWidth; y puts the bottom at offsetY, so
            // with zero offsets the cover lies above the origin.
            int x = (int) (maxWidth - shiftRatio * 2 - (src.getWidth() * scaleRatio)) - offsetX;
            int y = 0 - (int) (src.getHeight() * scaleRatio) - (0 - offsetY);

            Matrix b2Matrix = new Matrix();
            Matrix b3Matrix = new Matrix();

            b3Matrix.setTranslate(x, y);
            Matrix b4Matrix = new Matrix();
            b4Matrix.setScale(scaleRatio, scaleRatio, 0, 0);
            b2Matrix.setConcat(b3Matrix, b4Matrix);
            return b2Matrix;
        }

        @Override
        public Matrix getSecondItemMatrix(int offsetX, int offsetY) {
            if (mBitmaps.size() != 2 && mBitmaps.size() != 3) {
                return null;
            }

            Bitmap src = mBitmaps.get(1);
            int distanceBetweenItems = (int) ((double) maxWidth * 0.05);
            int realMaxWidth = maxWidth - (distanceBetweenItems * 3);
            float scaleRatio = calculateScaleRatio(src, realMaxWidth, maxHeight);

            // Right edge one step short of maxWidth, fitted into maxWidth minus three steps.
            int x = (int) (maxWidth - distanceBetweenItems - (src.getWidth() * scaleRatio)) - offsetX;
            int y = 0 - (int) (src.getHeight() * scaleRatio) - (0 - offsetY);

            Matrix b2Matrix = new Matrix();
            Matrix b3Matrix = new Matrix();

            b3Matrix.setTranslate(x, y);
            Matrix b4Matrix = new Matrix();
            b4Matrix.setScale(scaleRatio, scaleRatio, 0, 0);
            b2Matrix.setConcat(b3Matrix, b4Matrix);
            return b2Matrix;
        }

        @Override
        public Matrix getThirdItemMatrix(int offsetX, int offsetY) {
            if (mBitmaps.size() != 3) {
                return null;
            }

            Bitmap src = mBitmaps.get(2);
            int distanceBetweenItems = (int) ((double) maxWidth * 0.05);
            int realMaxWidth = maxWidth - (distanceBetweenItems * 4);
            float scaleRatio = calculateScaleRatio(src, realMaxWidth, maxHeight);

            // Right edge exactly at maxWidth, fitted into maxWidth minus four steps, for the cover
            // furthest back.
            int x = maxWidth - (int) (src.getWidth() * scaleRatio) - offsetX;
            int y = 0 - (int) (src.getHeight() * scaleRatio) - (0 - offsetY);

            Matrix b2Matrix = new Matrix();
            Matrix b3Matrix = new Matrix();

            b3Matrix.setTranslate(x, y);
            Matrix b4Matrix = new Matrix();
            b4Matrix.setScale(scaleRatio, scaleRatio, 0, 0);
            b2Matrix.setConcat(b3Matrix, b4Matrix);
            return b2Matrix;
        }

        @Override
        public void drawCover(RectF rectf, Canvas canvas, Paint paint) {
            // With zero offsets every item lies above y zero and may start right of x zero;
            // subtracting left and adding minus top moves the union's top-left corner to the
            // canvas origin.
            int offsetX = (int) rectf.left;
            int offsetY = -1 * (int) rectf.top;

            switch (mBitmaps.size()) {
                case 1:
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(offsetX, offsetY), paint);
                    break;
                case 2:
                    canvas.drawBitmap(mBitmaps.get(1), mCoverMatrixIface.getSecondItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(offsetX, offsetY), paint);
                    break;
                case 3:
                    canvas.drawBitmap(mBitmaps.get(2), mCoverMatrixIface.getThirdItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(1), mCoverMatrixIface.getSecondItemMatrix(offsetX, offsetY), paint);
                    canvas.drawBitmap(mBitmaps.get(0), mCoverMatrixIface.getFirstItemMatrix(offsetX, offsetY), paint);
                    break;
            }
        }
    }

}
