package com.bn.nook.reader.curlOGL;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.bn.nook.reader.curlOGL.utils.Texture;
import com.bn.nook.reader.lib.util.BitWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One page of the curl view as a GL mesh: a grid over the page rect that lies flat, or that is
 * rolled around a cylinder lying on the page along a curl line, so the part behind the line turns
 * over and shows its back. The front image is drawn with the top texture and the back image with
 * the bottom texture, which the renderer assigns; both are drawn with the renderer's curl program
 * (position, colour and texture coordinates), where a colour alpha below 1 mixes the texture with
 * the background colour, as on the see-through back of a single page.
 */
public class CurlMesh {
    private static int sCurlProgram = -1;
    private static float sBackfaceAlpha = 0.2f;
    private static int sBackgroundColor = Color.WHITE;

    public Texture mTopTexture;
    public Texture mBottomTexture;

    private final String mName;
    /** Grid cells on each side of the page. */
    private final int mSplits;
    private final RectF mRect = new RectF();
    private BitWrapper mFrontImage;
    private BitWrapper mBackImage;
    private boolean mImagesChanged;
    private boolean mFlipTexture;
    private boolean mShadow;

    private FloatBuffer mFrontVertices;
    private int mFrontCount;
    private FloatBuffer mBackVertices;
    private int mBackCount;

    /** Floats of one vertex: position (3), colour (4), texture coordinates (2). */
    private static final int STRIDE = 9;

