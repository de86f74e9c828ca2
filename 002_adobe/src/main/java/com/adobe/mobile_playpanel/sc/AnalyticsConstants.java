/*
 * Holds the event names sent to analytics: action strings for clicks and app events, state strings
 * for screens, menus and widgets, and key names. Some action strings carry a $FRAGMENT_NAME$
 * placeholder that the static helpers fill from a FragmentTag, so one template serves every
 * screen. GameControlTag and GamePopMenuItemTag bind each control to its template. MenuItemTag
 * ties each menu item to an index and to its click action and state strings.
 */
package com.adobe.mobile_playpanel.sc;

import junit.framework.Assert;

public class AnalyticsConstants {
	
	/**
	 * Suffix whose $THIRD_PARTY_SOURCE$ placeholder stays literal, because nothing in this class
	 * replaces it.
	 */
	public static final String FOR_THIRD_PARTY_APPEND = "_For_$THIRD_PARTY_SOURCE$";
	
	//Action
	public final static String ACTION_LAUNCH = "mobile_playpanel_Action_Launch";
	public final static String ACTION_OPEN_MENU = "mobile_playpanel_Action_Open_Menu";
	public final static String ACTION_ANDROID_BACK_CLICK = "mobile_playpanel_Action_Android_Back_Click";
	public final static String ACTION_QUIT = "mobile_playpanel_Action_Quit";
	public final static String ACTION_APP_UPDATED = "mobile_playpanel_Action_App_Updated";
	public static final String ACTION_FIRST_LAUNCH = "mobile_playpanel_Action_first_Launch";
	
	public final static String ACTION_CLICK_MENU_HOME = "mobile_playpanel_Action_Menu_ClickHome";
	public final static String ACTION_CLICK_MENU_FEEDBACK = "mobile_playpanel_Action_Menu_ClickFeedBack";
	public final static String ACTION_CLICK_MENU_ABOUT = "mobile_playpanel_Action_Menu_ClickAbout";
	public final static String ACTION_CLICK_MENU_SETTINGS = "mobile_playpanel_Action_Menu_ClickSettings";
	
	public final static String ACTION_FRAGMENT_FEATURED_CLICK_FEATURED_GAME = "mobile_playpanel_Action_fragmentFeatured_ClickFeaturedGame";
	/**
	 * Built when the class loads: the featured-game click name followed by
	 * _For_$THIRD_PARTY_SOURCE$.
	 */
	public final static String ACTION_FRAGMENT_FEATURED_CLICK_FEATURED_GAME_FOR_THIRD_PARTY = ACTION_FRAGMENT_FEATURED_CLICK_FEATURED_GAME + FOR_THIRD_PARTY_APPEND;
	public static final String ACTION_FRAGMENT_FEATURED_SCROLL_END_REACHED = "mobile_playpanel_Action_fragmentFeatured_ScrollEndReached";
	
	public final static String ACTION_FRAGMENT_DETAIL_CLICK_SHAREGAME = "mobile_playpanel_Action_fragmentDetail_ClickShareGame";
	public final static String ACTION_FRAGMENT_TRENDING_CLICK_TRENDING_GAME = "mobile_playpanel_Action_fragmentTrending_ClickTrendingGame";
	public final static String ACTION_FRAGMENT_TRENDING_CLICK_MY_GAME = "mobile_playpanel_Action_fragmentMyGame_ClickMyGame";
	public final static String ACTION_FRAGMENT_TRENDING_SCROLL_END_REACHED = "mobile_playpanel_Action_fragmentTrending_ScrollEndReached";
	
	public static final String ACTION_FRAGMENT_FEEDBACK_CLICK_SUBMIT = "mobile_playpanel_Action_fragmentFeedback_ClickSubmit";
	
	public static final String ACTION_FRAGMENT_MYGAME_CLICK_ALLOWINSTALL = "mobile_playpanel_Action_fragmentMyGame_ClickAllowInstall";
	
