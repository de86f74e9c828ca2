/*
 * Composes up to three cover bitmaps into one stacked image and caches it as a PNG in the app
 * cache directory. Callers create a GeneratorTask with startTask, which files it in a static map
 * under the stack's cacheFileName, attach listeners, and then start it with executeTask. The task
 * gathers the stack's bitmaps and renders them through a fresh CoverRenderer. The renderer frames
 * each bitmap with addBorder, picks a layout in generate, and sizes the canvas with computeBounds,
 * which needs that layout. The static maps are not synchronized; onPostExecute removes the
 * finished task's entry on the main thread.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.epdcommon.EpdUtils;

import com.lorvoro.app.lib.R;

import com.bumptech.glide.request.target.CustomTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoverRenderer {
    /**
     * Chooses the layout class in generate: ROTATE gives RotateLayout, and any other value gives
     * RectangleLayout.
     */
    private StackStyle style;
    /**
     * Null until generate assigns it; computeBounds calls its matrices, so computeBounds must run
     * only after generate has set this field.
     */
    private StackLayout layout;
    /**
     * Framed input bitmaps in slot order: index 0 is the back slot, index 1 the middle slot and
     * index 2 the front slot. generate recycles them, so one renderer produces only one image.
     */
    private ArrayList<Bitmap> covers = new ArrayList<Bitmap>();
    /**
     * A zero width or height makes computeBounds adopt a cover's size. addBorder also treats zero
     * as "do not scale".
     */
    private int width; // Target width
    private int height; // Target height
    /**
     * Starts in dp; each call to generate overwrites it with the pixel value for the current
     * display density.
     */
    private int margin = 5;

    private final static ArrayList<CustomTarget> listeners = new ArrayList<>();
    /**
     * Keyed by StackInfo.cacheFileName, so calling startTask again for the same stack replaces the
     * entry that was stored earlier.
     */
    private final static HashMap<String, GeneratorTask> tasks = new HashMap<String, GeneratorTask>();

    public CoverRenderer(StackStyle style) {
        this.style = style;
    }

    /**
     * Package-private so that GeneratorTask.onPostExecute can drop its own entry once it finishes.
     */
    static HashMap<String, GeneratorTask> getTasks() {
        return tasks;
    }

    /**
     * Only creates and registers the task and does not start it; executeTask starts it later.
     */
    public static GeneratorTask startTask(final Context context, final StackInfo stack, StackStyle style) {
        final GeneratorTask task = new GeneratorTask(context, stack, style);
        tasks.put(stack.cacheFileName, task);
        return task;
    }

    public static void addListener(CustomTarget listener) {
        listeners.add(listener);
    }

    public static boolean hasTask(String taskKey) {
        return tasks.containsKey(taskKey);
    }

    /**
     * Runs only a PENDING task, because AsyncTask throws if execute is called on a task that is
     * running or finished.
     */
    public static void executeTask(String taskKey) {
        GeneratorTask task = tasks.get(taskKey);
        if(task != null && task.getStatus() == AsyncTask.Status.PENDING) {
            task.execute();
        }
    }

    public static GeneratorTask getTask(String taskKey) {
        return tasks.get(taskKey);
    }

    /**
     * The filter matches names that contain ".png" anywhere, so it also deletes leftover
     * ".png.temp~" files from saveBitmap.
     */
    public static void clearAllCache(Context context) {
        deleteFiles(context, (d, n) -> isPngFile(d, n));
    }

    public static void removeTaskListener(String taskKey, OnCoverReadyListener listener) {
        if(tasks.containsKey(taskKey)) {
            tasks.get(taskKey).removeListener(listener);
        }
    }

    /**
     * Passing StackInfo.getIdPrefix() deletes every cached composite of one stack, whatever its
     * cover list.
     */
    public static void clearCacheWithPrefix(Context context, final String prefix) {
        deleteFiles(context, (d, n) -> hasPrefix(prefix, d, n));
    }

    private static boolean isPngFile(File dir, String name) {
        return name.contains(".png");
    }

    private static boolean hasPrefix(String prefix, File dir, String name) {
        return name.startsWith(prefix);
    }

    /**
     * If listFiles returns null because the directory can't be read, the loop throws and the catch
     * prints the stack trace. The result of each delete is ignored.
     */
    private static void deleteFiles(Context context, FilenameFilter filter) {
        try {
            File dir = context.getCacheDir();
            File files[] = dir.listFiles(filter);
            for(File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeTask(String taskKey) {
        tasks.remove(taskKey);
    }

    public static void removeListener(CustomTarget listener) {
        listeners.remove(listener);
    }

    /**
     * Writes to a ".temp~" sibling first and renames it afterwards, so the final name appears only
     * after the stream has been flushed and closed. A null bitmap writes nothing.
     */
    public static void saveBitmap(String fileName, Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }
        try {
            String tmpFileName = fileName + ".temp~";
            File o_file = new File(tmpFileName);
            try (FileOutputStream fOut = new FileOutputStream(o_file)) {
                // Compress and save as PNG
                bitmap.compress(Bitmap.CompressFormat.PNG, 92, fOut);
                fOut.flush();
            }

            File n_file = new File(fileName);
            o_file.renameTo(n_file);
        } catch (Exception e) {
            Log.d("StackCoverGenerator", "saveBitmap failed. " + e.getMessage());
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the union of the first three covers after each is mapped through its slot matrix
     * with zero offsets; the result may have a negative left or top. It returns null for a null or
     * empty list. Covers beyond the third are ignored.
     */
    protected RectF computeBounds(ArrayList<Bitmap> bitmaps) {
        if (bitmaps == null) {
            return null;
        }

        ArrayList<RectF> allRects = new ArrayList<RectF>();
        for (Bitmap bitmap : bitmaps) {
            RectF rect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
            if (rect.width() == 0.0f || rect.height() == 0.0f) {
                Log.d("StackCoverGenerator", "Wrong bitmap size");
            }
            allRects.add(rect);
        }

        // Runs before the matrices are requested, because RectangleLayout reads width and height.
        // Once both values are nonzero the condition fails, so the first cover fills in the
        // missing size. Example: with 0x0 and covers of 120x180 and 200x300, the size becomes
        // 120x180.
        for (RectF rect : allRects) {
            if (rect != null && (height == 0 || width == 0)) {
                width = Math.max(width, (int) rect.width());
                height = Math.max(height, (int) rect.height());
            }
        }

        // Transform and compute bounds
        ArrayList<RectF> rects = new ArrayList<RectF>();
        if (allRects.size() > 0) {
            Matrix matrix = layout.getBackMatrix(0, 0);
            RectF rect = new RectF();
            matrix.mapRect(rect, allRects.get(0));
            rects.add(rect);

        }
        if (allRects.size() > 1) {
            Matrix matrix = layout.getMiddleMatrix(0, 0);
            RectF rect = new RectF();
            matrix.mapRect(rect, allRects.get(1));
            rects.add(rect);
        }
        if (allRects.size() > 2) {
            Matrix matrix = layout.getFrontMatrix(0, 0);
            RectF rect = new RectF();
            matrix.mapRect(rect, allRects.get(2));
            rects.add(rect);
        }

        // The first mapped rect is reused as the accumulator and widened in place. Example:
        // (0,0,100,150) and (-8,-3,95,152) give (-8,-3,100,152).
        RectF bounds = null;
        for (RectF rect : rects) {
            if (bounds == null) {
                bounds = rect;
            } else {
                bounds.left = Math.min(bounds.left, rect.left);
                bounds.top = Math.min(bounds.top, rect.top);
                bounds.right = Math.max(bounds.right, rect.right);
                bounds.bottom = Math.max(bounds.bottom, rect.bottom);
            }
        }
        return bounds;
    }

    /**
     * Requires a nonzero width and height, since createBitmap rejects zero sizes. The white card
     * sits inside a frame that is 1.5px wide on EPD devices and 1% of the width elsewhere; a width
     * of 300 gives a light-gray frame of 3px.
     */
    Bitmap createPlaceholderCover() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (EpdUtils.isEpdDevice()) {
            canvas.drawColor(Color.BLACK);
        }else {
            canvas.drawColor(Color.LTGRAY);
        }
        float border = EpdUtils.isEpdDevice() ? 1.5f : (float)width / 100;
        RectF rect = new RectF(border, border, width - border, height - border);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);
        return bitmap;
    }

    /**
     * Returns null when there are no covers. The steps must run in order: the margin is converted,
     * the layout is chosen, the bounds are computed, an output bitmap covering those bounds is
     * allocated, and the covers are drawn and then recycled.
     */
    public Bitmap generate() {
        if (covers.size() == 0) {
            return null;
        }
        Resources resources = NookApplication.getContext().getResources();
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, resources.getDisplayMetrics());
        if (style == StackStyle.ROTATE) {
            layout = new RotateLayout();
        } else {
            layout = new RectangleLayout();
        }
        Log.d("StackCoverGenerator", "Generate stack cover, covers count:" + covers.size());
        RectF bounds = computeBounds(covers);
        // Rounds outward so that fractional rotated edges still fit. Example: bounds
        // (-8.4,-3.2,100.5,152.1) give 101-(-9)=110 by 153-(-4)=157 pixels.
        Bitmap cover = Bitmap.createBitmap((int) (Math.ceil(bounds.right) - Math.floor(bounds.left)), (int) (Math.ceil(bounds.bottom) - Math.floor(bounds.top)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        layout.drawCovers(bounds, canvas, paint);
        // The inputs are no longer needed once drawn. After this the renderer's covers are
        // recycled, so it can't generate again.
        for (Bitmap bitmap : covers) {
            bitmap.recycle();
        }
        return cover;
    }

    /**
     * Copies the bitmap onto a background of black (EPD) or light gray, offset by the border
     * width. The copy is scaled to fit width by height only when the target size is set and the
     * bitmap is at least target-wide. Example (non-EPD): target 300x450 with a 600x800 bitmap
     * gives scale 0.5, a 300x400 fit, a border of 3.0 and a 306x406 result. A bitmap 200 wide
     * keeps its size and gets a 2px border.
     */
    public Bitmap addBorder(Bitmap bitmap) {
        int targetWidth = 0;
        int targetHeight = 0;
        float border = 1.5f;
        float scale = 1.0f;

        if (width == 0 || height == 0
                || bitmap.getWidth() < width) {
            if (!EpdUtils.isEpdDevice()) {
                border = bitmap.getWidth() / 100.0f;
            }
            targetWidth = bitmap.getWidth() + (int) (2 * border);
            targetHeight = bitmap.getHeight() + (int) (2 * border);
        } else {
            // Scale the bitmap to fit the target size.
            scale = (float) width / (float) bitmap.getWidth();
            targetWidth = width;
            targetHeight = (int) ((float) bitmap.getHeight() * scale);
            // Falls back to fitting the height when fitting the width would overflow it, so the
            // aspect ratio is kept either way.
            if (targetHeight > height) {
                scale = (float) height / (float) bitmap.getHeight();
                targetWidth = (int) ((float) bitmap.getWidth() * scale);
                targetHeight = height;
            }
            if (!EpdUtils.isEpdDevice()) {
                border = targetWidth / 100.0f;
            }
            targetWidth += (int) (2 * border);
            targetHeight += (int) (2 * border);
        }

        Matrix matrixTranslate = new Matrix();
        matrixTranslate.setTranslate(border, border);
        Matrix matrixScale = new Matrix();
        matrixScale.setScale(scale, scale, 0, 0);
        Matrix m = new Matrix();
        // setConcat(translate, scale) applies the scale first and then the translate, so the
        // border offset stays in unscaled pixels.
        m.setConcat(matrixTranslate, matrixScale);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap bmp_white_edge = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas_white_edge = new Canvas(bmp_white_edge);
        if (EpdUtils.isEpdDevice()) {
            canvas_white_edge.drawColor(Color.BLACK);
        } else {
            canvas_white_edge.drawColor(Color.LTGRAY);
        }
        // A recycled source leaves only the empty frame instead of throwing from drawBitmap.
        if (!bitmap.isRecycled()) {
            canvas_white_edge.drawBitmap(bitmap, m, paint);
        }

        return bmp_white_edge;
    }

    /**
     * Real covers come first and take the back slots; placeholders fill the later (middle and
     * front) slots.
     */
    public void addCovers(List<Bitmap> covers, int placeholders) {
        for (Bitmap cover : covers) {
            Bitmap borderCover = addBorder(cover);
            this.covers.add(borderCover);
        }
        for (int i = 0; i < placeholders; i++) {
            this.covers.add(createPlaceholderCover());
        }
    }

    public enum StackStyle {
        ROTATE, RECTANGLE
    }

    /**
     * Called on the main thread from onPostExecute, and only with a non-null bitmap.
     */
    public interface OnCoverReadyListener {
        void onCoverReady(Bitmap bitmap);
    }

    /**
     * Holds one stack's cover paths, the bitmaps loaded for them, and the target size. The cache
     * file name is derived from these, so the same id and path order always map to the same file.
     */
    public static class StackInfo {

        public final String stackId;
        public final String cacheFileName;
        public HashMap<String, Bitmap> bitmaps = new HashMap<>();
        /**
         * Every path starts mapped to null. A repeated path collapses here but is still repeated
         * in paths.
         */
        public HashMap<String, CustomTarget> coverMap = new HashMap<>();
        public ArrayList<String> paths = new ArrayList<>();
        public int width = 0;
        public int height = 0;

        public StackInfo(String stackId, List<String> covers) {
            StringBuilder builder = new StringBuilder();
            for (String cover : covers) {
                coverMap.put(cover, null);
                paths.add(cover);
                builder.append(getPathKey(cover));
            }
            this.stackId = stackId;
            // Produces "<hex of stackId hash>_<hex of joined path keys hash>.png". Because the
            // keys are concatenated in list order, reordering the covers changes the name.
            cacheFileName = getIdPrefix() + Integer.toHexString(builder.toString().hashCode()) + ".png";
        }

        /**
         * Keeps the text from the last "/" up to the first "_", leading slash included. Example:
         * "/a/b/9780_x.jpg" gives "/9780". If the first "_" comes before the last slash, the key
         * runs to the end: "/my_dir/c.jpg" gives "/c.jpg". A path without "/" is used whole.
         */
        private String getPathKey(String path) {
            int start = path.lastIndexOf("/");
            int end = path.indexOf("_");
            if (start >= 0) {
                if (end >= start) {
                    return path.substring(start, end);
                } else {
                    return path.substring(start);
                }
            } else {
                return path;
            }
        }

        /**
         * Nulls all three collections, so any later access to them throws. stackId, cacheFileName
         * and the size stay usable, and toString copes with paths being null. The bitmaps are not
         * recycled here.
         */
        public void release() {
            bitmaps.clear();
            bitmaps = null;
            paths.clear();
            paths = null;
            coverMap.clear();
            coverMap = null;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Integer.toHexString prints a negative hash as eight hex digits, so the prefix is always
         * a valid file-name fragment.
         */
        public String getIdPrefix() {
           return Integer.toHexString(stackId.hashCode()) + "_";
        }

        public String getCachePath(Context context) {
            return context.getCacheDir().getPath() + "/" + cacheFileName;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        @NonNull
        public String toString() {
            return "Stack info:\n"
                    + "   ==> Stack ID: " + stackId
                    + "\n   ==> Cover counts: " + (paths != null ? paths.size() : " clear")
                    + "\n   ==> Cover cache file :" + cacheFileName;
        }
    }

    /**
     * Each matrix places one slot: back is covers[0], middle is covers[1] and front is covers[2].
     * The offsets shift the result so that the union from computeBounds starts at the canvas
     * origin.
     */
    public interface StackLayout {
        void drawCovers(RectF bounds, Canvas canvas, Paint paint);

        Matrix getFrontMatrix(int xOffset, int yOffset);

        Matrix getBackMatrix(int xOffset, int yOffset);

        Matrix getMiddleMatrix(int xOffset, int yOffset);
    }

    /**
     * Leaves the back cover unrotated at the offset. The middle cover is rotated -5° about the
     * back cover's bottom-left corner and the front cover +5° about its bottom-right corner. Both
     * are first scaled to the back cover's width.
     */
    private class RotateLayout implements StackLayout {
        private final Paint borderPaint;

        RotateLayout() {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1.0f);
            borderPaint.setColor(Color.BLACK);
            borderPaint.setAntiAlias(true);
        }

        /**
         * The half-pixel inset keeps the 1px stroke inside the bitmap. setMatrix replaces the
         * canvas matrix, so save and restore are needed to undo it.
         */
        private void drawBorder(Canvas c, Bitmap b, Matrix m) {
            RectF rect = new RectF(0.5f, 0.5f, b.getWidth() - 0.5f, b.getHeight() - 0.5f);
            c.save();
            c.setMatrix(m);
            c.drawRect(rect, borderPaint);
            c.restore();
        }

        /**
         * Rotation can push the union's left or top below zero; the absolute rounded values shift
         * every slot back onto the canvas. Slots are drawn front first and back last, so
         * covers.get(0) ends up on top. Counts other than 1 to 3 draw nothing.
         */
        public void drawCovers(RectF bounds, Canvas canvas, Paint paint) {
            switch (covers.size()) {
                case 1: {
                    Matrix matrix = getBackMatrix(0, 0);
                    canvas.drawBitmap(covers.get(0), matrix, paint);
                    drawBorder(canvas, covers.get(0), matrix);
                    break;
                }
                case 2: {
                    int xOffset = Math.abs(Math.round(bounds.left));
                    int yOffset = Math.abs(Math.round(bounds.top));
                    Matrix matrix;
                    matrix = getMiddleMatrix(xOffset, yOffset);
                    canvas.drawBitmap(covers.get(1), matrix, paint);
                    drawBorder(canvas, covers.get(1), matrix);

                    matrix = getBackMatrix(xOffset, yOffset);
                    canvas.drawBitmap(covers.get(0), matrix, paint);
                    drawBorder(canvas, covers.get(0), matrix);
                    break;
                }
                case 3: {
                    int xOffset = Math.abs(Math.round(bounds.left));
                    int yOffset = Math.abs(Math.round(bounds.top));
                    Matrix matrix;
                    matrix = getFrontMatrix(xOffset, yOffset);
                    canvas.drawBitmap(covers.get(2), matrix, paint);
                    drawBorder(canvas, covers.get(2), matrix);

                    matrix = getMiddleMatrix(xOffset, yOffset);
                    canvas.drawBitmap(covers.get(1), matrix, paint);
                    drawBorder(canvas, covers.get(1), matrix);

                    matrix = getBackMatrix(xOffset, yOffset);
                    canvas.drawBitmap(covers.get(0), matrix, paint);
                    drawBorder(canvas, covers.get(0), matrix);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Here "front" is covers[0] and "back" is covers[2]. Needs three covers. Scaling about the
         * slot's bottom-right corner and then translating puts that corner on covers[0]'s
         * bottom-right. Example: 300x450 over 200x300 gives scale 1.5, and the translate (100,150)
         * carries (200,300) to (300,450).
         */
        public Matrix getFrontMatrix(int xOffset, int yOffset) {
            Bitmap front = covers.get(0);
            Bitmap back = covers.get(2);
            float scale = (float) front.getWidth() / (float) back.getWidth();
            Matrix t = new Matrix();
            t.setTranslate(front.getWidth() + xOffset - back.getWidth(), front.getHeight() + yOffset - back.getHeight());
            Matrix s = new Matrix();
            s.setScale(scale, scale, back.getWidth(), back.getHeight());
            Matrix m = new Matrix();
            m.setConcat(t, s);

            m.postRotate(5.0f, xOffset + front.getWidth(), yOffset + front.getHeight());
            return m;
        }

        public Matrix getBackMatrix(int xOffset, int yOffset) {
            Matrix m = new Matrix();
            m.preTranslate(xOffset, yOffset);
            return m;
        }

        /**
         * Same alignment as the front slot, using covers[1]; the tilt pivots on covers[0]'s
         * bottom-left corner instead.
         */
        public Matrix getMiddleMatrix(int xOffset, int yOffset) {
            Bitmap front = covers.get(0);
            Bitmap back = covers.get(1);
            float scale = (float) front.getWidth() / (float) back.getWidth();
            Matrix t = new Matrix();
            t.setTranslate(front.getWidth() + xOffset - back.getWidth(), front.getHeight() + yOffset - back.getHeight());
            Matrix s = new Matrix();
            s.setScale(scale, scale, back.getWidth(), back.getHeight());
            Matrix m = new Matrix();
            m.setConcat(t, s);

            m.postRotate(-5.0f, xOffset, yOffset + front.getHeight());
            return m;
        }
    }

    /**
     * Bottom-aligns the covers and right-aligns them in steps, with gap = 5% of width. Each slot
     * nearer the front is fitted into a box one gap narrower and sits one gap further right. A
     * matrix getter returns null when the cover count doesn't support its slot.
     */
    private class RectangleLayout implements StackLayout {
        private RectangleLayout() {
        }

        public void drawCovers(RectF bounds, Canvas canvas, Paint paint) {
            // The cast binds before the negation, so yOffset is minus the truncated top. Example:
            // width 300, height 450 and three 270x405 covers give gap 15. The slots are: back at
            // scale 1 with x=0, middle at 0.944 with x=30, and front at 0.889 with x=60. The
            // bounds are (0,-405,300,0), so yOffset is 405 and all bottoms land on row 405.
            int xOffset = (int) bounds.left;
            int yOffset = (int) bounds.top * -1;

            switch (covers.size()) {
                case 1:
                    canvas.drawBitmap(covers.get(0), getBackMatrix(xOffset, yOffset), paint);
                    break;
                case 2:
                    canvas.drawBitmap(covers.get(1), getMiddleMatrix(xOffset, yOffset), paint);
                    canvas.drawBitmap(covers.get(0), getBackMatrix(xOffset, yOffset), paint);
                    break;
                case 3:
                    canvas.drawBitmap(covers.get(2), getFrontMatrix(xOffset, yOffset), paint);
                    canvas.drawBitmap(covers.get(1), getMiddleMatrix(xOffset, yOffset), paint);
                    canvas.drawBitmap(covers.get(0), getBackMatrix(xOffset, yOffset), paint);
                    break;
                default:
                    break;
            }
        }

        public Matrix getFrontMatrix(int xOffset, int yOffset) {
            if (covers.size() != 3) {
                return null;
            }
            Bitmap front = covers.get(2);
            int gap = (int) (width * 0.05);
            float scale = computeScale(front, width - gap * 4, height);
            int x = width - Math.round(front.getWidth() * scale) - xOffset;
            int y = yOffset - Math.round(front.getHeight() * scale);
            Matrix t = new Matrix();
            t.setTranslate(x, y);
            Matrix s = new Matrix();
            s.setScale(scale, scale, 0, 0);
            Matrix m = new Matrix();
            m.setConcat(t, s);
            return m;
        }

        public Matrix getBackMatrix(int xOffset, int yOffset) {
            if (covers.size() < 1 || covers.size() > 3) {
                return null;
            }
            Bitmap back = covers.get(0);
            int gap = (int) (width * 0.05);
            float scale = computeScale(back, width - gap * 2, height);
            int x = width - gap * 2 - Math.round(back.getWidth() * scale) - xOffset;
            int y = yOffset - Math.round(back.getHeight() * scale);
            Matrix t = new Matrix();
            t.setTranslate(x, y);
            Matrix s = new Matrix();
            s.setScale(scale, scale, 0, 0);
            Matrix m = new Matrix();
            m.setConcat(t, s);
            return m;
        }

        public Matrix getMiddleMatrix(int xOffset, int yOffset) {
            if (covers.size() != 2 && covers.size() != 3) {
                return null;
            }
            Bitmap middle = covers.get(1);
            int gap = (int) (width * 0.05);
            float scale = computeScale(middle, width - gap * 3, height);
            int x = width - gap - Math.round(middle.getWidth() * scale) - xOffset;
            int y = yOffset - Math.round(middle.getHeight() * scale);
            Matrix t = new Matrix();
            t.setTranslate(x, y);
            Matrix s = new Matrix();
            s.setScale(scale, scale, 0, 0);
            Matrix m = new Matrix();
            m.setConcat(t, s);
            return m;
        }

        /**
         * Fits the bitmap inside w by h while keeping its aspect ratio. It uses the width scale
         * unless that makes the bitmap at least h tall. Example: 270x405 into 255x450 gives
         * 255/270, because 382.5 < 450.
         */
        private float computeScale(Bitmap bitmap, float w, float h) {
            float scaleW = w / (float) bitmap.getWidth();
            if (bitmap.getHeight() * scaleW >= h) {
                return h / (float) bitmap.getHeight();
            } else {
                return scaleW;
            }
        }
    }

    /**
     * Background job for one StackInfo: it renders the composite, caches it only when every cover
     * was usable, and hands the result to the listeners on the main thread.
     */
    public static class GeneratorTask extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        private StackInfo stack;
        private StackStyle style;
        /**
         * Cleared when any cover is missing or too small, so a composite with placeholders is
         * never written to disk.
         */
        private boolean shouldCache = true;
        private ArrayList<OnCoverReadyListener> listeners = new ArrayList<>();

        public GeneratorTask(Context context, StackInfo stack, StackStyle style) {
            this.context = context;
            this.stack = stack;
            this.style = style;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            int coverCount = stack.paths.size();
            for (String cover : stack.paths) {
                Bitmap bitmap = stack.bitmaps.get(cover);
                if(bitmap != null) {
                    Log.d("StackCoverGenerator", "GeneratorTask get bitmap height: " + bitmap.getHeight());
                } else {
                    Log.d("StackCoverGenerator", "GeneratorTask get null bitmap");
                }
                // Null bitmaps and bitmaps of 1000 bytes or fewer count as missing.
                if (bitmap != null && bitmap.getByteCount() > 1000) {
                    bitmaps.add(bitmap);
                }
            }
            // Released once the bitmaps are copied out; only the size and cache name are read
            // after this point.
            stack.release();

            if (coverCount != bitmaps.size()) {
                shouldCache = false;
            }

            // Each missing slot gets the bn_content_default drawable. After this loop the list
            // length equals coverCount, so the placeholder count passed to addCovers is zero.
            int missing = coverCount - bitmaps.size();
            for (int i = 0; i < missing; i++) {
                Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.bn_content_default);
                bitmaps.add(placeholder);
            }

            try {
                CoverRenderer renderer = new CoverRenderer(style);
                renderer.setSize(stack.getWidth(), stack.getHeight());
                renderer.addCovers(bitmaps, coverCount - bitmaps.size());
                bitmaps.clear();
                // With zero covers this returns null and nothing is saved. With more than three
                // covers the layouts draw nothing onto the allocated canvas.
                Bitmap bitmap = renderer.generate();
                if(bitmap != null) {
                    Log.d("StackCoverGenerator", "GeneratorTask generatorCover's height: " + bitmap.getHeight());
                } else {
                    Log.d("StackCoverGenerator", "GeneratorTask generatorCover is null");
                }
                if (shouldCache) {
                    CoverRenderer.saveBitmap(stack.getCachePath(context), bitmap);
                }
                return bitmap;
            } catch (Exception | OutOfMemoryError e) {
                Log.d("StackCoverGenerator", "GeneratorTask failed. " + e.getMessage());
                System.gc();
                return null;
            }
        }

        /**
         * Uses equals to skip duplicates, so a listener is notified once per task.
         */
        public void addListener(OnCoverReadyListener listener) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /**
         * On a null result the listeners are dropped without being called. The map entry is
         * removed either way, so hasTask turns false.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            if(bitmap != null) {
                for(OnCoverReadyListener listener : listeners) {
                    listener.onCoverReady(bitmap);
                }
            }
            listeners.clear();
            CoverRenderer.getTasks().remove(stack.cacheFileName);
        }

        public void removeListener(OnCoverReadyListener listener) {
            listeners.remove(listener);
        }
    }
}
