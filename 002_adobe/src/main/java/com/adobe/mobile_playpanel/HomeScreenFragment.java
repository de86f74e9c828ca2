/*
 * Builds the home screen as a ListView of activity feed items, topped by a header view that holds
 * a featured-games grid and a trending-games grid, all fed from lists held by the AppManager
 * application object. LoadingData fetches featured and trending games through GamesService and
 * stamps the update time that isDataReady checks against a 30-minute window. onActivityCreated
 * inflates the header and wires the adapters and click handlers. Item clicks open
 * GameDetailsActivity, and the "more" buttons send message 27 with a tab id to the hosting
 * MainActivity's handler. It also registers a one-shot layout listener that caps the featured
 * grid's rows to the space left on screen, and onStart refreshes both grid adapters.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.ActivityListViewAdapter;
import com.adobe.mobile_playpanel.adapter.ScreenHomeFeatureAdapter;
import com.adobe.mobile_playpanel.adapter.ScreenHomeTrendingAdapter;
import com.adobe.mobile_playpanel.util.DateTime;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.util.TrackingUtil;
import com.adobe.mobile_playpanel.widget.AbsFragment;
import com.adobe.mobile_playpanel.widget.ScrollerGridView;
import com.adobe.mobile_playpanel.widget.TabLinearlayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
 *
 * Home screen fragment showing featured games, trending games and the activity list.
 * */
public class HomeScreenFragment extends AbsFragment {
    private static final String sFragmentTag = "HomeScreenFragment";
    public static final String HOMESCREEN_FEATURED_TAG = "HomeScreenCache_Featured";
    public static final String HOMESCREEN_TRENGING_TAG = "HomeScreenCache_Trending";
    public static final String HOMESCREEN_ACTIVITY_TAG = "HomeScreenCache_Activity";
    /**
     * Preference key under which LoadingData records a successful refresh and isDataReady reads it
     * back.
     */
    public static final String HOMESCREEN_TIME_TAG = "HomeScreenTime_update_time";
    public static int ActivityNum = 20;

	private ListView mListView;

	private ScrollerGridView featureGame;
	private GridView trendingGame;

	private TextView textView;
	ActivityListViewAdapter activityadapter;
	ScreenHomeFeatureAdapter mAdapter;
	ScreenHomeTrendingAdapter trendingGameAdapter;

	/**
	 * Activity feed list shared with the list click handler, which indexes it with the list
	 * position minus one to skip the header.
	 */
	private List<LiveFeedItem> data;

	LinearLayout mFeatureTitleLayout = null;
	LinearLayout mTrendingTitleLayout = null;

	ImageLoader imageLoader;
	/**
	 * Set once the featured grid's row cap has been computed; while true, onActivityCreated does
	 * not register the layout listener again for this fragment instance.
	 */
	private boolean mHasRelayoutGeatureGridView = false;

