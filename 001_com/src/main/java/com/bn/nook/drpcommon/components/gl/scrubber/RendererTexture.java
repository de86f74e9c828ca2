package com.bn.nook.drpcommon.components.gl.scrubber;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.components.gl.interfaces.TexturesCacher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This class encapsulates the interactions with the GL surface view (OpenGL ES),
 * to directly render pages to the GL surface.
 */
public abstract class RendererTexture extends Thread {
	/**
	 * Threads share these fields: adapter, page list and pause state are set from outside while
	 * run() draws.
	 */
	private static final String TAG = RendererTexture.class.getSimpleName();

	protected PagesAdapter mPagesAdapter;

	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLSurface mEglSurface;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;

	private volatile boolean mIsFinished;

	private final Object mLock = new Object();
	private boolean mIsPaused;

	protected float mAspectRatio;

	protected float mAV_speed = .0f;
	protected boolean mIsL2r = true;
	protected boolean mIsTwoPageMode = true;

	/**
	 * If set, all inertion operations are locked after physical
	 * swipe have been completed.
	 * Settled by caller.
	 */
	protected boolean mIsInertionLocked;

	/**
	 * Needed for correct page composing in one/two-page modes.
	 * Settled by caller.
	 */
	protected int mLastNotifiedPos;

	protected SurfaceTexture mSurface;

	protected long mLastRenderTime = 0;

	protected TexturesCacher mTexturesCacher;

	/**
	 * Flag to indicate that renderer needs to redraw GL to block
	 * painting of OLD pages while adapter reloading.
	 *
	 * Field is settle by external thread.
	 */
	protected boolean mIsNeedsReset;

	/** Model matrix (MM) - will be setted up for each page. */
	protected float[] mMMatrix = new float[16];

	/** MVP matrix - final result for shader. */
	protected float[] mMVPMatrix = new float[16];
	protected int muMVPMatrixHandle;

	/**
	 * Orders pages by how far their progress, shifted by mShiftX, lies from zero, nearest first.
	 */
	protected Comparator<? super Page> mPageComparator = new Comparator<Page>() {

		@Override
		public int compare(Page lhs, Page rhs) {
			// A page equal to itself compares as 0; pages at the same distance also compare as 0.
			if (lhs.equals(rhs)) return 0;

			float lp = Math.abs(lhs.mProgress + mShiftX);
			float rp = Math.abs(rhs.mProgress + mShiftX);

			return Float.compare(lp, rp);
		}

	};

	/** Pages, ready to rendering. */
	protected List<Page> mPagesList = new ArrayList<Page>();

	/** Projection Matrix (camera). */
	protected float[] mProjMatrix = new float[16];

	/** Horizontal shift applied to page progress when ordering pages. */
	protected float mShiftX = 0.0f;

	/**
	 * NaN means no target is set; resetTargetX restores that state.
	 */
	protected float mTargetX = Float.NaN;

	/** View matrix (camera) - setted etalon camera position. */
	protected float[] mVMatrix = new float[16];


	public RendererTexture(SurfaceTexture surface) {
		mSurface = surface;
	}

	public void addPage(Page page) {
		// Locks the list itself rather than this renderer; reset() also locks the list while it
		// walks and clears it.
		synchronized (mPagesList) {
			mPagesList.add(page);
		}
	}

	public PagesAdapter getAdapter() {
		return mPagesAdapter;
	}

