/*
 * Places tappable marks over the hotspots of the visible fixed-layout page or pages and runs the
 * action each hotspot's type calls for when its mark is tapped. enableHotSpotMode reads the
 * current page or spread from the reader engine, sorts each page's hotspots, and builds a mark for
 * each through createHotspotView. Where the type needs a popup, product panel or web panel, it
 * also pre-loads that view into the top frame, keyed by link in a shared map. A per-mark click
 * listener then shows that view, launches a browser, store or video intent, or sends handler
 * messages. disableHotSpotMode tears down the marks and the map. init must run before any method
 * that touches the frames.
 */
package com.bn.nook.reader.controller;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.DrpPage;
import com.bn.nook.reader.model.Hotspot;
import com.bn.nook.reader.ui.HotSpotFrame;
import com.bn.nook.reader.ui.HotSpotMark;
import com.bn.nook.reader.ui.HotSpotView;
import com.bn.nook.reader.ui.ProductView;
import com.bn.nook.util.LaunchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HotSpotsController
{
    private static final String TAG = "HotSpotsController";

    private ReaderActivity mActivity;
    private Handler mHandler;
    /**
     * Filled by addHotSpotToFrame and emptied by disableHotSpotMode; show, hide and the frame's
     * layout listener all walk this list.
     */
    private List<HotSpotMark> mHotSpotMarksList = new ArrayList<HotSpotMark>();
    private HotSpotFrame mHotSpotFrame;
    private ViewGroup mTopFrame;
    /**
     * Holds one pre-loaded view per hotspot link, so several hotspots sharing a link share one
     * view; a link already present is not loaded again.
     */
    private HashMap<String, View> mHotSpotViewMap = new HashMap<String, View>();
    /**
     * The product panel currently shown; it can outlive the map after disableHotSpotMode and is
     * then removed on the next mark click.
     */
    private ProductView mProductView;
    private HotSpotView mWebView;
    /**
     * Key into the view map for the most recently tapped hotspot; also the data URI of the browser
     * intent.
     */
    private String mLastHotSpotUrl;
    /**
     * Guards enableHotSpotMode so marks are built once until disableHotSpotMode resets it.
     */
    private boolean mIsHotspotsEnabled = false;
    /**
     * Starts false, so showHotSpotMarks does nothing until enableHotSpotMode has read the
     * preference as on.
     */
    private boolean mIsHotSpotMode;
    /**
     * Centre of the last tapped mark's rectangle, used to place the popup or product panel near
     * the touch.
     */
    private PointF mLastHotSpotPressed = new PointF(0, 0);

    /**
     * Only stores the activity; frames and handler arrive later through init.
     */
    public HotSpotsController(ReaderActivity p_activity)
    {
        mActivity = p_activity;
    }

    public void onResume()
    {
		if (mWebView != null)
		{
			mWebView.onResume();
		}
    }
    public void onPause()
    {
		if (mWebView != null)
		{
			mWebView.onPause();
		}
    }

    /**
     * Nulling the product view before disableHotSpotMode means no map entry matches it there, so
     * every pooled view is removed from the top frame.
     */
    public void removeAll()
    {
		if (mProductView != null)
		{
			mTopFrame.removeView(mProductView);
			mProductView = null;
		}

		if (mWebView != null)
		{
			mTopFrame.removeView(mWebView);
			mWebView = null;
		}

        disableHotSpotMode();
    }

    public void hideHotSpotMarks()
    {
        final int len = mHotSpotMarksList.size();
        for (int i = 0; i < len; ++i)
        {
            final HotSpotMark curHotSpotMark = mHotSpotMarksList.get(i);
            curHotSpotMark.setVisibility(View.INVISIBLE);
        }
        mHotSpotFrame.requestLayout();
    }

    /**
     * Passing true also builds the marks first; the enableHotSpotMode call returns at once if
     * marks already exist, which also stops the recursion when enableHotSpotMode itself calls back
     * here with true.
     */
    public void showHotSpotMarks(boolean justEnableHotspotMode)
    {
    	if (!mIsHotSpotMode)
    	{
    		return;
    	}
    	
        if (justEnableHotspotMode)
        {
	        enableHotSpotMode();
        }

        // Do not show if product details is over
		if (mProductView != null && mProductView.getVisibility() == View.VISIBLE)
		{
			return;
		}

        final int len = mHotSpotMarksList.size();
        for (int i = 0; i < len; ++i)
        {
            final HotSpotMark curHotSpotMark = mHotSpotMarksList.get(i);
            // Mark coordinates are fractions of the page. X scales by the rendered target width. Y
            // scales by target height plus bottom margin, which equals the screen height. E.g.
            // screen height 1920, target 1200x1800: margin 120, so top 0.5 becomes 960 and left
            // 0.25 becomes 300.
            final RectF rect = curHotSpotMark.getInitialRect();
            // scale the relative mark coords to the rendered page size
            ReaderCommonUIUtils.getScreenWidth();
            final int screenHeight = ReaderCommonUIUtils.getScreenHeight();
            final int targetWidth = ReaderActivity.getDrpReaderEngine().getTargetWidth();
            final int targetHeight = ReaderActivity.getDrpReaderEngine().getTargetHeight();
            final int bottomMargin = screenHeight - targetHeight;
            rect.left = targetWidth * rect.left;
            rect.top = (targetHeight + bottomMargin) * rect.top;
            rect.right = targetWidth * rect.right;
            rect.bottom = (targetHeight + bottomMargin) * rect.bottom;
            curHotSpotMark.setRect(rect);
            curHotSpotMark.setVisibility(View.VISIBLE, justEnableHotspotMode);
        }

        // Raising the frame keeps marks above any popup views added to the top frame.
        mHotSpotFrame.bringToFront();
        mHotSpotFrame.requestLayout();
    }

    /**
     * Returns true only when a mark was added, which is what makes the caller step the animation
     * delay. Unknown types return false. So does type 3, which only records its target page.
     */
    private boolean createHotspotView(Hotspot hotspot, int pageViewMode, int screenWidth, int screenHeight, boolean rightPage, long startDelay)
    {
    	if (Constants.DBG) Log.d(TAG, " [DRP]       [createHotspotView] ");

        final PointF hotspotCenter = hotspot.getCenter();
        final RectF initRect = new RectF(hotspot.getRect());

        // CFI link: remember the target page number
        if (hotspot.getType() == 3)
        {
        	// Finds the page whose image path is the link under the OPS folder; if none matches,
        	// the page number is left as it was.
        	for (DrpPage page : ReaderActivity.getDrpReaderEngine().getPages())
        	{
        		if ((("OPS/" + hotspot.getLink()).equals(page.getImage())) )
        		{
                	hotspot.setPageNum(page.getPageNumber());
        			break;
        		}
        	}
        }

        // web popup
        if (hotspot.getType() == 10) {
            if( !mHotSpotViewMap.containsKey(hotspot.getLink()) )
            {
            	final View v = new HotSpotView(mActivity, mActivity.getScreenWidth(), mActivity.getScreenHeight(), pageViewMode);
            	v.setVisibility(View.INVISIBLE);
                ((HotSpotView)v).loadUrl(hotspot.getLink());
                mHotSpotViewMap.put(hotspot.getLink(), v);
                mTopFrame.addView(v);
            }
        } else if (hotspot.getType() == 7) {
        	if( !mHotSpotViewMap.containsKey(hotspot.getLink()) )
        	{
        		// In view mode 1 the panel width is shrunk by 80 pixels as an integer percentage.
        		// E.g. a screen width of 1200 gives 1120*100/1200 = 93; other modes use 100.
        		int ratio = (pageViewMode == 1) ? (screenWidth - 80) * 100 / screenWidth : 100;
	        	final ProductView v = new ProductView(mActivity, ratio, mHandler);
	        	v.setVisibility(View.INVISIBLE);
                v.loadUrl(hotspot.getLink());
                mHotSpotViewMap.put(hotspot.getLink(), v);
                mTopFrame.addView(v);

                // The panel fills the width and five sixths of the height, pinned to the bottom
                // centre. E.g. 1920 gives 1600.
                final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight * 5 / 6);
                p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                v.setLayoutParams(p);
        	}
        } else if (hotspot.getType() == 0) {
        	// popup with content from the book package
        	if( !mHotSpotViewMap.containsKey(hotspot.getLink()) )
        	{
        		final View v = new HotSpotView(mActivity, screenWidth, screenHeight, pageViewMode);
        		v.setVisibility(View.INVISIBLE);
        		((HotSpotView)v).loadUrl("http://127.0.0.1/OPS/" + hotspot.getLink());
        		mHotSpotViewMap.put(hotspot.getLink(), v);
        		mTopFrame.addView(v);
        	}
        } else if (hotspot.getType() == 2 || hotspot.getType() == 8 || hotspot.getType() == 9) {
        	// no view needed, handled on click
        } else {
        	return false;
        }
        
        // Reached for types 0, 2, 7, 8, 9 and 10; a mark is added for each such hotspot even when
        // its link view already existed.
        addHotSpotToFrame(mHotSpotFrame, initRect, hotspot, startDelay);
        return true;
    }
    
	/**
	 * Hides the previously shown hotspot view, then records this hotspot's link and touch centre.
	 * It returns the pooled view for the link, which is null for types that never create one, such
	 * as 2.
	 */
	private View getHotspotView(final Hotspot hotspot, final RectF initRect) 
	{
		final View prevLastHotspotView = mHotSpotViewMap.get(mLastHotSpotUrl);
		if (prevLastHotspotView != null)
		{
			prevLastHotspotView.setVisibility(View.GONE);
		}

		mLastHotSpotUrl = hotspot.getLink();
		final View hotspotView = mHotSpotViewMap.get(mLastHotSpotUrl);

		// Show the details view where the user touched
        mLastHotSpotPressed = new PointF(initRect.centerX(), initRect.centerY());
		return hotspotView;
	}

    /**
     * Reads mLastHotSpotUrl, so getHotspotView must have run first to set it.
     */
    private Intent getBrowserIntentByComponentString(final String componentName) 
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(ComponentName.unflattenFromString(componentName));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setData(Uri.parse(mLastHotSpotUrl));
		return intent;
    }

    /**
     * Must be called before enabling, showing or hiding marks. The layout listener re-lays out
     * every mark each time the frame lays out.
     */
    public void init(Handler handler,
	                 HotSpotFrame hotSpotFrame,
	                 ViewGroup topFrame) {
		mHandler = handler;
		mHotSpotFrame = hotSpotFrame;
		mHotSpotFrame.setOnLayoutListener(new HotSpotFrame.OnLayoutListener() {
			@Override
			public void onLayout()
			{
		        final int len = mHotSpotMarksList.size();
		        for (int i = 0; i < len; ++i)
		        {
		            final HotSpotMark curHotSpotMark = mHotSpotMarksList.get(i);
		            curHotSpotMark.layout();
		        }
			}
		});
	    mTopFrame = topFrame;
    }

    /**
     * Binds one hotspot and its page rectangle to one mark, so a tap knows which action to run.
     */
    private class HotSpotMarkOnClickListener implements View.OnClickListener
    {
        private Hotspot m_hotspot;
    	private RectF m_initRect;
    	
        public HotSpotMarkOnClickListener(Hotspot hotspot, RectF initRect)
        {
            m_hotspot = hotspot;
            m_initRect = initRect;
        }

        @Override
        public void onClick(View v)
        {
			// After disableHotSpotMode clears the map, a product panel it kept is orphaned; it is
			// removed here on the next tap.
			if (mProductView != null && !mHotSpotViewMap.containsValue(mProductView))
			{
				mTopFrame.removeView(mProductView);
				mProductView = null;
			}

	        final Hotspot hotspot = m_hotspot;
	        final RectF initRect = m_initRect;
	        
	        switch (hotspot.getType())
	        {
            case 0:
            {
            	View hotspotView = getHotspotView(hotspot, initRect);

            	((HotSpotView)hotspotView).setCoords(mLastHotSpotPressed);
            	((HotSpotView)hotspotView).toggleHotSpotView(true);
            	// Relay the target page number when the popup is touched
            	((HotSpotView)hotspotView).setWebViewOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if (hotspot.getPageNum() >= 0) {
							disableHotSpotMode();
							mHandler.sendMessage(mHandler.obtainMessage(906, hotspot.getPageNum()));
						}
						return true;
					}});
                hotspotView.setVisibility(View.VISIBLE);
                mTopFrame.bringChildToFront(hotspotView);
            	((HotSpotView)hotspotView).showWithAnim();
                mHandler.sendEmptyMessage(909);
            	break;
            }
            case 1:
            {
            	disableHotSpotMode();
            	break;
            }
            case 2:
            {
            	// external link opened in Chrome
                if( ReaderActivity.getDrpReaderEngine().getConnectivityClient().isInternetUnreachable() ) {
                    mActivity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK").putExtra("extra_message", mActivity.getString(R.string.no_network)));
                }
                else {
                	// Called only to set mLastHotSpotUrl for the browser intent; the returned view
                	// is not used.
                	getHotspotView(hotspot, initRect);
                	final Intent intent = getBrowserIntentByComponentString("com.android.chrome/com.google.android.apps.chrome.Main");
                	try {
                		mActivity.startActivity(intent);
                	} catch (ActivityNotFoundException e) {
                		// Tries a second Chrome activity name, then falls back to a toast if
                		// neither can be started.
                		final Intent fallbackIntent = getBrowserIntentByComponentString("com.android.chrome/com.android.chrome.Main");
                		try {
                			mActivity.startActivity(fallbackIntent);
                		} catch (ActivityNotFoundException e2) {
                			Toast.makeText(mActivity, R.string.browser_not_install_error, Toast.LENGTH_LONG).show();
                		}
                	}
                }
            	break;
            }
            case 3:
            {
            	// Type 3 never gets a mark from createHotspotView, so reaching this case only
            	// logs.
            	if (Constants.DBG) Log.d(TAG, " [DRP]       hotspot warning unexpected CFIType link (" + hotspot.getLink() + ") page=" + hotspot.getPageNum());
            	break;
            }
            case 7:
            {
                mProductView = (ProductView)getHotspotView(hotspot, initRect);
                mProductView.setVisibility(View.VISIBLE);
                mTopFrame.bringChildToFront(mProductView);
            	mProductView.showWithAnim(mLastHotSpotPressed);
            	mHandler.sendEmptyMessage(909);
            	// Marks are hidden while the product panel is open; showHotSpotMarks also refuses
            	// to show them until it is gone.
            	hideHotSpotMarks();
            	break;
            }
            case 8:
            {
            	LaunchUtils.showProductDetails(mActivity, hotspot.getLink(), null);
            	break;
            }
            case 9:
            {
            	// Handle media links
            	final String hotspotLink = hotspot.getLink();
            	
    			final Intent intent = new Intent(Intent. ACTION_VIEW, Uri.parse(hotspotLink));
    			// setDataAndType sets the URI together with a video MIME type so a video player is
    			// chosen; if none exists the tap is just logged.
    			intent.setDataAndType(Uri.parse(hotspotLink), "video/*");
    			try {
    				mActivity.startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				Log.d(TAG, " [DRP]       no activity to play media link (" + hotspotLink + ")");
    			}
            	break;
            }
            case 10:
        	{
                // Breaks early so no web panel is shown while offline.
                if( ReaderActivity.getDrpReaderEngine().getConnectivityClient().isInternetUnreachable() ) {
                    mActivity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK").putExtra("extra_message", mActivity.getString(R.string.no_network)));
                    break;
                }
                View hotspotView = getHotspotView(hotspot, initRect);

                ((HotSpotView)hotspotView).setHandler(mHandler);

                // Show the details view where the user touched
                ((HotSpotView)hotspotView).setCoords(mLastHotSpotPressed);
                ((HotSpotView)hotspotView).toggleHotSpotView(true);

                hotspotView.setVisibility(View.VISIBLE);
                mTopFrame.bringChildToFront(hotspotView);
                ((HotSpotView)hotspotView).showWithAnim();
                mHandler.sendEmptyMessage(909);
				break;
        	}
            default:
            	break;
	        }
	    }
    }
    

    protected void addHotSpotToFrame(
    		FrameLayout hotSpotFrame,
    		final RectF initRect,
    		final Hotspot hotspot,
    		long delay)
    {
    	if (Constants.DBG) Log.d(TAG," [DRP]       [ADD HOT SPOT TO FRAME] " + initRect.centerX() + " " + initRect.centerY() );

        PointF pnt = new PointF(initRect.centerX(), initRect.centerY());
        
        // The same rectangle object goes to both the mark and its click listener.
        HotSpotMark hotSpotMark = new HotSpotMark(mActivity, initRect, new HotSpotMarkOnClickListener(hotspot, initRect), delay);
        hotSpotMark.attachMarkToFrame(hotSpotFrame);
        // Tracking the mark here lets disableHotSpotMode detach it later.
        mHotSpotMarksList.add(hotSpotMark);
    }

	/**
	 * Returns true only if a visible product panel was hidden, so the caller can tell whether
	 * anything was dismissed.
	 */
	public boolean hideProductDetailsView() 
	{
		boolean ret = false;
		
		if (mProductView != null && mProductView.getVisibility() == View.VISIBLE)
		{
			mProductView.setVisibility(View.GONE);
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Hides only the last tapped view, and only if it is neither the product panel nor the web
	 * panel. The product panel is dismissed through hideProductDetailsView.
	 */
	public boolean hideHotSpotView() 
	{
		boolean wasVisible = false;
		
    	View hotspotView = mHotSpotViewMap.get(mLastHotSpotUrl);
    	if (hotspotView != null && hotspotView.getVisibility() == View.VISIBLE)
    	{
            if( mWebView == null || hotspotView != (View)mWebView ) {
            	if( mProductView == null || hotspotView != (View)mProductView ) {
            		hotspotView.setVisibility(View.GONE);
            		wasVisible = true;
            	}
            }
    	}
    	
    	return wasVisible;
	}

    /**
     * Clearing the flag lets the next enableHotSpotMode rebuild marks for the new page.
     */
    public void disableHotSpotMode()
    {
        mIsHotspotsEnabled = false;

        for(int i = 0, len = mHotSpotMarksList.size(); i < len; i++)
        {
          HotSpotMark aHotSpotMark = mHotSpotMarksList.get(i);
          aHotSpotMark.detachMarkFromFrame(mHotSpotFrame);
        }
        mHotSpotMarksList.clear();
        if( !mHotSpotViewMap.isEmpty() )
        {
        	// Remove all views except the current product view and web view
        	for( View v : mHotSpotViewMap.values() )
			{
				// Keeps only the view that is the current product panel, and the web panel; every
				// other pooled view leaves the top frame.
				if( !(v instanceof ProductView) || (ProductView)v != mProductView )
				{
					if( mWebView == null || !(v == (View)mWebView) ) {
						mTopFrame.removeView(v);
	                }
				}
                if( mWebView != null && v == (View)mWebView ) {
                	mWebView.setTag("ex-HotSpot");
                }
			}
            // The kept product panel is no longer in the map after this.
            mHotSpotViewMap.clear();
        }
    }

    public void enableHotSpotMode()
    {
        if( mIsHotspotsEnabled == true ) return;

    	mIsHotspotsEnabled = true;

    	// View mode 2 shows two pages. With current index 5 that is pages 4 and 5; other modes use
    	// page 5 alone.
    	final int curViewMode = ReaderActivity.getDrpReaderEngine().checkViewMode();
        
        final int screenWidth = mActivity.getScreenWidth();
        final int screenHeight = mActivity.getScreenHeight();

        long delay = 0;
        List<DrpPage> pages = ReaderActivity.getDrpReaderEngine().getPages();
        
        int curPage = ReaderActivity.getDrpReaderEngine().getCurrentPageIndex();
        int leftPage = (curViewMode == 2) ? curPage - 1 : curPage;
        boolean fromRightPage = false;

        // Bounds check skips the left page when the spread starts before the first page.
        if (leftPage >= 0 && leftPage < ReaderActivity.getDrpReaderEngine().getPages().size() ) {
            fromRightPage = false;

	        List<Hotspot> hotSpotList = pages.get(leftPage).getHotspots();
	        if (hotSpotList != null && !hotSpotList.isEmpty()) {
	            // Sorts the page's own list in place by the hotspots' natural order, which sets
	            // the order marks appear in.
	            Collections.sort(hotSpotList);
	            for (int j = 0; j < hotSpotList.size(); j++ ) {
	            	// Each created mark starts 90 ms after the previous one, counting on across
	            	// both pages: 0, 90, 180 and so on.
	            	if (createHotspotView(hotSpotList.get(j), curViewMode, screenWidth, screenHeight, fromRightPage, delay))
	            		delay += 90;
	            }
	        }
        }
        if( curViewMode == 2) {

        	int rightPage = leftPage + 1;
            fromRightPage = true;
            if (rightPage >= 0 && rightPage < ReaderActivity.getDrpReaderEngine().getPages().size() ) {
            	final DrpPage page = ReaderActivity.getDrpReaderEngine().getPages().get(rightPage);
	            List<Hotspot> hotSpotList = page.getHotspots();
	            if (hotSpotList != null && !hotSpotList.isEmpty()) {
		            Collections.sort(hotSpotList);
		            for (int j = 0; j < hotSpotList.size(); j++ ) {
		            	if (createHotspotView(hotSpotList.get(j), curViewMode, screenWidth, screenHeight, fromRightPage, delay))
		            		delay += 90;
		            }
	            }
            }
        }
        
        // The preference defaults to on; it is read after marks are built, so marks exist even
        // when the mode is off.
        mIsHotSpotMode = mActivity.getSharedPreferences(mActivity.getPackageName() + "_preferences", android.content.Context.MODE_MULTI_PROCESS).getBoolean("hot_spots_mode_pref_key", true);
        if( mIsHotSpotMode && !mHotSpotMarksList.isEmpty() ) {
        	showHotSpotMarks(true);
        }
    }

}
