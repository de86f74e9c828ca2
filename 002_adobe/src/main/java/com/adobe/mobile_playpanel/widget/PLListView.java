/*
 * A ListView with pull-down-to-refresh through a header row and load-more through a background
 * task when scrolling stops at the last row. While the list is at the top, touch moves resize the
 * header by the finger delta divided by OFFSET_RADIO. On release, startOnRefresh calls the refresh
 * listener if the header was pulled past its laid-out height, and resetHeaderHeight animates the
 * header through mScroller, which computeScroll applies each frame. The client must call
 * stopRefresh to end a refresh; it stores the time and collapses the header. mBusy and
 * mPullRefreshing keep a refresh and a load-more from starting while the other is running.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.imp.OnLoadMoreInterface;
import com.adobe.mobile_playpanel.imp.OnRefreshInterface;
import com.adobe.mobile_playpanel.util.PanelLog;

public class PLListView extends ListView implements AbsListView.OnScrollListener{
	/*
	 * Animation
	 */
	protected static final int SCROLL_DURATION = 400;
	/**
	 * Divisor for finger movement: a 90 px drag grows the header by 50 px.
	 */
	protected static final float OFFSET_RADIO = 1.8f; 
	protected static final int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Values for mScrollBack; computeScroll only drives the header height when it equals
	 * SCROLLBACK_HEADER.
	 */
	protected static final int SCROLLBACK_HEADER = 0;
	protected static final int SCROLLBACK_FOOTER = 1;
	/*
	 * Busy control
	 */
	protected boolean mBusy = false;
	/*
	 * Scroll control
	 */
	protected boolean isLastRow = false;
	/**
	 * -1 means no previous touch Y, so onTouchEvent reseeds it from the next event and the first
	 * delta is 0.
	 */
	protected float mLastY = -1;
	protected int mScrollBack;
	/*
	 * Load more/on refresh interface
	 */
	protected OnLoadMoreInterface mLoadMore;
	protected OnRefreshInterface mOnRefresh;
	/*
	 * Header controller
	 */
	protected int mHeaderViewHeight;    
	protected PLListViewHeader mHeaderView;
	protected RelativeLayout mHeaderViewContent;
	protected TextView mHeaderTimeView;
	protected Scroller mScroller; 
	private SharedPreferences preferences;
	protected long lastUpdateTime;
	/**
	 * Preference key for the last refresh time; setRefreshTimeTag lets separate lists keep
	 * separate times.
	 */
	private String RefreshTimeTag="PLListViewRefreshTime";
	/**
	 * Starts true but initWithContext turns it off, so pull refresh stays off until
	 * setPullRefreshEnable is called.
	 */
	protected boolean mEnablePullRefresh = true;
	protected boolean mPullRefreshing = false;
	/*
	 * Progress Bar
	 */
	protected ProgressBar pBar;
	
	public PLListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	public PLListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PLListView(Context context) {
		super(context);
		initWithContext(context);
	}
	
	/*
	 * Initialization PLListView with context
	 */	
	protected void initWithContext(Context context) {
		// Animates header height only; the values are read back in computeScroll, not applied to
		// the list's own scroll.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// overwrite the onscrolllistener
		super.setOnScrollListener(this);
		// preferences holding the last refresh time
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// initialize the header view
		mHeaderView = new PLListViewHeader(context);
		mHeaderViewContent = (RelativeLayout)mHeaderView.findViewById(R.id.pllistview_header_content);
		mHeaderTimeView = (TextView)mHeaderView.findViewById(R.id.pllistview_header_time);
		addHeaderView(mHeaderView);
		// get the header height once it has been laid out
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
					mHeaderViewHeight = mHeaderViewContent.getHeight();
					// Runs once: the listener removes itself after recording the height.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}); 
		// default is disable pull refresh
		disablePullRefreash();
	}
	
	/*
	 * Load more/On refresh
	 */
	// enable pull refresh and setup the refresh interface
	public void setPullRefreshEnable(OnRefreshInterface refreshListener){
		mEnablePullRefresh = true;
		// Shows the header content that disablePullRefreash hid, so pulling reveals it.
		mHeaderViewContent.setVisibility(View.VISIBLE);
		mOnRefresh = refreshListener;
	}
	// disable pull refresh
	public void disablePullRefreash(){
		mEnablePullRefresh = false;
		mHeaderViewContent.setVisibility(View.INVISIBLE);
	}
	
	/*
	 * on refresh
	 */
	public void stopRefresh(){
		// A call while not refreshing does nothing.
		if(mPullRefreshing == true){
			mPullRefreshing = false;
			// Stores the finish time before formatting, so the label just set reads from the new
			// value.
			preferences.edit().putLong(RefreshTimeTag, System.currentTimeMillis()).commit();
			mHeaderTimeView.setText(refreshUpdatedAtValue());
			resetHeaderHeight();
		}
	}
	
	/**
	 * Formats the time since the stored refresh in the largest whole unit by integer division: 150
	 * minutes is 9,000,000 ms, which is under a day, and 9,000,000 / 3,600,000 gives "2HOURS".
	 * Months count as 30 days and years as 360 days.
	 */
	private String refreshUpdatedAtValue(){
		lastUpdateTime = preferences.getLong(RefreshTimeTag, -1);
		long now = System.currentTimeMillis();
		long time = now - lastUpdateTime;
		String updateAt;
		// A missing key (-1), a stored time later than now, and an age under one minute all give
		// the same empty label.
		if (lastUpdateTime == -1) {
			 updateAt = "";
		} else if (time < 0) {
			 updateAt = "";
		} else if (time < DateUtils.MINUTE_IN_MILLIS) {
			 updateAt =  "";
		} else if (time < DateUtils.HOUR_IN_MILLIS) {	
			 long timeIntoFormat = time / DateUtils.MINUTE_IN_MILLIS;
			 updateAt =  timeIntoFormat + "MINS";
		} else if (time < DateUtils.DAY_IN_MILLIS) {
			 long timeIntoFormat = time / DateUtils.HOUR_IN_MILLIS;
			 updateAt =  timeIntoFormat + "HOURS";
		} else if (time < 2592000000L) { // 30 days
			 long timeIntoFormat = time / DateUtils.DAY_IN_MILLIS;
			 updateAt =  timeIntoFormat + "DAYS";
		} else if (time < 31104000000L) { // 12 months of 30 days
			 long timeIntoFormat = time / 2592000000L;
			 updateAt =  timeIntoFormat + "MONTHS";
		} else {
			 long timeIntoFormat = time / 31104000000L;
			 updateAt =  timeIntoFormat + "YEARS";
		}
		return updateAt;
	}
	
	// update header when scrolling
	protected void updateHeaderHeight(float delta){
		// A negative delta shrinks the header.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		// While refreshing, the header state is left alone.
		if (mEnablePullRefresh && !mPullRefreshing) { // update only when fingers  and content are scrolling down
			if (mHeaderView.getVisiableHeight() > mHeaderViewHeight) { // release to refresh
				mHeaderView.setState(1);
			} else { // normal state
				mHeaderView.setState(0);
			}
		} 
		// Keeps the list pinned at the top while the header resizes.
		setSelection(0); // scroll to top each time
	}
	
	// back up to the original position after finger lift
	protected void resetHeaderHeight() {
	    int height = mHeaderView.getVisiableHeight();
		if (height == 0) // not visible  
		    return;  
		// During a refresh a header at or below full height is left where it is.
		if (mPullRefreshing && height <= mHeaderViewHeight) // during refreshing, return if not fully visible
		    return;  
		int finalHeight = 0; // give a default value
		// During a refresh the header settles at full height so it stays shown; otherwise it
		// collapses to 0. With height 180 and full height 120 while refreshing, it scrolls from
		// 180 by -60 over 400 ms.
		if (mPullRefreshing && height > mHeaderViewHeight) { 
			finalHeight = mHeaderViewHeight;
		}

		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height,SCROLL_DURATION);  
		invalidate();
	}
	
	/**
	 * Same guards and target as resetHeaderHeight(), but the animation ends 100 px taller: from
	 * height 300 when not refreshing, it moves by -200 and stops at 100.
	 */
	protected void resetHeaderHeight(int disy) {
	    int height = mHeaderView.getVisiableHeight();
		if (height == 0) // not visible  
		    return;  
		if (mPullRefreshing && height <= mHeaderViewHeight) // during refreshing, return if not fully visible
		    return;  
		int finalHeight = 0; // give a default value
		if (mPullRefreshing && height > mHeaderViewHeight) { 
			finalHeight = mHeaderViewHeight;
		}

		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height + 100,SCROLL_DURATION);  
		invalidate();
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
		    mLastY = ev.getRawY();
		}
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    mLastY = ev.getRawY();
		    break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY(); // update mLastY
			// At the top, a downward drag opens the header, and once it is showing, upward drags
			// shrink it.
			if (getFirstVisiblePosition() == 0 && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0) && !mPullRefreshing && mEnablePullRefresh) { 
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		// Reached on release, cancel and any other action. Refresh is tried first so the height is
		// tested before it shrinks, and resetHeaderHeight then sees mPullRefreshing and holds full
		// height.
		default:
		    mLastY = -1; // reset
		    if (getFirstVisiblePosition() == 0) { // invoke refresh
				startOnRefresh();
				resetHeaderHeight();
			}
			break;
		}
		// Events always reach ListView as well, so normal scrolling continues.
		return super.onTouchEvent(ev);
	}
	
	protected void startOnRefresh(){
		// Refresh starts only if the header is pulled past full height and no load-more is
		// running.
		if (mEnablePullRefresh && mHeaderView.getVisiableHeight() > mHeaderViewHeight && !mPullRefreshing && !mBusy) { // invoke refresh
			mPullRefreshing = true;
			mHeaderView.setState(2); // refreshing
			if (mOnRefresh != null) {
				mOnRefresh.onRefresh();
			} 
		}
	}
	
	public void computeScroll() {
		// computeScrollOffset advances the animation and returns true while it runs;
		// postInvalidate asks for the next frame.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
		    	mHeaderView.setVisiableHeight(mScroller.getCurrY());
			} 
		    postInvalidate();
		}
		super.computeScroll();
	}
	
	/*
	 * Load more support
	 */
	private class AysnLoadMoreTask extends AsyncTask<Void, Void, Void>{
		
		
		@Override
		protected Void doInBackground(Void... params) {
			mLoadMore.onLoadMore();
			return null;
		}

		@Override
		protected void onPreExecute() {
			mBusy=true;
			pBar = new ProgressBar(getContext());
			addFooterView(pBar);	
		}

		protected void onPostExecute(Void result){
			removeFooterView(pBar);
			mBusy = false;
			// Cleared so the same idle state doesn't start another load until onScroll sees the
			// last row again.
			isLastRow = false;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Loads more only when scrolling settles with the last row visible and nothing else in
		// progress.
		if(isLastRow && scrollState == OnScrollListener.SCROLL_STATE_IDLE && mBusy == false && !mPullRefreshing){
			if(mLoadMore != null){
				AysnLoadMoreTask asAysnLoadMoreTask = new AysnLoadMoreTask();
				asAysnLoadMoreTask.execute();
				PanelLog.d("setOnScrollListener", "Load More");
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Sets isLastRow while the last row is visible and clears it otherwise.
		isLastRow = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0;
		
	}
	
	/**
	 * Passing null turns load-more off, since onScrollStateChanged checks for null.
	 */
	public void setLoadMoreEnable(OnLoadMoreInterface loadMoreListener){
		mLoadMore = loadMoreListener;
	}
	
	/*
	 * Get and Set
	 */
	public String getRefreshTimeTag() {
		return RefreshTimeTag;
	}


	public void setRefreshTimeTag(String refreshTimeTag) {
		RefreshTimeTag = refreshTimeTag;
	}

}