	public synchronized void inertionLock(boolean isLocked) {
		mIsInertionLocked = isLocked;
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	/**
	 * Textures are unbound while the pages are still listed; clearing first would leave no page
	 * through which to unbind them. The flag then asks for a redraw so old pages are not painted
	 * while the adapter reloads.
	 */
	public synchronized void reset() {
		synchronized (mPagesList) {
		if (mTexturesCacher != null) {
			for (Page page: mPagesList) {
				mTexturesCacher.unbindTexture(page);
			}
		}

		mIsNeedsReset = true;

		mPagesList.clear();
		}
		mPagesAdapter = null;
	}

	public void resetTargetX() {
		mTargetX = Float.NaN;
	}

	@Override
	public void run() {
		try {
			initGL();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}

		onSurfaceCreated();

		// Runs until interrupted or setFinished(true). An exception from drawing is dropped and
		// the next frame is tried; a failed swap is logged and ends the loop.
		while (!isInterrupted() && !mIsFinished) {

			try {
				drawFrame();

				if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
					Log.e(TAG, "Cannot swap buffers "
							+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
					break;
				}

				// The pause is checked after each swap. Interrupts while paused are ignored, so
				// only setPaused(false) resumes drawing.
				synchronized (mLock) {
					while (mIsPaused) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}

		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_CONTEXT);
		if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		mEgl.eglTerminate(mEglDisplay);
	}

	public synchronized void setAdapter(PagesAdapter adapter) {
		mPagesAdapter = adapter;

		if (mTexturesCacher != null) {
			mTexturesCacher.setPagesAdapter(mPagesAdapter);
		}
	}

	public void setFinished(boolean finished) {
		mIsFinished = finished;
	}

	public void setFlingTime(long time) {
	}

	public void setPaused(boolean paused) {
		synchronized (mLock) {
			mIsPaused = paused;
			// Wakes the render thread waiting in run().
			mLock.notifyAll();
		}
	}

	public void setReadLeftToRight(boolean isLeftToRight) {
		mIsL2r = isLeftToRight;
	}

	public abstract void drawFrame();

	public abstract void onSurfaceCreated();

	/**
	 * Chooses the EGL config matching the attributes from {@link #getConfig()}.
	 * @return the first matching config, or null if none matches
	 */
    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configSpec = getConfig();
        // Asks for at most one config; the first match is the only one used.
        if (!mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, configsCount)) {
            throw new IllegalArgumentException("eglChooseConfig failed " +
                    GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        else if (configsCount[0] > 0) {
            return configs[0];
        }
        return null;
    }
	/**
	 * Creates an OpenGL ES 2 rendering context.
	 *
	 * @param egl
	 * @param eglDisplay
	 * @param eglConfig
	 * @return the created context
	 */
	private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay,
					EGLConfig eglConfig) {
			// Requests an ES 2 context, matching the ES 2 renderable type asked for in getConfig.
			int[] attrib_list = {
							/** Version 2 of OpenGL ES. */
							EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
							EGL10.EGL_NONE };
			EGLContext ctx = egl.eglCreateContext(eglDisplay, eglConfig,
							EGL10.EGL_NO_CONTEXT, attrib_list);

			return ctx;
	}

	/**
	 * Create an egl_core configuration that we can use to draw
	 * (OpenGL ES 2, color mode RGBA 8888 plus depth).
	 */
	private int[] getConfig() {
		// Key/value pairs ended by EGL_NONE; 4 is EGL_OPENGL_ES2_BIT.
		return new int[] { EGL14.EGL_RENDERABLE_TYPE, 4, EGL14.EGL_RED_SIZE, 8,
						EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
						EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 8,
						EGL14.EGL_STENCIL_SIZE, 0, EGL14.EGL_NONE };
	}

	protected void initGL() {
			// Initialize gl
			mEgl = (EGL10) EGLContext.getEGL();

			// Get display for rendering
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
							throw new RuntimeException("eglGetDisplay failed "
											+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
			}

			int[] version = new int[2];

			// Init egl_core
			if (!mEgl.eglInitialize(mEglDisplay, version)) {
							throw new RuntimeException("eglInitialize failed "
											+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
			}

			// Chose egl_core configuration
			mEglConfig = chooseEglConfig();
			if (mEglConfig == null) {
							throw new RuntimeException("eglConfig not initialized");
			}

			// Create context of rendering
			mEglContext = createContext(mEgl, mEglDisplay, mEglConfig);

			// create surface
			 mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurface, null);
			// EGL_BAD_NATIVE_WINDOW only logs and returns, so run() goes on to onSurfaceCreated
			// with no usable surface; any other error throws and ends the thread.
			if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
				int error = mEgl.eglGetError();
				if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
					Log.e(TAG, " [DRP]      [createWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW] ");
					return;
				} else {
					throw new RuntimeException(
							" [DRP]      [createWindowSurface failed] "
									+ GLUtils.getEGLErrorString(error));
				}
			}

			// Use EGL context
			if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
							throw new RuntimeException("eglMakeCurrent failed "
											+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
			}
	}
}