    public CurlMesh(int maxCurlSplits, String name) {
        mName = name;
        mSplits = Math.max(1, Math.min(maxCurlSplits, 30));
        int floats = mSplits * mSplits * 6 * STRIDE;
        mFrontVertices = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mBackVertices = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** The renderer's programs; the pages are drawn with the first. */
    public static void setProgramParams(int curlProgram, int slideProgram, int shadowProgram) {
        sCurlProgram = curlProgram;
    }

    /** How much of the back image shows through the background colour, from 0 to 1. */
    public static void setBackfaceAlpha(double alpha) {
        sBackfaceAlpha = (float) alpha;
    }

    public static void setBackgroundColor(int color) {
        sBackgroundColor = color;
    }

    public synchronized void setRect(RectF rect) {
        if (rect != null) {
            mRect.set(rect);
        }
    }

    public synchronized void setFrontImage(BitWrapper image) {
        mFrontImage = image;
        mImagesChanged = true;
    }

    public synchronized void setBackImage(BitWrapper image) {
        mBackImage = image;
        mImagesChanged = true;
    }

    public synchronized boolean isFrontImageLoaded() {
        return mFrontImage != null && mFrontImage.getBitmap() != null && !mFrontImage.getBitmap().isRecycled();
    }

    /** Draws the front image mirrored left to right. */
    public synchronized void setFlipTexture(boolean flip) {
        mFlipTexture = flip;
    }

    /** Darkens the page next to the curl line while it curls. */
    public synchronized void setShadow(boolean shadow) {
        mShadow = shadow;
    }

    /** The back becomes the front: a page that turned over now lies with its back up. */
    public synchronized void flipTextures() {
        BitWrapper image = mFrontImage;
        mFrontImage = mBackImage;
        mBackImage = image;
        Texture texture = mTopTexture;
        mTopTexture = mBottomTexture;
        mBottomTexture = texture;
    }

    /** Lays the page flat in its rect. */
    public synchronized void reset() {
        build(null, null, 0);
    }

    /**
     * Rolls the page around a cylinder of the given radius whose axis lies on the line through
     * curlPos, across the unit vector curlDir; the part of the page behind the line (against
     * curlDir) turns over towards curlDir.
     */
    public synchronized void curl(PointF curlPos, PointF curlDir, double radius) {
        build(curlPos, curlDir, radius);
    }

    /** Uploads images set since the last frame into the textures. Runs on the GL thread. */
    public synchronized void loadTextures() {
        if (!mImagesChanged || mTopTexture == null || mBottomTexture == null) {
            return;
        }
        upload(mTopTexture, mFrontImage);
        upload(mBottomTexture, mBackImage);
        mImagesChanged = false;
    }

    private static void upload(Texture texture, BitWrapper image) {
        Bitmap bitmap = image != null ? image.getBitmap() : null;
        if (texture.id < 0 || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        texture.width = bitmap.getWidth();
        texture.height = bitmap.getHeight();
        texture.texX = 1f;
        texture.texY = 1f;
    }

    /** Draws the page with the renderer's curl program, which the renderer has in use. */
    public synchronized void drawFullPage() {
        if (sCurlProgram < 0) {
            return;
        }
        draw(mFrontVertices, mFrontCount, mTopTexture);
        draw(mBackVertices, mBackCount, mBottomTexture);
    }

    private static void draw(FloatBuffer vertices, int count, Texture texture) {
        if (count == 0) {
            return;
        }
        int position = GLES20.glGetAttribLocation(sCurlProgram, "aPosition");
        int color = GLES20.glGetAttribLocation(sCurlProgram, "aColor");
        int texCoord = GLES20.glGetAttribLocation(sCurlProgram, "aTextureCoord");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture != null && texture.id >= 0 ? texture.id : 0);
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE * 4, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(3);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, STRIDE * 4, vertices);
        GLES20.glEnableVertexAttribArray(color);
        vertices.position(7);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, STRIDE * 4, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(color);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** Fills the front and back triangles of the grid, flat when curlPos is null. */
    private void build(PointF curlPos, PointF curlDir, double radius) {
        mFrontVertices.clear();
        mBackVertices.clear();
        mFrontCount = 0;
        mBackCount = 0;
        float[][] cell = new float[4][];
        for (int row = 0; row < mSplits; row++) {
            for (int col = 0; col < mSplits; col++) {
                cell[0] = vertex(col, row, curlPos, curlDir, radius);
                cell[1] = vertex(col + 1, row, curlPos, curlDir, radius);
                cell[2] = vertex(col, row + 1, curlPos, curlDir, radius);
                cell[3] = vertex(col + 1, row + 1, curlPos, curlDir, radius);
                // A cell shows its back once its middle has rolled past the top of the cylinder.
                boolean back = (cell[0][5] + cell[1][5] + cell[2][5] + cell[3][5]) / 4 > Math.PI / 2;
                int[] order = {0, 1, 2, 2, 1, 3};
                for (int i : order) {
                    put(back, cell[i]);
                }
            }
        }
        mFrontVertices.flip();
        mBackVertices.flip();
    }

    private void put(boolean back, float[] v) {
        float shade = v[6];
        if (back) {
            // The back is mirrored, so its image reads the right way round once it lies over.
            mBackVertices.put(v, 0, 3);
            mBackVertices.put(Color.red(sBackgroundColor) / 255f * shade)
                    .put(Color.green(sBackgroundColor) / 255f * shade)
                    .put(Color.blue(sBackgroundColor) / 255f * shade)
                    .put(mBackImage != null ? sBackfaceAlpha : 0f);
            mBackVertices.put(1f - v[3]).put(v[4]);
            mBackCount++;
        } else {
            mFrontVertices.put(v, 0, 3);
            mFrontVertices.put(shade).put(shade).put(shade).put(1f);
            mFrontVertices.put(mFlipTexture ? 1f - v[3] : v[3]).put(v[4]);
            mFrontCount++;
        }
    }

    /**
     * The grid point (col, row) of the page: x, y, z, its texture u and v, then how far
     * round the cylinder it has rolled, as an angle, and its shade.
     */
    private float[] vertex(int col, int row, PointF curlPos, PointF curlDir, double radius) {
        float u = (float) col / mSplits;
        float v = (float) row / mSplits;
        float x = mRect.left + u * mRect.width();
        float y = mRect.top + v * (mRect.bottom - mRect.top);
        float z = 0f;
        float angle = 0f;
        float shade = 1f;
        if (curlPos != null && curlDir != null) {
            // Distance behind the curl line, against curlDir.
            double behind = -((x - curlPos.x) * curlDir.x + (y - curlPos.y) * curlDir.y);
            if (behind > 0) {
                double along;
                if (radius > 0 && behind < Math.PI * radius) {
                    double a = behind / radius;
                    along = -radius * Math.sin(a);
                    z = (float) (radius * (1 - Math.cos(a)));
                    angle = (float) a;
                } else {
                    along = behind - Math.PI * radius;
                    z = (float) (2 * radius);
                    angle = (float) Math.PI;
                }
                // Moves the point from behind the line to its place on or over the cylinder.
                x += (float) ((along + behind) * curlDir.x);
                y += (float) ((along + behind) * curlDir.y);
                shade = (float) (1 - 0.4 * Math.abs(Math.sin(angle)));
            } else if (mShadow && radius > 0 && -behind < radius) {
                shade = (float) (0.7 + 0.3 * (-behind / radius));
            }
        }
        return new float[] {x, y, z, u, v, angle, shade};
    }

    @Override
    public String toString() {
        return "CurlMesh" + mName;
    }
}
