/*
 * Keeps an ordered list of accessible text and image elements, each tied to a screen rectangle and
 * a pair of book locations, and builds them as page elements are walked. addTextElement starts a
 * text element and records the walked info, and appendText then extends that element with later
 * walked pieces, checking against the recorded info. The list is drawn in onDraw, hit-tested by
 * position and searched by vertical distance, and it is guarded by locking on the list itself. An
 * AccessibilityHelper exists only while the view is attached and accessibility is on, and the
 * hover and selection listeners are kept so a helper created later still receives them.
 */
package bn.ereader.accessibility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.TextRetrievalType;
import bn.ereader.bookAccess.WalkedElementInfo;

import java.util.ArrayList;

public class AccessibleCanvas extends View
{
	/**
	 * Raw list of AccessibleElement instances in insertion order; it is also the monitor that
	 * every add, clear, draw and hit test locks on.
	 */
	final ArrayList items = new ArrayList();

	private final Context				 context;

	private final AccessibilityManager accessibilityManager;
	private AccessibilityHelper	 accessibilityHelper;

	private HoverListener		 hoverListener;
	private Runnable			 itemSelectedListener;
	private int backgroundColor = Color.TRANSPARENT;
	
	/**
	 * The walked element most recently handled by addTextElement or appendText; appendText
	 * compares its bounding box against the next one.
	 */
	private WalkedElementInfo lastInfo = null;

	/**
	 * Returns the first element in insertion order whose bounds contain the point, with
	 * coordinates truncated to int, or null when no element contains it.
	 */
	private AccessibleElement findElementAt(float x, float y)
	{
		int ix = (int) x, iy = (int) y;
		synchronized (items)
		{
			for (AccessibleElement item : (ArrayList<AccessibleElement>) items)
				if (item.getBounds().contains(ix, iy)) return item;
		}
		return null;
	}

	public final AccessibleElement2 addTextElement(WalkedElementInfo info, final int x, final int y, final int h, final int w)
	{

		// Blank text gives no element and leaves lastInfo unchanged, so the caller gets null.
		String text = EReaderApp.getBookAccess().retrieveText(info.getStartLocation(), info.getEndLocation(), TextRetrievalType.exact()).getSurroundingText();
		if (text == null || text.trim().isEmpty()) return null;
		AccessibleElement2 item;

		lastInfo = info;
		// The rectangle is built from origin plus size, e.g. x=10, y=20, w=100, h=30 gives
		// Rect(10, 20, 110, 50).
		final Rect rect = new Rect(x, y, x + w, y + h);
		item = new AccessibleElement2(text, rect, info.getStartLocation(), info.getEndLocation(), false);
		// The right edge comes from the walked bounding box rather than from the rectangle passed
		// in.
		item.setRightEdge(info.getBoundingBox().getWidth() + info.getBoundingBox().getX());
		synchronized (items)
		{
			items.add(item);
		}

		return item;
	}
	
	public final AccessibleElement2 appendText(WalkedElementInfo info, AccessibleElement2 element) {
		String text = EReaderApp.getBookAccess().retrieveText(info.getStartLocation(), info.getEndLocation(), TextRetrievalType.exact()).getSurroundingText();
		// Skips blank text and text whose bounding box equals the previous one, so a piece
		// reported twice is not appended twice; lastInfo advances in every branch.
		if (text == null || text.trim().isEmpty() || info.getBoundingBox().equals(lastInfo.getBoundingBox())) {
				lastInfo = info;
				return element;
		} else {
			lastInfo = info;
			// Text is joined with no separator, so any spacing must already be in the retrieved
			// text.
			element.setText((CharSequence)(element.getText() + text));
			element.setEndLocation(info.getEndLocation());
			element.setRightEdge(info.getBoundingBox().getX() + info.getBoundingBox().getWidth());
		}
		return element;
	}
	
