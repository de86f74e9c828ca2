/*
 * Drives the reader's header chrome (book title, publisher line, page counter and bookmark icon)
 * and an options panel that slides in and out over the page. Reader events arrive as integer codes
 * in handleMessage, which routes each one to a doOn method. doOnCreate (code 2) must run before
 * the others, because they use the views it looks up, and mOptionPanel is used without a null
 * check. toggleUI chooses the slide-down or slide-up animation from the panel's visibility, and
 * the animation listeners switch the activity between min-tools and pure-reading modes. Many view
 * changes are posted through runOnUiThread. mIsStartChapter and mCurrentTextColor carry state
 * between calls.
 */
package com.bn.nook.reader.lib.addons.descriptor;

import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.curlOGL.CurlManager;
import com.bn.nook.reader.lib.curlOGL.CurlView;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.ui.FooterView;
import com.bn.nook.reader.lib.credchecker.CredChecker;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.draverel.util.AdobeNativeInterface;

public class AddOnDescriptor implements AddOnInterface {

	private static final String TAG = AddOnDescriptor.class.getSimpleName();
	
	/**
	 * Loaded once in initSlideAnimations. Slide-down runs for 500 ms and its end handler hides the
	 * panel; slide-up runs for 250 ms and its start handler shows the panel.
	 */
	private Animation mAniSlideDown; 
	private Animation mAniSlideUp;
	private LinearLayout mOptionPanel;
	private View mHeader;
	private TextView mTitle;
	private TextView mPublisher;
	private TextView mCurrentPage;
	/**
	 * Set by doOnPage when the page opens a chapter; showTitle reads it so the title stays hidden
	 * on such pages.
	 */
	private boolean mIsStartChapter;
	/**
	 * Last applied header text color, or -1 before doOnCreate; doOnConfigurationChange reapplies
	 * it.
	 */
	protected int mCurrentTextColor = -1;
    private FooterView mFooterView;
    /**
     * A value of -1 means no saved title color; doOnRefresh restores any other value once and then
     * resets it to -1.
     */
    private int mNonPdfTitleColor = -1;
    protected ImageView mBookmarkImg;
	
