package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

public class PageFooter extends LinearLayout {

    /**
     * An interface for retriving current page and total page numbers and handling
     * page next/previous click action.
     */
    public interface IPageContent {
        
        public void onNextPage();
        
        public void onPrevPage();
        
        public int getCurrentPage();
        
        public int getTotalPage();
    }
    
  private IPageContent mContent;
  private ImageView mNextButton, mPrevButton;
  private TextView mPageText;

  public PageFooter(Context context) {
    super(context);
    init(null);
  }

  public PageFooter(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public PageFooter(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }
  
  private void init(AttributeSet attrs) {
      
      Context context = getContext();

      // Attaching to this view is what lets the findViewById calls below locate the footer's
      // children.
      LayoutInflater.from(context).inflate(R.layout.page_footer, this, true);

      mNextButton = (ImageView)findViewById(R.id.nextPages);
      mNextButton.setOnClickListener(new OnClickListener() {

          public void onClick(View view) {
              onClickNext();
          }
      });
      
      mPrevButton = (ImageView)findViewById(R.id.previousPages);
      mPrevButton.setOnClickListener(new OnClickListener() {
          
          public void onClick(View view) {
              onClickPrevious();
          }
      });
      
      mPageText = (TextView)findViewById(R.id.pageNumbers);
  }

  /**
   * Turns to the next page, as the next button and the device's page keys do.
   */
  public void onClickNext() {
      // Clicks that arrive before setContent are ignored.
      if (mContent != null) {
          mContent.onNextPage();
          // Refresh after the callback so the label and buttons show the page the content
          // moved to.
          updatePageNum();
      }
  }

  public void onClickPrevious() {
      if (mContent != null) {
          mContent.onPrevPage();
          updatePageNum();
      }
  }

  /**
   * A swipe up on the list turns to the next page, a swipe down to the previous one.
   */
  public void onSwipeUp() {
      onClickNext();
  }

  public void onSwipeDown() {
      onClickPrevious();
  }

  /**
   * Each swipe counts toward the e-paper screen's periodic full refresh.
   */
  public void onSwipeEnd() {
      EpdUtils.fullRefresh(getRootView());
  }

  /**
   * A null content (the paged screen is paused) leaves the page numbers as they are.
   */
  public void setContent(IPageContent content) {
      mContent = content;
      if (content != null) {
          updatePageNum();
      }
  }
  
  /**
   * Requires a content to have been set, since unlike the click handlers this does not check
   * mContent for null. Pages are 1-based: with current 1 of total 1 both buttons end up disabled.
   */
  public void updatePageNum() {

      mPageText.setText(getResources().getString(
              R.string.page_numbers,
              mContent.getCurrentPage(),
              mContent.getTotalPage()));
      
      if (mContent.getCurrentPage() == 1) {
          mPrevButton.setEnabled(false);
      }
      else {
          mPrevButton.setEnabled(true);
      }
      
      if (mContent.getCurrentPage() == mContent.getTotalPage()) {
          mNextButton.setEnabled(false);
      }
      else {
          mNextButton.setEnabled(true);
      }
  }

}