	/**
	 * Finds text on the ereader page closest to the given y coordinate, over the entire width of the page
	 */
	public final String findTextNear(final int y) {
		if (items == null)
			return null;
		AccessibleElement closestElement = null;
		int minimumDistance = Integer.MAX_VALUE;
		
		for (int i = 0; i < items.size(); ) {
			AccessibleElement e = (AccessibleElement) items.get(i);
			// Distance is measured only to each element's top edge, and the <= means a tie goes to
			// the later element: with tops 100 and 140 and y = 120, both are 20 away and the
			// element at 140 wins.
			if (Math.abs(e.getBounds().top - y) <= minimumDistance) {
				minimumDistance = Math.abs(e.getBounds().top - y);
				closestElement = (AccessibleElement) e;
			}
			++i;
		}
		return closestElement == null ? null : closestElement.getText().toString();
	}

	public final void clearElements()
	{
		synchronized (items)
		{
			if (items != null) items.clear();
		}
		// The helper is told after the list is emptied.
		if (accessibilityHelper != null) accessibilityHelper.onElementsCleared();
	}

	public final void addImageElement(WalkedElementInfo info, final int x, final int y, final int h, final int w, final double aspectRatio)
	{
		final Rect rect = new Rect(x, y, x + w, y + h);
		final String text =
		        aspectRatio <= 1.0d ? getResources().getString(R.string.accessiblecanvas_cd_cover_image) : getResources().getString(
		                R.string.accessiblecanvas_cd_image);
		AccessibleElement2 item = new AccessibleElement2(text, rect, info.getStartLocation(), info.getEndLocation(), true);
		item.setRightEdge(rect.right);

		synchronized (items)
		{
			items.add(item);
		}
	}

	/**
	 * Returns true if we have added at least one item to our accessible collection
	 */
	public final boolean hasElements()
	{
		return items != null && items.size() > 0;
	}

	/**
	 * Returns the accessibility element to act as the root of the canvas
	 */
	public final AccessibleElement getRootElement()
	{
		// Delegates to the helper, which exists only while the view is attached with accessibility
		// enabled.
		return accessibilityHelper.getRootElement();
	}

	public AccessibleCanvas(Context context)
	{
		super(context);
		this.context = context;

		// The AccessibilityManager is fetched once through the application context and cached in a
		// static on EReaderApp, so every canvas shares it.
		if (EReaderApp.accessibilityManager == null)
		{
			EReaderApp.accessibilityManager = (AccessibilityManager) EReaderApp.appContext.getSystemService("accessibility");
		}
		accessibilityManager = EReaderApp.accessibilityManager;
	}

	public AccessibleCanvas(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		if (EReaderApp.accessibilityManager == null)
		{
			EReaderApp.accessibilityManager = (AccessibilityManager) EReaderApp.appContext.getSystemService("accessibility");
		}
		accessibilityManager = EReaderApp.accessibilityManager;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (android.os.Build.VERSION.SDK_INT >= 14)
		{
			// The helper is created only if accessibility is enabled at attach time; the stored
			// listeners are passed in before attachTo so listeners set earlier take effect.
			if (accessibilityManager.isEnabled() && accessibilityHelper == null)
			{
				if (context != null)
				{
					accessibilityHelper = new AccessibilityHelper(this);
					accessibilityHelper.setHoverListener(hoverListener);
					accessibilityHelper.setItemSelectedListener(itemSelectedListener);
					accessibilityHelper.attachTo(this);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (accessibilityHelper != null)
		{
			// Releasing and nulling the helper lets the next attach build a fresh one.
			accessibilityHelper.release();
			accessibilityHelper = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{

		// The background is painted first, then each element in list order, under the lock so
		// elements cannot be added mid-draw.
		canvas.drawColor(backgroundColor);
		synchronized (items)
		{
			for (AccessibleElement v : (ArrayList<AccessibleElement>) items)
			{
				v.draw(canvas);
			}
		}
	}

	public void setOnHoverListener(HoverListener listener)
	{
		// Stored so a helper created later in onAttachedToWindow gets the same listener.
		this.hoverListener = listener;
		if (accessibilityHelper != null) accessibilityHelper.setHoverListener(listener);
	}

	public void setOnItemSelectedListener(Runnable listener)
	{
		this.itemSelectedListener = listener;
		if (accessibilityHelper != null) accessibilityHelper.setItemSelectedListener(listener);
	}
}