	/**
	 * The highlight clear is posted to the UI thread, but the color reapply runs straight away on
	 * the calling thread.
	 */
	public void doOnConfigurationChange() {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			public void run() {
	            ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
			}
        });
		doOnColorChange(mCurrentTextColor);
	}

	public void doOnCreate() {
		initSlideAnimations();
		mOptionPanel = ReaderApplication.getFactoryIface().getOptionsPanel();
		mFooterView = ReaderApplication.getFactoryIface().getFooter();
		mHeader = ReaderApplication.getActivity().findViewById(R.id.reader_header); 
		mTitle = (TextView) ReaderApplication.getActivity().findViewById(R.id.reader_book_title);
		mPublisher = (TextView) ReaderApplication.getActivity().findViewById(R.id.reader_book_publisher);
		mCurrentPage = ReaderApplication.getFactoryIface().getCurrentPageInfo();
		// The title color is derived from the user's background color; case 1 of handleMessage
		// uses the same lookup with msg.arg1.
		mCurrentTextColor = ReaderCommonUIConstants.getInstance().getTitleFontColor(UserPreferences.getInstance().getBGColor());
		mBookmarkImg = ReaderApplication.getFactoryIface().getBookmark();
	}

	public void doOnHide() {
		// A measured height of 0 means the panel has never been laid out, so it is hidden directly
		// without animating; otherwise a visible panel slides down.
		if (mOptionPanel.getMeasuredHeight() == 0) {	
			hideAll();
		} else if (mOptionPanel.isShown()) {	
			toggleUI();
		}
	}

	public void doOnLink() {
		if (Book.getInstance().getProductType() != 2 &&
		        Book.getInstance().getProductType() != 3) {
		}			
	}

	public void doOnNewBook() {
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
	         public void run() {
        // Any Throwable is caught and printed, so a failure here does not escape the posted
        // runnable onto the UI thread.
        try {
            if (mCurrentPage != null) {
                mCurrentPage.setText("");
            }
            if (mTitle != null) {
                mTitle.setText("");
            }
            if (mPublisher != null) {
                mPublisher.setText("");
            }
            CredChecker.getInstance().onHide();
        }catch(Throwable t){t.printStackTrace();}
	        }
		 });
	}

	/**
	 * For product types 2 and 3 the page number is always hidden. For other types it is shown
	 * unless min-tools mode is on and canHideNavigationBar is true.
	 */
	public void doOnPage(final int currentPage) {
		if (Book.getInstance().getProductType() == 2 ||
		        Book.getInstance().getProductType() == 3) {
			hidePageNumber();
		} else {
			if (ReaderApplication.getActivity().isModeMinTools() && canHideNavigationBar()) {	
				hidePageNumber();
			} else {
				showPageNumber();
			}
			if (mPublisher != null) {
				mPublisher.setVisibility(View.GONE);
			}
			// The page text is set only while a book is open. A closed book is logged and leaves
			// the counter unchanged.
			if(ReaderApplication.getActivity().isBookOpen()){
			if (Book.getInstance().isPDF()) {
				if (mCurrentPage != null) {
					mCurrentPage.setText(AdobeNativeInterface.getPageName(-1));
				}
			} else {
				// The total is re-read from the engine on each page. For example, currentPage 12
				// with 300 pages gives "12 " + the between-numbers string + " 300".
				Book.getInstance().setTotalPageCount(ReaderApplication.getReaderEngineInterface().getNumPages());
				if (mCurrentPage != null) {
					mCurrentPage.setText(String.valueOf(currentPage) + " " + 
							ReaderApplication.getActivity().getResources().getString(R.string.accessibility_nav_text_of_between_page_numbers) + 
							" " + Book.getInstance().getTotalPageCount());
				}
			}
			}else{
				Log.i(TAG, "doOnPage: Book is closed.");
			}
		}
		if (mTitle != null) {
			if (Book.getInstance().isCurrentChapterStartPage(ReaderApplication.getReaderEngineInterface())) {
				// INVISIBLE keeps the title's layout space, so the header height does not change
				// on chapter start pages.
				mTitle.setVisibility(View.INVISIBLE);
				mIsStartChapter = true;
			} else {
				mTitle.setVisibility(View.VISIBLE);
				mIsStartChapter = false;
			}
		}
		updateBookmark();
	}

	/**
	 * Only the values 3 and 4 act: 3 re-runs doOnPage for the book's current page, and 4
	 * re-applies margins and header text. Any other value is ignored.
	 */
	public void doOnRefresh(int curlAni) {
		if (curlAni == 3) {
			doOnPage(Book.getInstance().getCurrentPage());
		} else if (curlAni == 4) {
			updateBookmark();
			ReaderApplication.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
			    		// The margins array is used by index: [0] sets the header height, [2] sets
			    		// the page-counter height, and [1] and [3] set the left and right padding
			    		// of the title and publisher views.
			    		float[] margins = ReaderCommonUIConstants.getInstance().getMargins(UserPreferences.getInstance().getMarginSize());
			    		if (mHeader != null) {
			    			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mHeader.getLayoutParams();
			    			params.height = (int) margins[0];  
			        		mHeader.setLayoutParams(params);
			        	}
			    		if (mCurrentPage != null) {
			    			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCurrentPage.getLayoutParams();
			    			params.height = (int) margins[2];  
			    			mCurrentPage.setLayoutParams(params);
			        	}

			    		ReaderCommonUIConstants.getInstance().getTypeface(
                                UserPreferences.getInstance().getFontStyle());
			  			
						// For product types 2 and 3 the title view shows the publisher name and
						// the publisher view shows the book title, which reverses their usual
						// roles.
						if (Book.getInstance().getProductType() == 2 ||
						        Book.getInstance().getProductType() == 3) {
							if (mTitle != null) {
								mTitle.setText(Book.getInstance().getPublisherName());
								mTitle.setPadding((int) margins[1], mTitle.getPaddingTop(), (int) margins[3], mTitle.getPaddingBottom());
							}
							if (mPublisher != null) {
								mPublisher.setText(Book.getInstance().getTitle());
								mPublisher.setPadding((int) margins[1], mPublisher.getPaddingTop(), (int) margins[3], mPublisher.getPaddingBottom());
								mPublisher.setVisibility(View.VISIBLE);
							}
							hidePageNumber();
						} else {
							if (mTitle != null) {
								mTitle.setText(Book.getInstance().getTitle());

								// restore a saved non-PDF title color once
								if(mNonPdfTitleColor!=-1)
								{
									mTitle.setTextColor(mNonPdfTitleColor);
									mNonPdfTitleColor=-1;
								}
								// Gravity and padding are set again on every refresh so the title
								// stays centred within the current margins.
								mTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
								mTitle.setPadding((int) margins[1], mTitle.getPaddingTop(), (int) margins[3], mTitle.getPaddingBottom());
							}
							if (mPublisher != null) {
								mPublisher.setVisibility(View.GONE);
							}
							 if (ReaderApplication.getActivity().isModeMinTools()  && canHideNavigationBar()) {	
					 			hidePageNumber();
		    				} else {
		    					showPageNumber();
		    				}
						}
					} catch (Exception e) {
						Log.e(TAG, "doOnRefresh: " + e.toString());
					}
				}
			});
		}
	}

	public void doOnResume() {
		Helper.getInstance().setBookmarkImageOnResume(mBookmarkImg);
		showTitle();
	}

	/**
	 * This and the tap and update handlers toggle the panel only in min-tools mode, which is the
	 * mode the slide-up start handler sets.
	 */
	public void doOnScroll() {
		if (ReaderApplication.getActivity().isModeMinTools()) {
			toggleUI();
		}
	}

	public void doOnShow() {
		updateBookmark();
		showTitle();
		// The panel is animated in only when hidden, so repeated show events do not restart the
		// slide-up.
		if (!mOptionPanel.isShown()) {	
			toggleUI();
		}
	}

	public void doOnTapNextPage() {
		if (ReaderApplication.getActivity().isModeMinTools()) {		
			toggleUI();
		}
	}

	public void doOnTapPreviousPage() {
		if (ReaderApplication.getActivity().isModeMinTools()) {	
			toggleUI();
		}
	}

	public void doOnUpdate() {
		if (ReaderApplication.getActivity().isModeMinTools()) {	
			toggleUI();
		}
	}

	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 2:
			doOnCreate();
			break;
		case 22:
			doOnUpdate();
			break;
		case 18:
			doOnShow();
			break;
		case 20:
			doOnTapNextPage();
			break;
		case 21:
			doOnTapPreviousPage();
			break;
		case 14:
			doOnScroll();
			break;
		case 7:
			doOnHide();
			break;
		case 13:
			doOnResume();
			break;
		case 10:
			doOnPage(msg.arg1);
			break;
		case 9:
			doOnNewBook();
			break;
		case 1:
			doOnColorChange(ReaderCommonUIConstants.getInstance().getTitleFontColor(msg.arg1));			
			break;
		case 8:
			doOnLink();
			break;
		case 11:
			doOnRefresh(msg.arg1);
			break;
		case 25:
			doOnConfigurationChange();
			break;
		// The page number is hidden whenever the real screen height differs from the visible
		// height.
		case 15: // system UI visibility changed
			if (canHideNavigationBar())
				hidePageNumber();
			else 
			 	showPageNumber();
			break;
		case 16:
			hidePageNumber();
			break;
		default:
			break;
		}
	}
	public boolean isShown() {
		return mOptionPanel.isShown();
	}
	/**
	 * A bookmarked page always gets the selected icon. An unbookmarked page gets the empty icon
	 * only in pure-reading mode; otherwise the icon is left as it is.
	 */
	public void updateBookmark(){
		ReaderApplication.getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try{
				if(Helper.getInstance().isCurrentPageBookmarked(UGCTasks.getInstance().getBookmarks(), Book.getInstance().getCurrentPage())){
					Helper.getInstance().setBookmarkSelected(mBookmarkImg);
				}else if(ReaderApplication.getActivity().isModePureReading()){
					Helper.getInstance().setBookmarkEmpty(mBookmarkImg);
				}
				} catch (Exception e) {
                    Log.w(TAG, "updateBookmark" + e.toString());
                }
			}});
	}
	/**
	 * Compares the full physical height with the height the app can see. For example, 1920 real
	 * and 1800 visible gives 120, which is non-zero, so the result is true; equal heights give
	 * false.
	 */
	private boolean canHideNavigationBar()
	{
		int visibleHeight =ReaderApplication.getActivity().getResources().getDisplayMetrics().heightPixels;
		int realScreenHeight = ReaderCommonUIConstants.getInstance().getRealScreenHeight();
		return (realScreenHeight - visibleHeight) != 0;
	}
	
	/**
	 * Null checks allow this to run before doOnCreate has found the views. The color is still
	 * recorded for later reapplication.
	 */
	private void doOnColorChange(int afterTextColor) {
		if (mCurrentPage != null) {
			mCurrentPage.setTextColor(afterTextColor);
 		}
 		if (mTitle != null) {
 			mTitle.setTextColor(afterTextColor);
 		}
 		if (mPublisher != null) {
 			mPublisher.setTextColor(afterTextColor);
 		}
 		mCurrentTextColor = afterTextColor;
	}	
	/**
	 * Uses INVISIBLE, so the header keeps its space while the panel is up, whereas hidePageNumber
	 * uses GONE and removes the counter from layout.
	 */
	private void hideTitleAndPage() {
		if (mTitle != null) {
			mTitle.setVisibility(View.INVISIBLE);
		}
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.INVISIBLE);
		}		
	}
	private void hideAll() {
		// GONE takes the panel out of layout at once. This is the final step of both the
		// slide-down end handler and the unlaid-out case in doOnHide.
		mOptionPanel.setVisibility(View.GONE);
		showTitleAndPage();		
	}
	
	private void initSlideAnimations() {
        mAniSlideDown = AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.scrubber_anim_slide_down_out);
        mAniSlideUp = AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.scrubber_anim_slide_down_in);
 
        mAniSlideDown.setDuration(500L);
        mAniSlideUp.setDuration(250L);
        
        mAniSlideDown.setAnimationListener(new Animation.AnimationListener() {
			// Order at slide-down end: send code 7 to AddOnManager, enter pure-reading mode,
			// refresh the bookmark while in that mode, send code 0, then hide the panel and
			// refresh the curl view's frame.
			public void onAnimationEnd(Animation animation) {
				AddOnManager.getInstance().handleMessage(7);		
				ReaderApplication.getActivity().setModePureReading();
				updateBookmark();		
				AddOnManager.getInstance().handleMessage(0);
				hideAll();	
				if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
					CurlView cv = CurlManager.getInstance().getCurlView();
					if (cv != null) {
						cv.refreshVideo();  // refresh the video frame to the current page
					}
				}							
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
        });
        mAniSlideUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			// Work happens at animation start, not end, so the panel is visible and on top for the
			// whole 250 ms slide. This handler also sends code 16 and enters min-tools mode.
			public void onAnimationStart(Animation animation) {
				if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
					CurlView cv = CurlManager.getInstance().getCurlView();
					if (cv != null) {
						cv.resetVideo();
					}
				}
				hideTitleAndPage();
				mOptionPanel.setVisibility(View.VISIBLE);
				mOptionPanel.bringToFront();
				AddOnManager.getInstance().handleMessage(16);
				ReaderApplication.getActivity().setModeMinTools();
				updateBookmark();
			}
        });
	}	
	
	private void showPageNumber() {
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.VISIBLE);
		}
	}
	
	private void hidePageNumber() {
		if (mCurrentPage != null) {
			mCurrentPage.setVisibility(View.GONE);
		}
	}
	
	private void showTitle() {
		// The title stays hidden on a chapter start page even when the panel closes or the
		// activity resumes.
		if (!mIsStartChapter && mTitle != null) {
			mTitle.setVisibility(View.VISIBLE);
		}		
	}	
	private void showTitleAndPage() {
		showTitle();
		showPageNumber();
	}
	
	
	private void toggleUI() {
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A shown panel starts the slide-down, and its listener hides the panel when the
				// animation ends. A hidden panel is made visible before the slide-up so the
				// animation has something to draw.
				if (isShown()) {
				 	mOptionPanel.startAnimation(mAniSlideDown);
				} else {
					mOptionPanel.setVisibility(View.VISIBLE);
					mOptionPanel.bringToFront();	
					mOptionPanel.startAnimation(mAniSlideUp);
					if(mFooterView != null){
						mFooterView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
}
