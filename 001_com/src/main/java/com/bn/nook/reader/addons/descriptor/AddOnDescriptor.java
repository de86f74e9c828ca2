/*
 * Keeps the reader's header (title and publisher), the page-number label and the sliding options
 * panel in step with reading state, driven by codes arriving in handleMessage. Code 2 (doOnCreate)
 * must come first: it looks up the views and loads the animations that the other handlers use
 * without null checks on the panel. Showing starts the slide-up animation, whose start hides the
 * title and page, sends code 16 through the manager and enters min-tools mode. Hiding slides the
 * panel down, and the animation's end calls clearStateToPureReadingMode, which sends code 0 back
 * through the manager. mIsStartChapter, set by doOnPage, keeps showTitle from revealing a title
 * hidden at a chapter start.
 */
package com.bn.nook.reader.addons.descriptor;

import android.content.res.Configuration;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.AddOnInterface;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

import reader.state.BookState;

public class AddOnDescriptor implements AddOnInterface {
	private static final String TAG = "AddOnDescriptor";
	private AddOnManager mManager;
	private LinearLayout mOptionPanel;
	private TextView mCurrentPage;
	private TextView mTitle;
	private TextView mPublisher;
	private View mHeader;
	private Animation mAniSlideDown;
	private Animation mAniSlideUp;
	/**
	 * True when doOnPage hid the title; showTitle then returns without changing any label.
	 */
	private boolean mIsStartChapter;
	/**
	 * -1 means no pending colour; doOnRefresh applies any other value to the title once, then
	 * resets it to -1.
	 */
	private int mNonPdfTitleColor = -1;
	/**
	 * The last colour given to the labels, or -1 before doOnCreate; configuration changes reapply
	 * it.
	 */
	protected int mCurrentTextColor = -1;

	public AddOnDescriptor(AddOnManager manager) {
		this.mManager = manager;
	}

