/*
 * Builds the tappable hotspot marks for the current page, or page pair in view mode 2, and opens
 * what each mark links to. enableHotSpotMode reads the sorted hotspots of each shown page and
 * passes each to createHotspotView. That method preloads at most one hidden view per distinct link
 * into the top frame and hands the hotspot to addHotSpotToFrame, which attaches a mark whose click
 * listener branches on the hotspot type. Taps reach those listeners through openHotSpotOnTap, and
 * disableHotSpotMode detaches every mark and drops the cached views. init must run first, since it
 * supplies the handler and both frames. A separate mWebView slot holds a view from showWebView or
 * showHotSpotLink, and the cache cleanup leaves it in place.
 */
package com.bn.nook.drpcommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.bn.nook.drpcommon.model.Hotspot;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.views.HotSpotFrame;
import com.bn.nook.drpcommon.views.HotSpotMark;
import com.bn.nook.drpcommon.views.HotSpotView;
import com.bn.nook.drpcommon.views.ProductView;
import com.lorvoro.app.lib.R;
import com.bn.nook.util.LaunchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HotSpotsController
{
	private static final String TAG = HotSpotsController.class.getSimpleName();
	private DRPCommonActivity mDRPCommonActivity;
	private Handler mHandler;
	private HotSpotFrame mHotSpotFrame;
	private ViewGroup mTopFrame;

	/**
	 * Marks for the shown page or pages, in creation order; only disableHotSpotMode empties it.
	 */
	private ArrayList<HotSpotMark> mHotSpotMarksList = new ArrayList<HotSpotMark>();
	/**
	 * Set at the start of enableHotSpotMode so that repeat or re-entrant calls return at once;
	 * only disableHotSpotMode clears it.
	 */
	private boolean mIsHotspotsEnabled = false;
	/**
	 * Holds the "hot_spots_mode_pref_key" preference and is read only in enableHotSpotMode, so
	 * showHotSpotMarks does nothing until that method has run.
	 */
	private boolean mIsHotSpotMode;
	
	/**
	 * Filled by showWebView or showHotSpotLink; disableHotSpotMode never removes this view from
	 * the frame.
	 */
	private HotSpotView mWebView;
	/**
	 * Set by a type 7 click; refresh, hide and orientation calls act on this view only.
	 */
	private ProductView mProductView;
	/**
	 * Link of the last opened hotspot; it is the map key for hiding that view and the URI for the
	 * browser intents.
	 */
	private String mLastHotSpotUrl;
	/**
	 * Screen-space center of the last tapped hotspot, used as the anchor for setCoords and
	 * showWithAnim.
	 */
	private PointF mLastHotSpotPressed;
	/**
	 * Keyed by raw link, so hotspots that share a link share one view.
	 */
	private HashMap<String, View> mHotSpotViewMap = new HashMap<String, View>();


	public HotSpotsController(DRPCommonActivity drpActivity)
	{
		mDRPCommonActivity = drpActivity;
		// Starts at the origin so the field is never null before the first tap.
		mLastHotSpotPressed = new PointF(0f, 0f);
	}

	protected void init(Handler handler, HotSpotFrame hotSpotFrame, ViewGroup topFrame)
	{
		mHandler = handler;
		mHotSpotFrame = hotSpotFrame;
		// Each layout pass of the frame lays out every current mark again, which is how
		// requestLayout in showHotSpotMarks and hideHotSpotMarks takes effect.
		mHotSpotFrame.setOnLayoutListener(new HotSpotFrame.OnLayoutListener()
		{
			@Override
			public void onLayout()
			{
				HotSpotMark hotSpotMark;

				for(int i = 0, N = mHotSpotMarksList.size(); i < N; i++)
				{
					hotSpotMark = mHotSpotMarksList.get(i);
					hotSpotMark.layout();
				}
			}
		});

		mTopFrame = topFrame;
	}

	protected void changeProductDetailsOrientation()
	{
		if (mProductView != null)
		{
			// Height is five sixths of the activity's screen height, bottom-centered; for example
			// 1200 px gives 1000 px. It matches the sizing in createHotspotView.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					(mDRPCommonActivity.getScreenHeight() * 5) / 6);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			mProductView.setLayoutParams(lp);
			mProductView.onConfigurationChanged();
		}
	}

	/**
	 * Creates a hotspot view item based on the rect, link and type and adds its mark to the frame.
	 * @return false if the hotspot type is not supported
	 */
	private boolean createHotspotView(Hotspot hotSpot, int viewMode, int screenWidth, int screenHeight, boolean isSecondPage, long hotspotDelayMs)
	{
		if (Constants.DBG) Log.d(TAG, " [DRP]       [createHotspotView] ");
		hotSpot.getCenter();
		// A copy, so the curl view never receives the hotspot's own rect object.
		RectF hotSpotRect = new RectF(hotSpot.getRect());
		// View mode 2: two pages side by side
		if (viewMode == 2)
			hotSpotRect = mDRPCommonActivity.mCurlView.getRectCoordsInTwoPages(hotSpotRect, isSecondPage);

		List<Page> pages;
		// Type 3: CFI link to another page
		if (hotSpot.getType() == 3)
		{
			pages = mDRPCommonActivity.getPages();
			for (Page page : pages)
			{
				// The link is prefixed with "OPS/" and compared with each page image, and the
				// first match sets the page number. For example, link "img/p5.jpg" matches image
				// "OPS/img/p5.jpg". With no match, the page number is left as it was.
				if (("OPS/" + hotSpot.getLink()).equals(page.getImage()))
				{
					hotSpot.setPageNum(page.getPageNumber());
					break;
				}
			}
		}

		if (hotSpot.getType() == 10)
		{
			// A view is built only for the first hotspot with this link; later hotspots with the
			// same link just get a mark.
			if (!mHotSpotViewMap.containsKey(hotSpot.getLink()))
			{
				HotSpotView hotSpotView = new HotSpotView(mDRPCommonActivity, mDRPCommonActivity.getScreenWidth(), mDRPCommonActivity.getScreenHeight(), viewMode);
				hotSpotView.setVisibility(View.INVISIBLE);
				hotSpotView.loadUrl(hotSpot.getLink());
				mHotSpotViewMap.put(hotSpot.getLink(), hotSpotView);
				mTopFrame.addView(hotSpotView);
			}
		} 
		else if (hotSpot.getType() == 2)
		{
			// Nothing
		}
		else if (hotSpot.getType() == 7)
		{
			if (!mHotSpotViewMap.containsKey(hotSpot.getLink()))
			{
				// Width percent in view mode 1 is (screenWidth - 80) * 100 / screenWidth with
				// integer division, so 800 gives 90. Any other mode gives 100.
				ProductView productView = new ProductView(mDRPCommonActivity,
						viewMode == 1 ? (((screenWidth - 80) * 100) / screenWidth) : 100,
						mHandler);
				// Cached views start hidden; the click listener in addHotSpotToFrame shows them.
				productView.setVisibility(View.INVISIBLE);
				productView.loadUrl(hotSpot.getLink());
				mHotSpotViewMap.put(hotSpot.getLink(), productView);

				mTopFrame.addView(productView);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						(screenHeight * 5) / 6);
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				productView.setLayoutParams(lp);
			}
		} 
		else if (hotSpot.getType() == 0)
		{
			if (!mHotSpotViewMap.containsKey(hotSpot.getLink()))
			{
				HotSpotView hotSpotView = new HotSpotView(mDRPCommonActivity, screenWidth, screenHeight, viewMode);
				hotSpotView.setVisibility(View.INVISIBLE);
				// The URL is built from the relative link, but the map key stays the raw link.
				String url = "http://127.0.0.1/OPS/" + hotSpot.getLink();
			    hotSpotView.loadUrl(url);
				mHotSpotViewMap.put(hotSpot.getLink(), hotSpotView);
			 	mTopFrame.addView(hotSpotView);
			}
		} 
		else if (hotSpot.getType() == 8 ||
		         hotSpot.getType() == 9)
		{
			// Nothing
		} 
		else
		{
			// Unlisted types get no mark, and the caller does not advance the delay for them.
			return false;
		}
		addHotSpotToFrame(mHotSpotFrame, hotSpotRect, hotSpot, hotspotDelayMs);
		return true;
	}

	/**
	 * Hides the view of the previous link before overwriting mLastHotSpotUrl, then records the new
	 * link and the transformed rect center. It returns the cached view for the new link, or null
	 * if the map has none.
	 */
	private View getHotspotView(Hotspot hotSpot, RectF hotSpotRect)
	{
		//Hide the previously shown hot spot view
		View hotSpotView = mHotSpotViewMap.get(mLastHotSpotUrl);
		if (hotSpotView != null)
			hotSpotView.setVisibility(View.GONE);
		mLastHotSpotUrl = hotSpot.getLink();
		hotSpotView = mHotSpotViewMap.get(mLastHotSpotUrl);
		RectF rect = mDRPCommonActivity.mCurlView.getAbsRectAfterTransformation(hotSpotRect);
		mLastHotSpotPressed = new PointF(rect.centerX(), rect.centerY());
		return hotSpotView;
	}

	/**
	 * The argument is a "package/class" string. The intent carries mLastHotSpotUrl as data, so
	 * getHotspotView must run before this to set the URL.
	 */
	private Intent getBrowserIntentByComponentString(String flattenedComponentName)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(ComponentName.unflattenFromString(flattenedComponentName));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		Uri data = Uri.parse(mLastHotSpotUrl);
		intent.setData(data);
		return intent;
	}

	protected void addHotSpotToFrame(FrameLayout frame, final RectF hotSpotRect, final Hotspot hotSpot, long hotSpotDelay)
	{
		if (Constants.DBG)Log.d(TAG, " [DRP]       [ADD HOT SPOT TO FRAME] " + hotSpotRect.centerX() + " " + hotSpotRect.centerY());
		PointF point = new PointF(hotSpotRect.centerX(), hotSpotRect.centerY());
		// hotSpotDelay is passed through to the mark unchanged; enableHotSpotMode gives later
		// marks larger values.
		HotSpotMark hotSpotMark = new HotSpotMark(mDRPCommonActivity, hotSpotRect,
		        new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// After disableHotSpotMode clears the map, a product view still
								// set here is no longer cached, so it is removed before the new
								// tap is handled.
								if (mProductView != null && !mHotSpotViewMap.containsValue(mProductView))
								{
									mTopFrame.removeView(mProductView);
									mProductView = null;
								}
								switch (hotSpot.getType()) {
									// Open the article view
									case 1:
										disableHotSpotMode();
										mDRPCommonActivity.showArticle(hotSpot.getArticleIndex());
										break;

									// Show the web hotspot view
									case 10:
										HotSpotView hotSpotView;
										// With no internet, the Wi-Fi picker opens with the
										// no-network message and the web view stays hidden.
										if (mDRPCommonActivity.getConnectivityClient().isInternetUnreachable())
										{
											Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK")
											.putExtra("extra_message", mDRPCommonActivity.getString(R.string.no_network));
										mDRPCommonActivity.startActivity(i);
										}
										else
										{
											hotSpotView = (HotSpotView)getHotspotView(hotSpot, hotSpotRect);
											hotSpotView.setHandler(mHandler);
											hotSpotView.setCoords(mLastHotSpotPressed);
											hotSpotView.toggleHotSpotView(true);
											hotSpotView.setVisibility(View.VISIBLE);
											mTopFrame.bringChildToFront(hotSpotView);
											hotSpotView.showWithAnim();
											// The handler from init gets message 909 after each
											// view is shown; the same happens for types 0 and 7.
											mHandler.sendEmptyMessage(909);
										}
										break;

									// Play the linked video
									case 9:
										String videoPath = hotSpot.getLink();
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
										intent.setDataAndType(Uri.parse(videoPath), "video/*");
										try
										{
											mDRPCommonActivity.startActivity(intent);
										}
										catch(android.content.ActivityNotFoundException anfe)
										{
											Log.d(TAG, "no activity to play media link (" + videoPath + ")");
										}
										break;

									// Open the external website in Chrome, falling back to any browser
									case 2:
										
										if (mDRPCommonActivity.getConnectivityClient().isInternetUnreachable())
										{
											Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK")
												.putExtra("extra_message", mDRPCommonActivity.getString(R.string.no_network));
											mDRPCommonActivity.startActivity(i);
										}
										else
										{
											// The return value is ignored; the call hides the
											// previous view and sets mLastHotSpotUrl and the tap
											// point for the intents below.
											getHotspotView(hotSpot, hotSpotRect);
											// Tries in order two explicit Chrome components, then
											// any ACTION_VIEW handler for the URL, then a toast if
											// none can start.
											Intent browserIntent = getBrowserIntentByComponentString("com.android.chrome/com.google.android.apps.chrome.Main");

											try 
											{
												mDRPCommonActivity.startActivity(browserIntent);
											}
											catch(android.content.ActivityNotFoundException anfe) 
											{
												browserIntent = getBrowserIntentByComponentString("com.android.chrome/com.android.chrome.Main");
												try
												{
													mDRPCommonActivity.startActivity(browserIntent);
												}
												catch (android.content.ActivityNotFoundException anfe1) 
												{
													Uri uri = Uri.parse(mLastHotSpotUrl);
													Intent i = new Intent(Intent.ACTION_VIEW, uri);
													try
													{
														mDRPCommonActivity.startActivity(i);
													} 
													catch(android.content.ActivityNotFoundException anfe2) 
													{
														Toast.makeText(mDRPCommonActivity, R.string.browser_not_install_error, Toast.LENGTH_LONG).show();
													}
												}
											}
										}
										break;

									case 0:
										hotSpotView = (HotSpotView) getHotspotView(hotSpot, hotSpotRect);
										hotSpotView.setCoords(mLastHotSpotPressed);
										hotSpotView.toggleHotSpotView(true);
										hotSpotView.setWebViewOnTouchListener(
												new View.OnTouchListener()
												{
													@Override
													public boolean onTouch(View v, MotionEvent event)
													{
														// A touch jumps only when the hotspot has a page
														// number of 0 or more, sending message 906 with that
														// number boxed as obj. Every touch is consumed
														// either way.
														if (hotSpot.getPageNum() >= 0)
														{
															disableHotSpotMode();
															mHandler.sendMessage(mHandler.obtainMessage(906, hotSpot.getPageNum()));
														}

														return true;
													}
												}
											);
										hotSpotView.setVisibility(View.VISIBLE);
										mTopFrame.bringChildToFront(hotSpotView);
										hotSpotView.showWithAnim();
										mHandler.sendEmptyMessage(909);
										break;

									case 7:
										// Kept in mProductView so hide, refresh and orientation
										// calls reach it. The marks are hidden, and
										// showHotSpotMarks shows none while this view is visible.
										mProductView = (ProductView)getHotspotView(hotSpot, hotSpotRect);
										mProductView.setVisibility(View.VISIBLE);
										mTopFrame.bringChildToFront(mProductView);
										mProductView.showWithAnim(mLastHotSpotPressed);
										mHandler.sendEmptyMessage(909);
										hideHotSpotMarks();
										break;

									case 8:
										LaunchUtils.launchShopProductDetailsActivity(mDRPCommonActivity, hotSpot.getLink());
										break;

									case 3:
										if (Constants.DBG) Log.d(TAG, " [DRP]       hotspot warning unexpected CFIType link (" + hotSpot.getLink() + ") page=" + hotSpot.getPageNum());
										break;

									default:
										break;
								}
							}
						}, hotSpotDelay);

		// The mark is attached before it is listed, so the layout listener from init covers it
		// from then on.
		hotSpotMark.attachMarkToFrame(frame);
		mHotSpotMarksList.add(hotSpotMark);
	}

	protected void refreshProductViews()
	{
		// Acts only while the view is visible.
		if (mProductView != null && mProductView.getVisibility() == View.VISIBLE)
		{
			mProductView.refresh();
		}
	}

	protected boolean hideProductDetailsView()
	{
		if (mProductView != null && mProductView.getVisibility() == View.VISIBLE)
		{
			mProductView.setVisibility(View.GONE);
			return true;
		}
		else
			return false;
	}

	/**
	 * Hides the last opened cached view, but not when it is mWebView or mProductView; closeWebView
	 * and hideProductDetailsView handle those two.
	 */
	protected boolean hideHotSpotView()
	{
		View hotSpotView = mHotSpotViewMap.get(mLastHotSpotUrl);
		if (hotSpotView != null && hotSpotView.getVisibility() == View.VISIBLE)
		{
			if(mWebView == null || hotSpotView != mWebView)
			{
				if (mProductView == null || hotSpotView != mProductView)
				{
					hotSpotView.setVisibility(View.GONE);
					return true;
				}
			}		
		}
		return false;
	}

	protected boolean closeWebView()
	{
		if(mWebView != null && mWebView.getVisibility() == View.VISIBLE)
		{
			mWebView.toggleHotSpotView(true);
			mWebView.setVisibility(View.GONE);
			mWebView.getWebView().onPause();
			// A view adopted by showHotSpotLink, tagged "HotSpot", stays in the frame. One created
			// by showWebView, or retagged "ex-HotSpot" by disableHotSpotMode, is removed.
			if (mWebView.getTag() == null || !mWebView.getTag().equals("HotSpot"))
			{
			    mTopFrame.removeView(mWebView);
			}
			mWebView = null;
			return true;
		}
		else
			return false;
	}

	/**
	 * Shows the hotspot marks, enabling hotspot mode first if requested.
	 */
	protected void showHotSpotMarks(boolean forceEnable) 
	{
		if (!mIsHotSpotMode)
			return;

		// No loop occurs: when called from enableHotSpotMode, the enabled flag is already set, so
		// that call returns at once.
		if (forceEnable)
			enableHotSpotMode();

		HotSpotMark hotSpotMark;
		RectF rect;

		// No marks are shown while a product view is visible.
		if (mProductView != null && mProductView.getVisibility() == View.VISIBLE)
			return;

		int N = mHotSpotMarksList.size();
		for(int i = 0; i < N; i++)
		{
			hotSpotMark = mHotSpotMarksList.get(i);
			rect = hotSpotMark.getInitialRect();

			// Each mark's initial rect is mapped through the curl view's current transformation,
			// so the rect that openHotSpotOnTap tests is in screen space.
			rect = mDRPCommonActivity.mCurlView.getAbsRectAfterTransformation(rect);
			hotSpotMark.setRect(rect);

			hotSpotMark.setVisibility(View.VISIBLE, forceEnable);
		}

		mHotSpotFrame.requestLayout();
	}

	protected void enableHotSpotMode()
	{
		if (mIsHotspotsEnabled)
		{
			return;
		}

		mIsHotspotsEnabled = true;

		// Determine the view mode (2 means two pages side by side)
		int viewMode = mDRPCommonActivity.checkViewMode();
		int screenWidth = mDRPCommonActivity.getScreenWidth();
		int screenHeight = mDRPCommonActivity.getScreenHeight();
		List<Page> pages = mDRPCommonActivity.getPages();
		int pageNum = mDRPCommonActivity.getCurrentPageNumber();

		// Delay between successive hot spots
		long hotSpotDelay = 0;

		// Get the current page
		if (viewMode == 2)
		{
			// Makes pageNum and pageNum + 1 the two shown page indexes; for example, 6 gives
			// indexes 5 and 6.
			--pageNum;
		}

		// Check if we are within the page boundaries
		if (pages == null)
		{
			// With no pages, the enabled flag stays set, so later calls return early until
			// disableHotSpotMode runs.
			return;
		}

		if (pageNum >= 0 && pageNum < pages.size())
		{
			Page page = pages.get(pageNum);
			List<Hotspot> hotSpots = page.getHotspots();
			if (hotSpots != null && hotSpots.isEmpty() == false)
			{
				// Sorts the page's list in place by Hotspot's natural order, which fixes the order
				// of creation and of the delays.
				Collections.sort(hotSpots);

				for (int i = 0; i < hotSpots.size(); i++)
				{
					Hotspot hotSpot = hotSpots.get(i);
					if (createHotspotView(hotSpot, viewMode,
							screenWidth, screenHeight, 
							false, hotSpotDelay))
					{
						// The delay grows by 90 ms only for accepted hotspots. For example, types
						// 0, 4 and 7 get delays 0, none and 90.
						hotSpotDelay += 90L;
					}
				}
			}
		}

		if (viewMode == 2)
		{
			// Second-page hotspots continue the same delay sequence and pass isSecondPage as true
			// for rect mapping.
			int nPagesNext = pageNum + 1;
			if (nPagesNext >= 0 && nPagesNext < pages.size())
			{
				Page pageNext = pages.get(nPagesNext);

				List<Hotspot> hotSpotsNext = pageNext.getHotspots();
				if (hotSpotsNext != null && hotSpotsNext.isEmpty() == false)
				{
					Collections.sort(hotSpotsNext);

					for (int i = 0; i < hotSpotsNext.size(); i++)
					{
						Hotspot hotSpot = hotSpotsNext.get(i);
						if (createHotspotView(hotSpot, viewMode,
								screenWidth, screenHeight, 
								true, hotSpotDelay))
						{
							hotSpotDelay += 90L;
						}
					}
				}
			}
		}

		SharedPreferences prefs = mDRPCommonActivity
				.getSharedPreferences(mDRPCommonActivity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

		// Defaults to true when the preference was never set.
		mIsHotSpotMode = prefs.getBoolean("hot_spots_mode_pref_key", true);
		if (mIsHotSpotMode && mHotSpotMarksList.isEmpty() == false)
		{
			showHotSpotMarks(true);
		}
	}

	protected void hideHotSpotMarks() 
	{
		int N = mHotSpotMarksList.size();
		for(int i = 0; i < N; i++)
		{
			HotSpotMark hotSpotMark = mHotSpotMarksList.get(i);
			// Marks stay attached and listed; openHotSpotOnTap skips them while they are
			// invisible.
			hotSpotMark.setVisibility(View.INVISIBLE);
		}
		mHotSpotFrame.requestLayout();
	}

	protected void disableHotSpotMode()
	{
		mIsHotspotsEnabled = false;
		int N = mHotSpotMarksList.size();
		for(int i = 0; i < N; i++)
		{
			HotSpotMark hotSpotMark = mHotSpotMarksList.get(i);
			hotSpotMark.detachMarkFromFrame(mHotSpotFrame);
		}
		mHotSpotMarksList.clear();

		if (mHotSpotViewMap.isEmpty() == false)
		{
			Collection<View> hotSpotViewList = mHotSpotViewMap.values();
			Iterator<View> it = hotSpotViewList.iterator();
			while(it.hasNext())
			{
				View hotSpotView = it.next();
				// Removes every cached view except the current product view and mWebView. The kept
				// product view is removed on the next mark click or by removeAll.
				if (!(hotSpotView instanceof ProductView) || ((ProductView)hotSpotView != mProductView)) {
					if (mWebView == null || hotSpotView != mWebView)
						mTopFrame.removeView(hotSpotView);
				}
				if (null != mWebView && hotSpotView == mWebView) {
					// The new tag means closeWebView will later remove this view from the frame.
					mWebView.setTag("ex-HotSpot");
				}
			}
			mHotSpotViewMap.clear();
		}
	}

	protected boolean openHotSpotOnTap(float x, float y)
	{
		HotSpotMark hotSpotMark;
		RectF rect;
		boolean bProcessed = false;

		int N = mHotSpotMarksList.size();
		for(int i = 0; i < N; i++)
		{
			hotSpotMark = mHotSpotMarksList.get(i);
			if (hotSpotMark.getVisibility() == View.VISIBLE)
			{
				rect = hotSpotMark.getRect();
				if (rect != null)
				{
					// Tap coordinates are compared with the screen-space rects set in
					// showHotSpotMarks.
					if (rect.contains(x, y))
					{
						// If onClick returns false, the scan goes on to later marks; the first
						// mark whose onClick returns true ends the scan.
						bProcessed = hotSpotMark.onClick();
						if (bProcessed)
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	protected void removeAll()
	{
		if(mProductView != null)
                {
                    mTopFrame.removeView(mProductView);
                    mProductView = null;
                }

		if (mWebView != null)
		{
		    mTopFrame.removeView(mWebView);
		    mWebView = null;
		}

		// The two views are removed first because disableHotSpotMode deliberately keeps both.
		disableHotSpotMode();
	}

	protected boolean isWebViewOpen()
	{
		return (mWebView != null);
	}
	
	protected void showWebView(String url)
	{
		// Built from the screen size, with getOrientation passed where hotspot views take a view
		// mode.
		mWebView = new HotSpotView(mDRPCommonActivity, mDRPCommonActivity.getScreenWidth(), mDRPCommonActivity.getScreenHeight(), mDRPCommonActivity.getOrientation());
		// Any tag other than "HotSpot" lets closeWebView remove this view.
		mWebView.setTag("ProductDetails");
		mWebView.setCoords(new PointF(0f, 0f));
		mTopFrame.addView(mWebView);
		mWebView.loadUrl(url);
		mTopFrame.bringChildToFront(mWebView);
		mWebView.toggleHotSpotView(false);
		mWebView.setVisibility(View.VISIBLE);
	}

	protected void showHotSpotLink(HotSpotView webView)
	{
		mWebView = webView;
		// This tag keeps closeWebView from removing the adopted view.
		mWebView.setTag("HotSpot");
		mTopFrame.bringChildToFront(mWebView);
	}
	
	protected HotSpotView getWebView()
	{
		return mWebView;
	}

	public void onResume() {
		// Only mWebView gets the lifecycle calls; cached hotspot views do not.
		if(null != mWebView) {
			mWebView.onResume();
		}
		
	}

	public void onPause() {
		if(null != mWebView) {
			mWebView.onPause();
		}
		
	}
}//End of class