	public static final String ACTION_FRAGMENT_SEARCH_EXECUTED = "mobile_playpanel_Action_fragmentSearch_GameSearchExecuted";
	public static final String ACTION_FRAGMENT_SEARCH_GAME_CLICKED = "mobile_playpanel_Action_fragmentSearch_ClickSearchedGame";
	public static final String ACTION_FRAGMENT_SEARCH_SUGGESTION_CLICKED = "mobile_playpanel_Action_fragmentSearch_SuggestionClicked";
	public static final String ACTION_SEARCH_LOAD_MORE_RESULTS = "mobile_playpanel_Action_search_LoadMore";
	
	public static final String ACTION_FRAGMENT_SETTING_CLICK_RECEIVE_NOTIFICATION = "mobile_playpanel_Action_fragmentSetting_ClickReceiveNotification";
	public static final String ACTION_FRAGMENT_SETTING_CLICK_ALLOW_INSTALL = "mobile_playpanel_Action_fragmentSetting_ClickAllowInstall";
	
	/**
	 * These are templates, not final event names. Pass them through getDownlowdControlAction or
	 * getGamePopupMenuAction, which replace $FRAGMENT_NAME$ with a screen name.
	 */
	public static final String ACTION_GAME_CLICK_INSTALL = "mobile_playpanel_Action_fragment$FRAGMENT_NAME$_ClickInstall";
	public static final String ACTION_GAME_CLICK_OPEN = "mobile_playpanel_Action_fragment$FRAGMENT_NAME$_ClickOpen";
	
	public static final String ACTION_GAME_DETAILS_VIDEO_PLAY = "mobile_playpanel_Action_game_details_video_play";
	public static final String ACTION_GAME_DETAILS_FULL_SCREEN_SCREENSHOT_VIEWED = "mobile_playpanel_Action_game_details_full_screen_screenshot_viewed";
	public static final String ACTION_GAME_DETAILS_MULTIPLE_SCREENSHOTS_SWIPE = "mobile_playpanel_Action_game_details_multiple_screenshots_swipe";
	
	public static final String ACTION_FEATURED_GAMES_WIDGET_GAMEDETAILS_OPENED = "mobile_playpanel_Action_featuredgames_widget_gamedetails_opened";
	public static final String ACTION_MY_GAMES_WIDGET_GAME_OPENED = "mobile_playpanel_Action_mygames_widget_game_opened";
	public static final String ACTION_FEATURED_GAMES_WIDGET_GAME_INSTALLED = "mobile_playpanel_Action_featuredgames_widget_game_installed";
	
	public static final String ACTION_CLICK_DOWNLOAD_WITHOUT_INTERNET = "mobile_playpanel_Action_click_download_without_internet";
	
	public static final String ACTION_UPDATE_APP_BUTTON_CLICKED = "mobile_playpanel_Action_Update_Clicked";
	
	public static final String ACTION_NOTIFICATION_GENERATED = "mobile_playpanel_Action_Notification_Generated";
	public static final String ACTION_NOTIFICATION_CLICKED = "mobile_playpanel_Action_Notification_Clicked";
	
	//State
	public final static String STATE_FRAGMENT_FEATURED = "mobile_playpanel_State_fragment_Featured";
	public final static String STATE_FRAGMENT_SETTINGS = "mobile_playpanel_State_fragment_Settings";
	public final static String STATE_FRAGMENT_TRENDING = "mobile_playpanel_State_fragment_Trending";
	public final static String STATE_FRAGMENT_ABOUT = "mobile_playpanel_State_fragment_ABOUT";
	public final static String STATE_FRAGMENT_MYGAME = "mobile_playpanel_State_fragment_MyGame";
	public final static String STATE_FRAGMENT_SEARCH = "mobile_playpanel_State_fragment_Search";
	public final static String STATE_FRAGMENT_FEEDBACK = "mobile_playpanel_State_fragment_Feedback";
	
	public final static String STATE_MENU_HOME = "mobile_playpanel_State_Menu_Home";
	public final static String STATE_MENU_FEEDBACK = "mobile_playpanel_State_Menu_FeedBack";
	public final static String STATE_MENU_ABOUT = "mobile_playpanel_State_Menu_About";
	public final static String STATE_MENU_SETTINGS = "mobile_playpanel_State_Menu_Settings";