	/**
	 * Clears the highlight selection on the UI thread, while the colour is reapplied immediately
	 * on the calling thread.
	 */
	public void doOnConfigurationChange() {
		mManager.getReaderActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mManager.getReaderActivity().getReaderMainView().clearAllHighlightSelection();
			}
		});
		doOnColorChange(mCurrentTextColor);
	}

	/**
	 * Must run before any other handler, since it fills the panel, view and animation fields.
	 */
	public void doOnCreate() {
		if (Constants.DBG) {
			Log.d(TAG, "doOnCreate");
		}
		initSlideAnimations();
		mOptionPanel = mManager.getReaderActivity().getOptionsPanel();
		mHeader = mManager.getReaderActivity().findViewById(R.id.reader_header);

		mTitle = (TextView) mManager.getReaderActivity().findViewById(R.id.reader_book_title);
		if (mManager.getReaderActivity().isNewspaper()) {
			mTitle.setVisibility(View.INVISIBLE);
		}
		mPublisher = (TextView) mManager.getReaderActivity().findViewById(R.id.reader_book_publisher);
		mCurrentPage = mManager.getReaderActivity().getCurrentPageInfo();
		// The label colour is derived from the user's background-colour preference.
		mCurrentTextColor = ReaderCommonUIUtils.getTitleFontColor(mManager.getReaderActivity().getUserPreferences()
				.getBGColor());
	}

	/**
	 * There are three paths. When paused, the panel is hidden at once and pure reading is set
	 * without sending code 0. When the panel is shown, the slide-down end listener does the reset.
	 * Otherwise the reset runs now.
	 */
	public void doOnHide() {
		if (Constants.DBG) {
			Log.d(TAG, "doOnHide: isShown? " + this.isShown() + ", isReaderPaused? "
					+ mManager.getReaderActivity().isReaderPaused());
		}
		if (mManager.getReaderActivity().isReaderPaused()) {
			hideAll();
			mManager.getReaderActivity().setModePureReading();
		} else if (this.isShown()) {
			mOptionPanel.startAnimation(mAniSlideDown);
		} else {
			clearStateToPureReadingMode();
		}
	}

	/**
	 * Blanks every label on the UI thread; any Throwable is printed and the rest of the runnable
	 * is skipped.
	 */
	public void doOnNewBook() {
		mManager.getReaderActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mCurrentPage != null)
						mCurrentPage.setText("");
					if (mTitle != null)
						mTitle.setText("");
					if (mPublisher != null)
						mPublisher.setText("");
					mManager.getReaderActivity().getCredChecker().onHide();
				} catch (final Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * For product types 2 and 3, the page number is hidden and the publisher line shown. Other
	 * books show the page number unless min-tools mode is on and canHideNavigationBar holds. The
	 * label text then depends on the format.
	 */
	public void doOnPage(int page) {
		if (Constants.DBG) {
			Log.d(TAG, "doOnPage: " + page + ", product type = " + Book.getInstance().getProductType());
		}

		if (Book.getInstance().getProductType() == 2
				|| Book.getInstance().getProductType() == 3) {
			hidePageNumber();
			if (mPublisher != null) {
				mPublisher.setVisibility(View.VISIBLE);
			}
		} else {
			if (mManager.getReaderActivity().isModeMinTools() && canHideNavigationBar()) {
				hidePageNumber();
			} else {
				showPageNumber();
			}
			if (mPublisher != null) {
				mPublisher.setVisibility(View.GONE);
			}
			if (mManager.getReaderActivity().isBookOpen()) {
				if (Book.getInstance().isPDF()) {
					if (mCurrentPage != null) {
						mCurrentPage.setText(ReaderActivity.getReaderEngine().getPageName(-1));
					}
				} else if (Book.getInstance().isDrp()) {
					Book.getInstance().setTotalPageCount(ReaderActivity.getDrpReaderEngine().getNumPages());
					if (mCurrentPage != null) {
						mCurrentPage.setText("");
					}
				} else {
					mManager.getReaderActivity().sendMessage(36, 0, 0, null);
					if (mCurrentPage != null) {
						// For non-PDF, non-DRP books, page 12 of 300 reads "12", the localized
						// separator string, then "300".
						mCurrentPage.setText(String.valueOf(page) + " "
								+ mManager.getReaderActivity().getResources().getString(R.string.accessibility_nav_text_of_between_page_numbers)
								+ " " + Book.getInstance().getTotalPageCount());
					}
				}
			} else {
				Log.i(TAG, "doOnPage: Book is closed.");
			}
		}

		if (mTitle != null) {
			// At the current page start, or when the activity disables titles, both title and
			// publisher are hidden and mIsStartChapter is set. Newspapers show the publisher
			// instead of the title.
			if (BookState.getInstance().isCurrentPageStart(ReaderActivity.getReaderEngine())
					|| !mManager.getReaderActivity().isShowTitle()) {
				hideTitle();
				mIsStartChapter = true;
			} else {
				if (!mManager.getReaderActivity().isNewspaper()) {
					mTitle.setVisibility(View.VISIBLE);
					mIsStartChapter = false;
				} else {
					if (mPublisher != null) {
						mPublisher.setVisibility(View.VISIBLE);
						mIsStartChapter = false;
					}
				}
			}
		}

		this.updateBookmark();
	}

	/**
	 * View 3 redraws the page info for the book's current page, and view 4 re-lays the header and
	 * labels from the margin preference. Any other value does nothing.
	 */
	public void doOnRefresh(int view) {
		switch (view) {
		case 3:
			doOnPage(Book.getInstance().getCurrentPage());
			break;
		case 4:
			this.updateBookmark();
			mManager.getReaderActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						ReaderActivity readerActivity = mManager.getReaderActivity();
						// margins are ordered top, left, bottom, right
						float[] margins = ReaderCommonUIUtils.getMargins(readerActivity.getUserPreferences()
								.getMarginSize());

						if (mHeader != null) {
							MarginLayoutParams headerParams = (MarginLayoutParams) mHeader.getLayoutParams();
							if (Constants.DBG) {
								Log.d(TAG, "doOnRefresh: top height = " + margins[0]);
							}
							// The header is as tall as the top margin. In portrait it is pushed
							// down by the cutout height, so it sits below the cutout.
							headerParams.height = (int) margins[0];
							if (readerActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
								headerParams.topMargin = ReaderCommonUIUtils.getCutoutHeight();
							} else {
								headerParams.topMargin = 0;
							}
							mHeader.setLayoutParams(headerParams);
						}

						if (mCurrentPage != null) {
							MarginLayoutParams pageParams = (MarginLayoutParams) mCurrentPage.getLayoutParams();
							if (Constants.DBG) {
								Log.d(TAG, "doOnRefresh: bottom height = " + margins[2]);
							}
							// The page label is as tall as the bottom margin; when feature 64 is
							// present, the fast-flip manager gets the same height.
							pageParams.height = (int) margins[2];
							mCurrentPage.setLayoutParams(pageParams);
							if (NookApplication.hasFeature(64)) {
								mManager.getReaderActivity().getFastFlipManager().setPageInfoHeight(pageParams.height);
							}
						}

						ReaderCommonUIUtils.getTypeface(mManager.getReaderActivity()
								.getUserPreferences().getFontStyle());

						// For product types 2 and 3, the roles swap: the title view shows the
						// publisher name and the publisher view shows the book title.
						if (Book.getInstance().getProductType() == 2
								|| Book.getInstance().getProductType() == 3) {
							if (mTitle != null) {
								mTitle.setText(Book.getInstance().getPublisherName());
								mTitle.setPadding((int) margins[1], mTitle.getPaddingTop(),
										(int) margins[3], mTitle.getPaddingBottom());
							}
							if (mPublisher != null) {
								mPublisher.setText(Book.getInstance().getTitle());
								mPublisher.setPadding((int) margins[1], mPublisher.getPaddingTop(),
										(int) margins[3], mPublisher.getPaddingBottom());
								mPublisher.setVisibility(View.VISIBLE);
							}
							hidePageNumber();
						} else {
							if (mTitle != null) {
								String title = Book.getInstance().getTitle();
								if (title != null) {
									// Only the text before the first colon is shown, so "Foo: A
									// Novel" becomes "Foo".
									String temp[] = title.split(":");
									mTitle.setText(temp[0]);
								} else {
									mTitle.setText("");
								}
								if (mNonPdfTitleColor != -1) {
									mTitle.setTextColor(mNonPdfTitleColor);
									mNonPdfTitleColor = -1;
								}
								mTitle.setGravity(Gravity.CENTER);
								mTitle.setPadding((int) margins[1], mTitle.getPaddingTop(),
										(int) margins[3], mTitle.getPaddingBottom());
							}
							if (mPublisher != null) {
								mPublisher.setVisibility(View.GONE);
							}

							if (mManager.getReaderActivity().isModeMinTools() && canHideNavigationBar()) {
								hidePageNumber();
							} else {
								showPageNumber();
							}
						}
					} catch (Exception e) {
						if (Constants.DBG) {
							Log.d(TAG, "doOnRefresh", e);
						} else {
							Log.e(TAG, "doOnRefresh: " + e.toString());
						}
					}
				}
			});

			break;
		}
	}

	public void doOnResume() {
		this.showTitle();
	}

	/**
	 * Scrolling slides the panel away only if it is visible.
	 */
	public void doOnScroll() {
		if (Constants.DBG) {
			Log.d(TAG, "doOnScroll: isModeMinTools? " + mManager.getReaderActivity().isModeMinTools()
					+ ", isModeSearch? " + mManager.getReaderActivity().isModeSearch());
		}

		if (this.isShown()) {
			mOptionPanel.startAnimation(mAniSlideDown);
		}
	}

	public void doOnShow() {
		if (Constants.DBG) {
			Log.d(TAG, "doOnShow: isShown? " + this.isShown());
		}
		this.updateBookmark();
		this.showTitle();
		// The slide-up starts only when the panel is not already shown, so repeated shows don't
		// restart the animation.
		if (!this.isShown()) {
			mOptionPanel.startAnimation(mAniSlideUp);
		}
	}

	public void doOnTapNextPage() {
		if (this.isShown()) {
			this.mManager.getReaderActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOptionPanel.startAnimation(mAniSlideDown);
				}
			});
		}
	}

	public void doOnTapPreviousPage() {
		if (this.isShown()) {
			this.mManager.getReaderActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOptionPanel.startAnimation(mAniSlideDown);
				}
			});
		}
	}

	/**
	 * Each code maps to one handler, and unknown codes are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// arg1 carries a background colour, which is turned into the matching title font
			// colour.
			this.doOnColorChange(ReaderCommonUIUtils.getTitleFontColor(msg.arg1));
			break;
		case 2:
			this.doOnCreate();
			break;
		case 5:
		case 20:
			this.doOnTapNextPage();
			break;
		case 6:
		case 21:
			this.doOnTapPreviousPage();
			break;
		case 7:
			this.doOnHide();
			break;
		case 9:
			this.doOnNewBook();
			break;
		case 10:
			this.doOnPage(msg.arg1);
			break;
		case 11:
			this.doOnRefresh(msg.arg1);
			break;
		case 13:
			this.doOnResume();
			break;
		case 14:
			this.doOnScroll();
			break;
		// The panel is made invisible without animation or any mode change; code 16 reverses this.
		case 15:
			if (canHideNavigationBar()) {
				hidePageNumber();
			} else {
				showPageNumber();
			}
			if (isShown()) {
				mOptionPanel.setVisibility(View.INVISIBLE);
			}
			break;
		case 16:
			hidePageNumber();
			if (!isShown()) {
				mOptionPanel.setVisibility(View.VISIBLE);
			}
			break;
		case 18:
			this.doOnShow();
			break;
		case 25:
			doOnConfigurationChange();
			break;
		default:
			break;
		}
	}

	/**
	 * View.isShown is true only if the panel and all its ancestors are visible and attached.
	 */
	public boolean isShown() {
		return mOptionPanel.isShown();
	}

	/**
	 * A bookmarked page marks the bookmark selected. Otherwise it is cleared only in pure-reading
	 * mode and left unchanged in other modes. Errors are logged and swallowed.
	 */
	public void updateBookmark() {
		mManager.getReaderActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {
					if (mManager.getReaderActivity().getBookmarkStore().hasBookmark(
							Book.getInstance().getCurrentPage()))
						mManager.getReaderActivity().setBookmarkSelected();
					else if (mManager.getReaderActivity().isModePureReading())
						mManager.getReaderActivity().setBookmarkEmpty();
				} catch (Exception e) {
					if (Constants.DBG) {
						Log.d(TAG, "updateBookmark", e);
					} else {
						Log.w(TAG, "updateBookmark" + e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when the real screen height differs from the app's display height. For example,
	 * 1920 real against 1794 app gives true, and equal heights give false.
	 */
	private boolean canHideNavigationBar() {		
		int realScreenHeight = 0;
		DisplayMetrics metrics = mManager.getReaderActivity().getResources().getDisplayMetrics();
		int appHeight = metrics.heightPixels;
		realScreenHeight = ReaderCommonUIUtils.getRealScreenHeight();
		if (Constants.DBG) {
			Log.d(TAG, "canHideNavigationBar: realScreenHeight = " + realScreenHeight + ", heightPixels = " + appHeight);
		}
		return realScreenHeight - appHeight != 0;
	}
	
	private void doOnColorChange(int colorID) {
		if (mCurrentPage != null) {
			mCurrentPage.setTextColor(colorID);
		}
		if (mTitle != null) {
			mTitle.setTextColor(colorID);
		}
		if (mPublisher != null) {
			mPublisher.setTextColor(colorID);
		}
		mCurrentTextColor = colorID;
	}
	
	/**
	 * INVISIBLE keeps the labels' layout space, unlike hidePageNumber's GONE.
	 */
	private void hideTitleAndPage() {
		hideTitle();
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.INVISIBLE);
		}
	}

	private void hideTitle() {
		if (mTitle != null) {
			mTitle.setVisibility(View.INVISIBLE);
		}
		if (mPublisher != null) {
			mPublisher.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The panel is hidden, then the title and page are brought back, subject to mIsStartChapter.
	 */
	private void hideAll() {
		mOptionPanel.setVisibility(View.INVISIBLE);
		showTitleAndPage();
	}

	private void initSlideAnimations() {
		mAniSlideDown = AnimationUtils.loadAnimation(mManager.getReaderActivity(), R.anim.scrubber_anim_slide_down_out);
		// Durations come from integer resources, overriding those in the animation files.
		mAniSlideDown.setDuration(mManager.getReaderActivity().getResources()
				.getInteger(R.integer.panel_slide_down_duration));
		mAniSlideDown.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (Constants.DBG) {
					Log.d(TAG, "mAniSlideDown.onAnimationEnd");
				}
				clearStateToPureReadingMode();
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationStart(Animation a) {
			}
		});

		mAniSlideUp = AnimationUtils.loadAnimation(mManager.getReaderActivity(), R.anim.scrubber_anim_slide_down_in);
		mAniSlideUp.setDuration(mManager.getReaderActivity().getResources()
				.getInteger(R.integer.panel_slide_up_duration));
		mAniSlideUp.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
				hideTitleAndPage();
				mManager.handleMessage(16);
				mManager.getReaderActivity().setModeMinTools();
				updateBookmark();
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Constants.DBG) {
					Log.d(TAG, "mAniSlideUp.onAnimationEnd");
				}
				
				mOptionPanel.setVisibility(View.VISIBLE);
				mOptionPanel.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
	}

	/**
	 * Pure-reading mode is set before updateBookmark, so its isModePureReading check can clear the
	 * bookmark. Code 0 makes the manager hide the soft keyboard before dispatching.
	 */
	private void clearStateToPureReadingMode() {
		mManager.getReaderActivity().setModePureReading();
		updateBookmark();
		mManager.handleMessage(0);
		hideAll();
	}

	private void showPageNumber() {
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE frees the label's space in the layout.
	 */
	private void hidePageNumber() {
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.GONE);
		}
	}

	private void showTitle() {
		// At a chapter start, the title and publisher that doOnPage hid stay hidden.
		if(mIsStartChapter)
			return;
		
		if (mTitle != null && !mManager.getReaderActivity().isNewspaper()) {
			mTitle.setVisibility(View.VISIBLE);
		}

		// an empty publisher line is hidden instead of shown blank
		if (mPublisher != null) {
			if (mPublisher.getText().equals(""))
				mPublisher.setVisibility(View.GONE);
			else
				mPublisher.setVisibility(View.VISIBLE);
		}
	}

	private void showTitleAndPage() {
		showTitle();
		showPageNumber();
	}
}
