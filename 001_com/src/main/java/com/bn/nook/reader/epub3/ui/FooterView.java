/*
 * Drives a reader footer bar made of a SeekBar scrubber, an optional horizontal thumbnail strip
 * (RecyclerView), a "current/total" page label and a back button that returns to earlier pages.
 * Pages are held as zero-based indices in currentIndex, while pageNavigator.goToPage is handed the
 * one-based number index + 1. Dragging the scrubber, tapping a thumbnail or a call to
 * onPageSelected pushes the page being left onto the history list, and the back button pops the
 * newest entry. initialize must run before the other methods, because it looks up the child views
 * and stores the navigator and settings they rely on.
 */
package com.bn.nook.reader.epub3.ui;

import reader.scrubber.PageAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.ui.scrubber.CenterLinearLayoutManager;
import com.bn.nook.reader.lib.ui.scrubber.SpaceItemDecoration;

import reader.state.SpineEntry;
import com.lorvoro.app.lib.R;

import reader.engine.PageNavigationCallback;

import navigation.PageNavigator;
import navigation.ScrubberDelegate;

import java.util.ArrayList;
import java.util.List;

import org.readium.nook.sdk.android.SpineItem;

public class FooterView extends LinearLayout implements ScrubberDelegate,
		PageAdapter.OnPageSelectedListener {

	private RecyclerView recyclerView;
	private PageNavigationCallback settings;
	private TextView pageInfoView;
	Animation showAnimation;
	Animation hideAnimation;
	private TextView backButton;

	/**
	 * Stack of zero-based page indices stored as Integer. The last element is the newest; it is
	 * the one the back button names and pops.
	 */
	private ArrayList history = new ArrayList();
	/**
	 * Zero-based index of the current page. It stays -1 until a page is set, which updatePageInfo
	 * shows as page 0.
	 */
	private int currentIndex = -1;
	private PageNavigator pageNavigator;
	private SeekBar scrubber;
	private CenterLinearLayoutManager layoutManager;
	private SpaceItemDecoration itemDecoration;
	private TextView pageNumberView;
	private TextView pageCountView;
	/**
	 * Entries passed to initialize. Their count is the total that setPageCountText shows, taken
	 * separately from pageNavigator.getPageCount().
	 */
	private List pageItems;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public FooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Returns the first visible thumbnail position plus one. For example, with positions 4 to 6
	 * visible it returns 5. The strip's layout manager must be a LinearLayoutManager for the cast
	 * to hold.
	 */
	private int getCurrentItem() {
		RecyclerView view = this.recyclerView;
		LinearLayoutManager layoutManager = (LinearLayoutManager) view
				.getLayoutManager();
		int firstVisible = layoutManager.findFirstVisibleItemPosition();
		int item = firstVisible + 1;
		return item;
	}

	/**
	 * Builds the accessibility text for a zero-based index as the localized prefix followed by the
	 * one-based number, so index 9 gives the prefix plus "10".
	 */
	private String getPageDescription(int index) {
		Context context = this.getContext();
		String s = context.getString(R.string.page_num_prefix);
		int i = index + 1;
		return s + i;
	}

	/**
	 * Shows the one-based current page over the navigator's page count, so currentIndex 4 with 120
	 * pages gives "5/120". It then refreshes the back button so the button matches history.
	 */
	private void updatePageInfo() {
		int index = this.currentIndex + 1;
		String text = (index) + "/"
				+ pageNavigator.getPageCount();
		TextView view = this.pageInfoView;
		view.setText(text);
		updateBackButton();
	}

	private void updateBackButton() {
		if (history.isEmpty()) {
			this.backButton.setVisibility(INVISIBLE);
		} else {
			// The label names the newest history entry as a one-based page, so stored index 11
			// reads as page 12. A null entry is read as 0.
			int index = this.history.size() - 1;
			Integer value = (Integer) this.history.get(index);
			int pageNum = value == null ? 0 : value;
			String stringValue = String.format(getContext().getString(R.string.go_back_to_page_lable),
					(pageNum + 1));
			TextView tv = this.backButton;
			tv.setText(stringValue);
			this.backButton
					.setVisibility(this.history.size() != 0 ? VISIBLE
							: INVISIBLE);
		}
	}

	public boolean isRightToLeft() {
		return settings.isRightToLeft();
	}

	/**
	 * Turns a zero-based scrubber offset into its one-based label, so offset 0 gives "1".
	 */
	public String formatPageLabel(int offset) {
		return String.valueOf(1 + offset);
	}

	/**
	 * Moves the footer to a page without recording history or calling the navigator. Unless force
	 * is set, the call does nothing while the target is in the same page group as the current
	 * page, so moves within one group leave the scrubber and label as they were.
	 */
	public void jumpToPage(int index, boolean force) {
		if (force || settings.getPageGroup(index) != settings.getPageGroup(this.currentIndex)) {
			this.currentIndex = index;
			if (this.recyclerView.getVisibility() == View.VISIBLE) {
				this.recyclerView.scrollToPosition(index);
			}
			scrubber.setProgress(index);
			String desc = getPageDescription(index);
			scrubber.setContentDescription(desc);
			updatePageInfo();
		}
	}

	@Override
	public void setThumbWidth(int width) {

		// Applies only while the thumbnail strip is shown. The width becomes the layout manager's
		// scroll offset and the decoration's item width, and the adapter rebind is posted to the
		// view's message queue so it runs later on the UI thread, not inside this call.
		if (this.recyclerView != null
				&& this.recyclerView.getVisibility() == VISIBLE) {

			if (this.layoutManager != null)
				this.layoutManager.setScrollOffset(width);

			if (this.itemDecoration != null)
				this.itemDecoration.setItemWidth(width);
			this.recyclerView.post(new Runnable() {
				@Override
				public void run() {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

	}

	public void refreshAdapter() {
		// Refreshes only when the strip is showing and its adapter is a PageAdapter; otherwise the
		// call has no effect.
		if (this.recyclerView.getVisibility() == View.VISIBLE
				&& this.recyclerView.getAdapter() instanceof PageAdapter) {
			((PageAdapter) this.recyclerView.getAdapter()).refresh();
		}
	}

	@Override
	public void pushHistory(String idref, int offest) {
		// Converts an idref into a history entry. When spine items exist, the entry is the
		// position of the first item whose non-empty idref equals the argument. Without spine
		// items, the idref itself must parse as an integer. If neither yields an index of 0 or
		// more, nothing is pushed.
		int index = -1;
		List spineItems = settings.getSpineItems();
		if (spineItems != null && !spineItems.isEmpty()) {
			int length = 0;
			SpineItem spineItem;

			while (true) {
				int count = spineItems.size();
				if (length >= count)
					break;
				Object item = spineItems.get(length);
				spineItem = (SpineItem) item;
				String idRef = spineItem.getIdRef();
				boolean empty = TextUtils.isEmpty(idRef);

				// Items with an empty idref are skipped, so they never match.
				if (!empty) {
					String pageIdRef = spineItem.getIdRef();
					boolean equals = pageIdRef.equals(idref);
					if (equals) {
						index = length;
						break;
					}
				}
				++length;
			}

		} else {
			// Without spine items the idref is read as a page index, so "7" pushes 7. A
			// non-numeric value is logged and ignored.
			try {
				index = Integer.parseInt(idref);
			} catch (Exception e) {
				String msg = e.getMessage();
				String log = "addHistory error: " + msg;
				Log.d("FooterView", log);
			}
		}

		if (index >= 0) {
			Integer pageIndex = Integer.valueOf(index);
			this.history.add(pageIndex);
		}
	}

	@Override
	public void onPageSelected(int pageIndex) {
		// Called when a thumbnail is picked. If the pick differs from the current page, the page
		// being left is pushed onto history before currentIndex changes. The strip then scrolls
		// smoothly, the scrubber and label follow, and the navigator receives the one-based page
		// with no source view. Picking the current page does nothing.
		int index = this.currentIndex;
		if (index != pageIndex) {
			this.history.add(Integer.valueOf(this.currentIndex));
			this.currentIndex = pageIndex;
			boolean visible = this.recyclerView.getVisibility() == View.VISIBLE;
			if (visible) {
				this.recyclerView.smoothScrollToPosition(pageIndex);
			}

			this.scrubber.setProgress(pageIndex);
			String desc = getPageDescription(pageIndex);
			scrubber.setContentDescription(desc);
			updatePageInfo();
			pageNavigator.goToPage((pageIndex + 1), null);
		}
	}

	public boolean canScrub() {
		return this.settings.canScrub();
	}

	public void initialize(Context context, List<SpineEntry> items,
			PageNavigator pageNavigator, PageNavigationCallback settings) {
		// Every view below is found with findViewById on this layout, so this must run after the
		// footer's children exist.
		this.settings = settings;
		this.pageNavigator = pageNavigator;
		this.pageItems = items;
		boolean right = this.settings.isRightToLeft();
		this.layoutManager = new CenterLinearLayoutManager(context, 0, right);
		boolean rightToLeft = this.settings.isRightToLeft();
		this.itemDecoration = new SpaceItemDecoration(rightToLeft);
		this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler_view));
		this.pageCountView = ((TextView) this.findViewById(R.id.bottom_scrubber_page_count));
		this.pageNumberView = ((TextView) this.findViewById(R.id.page_number));
		// With thumbnails enabled, the strip replaces the floating page-number label, which is
		// removed from layout. Otherwise the strip is removed and the label stays hidden until a
		// drag starts.
		boolean condition = this.settings.isThumbnailScrubberEnabled();
		if (condition) {
			this.recyclerView.setLayoutManager(this.layoutManager);

			// remove all item decorations
			while (this.recyclerView.getItemDecorationCount() > 0) {
				this.recyclerView.removeItemDecorationAt(0);
			}

			// Clearing the decorations first means a repeated initialize leaves exactly one
			// SpaceItemDecoration instead of stacking spacing.
			this.recyclerView.addItemDecoration(this.itemDecoration);
			this.recyclerView.setVisibility(VISIBLE);
			TextView view = this.pageNumberView;
			view.setVisibility(GONE);
			recyclerView.setAdapter(new PageAdapter(context, items, this));
		} else {
			this.recyclerView.setVisibility(View.GONE);
			this.pageNumberView.setVisibility(View.INVISIBLE);
		}

		this.scrubber = ((SeekBar) this.findViewById(R.id.scrubber_progress));
		// Scrubber progress is the zero-based page index, so 120 pages give a range of 0 to 119.
		int max = this.pageNavigator.getPageCount() - 1;
		scrubber.setMax(max);
		scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags move the strip, the page-count text or the label. Programmatic
				// setProgress calls skip that part but still refresh the accessibility text below.
				if (fromUser) {
					if (recyclerView.getVisibility() == View.VISIBLE) {
						recyclerView.smoothScrollToPosition(progress);
						setPageCountText(progress + 1);
					} else if (pageNumberView.getVisibility() != View.GONE) {
						pageNumberView.setText(formatPageLabel(progress));
					}
				}
				String prefix = getContext().getString(R.string.page_num_prefix);
				scrubber.setContentDescription(prefix + formatPageLabel(scrubber.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Shows the floating label when a drag starts, unless the label was removed from
				// layout because thumbnails are on.
				if (pageNumberView.getVisibility() != View.GONE) {
					pageNumberView.setText(formatPageLabel(bar.getProgress()));
					pageNumberView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Commits the drag. History and navigation change only when the released position
				// differs from currentIndex, and the scrubber is passed to the navigator as the
				// source of the move.
				int progress = bar.getProgress();
				if (recyclerView.getVisibility() == View.VISIBLE) {
					recyclerView.smoothScrollToPosition(progress);
				} else if (pageNumberView.getVisibility() != View.GONE) {
					pageNumberView.setVisibility(View.INVISIBLE);
				}
				if (currentIndex != progress) {
					history.add(Integer.valueOf(currentIndex));
					currentIndex = progress;
					updatePageInfo();
					pageNavigator.goToPage(progress + 1, scrubber);
				}
				String prefix = getContext().getString(R.string.page_num_prefix);
				scrubber.setContentDescription(prefix + formatPageLabel(scrubber.getProgress()));
			}
		});
		boolean right2 = this.settings.isRightToLeft();
		if (right2) {
			// Mirrors the SeekBar horizontally so progress runs from right to left.
			scrubber.setRotationY(180);
		}

		this.backButton = ((TextView) this.findViewById(R.id.back_button));
		this.backButton.setVisibility(View.INVISIBLE);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the newest history entry. If it differs from the current page, the footer
				// jumps there and the navigator is sent its one-based number. The page being left
				// is not pushed, so repeated taps walk further back. updatePageInfo runs even when
				// the page is unchanged, so the button label moves on to the next entry or hides
				// once history is empty.
				if (FooterView.this.history.size() > 0) {
					ArrayList list = FooterView.this.history;
					int index = FooterView.this.history.size() - 1;
					int i = (Integer) list.remove(index);

					if (FooterView.this.currentIndex != i) {
						FooterView.this.currentIndex = i;
						if (FooterView.this.recyclerView.getVisibility() == View.VISIBLE) {
							FooterView.this.recyclerView.scrollToPosition(i);
						}

						FooterView.this.scrubber.setProgress(i);

						String desc = FooterView.this
								.getPageDescription(i);
						FooterView.this.scrubber.setContentDescription(desc);
						FooterView.this.pageNavigator.goToPage(i + 1, FooterView.this.scrubber);
					}

					FooterView.this.updatePageInfo();
				}

			}
		});
		this.pageInfoView = ((TextView) this.findViewById(R.id.page_info));
		this.hideAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_up_exit);
		// While hiding, the footer stays visible during the slide-out and becomes INVISIBLE only
		// when the animation ends.
		this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				FooterView.this.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				FooterView.this.setVisibility(View.VISIBLE);
			}
		});
		this.showAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_up_enter);
		// When showing, the footer is made visible at the start of the animation so the slide-in
		// can be seen, and again at the end.
		this.showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				FooterView.this.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				FooterView.this.setVisibility(View.VISIBLE);
			}
		});
		// Clearing first keeps listeners from stacking over repeated initialize calls. The
		// listener added here only forwards to the base class.
		this.recyclerView.clearOnScrollListeners();
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx,
					int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	/**
	 * Syncs the footer to a page chosen elsewhere. It rebinds every thumbnail, jumps without
	 * animation and moves the scrubber. Unlike onPageSelected, it pushes no history, does not call
	 * the navigator and leaves the page info text unchanged.
	 */
	public void updateCurrentPage(int index) {
		if (this.recyclerView.getAdapter() != null) {
			RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
			recyclerViewAdapter.notifyDataSetChanged();
		}

		this.currentIndex = index;
		boolean visible = this.recyclerView.getVisibility() == View.VISIBLE;
		if (visible) {
			this.recyclerView.scrollToPosition(index);
		}

		scrubber.setProgress(index);

		String desc = getPageDescription(index);
		scrubber.setContentDescription(desc);
	}

	public void refreshItem(final int position) {
		// Posts a single-item rebind to the strip's message queue. When the strip is hidden,
		// nothing is posted.
		if (recyclerView.getVisibility() == View.VISIBLE) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (recyclerView.getAdapter() != null) {
							recyclerView.getAdapter().notifyItemChanged(position);
						}
					} catch (Exception e) {

					}

				}
			});
		}
	}

	public void clearAdapter() {
		RecyclerView view = this.recyclerView;
		// Detaches the adapter only while the strip is showing. A null recyclerView, as before
		// initialize, is tolerated.
		if (view != null && view.getVisibility() == View.VISIBLE) {
			this.recyclerView.setAdapter(null);
		}
	}

	/**
	 * Does nothing until initialize has loaded both animations. Showing starts only from INVISIBLE
	 * and hiding only from VISIBLE, so repeated calls do not restart a running animation. Hiding
	 * also removes the page-count text from layout.
	 */
	public void animateVisibility(boolean visible) {
		Animation show = this.showAnimation;
		if (show != null) {
			Animation hide = this.hideAnimation;
			if (hide != null) {
				if (visible) {
					if (this.getVisibility() == View.INVISIBLE) {
						this.startAnimation(this.showAnimation);
					}
				} else if (this.getVisibility() == View.VISIBLE) {
					this.startAnimation(this.hideAnimation);
					this.pageCountView.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setSelection(int index) {
		// This is a non-forced jump, so it is ignored when the target is within the current page
		// group.
		jumpToPage(index, false);
	}

	/**
	 * Fills the page_of format with the given one-based page and the entry count from initialize,
	 * so page 5 of 120 entries, and makes the text visible. animateVisibility removes it again
	 * when the footer hides.
	 */
	public void setPageCountText(int selectedPage) {
		TextView pageCountView = this.pageCountView;
		String pageFormat = getContext().getString(R.string.page_of);
		int pageCount = this.pageItems.size();
		pageCountView.setText(String.format(pageFormat, selectedPage, pageCount));
		this.pageCountView.setVisibility(VISIBLE);
	}
}
