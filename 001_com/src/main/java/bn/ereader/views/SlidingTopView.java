/*
 * Slides the first visible child of a vertical stack out of view as the user drags, so that the
 * lowest child stretches into the freed space. onLayout records each child's natural bounds in a
 * map. onScroll, driven by the gesture detector inside dispatchTouchEvent, moves offset between
 * zero and minus the first child's height, and layoutChildren then re-places the children from the
 * recorded bounds. dispatchTouchEvent holds back the down event and the moves after it, so a drag
 * that scrolls the header never reaches the children; it replays them if no scroll happened or the
 * header reached an end. finalizeScroll snaps a half-hidden header to one end when the finger
 * lifts.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SlidingTopView extends LinearLayout implements
		GestureDetector.OnGestureListener {
	/**
	 * Vertical shift applied to the children, from 0 (header fully shown) down to minus the first
	 * visible child's measured height.
	 */
	private int offset;
	/**
	 * Signed size of the last effective scroll step; negative means the header moved up, and
	 * finalizeScroll uses the sign to pick which end to snap to.
	 */
	private int lastScroll;
	/**
	 * Visible child with the lowest bottom edge, found in onLayout; only its top edge moves, so it
	 * stretches instead of shifting.
	 */
	private View bottom;
	private boolean enabled;
	/**
	 * Maps each child view to its unshifted bounds as captured in onLayout, and requestLayout
	 * clears it; with fewer than three entries, sliding is off.
	 */
	private HashMap layout = new HashMap();
	private GestureDetector gestureDetector = new GestureDetector(this);

	public SlidingTopView(Context context, boolean enabled) {
		super(context);
		this.enabled = enabled;
	}

	/**
	 * dy sums the heights of the visible children that are not lists; the method then asks whether
	 * any list row ends below the view height minus half that row's height, dy and offset.
	 */
	private boolean canScrollUp() {
		if (!enabled || bottom == null || !(bottom instanceof AbsListView))
			return false;

		int dy = 0;
		int count = getVisibleChildCount();
		for (int i = 0; i < count; ++i) {
			View v = getVisibleChild(i);
			dy += v instanceof AbsListView ? 0 : v.getHeight();
		}

		AbsListView l = (AbsListView) bottom;
		count = l.getChildCount();

		for (int i = 0; i < count; ++i) {
			View v = l.getChildAt(i);
			// Example: height 800, dy 200, offset -50 and a 60 px row give a threshold of
			// 800-30-200+50 = 620, so a row ending below 620 allows the header to move up.
			if (v != null && v.getBottom() > getHeight() - v.getHeight() / 2 - dy - offset)
				return true;
		}
		return false;
	}

	/**
	 * The index counts only VISIBLE children; it returns null when there are fewer than index+1 of
	 * them.
	 */
	private View getVisibleChild(int index) {
		int visibleIndex = 0;
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View v = getChildAt(i);
			if (v.getVisibility() == VISIBLE) {
				if (visibleIndex++ == index)
					return v;
			}
		}
		return null;
	}

	private int getVisibleChildCount() {
		int count = 0;
		for (int i = 0, max = getChildCount(); i != max; ++i)
			if (getChildAt(i).getVisibility() == VISIBLE)
				++count;
		return count;
	}

	/**
	 * Every visible child moves down by offset, but the bottom child keeps its recorded bottom
	 * edge, so it grows by -offset.
	 */
	private void layoutChildren() {
		trace("layout dy=" + offset);

		int count = getVisibleChildCount();
		for (int i = 0; i != count; ++i) {
			View v = getVisibleChild(i);
			// Relies on onLayout having recorded every visible child.
			Rect rect = (Rect) layout.get(v);
			v.layout(rect.left, rect.top + offset, rect.right, rect.bottom
					+ (v == bottom ? 0 : offset));
		}
	}

	private void trace(String msg) {
	}

	//
	// scroll up queue
	//
	// down events are held back in the queue. the queue is replayed on the
	// up event if the view did not scroll in between, or once a scroll
	// reaches either end.
	//
	long queueStartCount;
	/**
	 * Copies made with MotionEvent.obtain, because the framework may reuse the original event
	 * after dispatch; each copy is recycled when replayed or dropped.
	 */
	ArrayList queue = new ArrayList();
	/**
	 * onScroll sets this when offset reaches 0 or the full header height; the next event the
	 * detector does not consume replays the queue.
	 */
	boolean playQueue;
	/**
	 * Counts effective scroll steps; comparing it with queueStartCount shows whether a scroll
	 * happened since the held-back down event.
	 */
	long count;

	//
	// gesture detector is used to detect scrolling to make sure the touches
	// are rejected if they are simply scrolling the view.
	//

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = true;
		boolean callSuper = true;
		trace("dispatchTouchEvent queue=" + queue.size() + " dy=" + offset
				+ " " + ev);

		// Sliding needs a located bottom child and at least three recorded children; otherwise
		// events pass straight through.
		if (!enabled || bottom == null || layout.size() <= 2) {
			callSuper = super.dispatchTouchEvent(ev);
			return callSuper;
		}

		// the gesture detector consumed the event as a scroll
		if (gestureDetector.onTouchEvent(ev))
			return handled;

		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// check play queue
		if (playQueue) {
			trace("playQueue queue=" + queue.size());

			Iterator it = queue.iterator();
			while (it.hasNext()) {
				MotionEvent queued = (MotionEvent) it.next();
				super.dispatchTouchEvent(queued);
				queued.recycle();
			}
			queue.clear();
			playQueue = false;
		}

		else if (action == MotionEvent.ACTION_DOWN) {
			// queue the first down event and schedule the queue flusher;
			// the down event is held back
			if (queue.isEmpty()) {
				queue.add(MotionEvent.obtain(ev));

				queueStartCount = count;
				Handler h = new Handler();
				h.postDelayed(new ScrollQueueFlusher(this), 250L);
			}
			callSuper = false;
		}

		// process the up event
		else if (action == MotionEvent.ACTION_UP) {
			// if the view didn't scroll since the first down - flush the queue
			// and return true to send the up event
			trace("ACTION_UP lastScroll=" + lastScroll);
			// Example: a down is queued at count 7 and the up also arrives at count 7, so the down
			// and any moves are replayed and the up is dispatched; after a scroll, count is 8 and
			// the whole gesture is dropped.
			if (count == queueStartCount) {
				trace("ACTION_UP: playQueue queue=" + queue.size());
				Iterator it = queue.iterator();
				while (it.hasNext()) {
					super.dispatchTouchEvent((MotionEvent) it.next());
				}

				callSuper = true;
			} else {
				callSuper = false;
			}

			for (int i = 0; i < queue.size(); ++i)
				((MotionEvent) queue.get(i)).recycle();
			queue.clear();
			finalizeScroll();
		}

		else if (action == MotionEvent.ACTION_MOVE) {
			// add move events to the queue and swallow
			if (queue.isEmpty()) {
				callSuper = true;
			} else {
				queue.add(MotionEvent.obtain(ev));
				callSuper = false;
			}
		}

		else if (action == MotionEvent.ACTION_POINTER_1_DOWN
				|| action == MotionEvent.ACTION_POINTER_1_UP
				|| action == MotionEvent.ACTION_SCROLL) {
			trace("IGNORED extra pointers: " + ev);
		}

		else if (action == MotionEvent.ACTION_OUTSIDE) {
			callSuper = true;
			trace("IGNORED outside: " + ev);
		}

		else if (action == MotionEvent.ACTION_CANCEL) {
			callSuper = true;
			for (int i = 0; i < queue.size(); ++i)
				((MotionEvent) queue.get(i)).recycle();
			queue.clear();
			trace("CANCEL: " + ev);
		} else {
			callSuper = true;
			trace("unexpected motion event " + ev);
		}

		if (callSuper) {
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	/**
	 * Example: a 120 px header at offset -40 goes to -120 after a lastScroll of -10, and to 0
	 * after +10; an offset already at either end is left alone.
	 */
	public void finalizeScroll() {
		if (getVisibleChildCount() > 2 && layout.size() > 2 && bottom != null) {
			View top = getVisibleChild(0);
			int dy = top.getMeasuredHeight();
			if (lastScroll != 0 && -dy < offset && offset < 0) {
				offset = lastScroll < 0 ? -dy : 0;
				layoutChildren();
			}
		}
	}

	//
	// overrides OnGestureListener
	//
	public boolean onDown(MotionEvent ev) {
		return false;
	}

	public boolean onFling(MotionEvent paramMotionEvent1,
			MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
		return false;
	}

	public void onLongPress(MotionEvent paramMotionEvent) {
	}

	public boolean onScroll(MotionEvent first, MotionEvent second,
			float distanceX, float distanceY) {
		boolean scrolled = false;
		int newOffset = offset;

		// The move counts as vertical only when |distanceY| is at least distanceX squared:
		// distanceX 1 with distanceY 3 passes, and distanceX 2 with distanceY 3 does not.
		if (!(Math.abs(distanceY) < distanceX * distanceX)) {
			if (getVisibleChildCount() > 2 && layout.size() > 2 && bottom != null) {
				int top = getVisibleChild(0).getMeasuredHeight();
				int scroll = (int) distanceY;
				// Positive distanceY means the finger moved up, so the header slides up, clamped
				// at -top; with top 120 and offset 0, a scroll of 50 gives -50 and a further
				// scroll of 100 gives max(-150, -120) = -120.
				if (scroll > 0) {
					boolean move = offset > -top;
					// scroll view up if its not at the top and
					// if visible children are not scrolled
					// down
					if (move) {
						move = canScrollUp();
						if (move)
							newOffset = Math.max(offset - scroll, -top);
					}
					scrolled = move;
				} else {
					// A downward drag brings the header back only when the list shows its first
					// row with that row's top at 0.
					boolean flag = offset < 0;
					if (flag && (bottom instanceof AbsListView)) {
						AbsListView list = (AbsListView) bottom;
						View first_child = list.getChildAt(0);
						flag = list.getFirstVisiblePosition() == 0
								&& (first_child != null && first_child.getTop() == 0);
					}
					if (flag)
						newOffset = Math.min(offset - scroll, 0);
					scrolled = flag;
				}

				// A move clamped to the current offset counts as no scroll, so the detector does
				// not consume the event.
				if (scrolled && newOffset != offset) {
					scrolled = true;
				} else
					scrolled = false;

				if (scrolled) {
					++count;
					lastScroll = newOffset - offset;
					offset = newOffset;

					layoutChildren();

					if (offset == -top || offset == 0)
						playQueue = true;
				}
			}
			trace("onScroll " + scrolled);
		}
		return scrolled;
	}

	public void onShowPress(MotionEvent paramMotionEvent) {
	}

	public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
		return false;
	}

	//
	// overrides View
	//
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Bounds are captured on the first layout after requestLayout cleared the map, or when the
		// frame changed; invisible children are stored too.
		if (enabled && getVisibleChildCount() > 2
				&& (layout.size() == 0 || changed)) {
			for (int i = 0, max = getChildCount(); i != max; ++i) {
				View v = getChildAt(i);
				layout.put(v, new Rect(v.getLeft(), v.getTop(), v.getRight(), v
						.getBottom()));
				if (v.getVisibility() == VISIBLE
						&& (bottom == null || v.getBottom() > bottom.getBottom()))
					bottom = v;
			}

			if (layout.size() > 2 && bottom != null)
				layoutChildren();
		}
	}

	/**
	 * Clearing the map makes the next onLayout capture bounds again; the null check covers a call
	 * made before the field initializers run, as from the superclass constructor.
	 */
	public void requestLayout() {
		if (layout != null) {
			bottom = null;
			layout.clear();
		}
		super.requestLayout();
	}

	/**
	 * Zeroing offset before the layout pass shows the header fully again.
	 */
	public void scrollUp() {
		offset = 0;
		requestLayout();
	}
}
