/*
 * The reader's page footer: a seek bar, a thumbnail gallery, a page counter and a "go back to
 * page" button, all kept in step with each other. Navigation enters through onPage and initPage
 * from the reader, or through a seek-bar drag or a gallery tap, which post page jumps to the
 * activity and push the location being left onto two parallel stacks. The back button pops those
 * stacks and posts the saved location back to the activity. All views and both stacks are created
 * in init after inflation finishes, so no public method works on a view that has not been
 * inflated. Back-button text and fade animations are queued by addHistory and applied on the next
 * onPage.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.interfaces.GotoPageInterface;
import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.draverel.util.AdobeNativeInterface;

import java.util.ArrayList;
import java.util.Stack;

public class FooterView extends FrameLayout implements View.OnClickListener,
         View.OnTouchListener, GotoPageInterface {

   private static final String TAG = FooterView.class.getSimpleName();
   private ScrubberGallery mScrubberGallery;
   private Animation mSlideIn;
   private Animation mSlideOut;
   private TextView mPageInfo;
   private Handler mHandler;
   private View mScruberPanel;
   private SeekBar mSeekBar;
   /**
    * Counts gallery selections made by mUIHandler during a drag, so onItemSelected can tell its
    * own echoes from user selections.
    */
   private int mScrubberProgressAnimation = 0;
   private boolean mIsScrubberProgressTrackingTouch;
   private TextView mBackButton;
   private AlphaAnimation mBackToBtnFadeIn;
   private AlphaAnimation mBackToBtnFadeOut;
   /**
    * A label and animation waiting to be applied to the back button; updateBackToPageButton
    * consumes both and clears them.
    */
   private String mCurrentBackToPageText;
   private Animation mCurrentBackToPageAnimation;
   /**
    * Locations to return to, with a parallel stack of their page labels, both oldest first.
    */
   private Stack<String> mHistory;
   private Stack<String> mPageNumberHistory;

   public FooterView(Context context) {
      super(context);
   }

   public FooterView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * For a PDF the label comes from the current page name, falling back to the seek bar's page;
    * progress 0 is raised to 1 so the lookup index is 0, never -1. That label is only queued and
    * appears on the next onPage, while for other books progress 4 gives page 5 and the button text
    * is set at once.
    */
   @Override
   public void addHistory(String loc) {
      mHistory.push(new String(loc));
      String pageNumber = null;
      if (Book.getInstance().isPDF()) {
         pageNumber = AdobeNativeInterface.getPageName(-1); // get current page
         if (pageNumber == null) {
            int pgProgress = mSeekBar.getProgress();
            if (pgProgress == 0)
               pgProgress = 1;
            pageNumber = AdobeNativeInterface.getPageName(pgProgress - 1);
         }
         mCurrentBackToPageText = String.format(getContext().getString(R.string.go_back_to_page_lable), pageNumber);
      }
      else {
         String pageNumberString = String.format(getContext().getString(R.string.go_back_to_page_lable),
                  mSeekBar.getProgress() + 1);
               pageNumber = Integer.toString(mSeekBar.getProgress() + 1);
         mBackButton.setText(pageNumberString);
         mBackButton.setContentDescription(pageNumberString);
      }
      mPageNumberHistory.push(new String(pageNumber));
      // The fade-in is queued only while the button is disabled, so a visible button does not
      // replay it on every push.
      if (!mBackButton.isEnabled()) {
         mCurrentBackToPageAnimation = mBackToBtnFadeIn;
      }
   }

   public int getCurPageIndex() {
      return mScrubberGallery.getSelectedItemPosition();
   }

   public void hideChapterView() {
      setVisibility(View.GONE);
   }

   /**
    * Runs on the UI thread because callers may be on another thread; the gallery uses 0-based
    * positions, hence page - 1.
    */
   public void initPage(final int page) {
      ReaderApplication.getActivity().runOnUiThread(new Runnable() {
         public void run() {
            mScrubberGallery.setSelection(page - 1, true);
            mIsScrubberProgressTrackingTouch = false;
            mScrubberGallery.postInvalidate();
            mSeekBar.setProgress(page);
            updatePageInfo(page);
         }
      });
   }

   /**
    * A new book resets the seek bar range to the page count minus one, disables the back button
    * and drops both history stacks.
    */
   public void loadPages(ArrayList<IThumbPage> pages) {
      mScrubberGallery.setAdapter(new TocAdapter(getContext(), pages));
      mSeekBar.setMax(pages.size() - 1);
      Book book = Book.getInstance();
      int pageNumber = book.getCurrentPage();


      updatePageInfo(pageNumber);
      mBackButton.setEnabled(false);
      mHistory.clear();
      mPageNumberHistory.clear();
   }

   /** The back history, oldest first, for the reader's saved state. */
   public ArrayList<String> getHistory() {
      // A Stack copies out in insertion order, bottom to top, which is why the list comes out
      // oldest first.
      return new ArrayList<String>(mHistory);
   }

   public ArrayList<String> getPageNumberHistory() {
      return new ArrayList<String>(mPageNumberHistory);
   }

   /** Puts back a saved history (oldest first) under what the stacks hold. */
   public void setHistory(ArrayList<String> h) {
      // Inserting at index 0 keeps the restored entries below anything pushed since inflation.
      mHistory.addAll(0, h);
   }

   public void setPageNumberHistory(ArrayList<String> p) {
      mPageNumberHistory.addAll(0, p);
   }

   /**
    * Example: locations [A, B] and labels [pA, pB] are equal in size, so pB is dropped, B is
    * popped and sent, and pA becomes the label. On the next press locations [A] and labels [] are
    * unequal; A is sent, the label shows a blank, and the now empty stack disables the button and
    * fades it out.
    */
   public void onClick(View v) {
      if (v.getId() == R.id.back_button) {
         // when both stacks are the same size, drop the top page number first
         if (mHistory.size() == mPageNumberHistory.size()) {
            @SuppressWarnings("unused")
            String tmp = mPageNumberHistory.pop();
         }
         if (mHistory.size() > 0) {
            String tmp = mHistory.pop();
            String tmpPageNum = null;
            if (mPageNumberHistory.size() > 0) {
               tmpPageNum = mPageNumberHistory.pop();
            }
            ReaderApplication.getActivity().sendMessage(13, 1, 0, tmp);

            mBackButton.setText(String.format(getContext().getResources().getString(R.string.go_back_to_page_lable),
                  (TextUtils.isEmpty(tmpPageNum)) ? " " : tmpPageNum));

            if (mHistory.size() == 0) {
               mBackButton.setEnabled(false);
               mCurrentBackToPageAnimation = mBackToBtnFadeOut;
            }
         }
      }
   }

   /**
    * Applies any queued back-button change before moving the seek bar and gallery; for a PDF, the
    * accessibility text uses the page name rather than the number.
    */
   public void onPage(final int page) {
      String pageNumber = String.valueOf(page);
      updateBackToPageButton();
      mSeekBar.setProgress(page);
      if (Book.getInstance().isPDF()) {
         pageNumber = AdobeNativeInterface.getPageName(mSeekBar.getProgress()-1);
      }
      mSeekBar.setContentDescription(getContext().getString(R.string.page_num_prefix)+pageNumber);
      mScrubberGallery.setSelection(page - 1, true);
      updatePageInfo(page);
   }

   /**
    * Consuming every touch keeps taps on the footer from reaching the views beneath it.
    */
   public boolean onTouch(View v, MotionEvent event) {
    	return true;
   }

   public void setHandler(Handler handler) {
      mHandler = handler;
   }

   /**
    * Only PDF books react: on the UI thread the thumbnails are redrawn and the footer hidden.
    */
   public void updateViewsOnOrientationChange(int orient) {                                                                               

      if (Book.getInstance().isPDF()) { 
         ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            public void run() {   
               if (mScrubberGallery != null) {
                  TocAdapter tocAdapter = (TocAdapter) mScrubberGallery.getAdapter();
                  if (tocAdapter != null) {
                     tocAdapter.notifyDataSetChanged();
                  }
                  setVisibility(View.INVISIBLE);
               }
            }
         });
      }          
   }

   private void updateBackToPageButton() {
      if (mCurrentBackToPageText != null) {
         mBackButton.setText(mCurrentBackToPageText);
         mBackButton.setContentDescription(mCurrentBackToPageText);
         mCurrentBackToPageText = null;
      }
      if (mCurrentBackToPageAnimation != null) {
         mBackButton.startAnimation(mCurrentBackToPageAnimation);
         mCurrentBackToPageAnimation = null;
      }
   }

   /**
    * init depends on the inflated children, so it runs here and not in the constructors.
    */
   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      init();
   }

   private void init() {
      setVisibility(View.GONE);
      mHistory = new Stack<String>();
      mPageNumberHistory = new Stack<String>();
      mPageInfo = (TextView) findViewById(R.id.page_info);
      mScruberPanel = findViewById(R.id.seek_parent_portrait);
      // Consumes touches so the scrubber panel does not pass them through to the page.
      mScruberPanel.setOnTouchListener(new OnTouchListener() {

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return true;
         }

      });
      mSeekBar = (SeekBar) findViewById(R.id.scrubber_progress);
      mSeekBar.setProgress(0);
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, each progress change schedules a gallery jump 100 ms later through
            // mUIHandler instead of moving the gallery directly.
            if (mIsScrubberProgressTrackingTouch) {
               mUIHandler.sendEmptyMessageDelayed(1, 100);
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            mIsScrubberProgressTrackingTouch = true;
            // The location is saved when the drag starts, so back returns to the page before the
            // drag.
            addHistory(ReaderApplication.getReaderEngineInterface().getCurrentLocation());
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = mSeekBar.getProgress();
            mScrubberGallery.setSelection(progress, true);
            mIsScrubberProgressTrackingTouch = false;
            mScrubberGallery.postInvalidate();

            // Only the drop posts the page jump; the 0-based progress becomes the 1-based page
            // shown in the counter.
            ReaderApplication.getActivity().sendMessage(18, progress, 0, null);

            updatePageInfo(progress+1);
         }

      });
      mScrubberGallery = (ScrubberGallery) findViewById(R.id.preview);
      mScrubberGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A tap records the current location before jumping, so back can return to it.
            addHistory(AdobeNativeInterface.getCurrentLocation());
            mSeekBar.setProgress(position);
            ReaderApplication.getActivity().sendMessage(18, position, 0, null);           
            updatePageInfo(position + 1);
            ReaderApplication.getActivity().getAnalyticsTracker().sendMessage(7);
         }
      });
      mScrubberGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selections made by mUIHandler decrement the counter and leave the seek bar alone;
            // only user selections outside a drag move the seek bar.
            if (mScrubberProgressAnimation == 0) {
               if (!mIsScrubberProgressTrackingTouch) {
                  mSeekBar.setProgress(position);
               }
            }
            if (mScrubberProgressAnimation > 0)
               mScrubberProgressAnimation--;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }

      });
      mSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.my_slide_down_in);
      mSlideIn.setAnimationListener(new BaseAnimationListener() {
         @Override
         public void onAnimationEnd(Animation animation) {
            setVisibility(View.VISIBLE);
         }
      });
      mSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.my_slide_down_out);
      mSlideOut.setAnimationListener(new BaseAnimationListener() {
         @Override
         public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
         }
      });
      mScrubberGallery.setVisibility(View.VISIBLE);
      mBackButton = (TextView) findViewById(R.id.back_button);
      mBackButton.setOnClickListener(this);
      mBackButton.setVisibility(View.INVISIBLE);
      mBackButton.setEnabled(false);
      // Fade-in enables the button when it starts and shows it when it ends; fade-out disables it
      // first and hides it at the end, so a fading-out button can't be clicked.
      mBackToBtnFadeIn = new AlphaAnimation(0.0f, 1f);
      mBackToBtnFadeIn.setDuration(500);
      mBackToBtnFadeIn.setAnimationListener(new BaseAnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
            mBackButton.setEnabled(true);
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            mBackButton.setVisibility(View.VISIBLE);
         }
      });
      mBackToBtnFadeOut = new AlphaAnimation(1f, 0f);
      mBackToBtnFadeOut.setDuration(500);
      mBackToBtnFadeOut.setAnimationListener(new BaseAnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
            mBackButton.setEnabled(false);
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            mBackButton.setVisibility(View.INVISIBLE);
         }
      });

      this.setOnClickListener(this);
      this.setOnTouchListener(this);
   }

   /**
    * Each delayed message from the drag raises the echo counter before selecting the gallery item,
    * which onItemSelected then counts back down.
    */
   private Handler mUIHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         mScrubberProgressAnimation++;
         mScrubberGallery.setSelection(mSeekBar.getProgress(), true);
      }
   };

   /**
    * Does nothing when no book is open. For a PDF it shows the current page name and ignores
    * currPage; otherwise it shows, for example, "5", the localized "of" text and "120", taking the
    * engine's page count when the book reports 0 pages.
    */
   private void updatePageInfo(int currPage) {
	   
	  if (!ReaderApplication.getActivity().isBookOpen()) {
		  Log.i(TAG, "updatePageInfo: Book is closed.");
		  return;
	  }
      if (Book.getInstance().isPDF()) {
         mPageInfo.setText(AdobeNativeInterface.getPageName(-1));
      }
      else {
         int numPages = Book.getInstance().getTotalPageCount();
         if (numPages == 0) {
            numPages = ReaderApplication.getReaderEngineInterface().getNumPages();
         }
         mPageInfo.setText(currPage + getContext().getResources().getString(R.string.of) + numPages);
      }
   }
}
