/*
 * Shows one image file, named by the "bn.ereader.extra_image_filepath" extra, full screen with
 * pinch zoom and panning driven by an image Matrix. onCreate decodes the bitmap, computes a
 * fit-to-screen scale and its zoom limits, and draws it centered; if decoding fails a message view
 * replaces the image and no touch listener is installed. onTouch keeps the matrix from the start
 * of each gesture and rebuilds the current matrix from it on every move. Drag offsets and pinch
 * ratios are therefore measured from the gesture start, then computeOffsetX and computeOffsetY
 * center or clamp the image within a 10-pixel screen margin.
 */
package bn.ereader.reading.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.bookAccess.GestureHandler;
import bn.ereader.util.DebugLog;

public class FullScreenImageActivity extends BnBaseActivity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * DRAG starts when the first finger goes down, ZOOM when a second finger lands more than 10
	 * pixels away, and NONE applies once any finger lifts.
	 */
	static final int DRAG = 1;
	static final int NONE = 0;
	static final int ZOOM = 2;

	float currentScale;

	private DisplayMetrics displayMetrics;

	float fitScale = 0.9f;

	private Bitmap bitmap;
	private float maxScale;

	private Matrix matrix = new Matrix();

	private float minScale;
	private float[] matrixValues;
	private ImageView imageView;

	private PointF midPoint = new PointF();

	private Matrix savedMatrix = new Matrix();

	private int scaledHeight;
	private int scaledWidth;
	private float startDistance = 1f;

	private PointF lastTouch = new PointF();
	private RectF viewBounds = new RectF();

	private int touchMode = NONE;

	private GestureHandler touchTracker;

	public FullScreenImageActivity() {
		super();
		matrixValues = new float[9];
	}

	/**
	 * Returns the shift to add to the current translation, not a position. When narrower than the
	 * view, with left 10, width 460, image 300 and translation 50, it gives 10 + 80 - 50 = 40, so
	 * the left edge sits at 90. When wider, the left edge may not pass the view's left and the
	 * right edge may not pass the view's right. With image 600, translation -50 and dX -200, left
	 * becomes -250, right is raised to 470, and -80 leaves the left edge at -130.
	 */
	private static float computeOffsetX(final float translationX, final float dX, final float scaledWidth,
			final float viewLeftX, final float viewWidth) {
		if (scaledWidth < viewWidth) { // Center horizontally
			return viewLeftX + (viewWidth - scaledWidth) / 2 - translationX;
		} else { // Limit horizontal panning
			final float left = Math.min(translationX + dX, viewLeftX);
			final float right = Math.max(left + scaledWidth, viewLeftX + viewWidth);
			final float newX = (right - scaledWidth) - translationX;
			return newX;
		}
	}

	private static float computeOffsetY(final float translationY, final float dY, final float scaledHeight,
			final float viewTopY, final float viewHeight) {
		if (scaledHeight < viewHeight) { // Center vertically
			return viewTopY + (viewHeight - scaledHeight) / 2 - translationY;
		} else { // Limit vertical panning
			final float top = Math.min(translationY + dY, viewTopY);
			final float bottom = Math.max(top + scaledHeight, viewTopY + viewHeight);
			final float newY = (bottom - scaledHeight) - translationY;
			return newY;
		}
	}

	/**
	 * Distance in pixels between the first two pointers; it is only used while a second finger is
	 * down.
	 */
	private static float spacing(final MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Rebuilds the matrix from scratch, scaling about the origin and then centering on the screen,
	 * which drops any pan; screen metrics and view bounds are refreshed first.
	 */
	private void applyScale(final float scale) {
		scaledHeight = (int) (bitmap.getHeight() * scale);
		scaledWidth = (int) (bitmap.getWidth() * scale);
		dismissProgressDialog();
		matrix.reset();
		imageView.setImageBitmap(bitmap);
		matrix.postScale(scale, scale, 0, 0);
		matrix.postTranslate((displayMetrics.widthPixels - scaledWidth) / 2,
				(displayMetrics.heightPixels - scaledHeight) / 2);
		imageView.setImageMatrix(matrix);
	}

	// Switches between the fit-to-screen scale and twice that scale
	static void toggleZoom(final FullScreenImageActivity activity) {
		// A difference above 0.1 counts as zoomed and returns to fit; otherwise the scale doubles,
		// e.g. fit 0.5 and current 0.5 give 1.0, and the next call goes back to 0.5.
		if (Math.abs(activity.currentScale - activity.fitScale) > 0.1f) {
			activity.currentScale = activity.fitScale;
		} else {
			activity.currentScale = 2.0f * activity.fitScale;
		}
		activity.applyScale(activity.currentScale);
	}

	private void dismissProgressDialog() {
		// Compute now much margin, in pixels, we wish to have between the
		// edges of the displayed screen and the edges of the image.
		final int SCREEN_MARGIN = 10;

		// Reads the screen size and sets viewBounds to the screen inset by SCREEN_MARGIN on every
		// side; computeOffsetX and computeOffsetY keep the image within that rectangle.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		viewBounds.set(SCREEN_MARGIN, // left
				SCREEN_MARGIN, // top
				displayMetrics.widthPixels - SCREEN_MARGIN, // right
				displayMetrics.heightPixels - SCREEN_MARGIN // bottom
		);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplying the current scale re-reads the screen size and recenters the image for the
		// new orientation.
		if (bitmap != null) {
			applyScale(currentScale);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_fs_image_view);

		imageView = (ImageView) findViewById(R.id.fs_image_view);

		final String fileName = getIntent().getExtras().getString("bn.ereader.extra_image_filepath");

		// Target view & image setup
		if (fileName != null) {
			bitmap = BitmapFactory.decodeFile(fileName);
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			// The listener is registered only when a bitmap exists, so onTouch never runs with
			// touchTracker unset.
			imageView.setOnTouchListener(this);
			// This must run before the fit scale below, which reads displayMetrics. A 480x800
			// screen and a 920x1560 bitmap give min(460/920, 780/1560) = 0.5, the 20 pixels being
			// twice SCREEN_MARGIN; maxScale is then 6, or 6 plus fitScale when fitScale exceeds 6.
			dismissProgressDialog();

			// User hasn't zoomed yet, so define image scale as 'fitScale'
			currentScale = fitScale = Math.min((displayMetrics.widthPixels - 20.0f) / bitmap.getWidth(),
					(displayMetrics.heightPixels - 20.0f) / bitmap.getHeight());

			// Define Max and min scale for the image
			maxScale = 6 + (fitScale > 6 ? fitScale : 0);
			// Zooming out stops at 0.5, or at fitScale when the fit is smaller, so the fitted size
			// lies within the limits.
			minScale = fitScale < 0.5f ? fitScale : 0.5f;

			applyScale(fitScale);
			touchTracker = new GestureHandler(this, this);
			touchTracker.setListener(new ItemListener(this));
		} else {
			if (DebugLog.warningEnabled) {
				if (fileName != null) {
					DebugLog.warning("FullScreenImageActivity", "bitmap is probably not supported for ext="
							+ fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase() + "; file=" + fileName);
				} else {
					DebugLog.warning("FullScreenImageActivity",
							"strange error: no file name were extracted from intent extras");
				}
			}

			imageView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.fs_msg_view)).setVisibility(View.VISIBLE);
		}

		// Button setup
		findViewById(R.id.fs_image_close).setOnClickListener(new CloseClickListener(this));

	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		final ImageView view2 = (ImageView) view;
		touchTracker.handleTouch(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The matrix at finger-down is the base for every move, and lastTouch is not updated
			// on moves, so dX and dY are totals from the start of the gesture.
			savedMatrix.set(matrix);
			lastTouch.set(event.getX(), event.getY());
			touchMode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; after a pinch, panning resumes only with a new
		// first-finger press.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) { // translation
				matrix.set(savedMatrix);
				final float scaledWidth = currentScale * imageView.getDrawable().getIntrinsicWidth();
				final float scaledHeight = currentScale * imageView.getDrawable().getIntrinsicHeight();
				// Panning is allowed only when the scaled image exceeds the margin rectangle in at
				// least one dimension; the other axis stays centered.
				final boolean wideEnough = scaledWidth > viewBounds.width();
				final boolean tallEnough = scaledHeight > viewBounds.height();
				if (wideEnough || tallEnough) { // Only allow panning if
					// image has been zoomed; image can be panned
					// within tight vertical or horizontal bounds
					matrix.getValues(matrixValues);
					final float dX = event.getX() - lastTouch.x;
					final float dY = event.getY() - lastTouch.y;
					final float newX = computeOffsetX(matrixValues[Matrix.MTRANS_X], dX, scaledWidth, viewBounds.left,
							viewBounds.width());
					final float newY = computeOffsetY(matrixValues[Matrix.MTRANS_Y], dY, scaledHeight, viewBounds.top,
							viewBounds.height());
					matrix.postTranslate(newX, newY);
				}
			} else if (touchMode == ZOOM) { // zoom
				final float newDistance = spacing(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					float scale = newDistance / startDistance;
					// With a saved scale of 2 and a finger ratio of 4 the result would be 8; with
					// maxScale 6 the factor becomes 3 and currentScale 6.
					matrix.getValues(matrixValues);
					// limit zoom
					if (matrixValues[Matrix.MSCALE_X] * scale > maxScale) {
						currentScale = maxScale;
						scale = maxScale / matrixValues[Matrix.MSCALE_X];
					} else if (matrixValues[Matrix.MSCALE_X] * scale < minScale) {
						currentScale = minScale;
						scale = minScale / matrixValues[Matrix.MSCALE_X];
					} else {
						currentScale = matrixValues[Matrix.MSCALE_X] * scale;
					}

					// Scale around the midpoint between the two fingers
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					matrix.getValues(matrixValues);
					final float scaledWidth = currentScale * imageView.getDrawable().getIntrinsicWidth();
					final float scaledHeight = currentScale * imageView.getDrawable().getIntrinsicHeight();
					// A zero delta here just recenters the image or pulls it back inside the
					// margin rectangle after scaling.
					final float newX = computeOffsetX(matrixValues[Matrix.MTRANS_X], 0, scaledWidth, viewBounds.left,
							viewBounds.width());
					final float newY = computeOffsetY(matrixValues[Matrix.MTRANS_Y], 0, scaledHeight, viewBounds.top,
							viewBounds.height());
					matrix.postTranslate(newX, newY);

				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pinch ratio on later moves is measured against this starting distance and about
			// this midpoint.
			startDistance = spacing(event);
			if (startDistance > 10f) {
				savedMatrix.set(matrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				touchMode = ZOOM;
			}
			break;
		}
		// Always set the image matrix after touch events
		view2.setImageMatrix(matrix);
		return true;
	}

}
