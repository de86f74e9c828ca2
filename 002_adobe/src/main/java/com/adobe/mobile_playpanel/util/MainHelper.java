/*
 * Keeps one shared helper that drives the main screen: it installs a TitleBar as the action bar's
 * custom view, sets its title per tab id, hands out the fragment for each tab, and puts loading or
 * load-failure fragments into the main_rl container. InitializeInstance must run before any method
 * that touches the action bar, fragment manager, context or handler, because those fields stay
 * null until then. Tab ids tie the parts together: getFlagFromTag and getTagFromFlag map them to
 * tags, findFragmentByTabId maps them to fragments, and setSelectedItem maps them to menu rows.
 * The three game fragments are cached in fields, while About and Setting fragments are built fresh
 * on each lookup.
 */
package com.adobe.mobile_playpanel.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.core.model.MeSettingItem;
import com.adobe.mobile_playpanel.AboutFragment;
import com.adobe.mobile_playpanel.EmptyMyGameFragment;
import com.adobe.mobile_playpanel.GamesFragment;
import com.adobe.mobile_playpanel.LoadfailFragment;
import com.adobe.mobile_playpanel.LoadingFragment;
import com.adobe.mobile_playpanel.MainActivity;
import com.adobe.mobile_playpanel.MyGameFragment;
import com.adobe.mobile_playpanel.NewSettingFragment;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.TrendingGameFragment;
import com.adobe.mobile_playpanel.adapter.MeSettingAdapter;
import com.adobe.mobile_playpanel.sc.AnalyticsConstants;
import com.adobe.mobile_playpanel.widget.AbsFragment;
import com.adobe.mobile_playpanel.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class MainHelper {
	private Context mContext;
	private ActionBar actionBar;
	/**
	 * Created lazily by getInstance and dropped again by clearMainHelper.
	 */
	private static MainHelper _instance = null;
	/**
	 * Static, so the write through this in InitializeInstance sets one class-wide flag.
	 */
	private static boolean _initialized = false;
	private TitleBar titleBar;
	FragmentManager fManager;
	private GamesFragment gamesFragment;
	private MyGameFragment myGamesFragment;
	private TrendingGameFragment trendingGameFragment;
	private EmptyMyGameFragment emptyMyGameFragment;
	Handler mainHandler;
	/**
	 * Starts at -1, which no tab id uses, so the first setActionBarTitle call always writes the
	 * title.
	 */
	private int currentTitleTabId = -1;
	/**
	 * Defaults to 0, which equals STATE_CONNECTED; it is only stored and returned here.
	 */
	private int internetConnectionState = 0;
	public Toggler scrollBottomHitFeatured;
	public Toggler scrollBottomHitTrending;

	public static final String ME_TAG = "me";
	public static final String HOME_TAG = "games";
	public static final String ERROR_TAG = "error";
	public static final String LOADING_TAG = "loading";
	public static final String ACTIVITY_TAG = "activity";
	public static final String CONTACT_TAG = "contact";
	public static final String ABOUT_TAG = "about";
	public static final String SETTING_TAG = "setting";
	public static final String FRIEND_TAG = "friends";
	public static final String MESSAGE_TAG = "messageType";
	public static final String MESSAGE_SOURCE_TAG = "messageSource";
	public static final String LOGIN_ACTION_TAG = "login";
	public static final String TITLE_TAG = "title";
	public static final String TABID_TAG = "tabId";
	public static final String FROM_LEFT_MENU = "from_left_menu";
	public static final String GAME_TAG = "gameId";
	public static final String TOKEN_TAG = "token";
	public static final String USERID_TAG = "userid";
	public static final String ACTIVITY_UPDATE_TIME_TAG = "MainActivityUpdateTime";
	public static final String GAMES_UPDATE_TIME_TAG = "MainGamesUpdateTime";
	public static final String TRENDING_GAME_TIME_TAG = "MainTrendGameTime";

	/**
	 * Tab ids are not contiguous (6 and 10 are absent), so they serve as switch keys and not as
	 * list indexes; setSelectedItem converts them to menu rows.
	 */
	public final static int FEATURED_GAMES_NUM = 0;
	public final static int TRENDING_GAMES_NUM = 1;
	public final static int MY_GAMES_NUM = 2;
	public final static int ABOUT_NUM = 3;
	public final static int SETTING_NUM = 4;
	public final static int CONTACT_NUM = 5;
	public final static int ACTIVITY_NUM = 9;
	public final static int GAMECOMMENT_NUM = 8;
	public final static int GAMEINFO_NUM = 7;
	public final static int EMPTY_MY_GAME_NUM = 11;
	public final static int FRIEND_NUM = 12;

	public final static int STATE_CONNECTED = 0;
	public final static int STATE_TRYING_TO_CONNECT = 1;
	public final static int STATE_NOT_CONNECTED = 2;

	/**
	 * Not synchronized, and it returns an instance whose context, action bar and fragment manager
	 * are still null until InitializeInstance is called on it.
	 */
	public static MainHelper getInstance() {
		if (_instance == null) {
			_instance = new MainHelper();
		}
		return _instance;
	}

	public static boolean isCreatedAndInitialized() {
		return _initialized;
	}

	private MainHelper() {
		scrollBottomHitFeatured = new Toggler();
		scrollBottomHitTrending = new Toggler();
	}

	/**
	 * Reads the fragment manager and action bar from the activity, so the activity must already
	 * have its support action bar. Of the two setHomeButtonEnabled calls the last one wins, which
	 * leaves the button disabled. Returns this so callers can chain calls after getInstance.
	 */
	public MainHelper InitializeInstance(AppCompatActivity context, Handler handler) {
		final MainHelper mainHelper = this;
		this._initialized = true;
		fManager = context.getSupportFragmentManager();
		this.mContext = context;
		this.mainHandler = handler;

		titleBar = new TitleBar(context);
		actionBar = context.getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		android.support.v7.app.ActionBar.LayoutParams params = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(titleBar, params);

		FontManager.changeFonts(titleBar, context, FontManager.ROBOTO_REGULAR);
		// Must come after setCustomView, because setActionBarTitle reads the title view through
		// getCustomView.
		setActionBarTitle(FEATURED_GAMES_NUM);
		// Clears the DISPLAY_SHOW_TITLE flag that was set a few lines up, so only the custom
		// TitleBar shows.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

		titleBar.findViewById(R.id.actionbar_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context is cast to MainActivity here, so InitializeInstance must be given a
				// MainActivity or the click throws ClassCastException.
				if (mainHelper.mContext != null) {
					((MainActivity) mainHelper.mContext).toggle();
				}
			}
		});
		return this;
	}

	/**
	 * Resets only when both the instance and the flag are set, so an instance that was never
	 * initialized is kept.
	 */
	public static void clearMainHelper() {
		if (_instance != null && _initialized) {
			_instance = null;
			_initialized = false;
		}
	}

	/**
	 * Matches tags case-insensitively, for example "Games" gives FEATURED_GAMES_NUM (0). Unknown
	 * tags give -1, and a null tag throws NullPointerException. Trending, my-games and contact ids
	 * have no tag.
	 */
	public static int getFlagFromTag(String tag) {
		int mode = -1;
		if (tag.equalsIgnoreCase(HOME_TAG)) {
			mode = FEATURED_GAMES_NUM;
		} else if (tag.equalsIgnoreCase(ACTIVITY_TAG)) {
			mode = ACTIVITY_NUM;
		} else if (tag.equalsIgnoreCase(ABOUT_TAG)) {
			mode = ABOUT_NUM;
		} else if (tag.equalsIgnoreCase(FRIEND_TAG)) {
			mode = FRIEND_NUM;
		} else if (tag.equalsIgnoreCase(SETTING_TAG)) {
			mode = SETTING_NUM;
		}

		return mode;
	}

	/**
	 * The inverse of getFlagFromTag for the same five ids; any other id gives null.
	 */
	public static String getTagFromFlag(int tabId) {
		String TAG = null;

		switch (tabId) {
		case FEATURED_GAMES_NUM:
			TAG = HOME_TAG;
			break;
		case ACTIVITY_NUM:
			TAG = ACTIVITY_TAG;
			break;
		case ABOUT_NUM:
			TAG = ABOUT_TAG;
			break;
		case FRIEND_NUM:
			TAG = FRIEND_TAG;
			break;
		case SETTING_NUM:
			TAG = SETTING_TAG;
			break;
		}
		return TAG;
	}

	/**
	 * Does nothing when the custom view is not a TitleBar or when type equals the last applied
	 * one. Ids without their own case, such as TRENDING_GAMES_NUM, get the default title, and
	 * currentTitleTabId is updated only when a title is written.
	 */
	public void setActionBarTitle(int type) {
		View actionBarView = actionBar.getCustomView();

		if (actionBarView instanceof TitleBar && currentTitleTabId != type) {
			TextView titleTV = (TextView) actionBarView.findViewById(R.id.actionbar_title);
			FontManager.changeViewFont(titleTV, FontManager.ROBOTO_REGULAR);
			switch (type) {
			case FEATURED_GAMES_NUM:
				titleTV.setText(R.string.default_actionbar_title);
				break;
			case ABOUT_NUM:
				titleTV.setText(R.string.playpanel_aboutTitle);
				break;
			case SETTING_NUM:
				titleTV.setText(R.string.playpanel_settingTitle);
				break;
			default:
				titleTV.setText(R.string.default_actionbar_title);
			}
			currentTitleTabId = type;
		}
	}

	/**
	 * The three game fragments are created once and then reused. About and Setting give a new
	 * instance on each call, so two calls for ABOUT_NUM return different objects. Any other id is
	 * logged and yields null.
	 */
	public AbsFragment findFragmentByTabId(int tabId) {
		AbsFragment fragment = null;
		switch (tabId) {
		case FEATURED_GAMES_NUM:
			if (gamesFragment == null) {
				gamesFragment = new GamesFragment();
			}
			fragment = gamesFragment;
			break;
		case TRENDING_GAMES_NUM:
			if (trendingGameFragment == null) {
				trendingGameFragment = new TrendingGameFragment();
			}
			fragment = trendingGameFragment;
			break;
		case MY_GAMES_NUM:
			if (myGamesFragment == null) {
				myGamesFragment = new MyGameFragment();
			}
			fragment = myGamesFragment;
			break;
		case ABOUT_NUM:
			fragment = new AboutFragment();
			break;
		case SETTING_NUM:
			fragment = new NewSettingFragment();
			break;
		default:
			PanelLog.e("MainHelper", "default Return");
			break;
		}
		return fragment;
	}

	public MyGameFragment getMyGamesFragment() {
		return myGamesFragment;
	}

	public GamesFragment getFeaturedGamesFragment() {
		return this.gamesFragment;
	}

	/**
	 * A new failure fragment is built on each call and replaces whatever is in main_rl under the
	 * tag "loadfail". It receives the main handler and the tab id it stands for.
	 */
	public void showLoadingFailFragment(int tabId) {
		LoadfailFragment newLoadFailedPanel = new LoadfailFragment();
		newLoadFailedPanel.setMainHandler(mainHandler, tabId);

		FragmentTransaction ft = fManager.beginTransaction();
		ft.replace(R.id.main_rl, newLoadFailedPanel, "loadfail");
		ft.commit();
	}

	/**
	 * Same setup as showLoadingFailFragment, but the fragment is returned without any transaction.
	 */
	public LoadfailFragment getLoadingFailFragment(int tabId) {
		LoadfailFragment newLoadFailedPanel = new LoadfailFragment();
		newLoadFailedPanel.setMainHandler(mainHandler, tabId);
		return newLoadFailedPanel;
	}

	/**
	 * Loading fragments are tagged per tab, for example "loading0" for the featured tab. A
	 * fragment already registered under that tag is reused; a new one is given the tab's content
	 * fragment from findFragmentByTabId.
	 */
	public void showLoadingFragment(int tabId) {
		LoadingFragment loadingFragment = (LoadingFragment) fManager.findFragmentByTag(LOADING_TAG + tabId);
		FragmentTransaction ft = fManager.beginTransaction();

		if (loadingFragment == null) {
			PanelLog.Debug("ShowLoading", "NewLoadingPanel");
			loadingFragment = new LoadingFragment();
			loadingFragment.setMainHandler(mainHandler, tabId, findFragmentByTabId(tabId));
		}

		PanelLog.Debug("ShowLoading", "Replace");
		ft.replace(R.id.main_rl, loadingFragment, LOADING_TAG + tabId);
		ft.commit();
	}

	/**
	 * Same lookup-or-create as showLoadingFragment without committing a transaction; a new
	 * fragment is not yet added to the manager.
	 */
	public LoadingFragment getLoadingFragment(int tabId) {
		LoadingFragment loadingFragment = (LoadingFragment) fManager.findFragmentByTag(LOADING_TAG + tabId);

		if (loadingFragment == null) {
			PanelLog.Debug("ShowLoading", "NewLoadingPanel");
			loadingFragment = new LoadingFragment();
			loadingFragment.setMainHandler(mainHandler, tabId, findFragmentByTabId(tabId));
		}

		return loadingFragment;
	}

	/**
	 * Begins and commits a transaction without adding any operation to it.
	 */
	public void InitMenuContext() {
		FragmentTransaction ft = fManager.beginTransaction();
		ft.commit();
	}

	/** * adapter */
	MeSettingAdapter mca;

	/**
	 * Needs mContext for the strings, so it only works after InitializeInstance.
	 */
	public List<MeSettingItem> getSettingItems() {
		List<MeSettingItem> alMSI = new ArrayList<MeSettingItem>();
		MeSettingItem featuredMSI = new MeSettingItem(R.drawable.home, mContext.getString(R.string.playpanel_home), 1,
				FEATURED_GAMES_NUM, AnalyticsConstants.MenuItemTag.Home);

		MeSettingItem aboutMSI = new MeSettingItem(R.drawable.about, mContext.getString(R.string.playpanel_aboutText), 1,
				ABOUT_NUM, AnalyticsConstants.MenuItemTag.About);

		MeSettingItem contactMSI = new MeSettingItem(R.drawable.contactus, mContext.getString(R.string.playpanel_contact_us_text), 1,
				CONTACT_NUM, AnalyticsConstants.MenuItemTag.Feedback);

		MeSettingItem setMSI = new MeSettingItem(R.drawable.settings, mContext.getString(R.string.playpanel_settingTitle), 1,
				SETTING_NUM, AnalyticsConstants.MenuItemTag.Settings);

		// The order home, about, settings, contact sets the row positions 0 to 3 that
		// setSelectedItem relies on.
		alMSI.add(featuredMSI);

		alMSI.add(aboutMSI);

		alMSI.add(setMSI);
		alMSI.add(contactMSI);

		return alMSI;
	}

	/**
	 * The menu list view must exist in the activity layout; if its adapter is still null, nothing
	 * happens and the lookup is retried on the next call. Tab ids map to rows, for example
	 * SETTING_NUM (4) gives row 2, and unknown ids give row 0.
	 */
	public void setSelectedItem(int tabPosition) {
		if (mca == null) {
			ListView setListView = (ListView) ((Activity) mContext).findViewById(R.id.menu_lv_choices);
			mca = (MeSettingAdapter) setListView.getAdapter();
		}
		if (mca != null) {
			switch (tabPosition) {
			case MainHelper.FEATURED_GAMES_NUM:
				tabPosition = 0;
				break;
			case MainHelper.ABOUT_NUM:
				tabPosition = 1;
				break;
			case MainHelper.SETTING_NUM:
				tabPosition = 2;
				break;
			case MainHelper.CONTACT_NUM:
				tabPosition = 3;
				break;
			default:
				tabPosition = 0;
				break;
			}
			mca.setSelectedItem(tabPosition);
			RefreshUserInfo();
		}

	}

	/**
	 * Posts the refresh to mainHandler so that notifyDataSetChanged runs on that handler's thread.
	 * mca must already be set when the runnable runs.
	 */
	public void RefreshUserInfo() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				mca.notifyDataSetChanged();
			}
		});
	}

	/**
	 * An inner, non-static class, so it works on the enclosing helper's actionBar and titleBar.
	 * The tab id is held until the fade ends.
	 */
	class ShowTitleBarAnimationListener implements Animation.AnimationListener {

		int tabId;

		ShowTitleBarAnimationListener(int tabId) {
			this.tabId = tabId;
		}

		public void setTabId(int tabId) {
			this.tabId = tabId;
		}

		/**
		 * Applies the same title bar setup as the direct branch of ShowTitleBar, but only once the
		 * outgoing view has faded.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			actionBar.setDisplayShowHomeEnabled(true);
			android.support.v7.app.ActionBar.LayoutParams params = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(titleBar, params);
			setActionBarTitle(this.tabId);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * If the custom view is already the TitleBar, the swap and title happen at once. Otherwise the
	 * current custom view fades out with out_alpha and the listener swaps in the TitleBar when the
	 * fade ends, so a custom view must be set.
	 */
	public void ShowTitleBar(final int tabId) {
		if (!actionBar.isShowing()) {
			actionBar.show();
		}

		View actionBarView = actionBar.getCustomView();
		if (actionBarView instanceof TitleBar) {
			actionBar.setDisplayShowHomeEnabled(true);
			android.support.v7.app.ActionBar.LayoutParams params = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(titleBar, params);
			setActionBarTitle(tabId);
		} else {
			Animation hideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.out_alpha);
			Animation.AnimationListener listener = new ShowTitleBarAnimationListener(tabId);
			hideAnimation.setAnimationListener(listener);
			actionBarView.startAnimation(hideAnimation);
		}
	}

	public void ShowNavigationBar(int tabId) {
		if (!actionBar.isShowing()) {
			actionBar.show();
		}
		// Shows the bar if it is hidden and turns off the home display.
		actionBar.setDisplayShowHomeEnabled(false);
	}

	public void HideActionBar() {
		actionBar.hide();
	}

	/**
	 * Unknown ids give null and nothing is committed. For About and Setting the fragment removed
	 * is the one shown in main_rl when it is of that type.
	 */
	public void RemoveFragment(int tabId) {
		FragmentTransaction fTransaction = fManager.beginTransaction();
		AbsFragment fragment = findFragmentByTabId(tabId);
		// findFragmentByTabId returns a new, never-added instance for About and Setting, so the
		// fragment actually in main_rl is used instead whenever its class matches.
		if (tabId == ABOUT_NUM || tabId == SETTING_NUM) {
			Fragment shown = fManager.findFragmentById(R.id.main_rl);
			if (shown != null && shown.getClass() == fragment.getClass()) {
				fragment = (AbsFragment) shown;
			}
		}
		if (fragment != null) {
			fTransaction.remove(fragment);
			fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			fTransaction.commit();
		}

	}

	public int getInternetConnectionState() {
		return internetConnectionState;
	}

	/**
	 * Expected to be one of the STATE_ constants; the value is stored without any check.
	 */
	public void setInternetConnectionState(int internetConnectionState) {
		this.internetConnectionState = internetConnectionState;
	}
}