	public static final String STATE_OUTDATED_API = "mobile_playpanel_State_outdated_api";
	public static final String STATE_FEATURED_GAMES_WIDGET_CREATED = "mobile_playpanel_State_featuredgames_widget_created";
	/**
	 * MyGamesWidgetProvider logs this under the key widgetShown: true when its views load and
	 * false in onDisable.
	 */
	public static final String STATE_MY_GAMES_WIDGET_CREATED = "mobile_playpanel_State_mygames_widget_created";
	
	/**
	 * The screen an install or open button sits on; its name fills $FRAGMENT_NAME$.
	 */
	public enum FragmentTag {
		Home, Featured, Trending, MyGame, Detail
	}

	/**
	 * The two actions of a download control.
	 */
	public enum GameControlTag {
		/**
		 * Install and Open use the same templates as the same-named items in GamePopMenuItemTag,
		 * so both enums give identical strings for those actions on a given screen.
		 */
		Install(ACTION_GAME_CLICK_INSTALL), Open(ACTION_GAME_CLICK_OPEN);

		private final String mAction;

		GameControlTag(String action) {
			mAction = action;
		}
	}

	/**
	 * The items of a game's pop-up menu.
	 */
	public enum GamePopMenuItemTag {
		/**
		 * Info's template exists only here, with no matching public constant.
		 */
		Install(ACTION_GAME_CLICK_INSTALL), Open(ACTION_GAME_CLICK_OPEN), Info("mobile_playpanel_Action_fragment$FRAGMENT_NAME$_ClickMoreInfo");

		private final String mAction;

		GamePopMenuItemTag(String action) {
			mAction = action;
		}
	}

	/**
	 * The control's action on the given screen; without a screen the details page is meant.
	 */
	public static String getDownlowdControlAction(FragmentTag fragment, GameControlTag control) {
		// For example, FragmentTag.Trending with GameControlTag.Install gives
		// mobile_playpanel_Action_fragmentTrending_ClickInstall.
		return fillFragmentName(control.mAction, fragment);
	}

	/**
	 * Fills the template the same way as getDownlowdControlAction; for example, a null fragment
	 * with Info gives mobile_playpanel_Action_fragmentDetail_ClickMoreInfo.
	 */
	public static String getGamePopupMenuAction(FragmentTag fragment, GamePopMenuItemTag item) {
		return fillFragmentName(item.mAction, fragment);
	}

	private static String fillFragmentName(String action, FragmentTag fragment) {
		// String.replace matches the dollar signs literally, not as a regular expression, and
		// replaces every occurrence. The enum's name() supplies the exact casing, such as MyGame.
		return action.replace("$FRAGMENT_NAME$", (fragment != null ? fragment : FragmentTag.Detail).name());
	}

	//Keys
	public static final String KEY_GAME_NAME = "GameName";//String - name of the game
	
	/**
	 * Each menu entry carries its index, the action logged on click and the state logged for its
	 * screen. The indices 0, 4, 5 and 6 are not consecutive, so they do not match ordinal().
	 */
	public enum MenuItemTag {
		
		Home(0, AnalyticsConstants.ACTION_CLICK_MENU_HOME, AnalyticsConstants.STATE_MENU_HOME),
		Feedback(4, AnalyticsConstants.ACTION_CLICK_MENU_FEEDBACK, AnalyticsConstants.STATE_MENU_FEEDBACK),
		About(5, AnalyticsConstants.ACTION_CLICK_MENU_ABOUT, AnalyticsConstants.STATE_MENU_ABOUT),
		Settings(6, AnalyticsConstants.ACTION_CLICK_MENU_SETTINGS, AnalyticsConstants.STATE_MENU_SETTINGS);
		
		/**
		 * The constructor always overwrites these defaults.
		 */
		private int mIndex = -1;
		private String mAction = null;
		private String mState = null;
		
		MenuItemTag(int index, String action, String state) {
			// The JUnit assertion throws AssertionFailedError for a negative index. Because it
			// runs while the enum constants are being created, a failure stops the whole enum from
			// loading.
			Assert.assertTrue(index >= 0);
			mIndex = index;
			mAction = action;
			mState = state;
		}
		
		public int getIndex()
		{
			return mIndex;
		}

		public String getAction()
		{
			return mAction;
		}
		
		public String getState()
		{
			return mState;
		}
		
	}
	
	
}