	/**
	 * Inflated with no parent and not attached; the caller adds the result to the ListView as its
	 * header.
	 */
	private View getHoldingView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View holdingView = inflater.inflate(R.layout.home_headview, null,
				false);
		return holdingView;
	}

	/**
	 * Needs getView() to be non-null, so it must run after onCreateView. The listener reads
	 * mFeatureTitleLayout, mTrendingTitleLayout, trendingGame and mAdapter, which
	 * onActivityCreated assigns only after this call, so it relies on the callback firing on a
	 * later layout pass.
	 */
	private void triggerFeaturedGridview() {
		final View myView = this.getView();
		ViewTreeObserver vto = myView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					Rect r= new Rect();
					
					Window window = HomeScreenFragment.this.getActivity().getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(r);
					// The top of the visible display frame is the status bar height; the content
					// view's top minus it gives the title bar height.
					int statusHeight = r.top;
					int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
					int titleHeight = contentViewTop - statusHeight;
					
					PanelLog.Debug(sFragmentTag, "titleHeight = " + titleHeight + " statusHeight = " + statusHeight + " contentViewTop = " + contentViewTop);
					
					DisplayMetrics dm = new DisplayMetrics();
					HomeScreenFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
					int screenHeight = dm.heightPixels;
					int screenWidth = dm.widthPixels;
					
					PanelLog.Debug(sFragmentTag, "Actual Screen Height = " + screenHeight + " Width = " + screenWidth);
					
					// Example: a 1280 px screen with a 50 px status bar and no title bar leaves
					// 1230 px. Subtracting the two title rows and the trending grid then leaves
					// the height available for featured rows.
					int allHeight = screenHeight - titleHeight - statusHeight;
					PanelLog.Debug(sFragmentTag, "Layout Height = " + allHeight);
					PanelLog.Debug(sFragmentTag, "mTrendingTitleLayout Height = " + mTrendingTitleLayout.getMeasuredHeight());
					PanelLog.Debug(sFragmentTag, "mFeatureTitleLayout Height = " + mFeatureTitleLayout.getMeasuredHeight());			
					PanelLog.Debug(sFragmentTag, "trendingGame.getMeasuredHeight() = " + trendingGame.getMeasuredHeight());
								
					allHeight -= mFeatureTitleLayout.getMeasuredHeight();
					allHeight -= mTrendingTitleLayout.getMeasuredHeight();
					allHeight -= trendingGame.getMeasuredHeight();
					
					PanelLog.Debug(sFragmentTag, "emptyHeight = " + allHeight);
					
					// A height of 0 means no featured item has been measured yet; the cap is then
					// skipped and the flag stays false.
					int featureViewHeight = mAdapter.getViewHeight();
					
					if (featureViewHeight > 0) {
						PanelLog.Debug(sFragmentTag, "featureViewHeight = " + featureViewHeight);
						
						// Integer division floors, e.g. 600 px of space with 250 px items gives 2
						// rows.
						int maxRowCount = allHeight/  featureViewHeight;
						
						PanelLog.Debug(sFragmentTag, "maxRowCount = " + maxRowCount);
						mAdapter.setMaxRowCount(maxRowCount);
						mAdapter.notifyDataSetChanged();
						
						mHasRelayoutGeatureGridView  = true; 
					}
					// Removing the listener after its first call makes it one-shot, so the row
					// count is computed once rather than on every later layout pass.
					ViewTreeObserver obs = myView.getViewTreeObserver();
			        if (obs.isAlive()) {
			        	PanelLog.Debug(sFragmentTag, "removeGlobalOnLayoutListener");
			            obs.removeGlobalOnLayoutListener(this);
			        }
				}
			});			
		}	
	}

	@Override
	public Boolean LoadingData() {
		try {
			GamesService.getFeaturedGames();
		} catch (Exception e) {
			PanelLog.Debug("HomeLoadingDataFeatured", e.toString());
			return false;
		}

		try {
			// get trending games
			List<Game> tredinggames  = GamesService.getTrendingGames(DateTime.getTimeStampForTrendingGames());
			AppManager.getInstance().setTrendingGame(tredinggames);
			AppManager.setLastUpdateTime("MainTrendGameTime");
		} catch (Exception e) {
			PanelLog.Debug("HomeLoadingDataTrending", e.toString());
			return false;
		}

		AppManager.getInstance().setLiveFeeds(null);
		AppManager.setLastUpdateTime(HOMESCREEN_TIME_TAG);
		
		return true;
		
	}

	/**
	 * Shows the navigation bar when the home screen comes up.
	 */
	private void setNavigationBar(TabLinearlayout navigationBar) {
		if (navigationBar != null) {
			navigationBar.setAction(true);
		}
	}

	@Override
	public boolean isDataReady() {
		long lastUpdateTime = AppManager.getLastUpdateTime(HOMESCREEN_TIME_TAG);
		if (System.currentTimeMillis() - lastUpdateTime >= 30 * 60 * 1000
				|| lastUpdateTime == -1)
			return false;
		return AppManager.getInstance().isFeaturedGameReady()
				&& AppManager.getInstance().isTrendingGameReady();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!mHasRelayoutGeatureGridView)
			triggerFeaturedGridview();

		imageLoader = ImageLoader.getInstance(getActivity());
		setNavigationBar((TabLinearlayout) getActivity().findViewById(R.id.home_tablineary));

		// Track the user as active once per day
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The key is "Last" plus the user ID and holds that user's last reported day as
		// yyyy-MM-dd. On first use it is null, which never equals today, so the first launch is
		// tracked.
		String lastDay = preferences.getString("Last" + AppManager.getUserID(), null);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String today = dateFormat.format(new Date());

		if (!today.equals(lastDay)) {
			TrackingUtil.track("ActiveUser", AppManager.getLoginType().toString());
			preferences.edit().putString("Last" + AppManager.getUserID(), today).commit();
		}
		
		TrackingUtil.track("Home", "Created");
		
		View holdingView = getHoldingView();
		mFeatureTitleLayout = (LinearLayout) holdingView.findViewById(R.id.home_first);
		mTrendingTitleLayout = (LinearLayout) holdingView.findViewById(R.id.gridView_trend_today);
		featureGame = (ScrollerGridView) holdingView.findViewById(R.id.gridView_feature);
		featureGame .setHaveScrollbar(false);
	
		View featureTitle = holdingView.findViewById(R.id.feature_game_tv);
		FontManager.changeViewFont(featureTitle, FontManager.ROBOTO_REGULAR);
		
		final List<Game> featureGamelist = ((AppManager) getActivity().getApplication())
				.getFeaturedGameList();
		
		mAdapter = new ScreenHomeFeatureAdapter(getActivity(), featureGamelist);
		mAdapter.setImageLoader(imageLoader);
		featureGame.setAdapter(mAdapter);
		featureGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					// The game is looked up through the grid's adapter by position, and its
					// package name is the only data handed to GameDetailsActivity.
					Game game = (Game) featureGame.getAdapter().getItem(position);
					
					HashMap<String, Object> contextData = new HashMap<String, Object>();
					contextData.put("GameName", game.getGame().getPackageName());
					Analytics.trackState("mobile_playpanel_Action_fragmentHome_ClickFeaturedGame", contextData);
					
					Intent intent = new Intent(activity, GameDetailsActivity.class);
					intent.putExtra(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, 
							game.getGame().getPackageName());
					TrackingUtil.track("Home", "FeaturedItem");
					HomeScreenFragment.this.getActivity().startActivity(intent);
					HomeScreenFragment.this.getActivity().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} 
			}
		});
		
		Button featureMoreButton = (Button) holdingView.findViewById(R.id.feature_game_more);
		FontManager.changeViewFont(featureMoreButton, FontManager.ROBOTO_THIN);
		
		featureMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {	
				
				Analytics.trackState("mobile_playpanel_Action_fragmentHome_ClickFeaturedMore", null);
				TrackingUtil.track("Home", "FeaturedMore");
				
				// Asks MainActivity's message handler to act on what 27 with tabId 2. The trending
				// "more" button sends the same message with tabId 3. The cast assumes the host
				// activity is MainActivity.
				Message msg = new Message();
				msg.what = 27;
				Bundle data = new Bundle();
				data.putInt("tabId", 2);
				msg.setData(data);

				MainActivity mainActivity = (MainActivity) HomeScreenFragment.this.getActivity();
				mainActivity.getMessageHandler().sendMessage(msg);
			}
		});		

		View trendingTitle = holdingView.findViewById(R.id.trending_game_tv);
		FontManager.changeViewFont(trendingTitle, FontManager.ROBOTO_REGULAR);
		
		trendingGame = (GridView) holdingView.findViewById(R.id.gridView_trending);
		final List<Game> trendingGamelist = ((AppManager) getActivity().getApplication())
				.getTrendingGameList();
		
		
		trendingGameAdapter = new ScreenHomeTrendingAdapter(getActivity(), trendingGamelist);
		trendingGameAdapter.setImageLoader(imageLoader);
		trendingGame.setAdapter(trendingGameAdapter);
		
		// Works in dp: width in pixels divided by density, less 14 dp, split into 72 dp columns.
		// Example: 720 px at density 2 is 360 dp, and (360 - 14) / 72 floors to 4 columns.
		DisplayMetrics dm = ScreenUti.getScreenMetrics(getActivity());  
        float density = dm.density; 
        int screenWidth = (int) (dm.widthPixels / density);
        int publicWidth = 14;
        trendingGame.setNumColumns((screenWidth - publicWidth) / 72) ;
        
		trendingGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					Game game = (Game) trendingGame.getAdapter().getItem(position);
					
					HashMap<String, Object> contextData = new HashMap<String, Object>();
					contextData.put("GameName", game.getGame().getPackageName());
					Analytics.trackState("mobile_playpanel_Action_fragmentHome_ClickTrendingGame", contextData);	
					
					Intent intent = new Intent(activity, GameDetailsActivity.class);
					intent.putExtra(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, 
							game.getGame().getPackageName());
					TrackingUtil.track("Home", "TrendingItem");
					HomeScreenFragment.this.getActivity().startActivity(intent);
					HomeScreenFragment.this.getActivity().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} 
			}
		});		
		
		textView = (TextView) holdingView.findViewById(R.id.trending_game_tv);
		Button trendingMoreButton = (Button) holdingView.findViewById(R.id.trending_game_more);		
		FontManager.changeViewFont(trendingMoreButton, FontManager.ROBOTO_THIN);
		
		LinearLayout todayLayout = (LinearLayout) holdingView.findViewById(R.id.gridView_trend_today); 
		// When the trending list is null or empty, the trending title row (the same view id as
		// mTrendingTitleLayout) and the grid are hidden.
		if (((AppManager) getActivity().getApplication()).getTrendingGameList() == null ||
				((AppManager) getActivity().getApplication()).getTrendingGameList().size() == 0){
			todayLayout.setVisibility(View.GONE);
			trendingGame.setVisibility(View.GONE);
		}
		trendingMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {	
				
				Analytics.trackState("mobile_playpanel_Action_fragmentHome_ClickTrendingMore", null);
				TrackingUtil.track("Home", "TrendingMore");
				
				Message msg = new Message();
				msg.what = 27;
				Bundle data = new Bundle();
				data.putInt("tabId", 3);
				msg.setData(data);
				MainActivity mainActivity = (MainActivity) HomeScreenFragment.this.getActivity();
				mainActivity.getMessageHandler().sendMessage(msg);
			}
		});	
		
		mListView = (ListView) getActivity().findViewById(R.id.xListView);

		data = ((AppManager) getActivity().getApplication())
				.getActivityList();
		activityadapter = new ActivityListViewAdapter(getActivity(), data);
		activityadapter.setmImageLoader(imageLoader);
		
		// The header must be added before setAdapter, since older Android versions reject
		// addHeaderView after an adapter is set. It also shifts every feed row's position up by
		// one.
		mListView.addHeaderView(holdingView);

		mListView.setAdapter(activityadapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentActivity activity = getActivity();
				// position 0 is the header view
				if ((activity != null) && (data.size() != 0) && (position > 0)) {
					TrackingUtil.track("Home", "ActivityItem");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle .putString(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, 
							data.get(position - 1).getGame().getPackageName());
					intent.putExtras(bundle);
					intent.setClass(getActivity(), GameDetailsActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment framework adds the returned
		// view.
		return inflater.inflate(R.layout.home_screen, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reported on every resume, not only on creation.
		Analytics
				.trackState(
						"mobile_playpanel_State_fragment_Home",
						null);
		
		TrackingUtil.track("Home", "Resume");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Tells both grids to re-read their lists each time the fragment starts; the null checks
		// cover the case where the adapters were never built.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (trendingGameAdapter != null) {
			trendingGameAdapter.notifyDataSetChanged();
		}
	}

}
