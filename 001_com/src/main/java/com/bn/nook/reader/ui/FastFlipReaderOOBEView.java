/*
 * A first-run tutorial for the reader, built as one full-screen view that inflates one of four
 * layouts picked by hardware checks. It opens on a main page. Start hides that page and shows a
 * pager whose pages are child views already in the inflated layout, and only the Next button moves
 * between them. A row of dots fills up to the current page, and on the last page Next becomes Done
 * and calls finishOobe on the OobeInterface, as both skip buttons do. pageCompleted counts the
 * Start, Next and Done presses. Tip labels swap a picture in one shared image view.
 */
package com.bn.nook.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.view.CustomViewPager;

import com.lorvoro.app.lib.R;

import oobehost.OobeInterface;
import oobeview.OobeView;

public class FastFlipReaderOOBEView extends RelativeLayout implements OobeView,
		ViewPager.OnPageChangeListener {
	/**
	 * pageCount takes one of these two values; it must match the number of page views in the
	 * chosen layout, because the dots and the last-page check are sized by pageCount.
	 */
	private static final int TUTORIAL_PAGE_COUNT_STANDARD = 6;
	private static final int TUTORIAL_PAGE_COUNT_LIGHT = 4;
	private CustomViewPager pager;
	private int pageCount = TUTORIAL_PAGE_COUNT_STANDARD;
	private int pageCompleted = 0;
	private OobeInterface oobeInterface;
	private ImageView tipImage;
	/**
	 * Shared by all four tip labels, so the full refresh below follows every fifth tap across them
	 * combined, not per label.
	 */
	private int tipCount = 0;
	private ImageView[] pageIndicators;

	/** The tutorial as a reader's tips helper adds it: the helper is told when it is skipped or done. */
	public FastFlipReaderOOBEView(Context context, OobeInterface oobeInterface) {
		// The cast selects the AttributeSet constructor, since a bare null would match both
		// two-argument constructors. The interface is set after initViews, which is enough because
		// it is read only inside click handlers.
		this(context, (AttributeSet) null);
		this.oobeInterface = oobeInterface;
	}

	public FastFlipReaderOOBEView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor ends here, so initViews runs exactly once per instance.
	 */
	public FastFlipReaderOOBEView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initViews();
	}

	@Override
	public void setOobeInterface(OobeInterface oobeInterface) {
		this.oobeInterface = oobeInterface;
	}
	
	/**
	 * Creates no pages. instantiateItem hands back views that already exist in the inflated
	 * layout, and destroyItem leaves them in place, so each page keeps its state for the life of
	 * this view.
	 */
	private class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Uses the same hardware checks as initViews, so the pager count agrees with pageCount
			// and the dots.
			if (DeviceUtils.isHardwarePiper()) {
				return TUTORIAL_PAGE_COUNT_LIGHT;
			} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
				return TUTORIAL_PAGE_COUNT_STANDARD;
			} else {
				return TUTORIAL_PAGE_COUNT_STANDARD;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int id = 0;
			// Maps pager positions to layout ids in order, for example position 3 to page_four.
			switch (position) {
			case 0:
				id = R.id.page_one;
				break;
			case 1:
				id = R.id.page_two;
				break;
			case 2:
				id = R.id.page_three;
				break;
			case 3:
				id = R.id.page_four;
				break;
			case 4:
				id = R.id.page_five;
				break;
			case 5:
				id = R.id.page_six;
			}

			// This is the outer view's findViewById, so it searches the whole inflated tree, not
			// just the container.
			return findViewById(id);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	private void notifyOobeFinished() {
		// oobeInterface must have been supplied through the two-argument constructor or
		// setOobeInterface before any skip or Done press.
		oobeInterface.finishOobe();
	}

	private void initViews() {
		if (DeviceUtils.isHardwarePiper()) {
			inflate(getContext(), R.layout.reader_oobe_fastflip_piper_layout,
					this);
			pageCount = TUTORIAL_PAGE_COUNT_LIGHT;
		} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
			inflate(getContext(), R.layout.reader_oobe_fastflip_gentoo_layout,
					this);
			pageCount = TUTORIAL_PAGE_COUNT_STANDARD;
		} else if (DeviceUtils.isHardwareEmperor()) {
			inflate(getContext(), R.layout.reader_oobe_fastflip_emperor_layout,
	                this);
			pageCount = TUTORIAL_PAGE_COUNT_STANDARD;
		} else {
			inflate(getContext(), R.layout.reader_oobe_fastflip_layout,
					this);
			pageCount = TUTORIAL_PAGE_COUNT_STANDARD;
		}

		pager = (CustomViewPager) findViewById(R.id.pager);
		// With swiping off, only the Next button changes pages, so each move is counted in
		// pageCompleted.
		pager.setPagingEnabled(false);
		PagerAdapter pagerAdapter = new PageAdapter();
		pager.setAdapter(pagerAdapter);
		// Keeping every page within the offscreen limit means the pager never asks to drop one,
		// which fits the empty destroyItem.
		pager.setOffscreenPageLimit(pagerAdapter.getCount());
		pager.setOnPageChangeListener(this);

		int pageIndicatorSize = (int) getResources().getDimension(
				R.dimen.page_indicator_dot_size);
		pageIndicators = new ImageView[pageCount];
		LinearLayout pageIndicator = (LinearLayout) findViewById(R.id.page_indicators);
		for (int i = 0; i < pageCount; i++) {
			pageIndicators[i] = new ImageView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					pageIndicatorSize, pageIndicatorSize);
			// Margins are raw pixels, 10 on each side, while the dot size comes from a dimension
			// resource.
			layoutParams.setMargins(10, 0, 10, 0);
			pageIndicators[i].setLayoutParams(layoutParams);
			pageIndicators[i].setImageResource(R.drawable.indicator_default);
			pageIndicator.addView(pageIndicators[i]);
		}
		// The pager starts at position 0, so the first dot is marked here to match that starting
		// page.
		pageIndicators[0].setImageResource(R.drawable.indicator_selected);

		findViewById(R.id.button_start).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Swaps the main page for the tutorial pager, and that press counts as the
						// first completed page.
						findViewById(R.id.page_main).setVisibility(View.GONE);
						findViewById(R.id.page_tutorial).setVisibility(
								View.VISIBLE);
						++pageCompleted;
					}
				});

		findViewById(R.id.button_skip_main).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						notifyOobeFinished();
					}
				});

		findViewById(R.id.button_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Jumps without animation. From position 2 it goes to 3, and
						// onPageSelected(3) then fills dots 0 to 3.
						pager.setCurrentItem(pager.getCurrentItem() + 1, false);
						++pageCompleted;
					}
				});

		findViewById(R.id.button_skip).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						notifyOobeFinished();
					}
				});

		// An empty listener makes the root clickable, so taps on blank areas are consumed instead
		// of reaching views behind the tutorial.
		findViewById(R.id.reader_oobe_root).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

		tipImage = (ImageView) findViewById(R.id.tip_image);

		((TextView) findViewById(R.id.tip_bookmark))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DeviceUtils.isHardwarePiper()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_piper_bookmark);
						} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_gentoo_bookmark);
						} else if (DeviceUtils.isHardwareEmperor()) {
	                        tipImage.setImageResource(R.drawable.reader_tutorial_tip_emperor_bookmark);
	                    } else {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_bookmark);
						}
						++tipCount;
						// Taps 5, 10, 15 and so on force a full e-paper refresh of the tip image,
						// clearing what the faster partial updates leave behind.
						if (tipCount % 5 == 0) {
							EpdUtils.requestFullRefresh(tipImage, true);
						}
					}
				});

		((TextView) findViewById(R.id.tip_center))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DeviceUtils.isHardwarePiper()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_piper_tap_and_hold);
						} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_gentoo_tap_and_hold);
						} else if (DeviceUtils.isHardwareEmperor()) {
	                        tipImage.setImageResource(R.drawable.reader_tutorial_tip_emperor_tap_and_hold);
	                    } else {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_tap_and_hold);
						}
						++tipCount;
						if (tipCount % 5 == 0) {
							EpdUtils.requestFullRefresh(tipImage, true);
						}
					}
				});

		((TextView) findViewById(R.id.tip_page))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On this hardware the image is left as it is, but the tap still counts
						// toward the refresh cycle.
						if (DeviceUtils.isHardwarePiper()) {
							// Do Nothing
						} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_gentoo_page_buttons);
						} else if (DeviceUtils.isHardwareEmperor()) {
	                        tipImage.setImageResource(R.drawable.reader_tutorial_tip_emperor_page_buttons);
	                    }else {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_page_buttons);
						}
						++tipCount;
						if (tipCount % 5 == 0) {
							EpdUtils.requestFullRefresh(tipImage, true);
						}
					}
				});

		((TextView) findViewById(R.id.tip_n))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (DeviceUtils.isHardwarePiper()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_piper_n_logo);
						} else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_gentoo_n_logo);
						} else if (DeviceUtils.isHardwareEmperor()) {
	                        tipImage.setImageResource(R.drawable.reader_tutorial_tip_emperor_n_logo);
	                    } else {
							tipImage.setImageResource(R.drawable.reader_tutorial_tip_n_logo);
						}
						++tipCount;
						if (tipCount % 5 == 0) {
							EpdUtils.requestFullRefresh(tipImage, true);
						}
					}
				});
	}

	@Override
	public int getPageCompleted() {
		return pageCompleted;
	}

	@Override
	public int getTotalPages() {
		// Adds one for the main page, so six pager pages give seven in total.
		return pageCount + 1;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Fills every dot up to and including the current one, so position 2 fills dots 0, 1 and 2
		// and clears the rest.
		for (int i = 0; i < pageIndicators.length; ++i) {
			if (i <= position) {
				pageIndicators[i].setImageResource(R.drawable.indicator_selected);
			} else {
				pageIndicators[i].setImageResource(R.drawable.indicator_default);
			}
		}
		// For example, with pageCount 6 this runs at position 5. The new listener replaces the
		// advancing one, so Next now finishes and no longer moves forward. Skip is hidden because
		// Done does the same job.
		if (position == pageCount - 1) {
			TextView buttonNext = (TextView) findViewById(R.id.button_next);
			buttonNext.setText(R.string.reader_oobe_done);
			buttonNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyOobeFinished();
					// The count rises after finishOobe returns, so a host that reads it inside
					// finishOobe sees the value before this final press.
					++pageCompleted;
				}
			});
			findViewById(R.id.button_skip).setVisibility(View.GONE);
		}
	}
}
