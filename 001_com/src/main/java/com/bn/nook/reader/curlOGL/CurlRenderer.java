/*
 * Renders page meshes with OpenGL ES 2.0 for a page-curl view. onSurfaceCreated builds three
 * shader programs, hands them to CurlMesh and creates seven textures. onSurfaceChanged sets an
 * orthographic projection over a view rectangle that is 2 units tall and as wide as the aspect
 * ratio demands, then derives left and right page rectangles from the margins and reports the page
 * size in pixels to the observer. Each frame loads the textures of the three registered meshes,
 * builds a camera matrix from a pan center and scale, and draws every mesh in the curl list. Most
 * mutators share the instance lock with onDrawFrame.
 */
package com.bn.nook.reader.curlOGL;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.drpcommon.utils.RendererUtils;
import com.bn.nook.reader.curlOGL.utils.Texture;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CurlRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = CurlRenderer.class.getSimpleName();
    /**
     * Meshes drawn each frame, in insertion order; addCurlMesh keeps each mesh in the list at most
     * once.
     */
    private Vector<CurlMesh> mCurlMeshes;
    /**
     * Margins as fractions of the view rectangle's width and height, used by updatePageRects and
     * fixBoundsCoords; they start at zero.
     */
    private RectF mMargins;
    private Observer mObserver;
    private RectF mPageRectLeft;
    private RectF mPageRectRight;
    /**
     * View bounds in GL units: top 1, bottom -1, left and right at minus and plus the aspect
     * ratio, set in onSurfaceChanged.
     */
    private RectF mViewRect;
    private int mViewportWidth;
    private int mViewportHeight;
    /**
     * Seven textures: two for each mesh in mAllMeshes plus one more; reassignTextureIDs depends on
     * that count.
     */
    private Texture[] mTextureList;
    /**
     * The three meshes whose textures are loaded every frame, filled by addMeshesToList;
     * onDrawFrame dereferences every slot, so all three must be set before the first frame.
     */
    private CurlMesh[] mAllMeshes;
    private float[] mModelViewMatrix;
    private float[] mMVP;
    private float[] mProjMatrix;
    private int mCurlProgram;
    private int mShadowProgram;
    private int mSlideProgram;
    private int mCurlProjectionHandle;
    private int mShadowProjectionHandle;
    private int mBackgroundColor;
    /**
     * Camera pan center in view units, moved by scrollViewRect and reset to the origin by
     * centerCamera.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Zoom factor; it scales the camera distance in setMVP and the scroll deltas in
     * scrollViewRect.
     */
    private float mScale;
    private ReaderActivity mReaderActivity;
    /**
     * Set when the clear color must be sent to GL again on the next frame; onDrawFrame clears it.
     */
    private boolean mBackgroundColorChanged;

    public interface Observer {
        void onPageSizeChanged(int width, int height);

        void onSurfaceCreated();

        void onDrawFrame();
    }

    /**
     * Programs and uniform handles start at -1 until onSurfaceCreated replaces them; the textures
     * get GL ids later, in generateTextureIDs.
     */
    protected CurlRenderer(ReaderActivity readerActivity, Observer observer) {
        mBackgroundColor = 0;
        mCenterX = 0.0f;
        mCenterY = 0.0f;
        mCurlProgram = -1;
        mCurlProjectionHandle = -1;
        mMargins = new RectF();
        mModelViewMatrix = new float[16];
        mMVP = new float[16];
        mProjMatrix = new float[16];
        mScale = 1.0f;
        mShadowProgram = -1;
        mShadowProjectionHandle = -1;
        mSlideProgram = -1;
        mViewRect = new RectF();
        mReaderActivity = readerActivity;
        mObserver = observer;

        mCurlMeshes = new Vector<CurlMesh>();
        mAllMeshes = new CurlMesh[3];
        mPageRectLeft = new RectF();
        mPageRectRight = new RectF();
        mTextureList = new Texture[7];
        for (int i = 0; i < mTextureList.length; ++i) {
            mTextureList[i] = new Texture();
        }
    }

    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        // The observer is called before any drawing, so changes it makes show up in this frame.
        mObserver.onDrawFrame();

        if (mBackgroundColorChanged) {
            // Color components are ints from 0 to 255; dividing by 255 maps them to GL's 0 to 1
            // range, so a red of 128 becomes about 0.502.
            GLES20.glClearColor(
                    (float) Color.red(mBackgroundColor) / 255.0f,
                    (float) Color.green(mBackgroundColor) / 255.0f,
                    (float) Color.blue(mBackgroundColor) / 255.0f,
                    (float) Color.alpha(mBackgroundColor) / 255.0f);

            mBackgroundColorChanged = false;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Textures are loaded for all three meshes, including any not in the curl list, before any
        // mesh is drawn.
        for (CurlMesh mesh : mAllMeshes) {
            mesh.loadTextures();
        }

        // The camera matrix is rebuilt every frame from the current pan and scale, and the product
        // is uploaded to the curl program.
        setMVP(this.mCenterX, this.mCenterY, mScale);
        GLES20.glUseProgram(mCurlProgram);
        GLES20.glUniformMatrix4fv(this.mCurlProjectionHandle, 1, false, mMVP, 0);

        for (int i = 0; i < mCurlMeshes.size(); ++i) {
            mCurlMeshes.get(i).drawFullPage();
        }

        GLES20.glUseProgram(this.mShadowProgram);
        GLES20.glUniformMatrix4fv(this.mShadowProjectionHandle, 1, false, this.mMVP, 0);

        // Binding program 0 leaves no program active after the frame.
        GLES20.glUseProgram(0);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        if (Constants.DBG)
            Log.d(TAG, "onSurfaceChanged: " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);

        mViewportWidth = width;
        mViewportHeight = height;

        // Example: a 1200x800 surface gives an aspect of 1.5, so the view spans -1.5 to 1.5 across
        // and -1 to 1 down.
        float aspectRatio = (width) / (float) (height);
        mViewRect.top = 1f;
        mViewRect.bottom = -1f;
        mViewRect.left = -aspectRatio;
        mViewRect.right = aspectRatio;
        // The page rectangles depend on the new view rectangle, so they are rebuilt here.
        updatePageRects();
        // This bare projection is uploaded below, but onDrawFrame then uploads the projection
        // times the camera matrix to the curl program.
        Matrix.orthoM(mProjMatrix, 0, mViewRect.left, mViewRect.right, mViewRect.bottom, mViewRect.top, 0.1f, 100f);
        Matrix.setIdentityM(mModelViewMatrix, 0);

        GLES20.glUseProgram(this.mCurlProgram);
        GLES20.glUniformMatrix4fv(this.mCurlProjectionHandle, 1, false, this.mProjMatrix, 0);

        GLES20.glUseProgram(this.mShadowProgram);
        GLES20.glUniformMatrix4fv(this.mShadowProjectionHandle, 1, false, this.mProjMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Reads the user's background preference to set the initial clear color.
        mBackgroundColor = ReaderCommonUIUtils.getBackgroundColorRGB(mReaderActivity.getUserPreferences().getBGColor());
        // Curl program: the texture color is tinted by the vertex color, then mixed with the
        // vertex color by its alpha, so alpha 0 shows the flat vertex color and alpha 1 the tinted
        // texture; output alpha is forced to 1.
        mCurlProgram = RendererUtils.createProgram(
            "uniform mat4 uProjectionM;\n" +
                    "attribute vec3 aPosition;\n" +
                    "attribute vec4 aColor;\n" +
                    "attribute vec2 aTextureCoord;\n" +
                    "varying vec4 vColor;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = uProjectionM * vec4(aPosition, 1.0);\n" +
                    "  vColor = aColor;\n" +
                    "  vTextureCoord = aTextureCoord;\n" +
                    "}\n",
            "precision mediump float;\n" +
                    "varying vec4 vColor;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "  gl_FragColor.rgb *= vColor.rgb;\n" +
                    "  gl_FragColor = mix(vColor, gl_FragColor, vColor.a);\n" +
                    "  gl_FragColor.a = 1.0;\n" +
                    "}\n");
        this.mCurlProjectionHandle = GLES20.glGetUniformLocation(this.mCurlProgram, "uProjectionM");
        // Slide program: plain textured output with no vertex color; its projection uniform
        // location is not looked up here.
        this.mSlideProgram = RendererUtils.createProgram(
                "uniform mat4 uProjectionM;\n" +
                        "attribute vec3 aPosition;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uProjectionM * vec4(aPosition, 1.0);\n" +
                        "  vTextureCoord = aTextureCoord;\n" +
                        "}\n",
                "precision mediump float;\n" +
                        "varying vec4 vColor;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "  gl_FragColor.a = 1.0;\n" +
                        "}\n");
        // Shadow program: outputs the interpolated vertex color only.
        this.mShadowProgram = RendererUtils.createProgram(
                "uniform mat4 uProjectionM;\n" +
                        "attribute vec3 aPosition;\n" +
                        "attribute vec4 aColor;\n" +
                        "varying vec4 vColor;\n" +
                        "void main() {\n" +
                        "  gl_Position = uProjectionM * vec4(aPosition, 1.0);\n" +
                        "  vColor = aColor;\n" +
                        "}\n",
                "precision mediump float;\n" +
                        "varying vec4 vColor;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = vColor;\n" +
                        "}\n");
        this.mShadowProjectionHandle = GLES20.glGetUniformLocation(this.mShadowProgram, "uProjectionM");
        // CurlMesh receives the program ids here, so meshes can draw only after the surface has
        // been created.
        CurlMesh.setProgramParams(mCurlProgram, mSlideProgram, mShadowProgram);
        GLES20.glClearColor(Color.red(mBackgroundColor) / 255.0f, Color.green(mBackgroundColor) / 255.0f, Color.blue(mBackgroundColor) / 255.0f, Color.alpha(mBackgroundColor) / 255.0f);
        GLES20.glDisable(2929);
        GLES20.glDisable(2884);
        GLES20.glDisable(3042);
        // Texture generation needs the live GL context, so it runs here, before the observer is
        // told the surface exists.
        generateTextureIDs();
        mObserver.onSurfaceCreated();
    }

    /**
     * Clamps a proposed camera center in place so panning stays within limits built from the view
     * rectangle, the scale and the margins. The branch taken depends on whether the margin-free
     * fraction divided by the scale exceeds 1. Example with zero margins and scale 0.5: the
     * vertical limit is 1 * (1 - 0.5) = 0.5, so y 0.8 becomes 0.5 and y -0.8 becomes -0.5.
     */
    private void fixBoundsCoords(PointF point) {
        if ((1.0f - mMargins.top - mMargins.bottom) / mScale > 1.0f) {
            if (point.y > (mViewRect.top * (1.0f - mScale)) + (mMargins.top * mViewRect.height())) {
                point.y = (mViewRect.top * (1.0f - mScale)) + (mMargins.top * mViewRect.height());
            } else if (point.y < (mViewRect.bottom * (1.0f - mScale)) - (mMargins.bottom * mViewRect.height())) {
                point.y = (mViewRect.bottom * (1.0f - mScale)) - (mMargins.bottom * mViewRect.height());
            }
        } else if (point.y < (mViewRect.top * (1.0f - mScale)) + (mMargins.top * mViewRect.height())) {
            point.y = (mViewRect.top * (1.0f - mScale)) + (mMargins.top * mViewRect.height());
        } else if (point.y > (mViewRect.bottom * (1.0f - mScale)) - (mMargins.bottom * mViewRect.height())) {
            point.y = (mViewRect.bottom * (1.0f - mScale)) - (mMargins.bottom * mViewRect.height());
        }

        // Same rule horizontally, using the left and right margins and the view width.
        if ((1.0f - mMargins.right - mMargins.left) / mScale > 1.0f) {
            if (point.x > (mViewRect.right * (1.0f - mScale)) - (mMargins.right * mViewRect.width())) {
                point.x = (mViewRect.right * (1.0f - mScale)) - (mMargins.right * mViewRect.width());
            } else if (point.x < (mViewRect.left * (1.0f - mScale)) + (mMargins.left * mViewRect.width())) {
                point.x = (mViewRect.left * (1.0f - mScale)) + (mMargins.left * mViewRect.width());
            }
        } else if (point.x < (mViewRect.right * (1.0f - mScale)) - (mMargins.right * mViewRect.width())) {
            point.x = (mViewRect.right * (1.0f - mScale)) - (mMargins.right * mViewRect.width());
        } else if (point.x > (mViewRect.left * (1.0f - mScale)) + (mMargins.left * mViewRect.width())) {
            point.x = (mViewRect.left * (1.0f - mScale)) + (mMargins.left * mViewRect.width());
        }
    }

    /**
     * Creates seven GL textures, applies the same four parameter settings to each, and records
     * them in mTextureList.
     */
    private void generateTextureIDs() {
        int[] textureIds = new int[7];
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        for (int i = 0; i < textureIds.length; ++i) {
            GLES20.glBindTexture(3553, textureIds[i]);
            GLES20.glTexParameterf(3553, 10241, 9729.0f);
            GLES20.glTexParameterf(3553, 10240, 9729.0f);
            GLES20.glTexParameterf(3553, 10242, 33071.0f);
            GLES20.glTexParameterf(3553, 10243, 33071.0f);
            // id holds the GL texture name; id1 holds the slot index, 0 to 6.
            mTextureList[i].id = textureIds[i];
            mTextureList[i].id1 = i;
        }
    }

    /**
     * Puts the eye at the pan center, at a distance that grows with scale, looking along the z
     * axis at the same x and y with y up; mMVP is the projection times this view matrix.
     */
    private synchronized void setMVP(float inCenterX, float inCenterY, float scale) {
        Matrix.setLookAtM(mModelViewMatrix, 0, inCenterX, inCenterY, scale * 5.675f, inCenterX, inCenterY, 0.1f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mMVP, 0, mProjMatrix, 0, mModelViewMatrix, 0);
    }

    /**
     * Returns false and leaves the rectangles and the observer untouched while the view rectangle
     * is empty, as it is before onSurfaceChanged.
     */
    private boolean updatePageRects() {
        if (Constants.DBG)
            Log.d(TAG, "updatePageRects: mViewRect size = " + mViewRect.width() + "x" + mViewRect.height());
        if (mViewRect.width() == 0.0f || mViewRect.height() == 0.0f) {
            return false;
        }
        this.mPageRectRight.set(mViewRect);
        this.mPageRectRight.left += mViewRect.width() * mMargins.left;
        this.mPageRectRight.right -= mViewRect.width() * mMargins.right;
        this.mPageRectRight.top += mViewRect.height() * mMargins.top;
        this.mPageRectRight.bottom -= mViewRect.height() * mMargins.bottom;
        mPageRectLeft.set(mPageRectRight);

        // Single page: the left rectangle is a copy shifted one page width to the left. Two pages:
        // the inset area is split at its midpoint, so an inset area from -1.5 to 1.5 gives a left
        // page from -1.5 to 0 and a right page from 0 to 1.5.
        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
            mPageRectLeft.offset(-mPageRectRight.width(), 0.0f);
        } else {
            mPageRectLeft.right = (mPageRectLeft.right + mPageRectLeft.left)/2;
            mPageRectRight.left = mPageRectLeft.right;
        }

        // Converts the right page rectangle back to pixels: a width of 1.5 in a 3.0-wide view on a
        // 1200 px viewport gives 600 px.
        int pageWidth = (int) (this.mPageRectRight.width() * this.mViewportWidth / this.mViewRect.width());
        int pageHeight = (int) (this.mPageRectRight.height() * this.mViewportHeight / this.mViewRect.height());
        this.mObserver.onPageSizeChanged(pageWidth, pageHeight);
        return true;
    }

    /**
     * Marks the clear color as dirty so the next frame sends it again.
     */
    protected synchronized void clearAllMeches() {
        this.mCurlMeshes.clear();
        this.mBackgroundColorChanged = true;
    }

    protected synchronized void addCurlMesh(CurlMesh mesh) {
        // Removing first prevents duplicates and moves a mesh that is already listed to the end,
        // so it is drawn last.
        removeCurlMesh(mesh);
        this.mCurlMeshes.add(mesh);
    }

    protected synchronized void addMeshesToList(CurlMesh mesh, CurlMesh mesh2, CurlMesh mesh3) {
        this.mAllMeshes[0] = mesh;
        this.mAllMeshes[1] = mesh2;
        this.mAllMeshes[2] = mesh3;
        // Mesh i gets texture slot 2i as mTopTexture and slot 2i+1 as mBottomTexture.
        reassignTextureIDs();
    }

    protected synchronized void centerCamera() {
        this.mCenterX = 0.0f;
        this.mCenterY = 0.0f;
    }

    /**
     * 1 selects the left page and 2 the right; any other value returns null. The returned
     * rectangle is the live field, not a copy.
     */
    protected RectF getPageRect(int leftOrRight) {
        if (leftOrRight == 1) {
            return mPageRectLeft;
        }
        if (leftOrRight == 2) {
            return mPageRectRight;
        }
        return null;
    }

    protected void reassignTextureIDs() {
        // Assigns only when there are exactly two textures per mesh plus one; with three meshes
        // and seven textures it goes ahead, and slot 6 is left unassigned.
        if ((mAllMeshes.length * 2) + 1 != this.mTextureList.length) {
            return;
        }
        for (int i = 0; i < mAllMeshes.length; i++) {
            mAllMeshes[i].mTopTexture = this.mTextureList[i * 2];
            mAllMeshes[i].mBottomTexture = this.mTextureList[(i * 2) + 1];
        }
    }

    protected synchronized void removeCurlMesh(CurlMesh mesh) {
        // Loops until remove returns false, so every copy of the mesh is removed.
        while (this.mCurlMeshes.remove(mesh)) {
        }
    }

    /**
     * Converts a pixel scroll to view units scaled by zoom, clamps the new center with
     * fixBoundsCoords and reports whether the center moved. Example: 120 px on a 1200 px viewport
     * with a view width of 3 and scale 1 moves x by 0.3.
     */
    protected boolean scrollViewRect(float scrollX, float scrollY) {
        scrollX = ((scrollX / ((float) this.mViewportWidth)) * this.mViewRect.width()) * this.mScale;
        scrollY = ((scrollY / ((float) this.mViewportHeight)) * this.mViewRect.height()) * this.mScale;
        PointF pointF = new PointF(this.mCenterX + scrollX, this.mCenterY + scrollY);
        fixBoundsCoords(pointF);
        boolean moved = this.mCenterX != pointF.x || this.mCenterY != pointF.y;
        this.mCenterX = pointF.x;
        this.mCenterY = pointF.y;
        return moved;
    }

    /**
     * The new color takes effect in the next onDrawFrame.
     */
    protected synchronized void setBackgroundColor(int color) {
        this.mBackgroundColor = color;
        this.mBackgroundColorChanged = true;
    }

    protected synchronized void setScale(float scale) {
        this.mScale = scale;
    }

    protected synchronized boolean setViewMode() {
        // Passes CurlMesh a backface alpha of 1.0 in two-page mode and 0.2 otherwise, plus the
        // current background color, then rebuilds the page rectangles.
        CurlMesh.setBackfaceAlpha(NavigationManager.Curl.SHOW_TWO_PAGES ? 1.0 : 0.2f);
        CurlMesh.setBackgroundColor(this.mBackgroundColor);
        return updatePageRects();
    }

    /**
     * Maps a screen point to view units in place; for x, 600 px on a 1200 px viewport with a view
     * from -1.5 to 1.5 gives 0.
     */
    protected void translate(PointF pointF) {
        pointF.x = this.mViewRect.left + ((this.mViewRect.width() * pointF.x) / ((float) this.mViewportWidth));
        pointF.y = this.mViewRect.top - ((-this.mViewRect.height() * pointF.y) / ((float) this.mViewportHeight));
    }
}
