/*
 * Hosts the main screen: a sliding side menu, a three-page (or two-page) home view pager and a
 * content area that swaps in fragments for other menu entries. onCreate wires everything in a
 * fixed order: a fresh MainHelper bound to this activity and its handler, then the menu list, the
 * sliding menu, the pager adapter, and finally a new Otto bus with this activity registered.
 * Background loading reports back through MainHandler, which forwards LOADING_* codes to
 * HomeScreenTabsAdapter.updateTab. updateTab queues a TabMessage per tab and calls
 * notifyDataSetChanged so getItem can pick the ready, loading or failure fragment. When the intent
 * flags an outdated API, only the outdated view is shown and most lifecycle work is skipped.
 */
package com.adobe.mobile_playpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.adobe.app.AppManager;
import com.adobe.core.model.MeSettingItem;
import com.adobe.core.webapis.Utils;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.MeSettingAdapter;
import com.adobe.mobile_playpanel.adclients.inmobi.NativeAdQueue;
import com.adobe.mobile_playpanel.imp.ChangeContentInterface;
import com.adobe.mobile_playpanel.services.BootCompletedReceiver;
import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.widget.AbsFragment;
import com.adobe.mobile_playpanel.widget.SlidingActionBarActivity;
import com.adobe.mobile_playpanel.widget.SlidingMenu;
import com.adobe.mobile_playpanel.widget.SlidingTabLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab ids 0 to 2 are the pager's home tabs; any larger id is a content fragment shown in the
 * main_rl container. Menu clicks, back presses and lifecycle callbacks move between the two
 * through doContentChange and showTabbedHomeScreen.
 */
public class MainActivity extends SlidingActionBarActivity implements ChangeContentInterface {

	public static final String Tag = "MainActivity";
    public static final String SCREEN_WIDTH_CODE = "screen_width";
    public static final String USER_JSON_CODE = "user_json_object";
    public static final String IS_OUTDATED_API = "isOutdatedAPI";
	public static final String CURRENT_FRAGMENT = "current_fragment";

    /**
     * Menu entries from mainHelper; the click listener indexes into this list by row position.
     */
    private List<MeSettingItem> data;
    private ListView setlv;
    private MeSettingAdapter mca;
    private SlidingMenu sm;
    private FragmentManager fmFragmentManager;
    private MainHelper mainHelper;
    private MainHandler mainHandler;
    private HomeScreenTabsAdapter tabsAdapter;
    /**
     * Currently shown tab id, restored from the saved state bundle; values above 2 mean the
     * content area is in front of the pager.
     */
    private int curFragmentTabId = 0;
    private View mTranslucentView;

    /**
     * Codes MainHandler reads from msg.what; the first three are forwarded to the adapter,
     * NOTIFY_MESSAGE and REFRESH_TAB are not handled there. REFRESH_TAB is queued by the adapter
     * itself.
     */
    public static final int LOADING_DATA_COMPLETE = 23;
    public static final int LOADING_DATA_ERROR = 24;
    public static final int RELOAD_DATA_CODE = 25;
    public static final int NOTIFY_MESSAGE = 26;
    public static final int REFRESH_TAB = 28;

    private boolean mIsOutdated = false;
    /**
     * Static, so each new activity overwrites them; both must be set before HomeScreenTabsAdapter
     * is built, since its tab count and page limit are fixed at construction.
     */
    public static boolean sShowMyGames = true;
    public static boolean sShowAllTabs = false;
	public static final String HOMESCREEN_TRENGING_TAG = "HomeScreenCache_Trending";
	public static final String HOMESCREEN_FEATURED_TAG = "HomeScreenCache_Featured";
	public static final String HOMESCREEN_TIME_TAG = "HomeScreenTime_update_time";
	public static final String HOMESCREEN_ACTIVITY_TAG = "HomeScreenCache_Activity";

    /**
     * Pager page position, changed by onPageSelected and read by the analytics switch.
     */
    public int mCurrentHomeScreenTab = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PanelLog.d("MainActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Without a bundle the activity starts on tab 0.
		if (savedInstanceState !=null) {
			curFragmentTabId = savedInstanceState.getInt(CURRENT_FRAGMENT, 0);
		}
		setContentView(R.layout.activity_main_front);
		setBehindContentView(R.layout.activity_main_menu);

        // Decided once per creation; every later lifecycle method checks this flag and skips the
        // normal UI when it is true.
        mIsOutdated = getIntent().getBooleanExtra(MainActivity.IS_OUTDATED_API, false);
        
        if(mIsOutdated) {
            showOutdatedAPIView();
        }
        else {
            // Defaults to true when the extra is absent, giving three home tabs.
            sShowMyGames = getIntent().getBooleanExtra("EnableMyGames", true); 
            sShowAllTabs = true;
            fmFragmentManager =  getSupportFragmentManager();
    		mainHandler = new MainHandler(this);
    		
    		// Clears any helper left by an earlier activity so the new instance holds this
    		// activity and handler; failures here are ignored.
    		try {
                if (MainHelper.isCreatedAndInitialized())
                    MainHelper.clearMainHelper();
            } catch (Exception e) {
            }
    		mainHelper = MainHelper.getInstance().InitializeInstance(this, mainHandler);
    		mTranslucentView = findViewById(R.id.translucentView);
            AppManager.getInstance().shuffleGamesList();
            setlv = (ListView) findViewById(R.id.menu_lv_choices);
            setlv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Must run after mainHelper is set, because it reads the setting items from it.
            InitSettingListView();
            
            // For a 1080-pixel-wide screen the behind offset below is 1080 / 5 = 216 pixels of
            // content left visible while the menu is open.
            final int screenWidth = ScreenUti.getScreenMetrics(this).widthPixels;
            sm = getSlidingMenu();
            sm.setShadowWidth(15);
            // set how much of the content pane remains visible when the slider is open
            sm.setBehindOffset(screenWidth / 5);
            // set the shadow drawable to the left side (drawn on top of the sliding content)
            sm.setShadowDrawable(R.drawable.shadow);
            // set the fading of the content when opening the slider (0.0f - 1.0f)
            sm.setFadeDegree(0.35f);
            // set the touch mode of the content area
            sm.setTouchModeAbove(2);
            
            // The sliding menu is attached to the content, not the action bar.
            setSlidingActionBarEnabled(false);
            // Opening the menu hides the soft keyboard for any focused view and shows the
            // translucent overlay; closing only removes the overlay.
            sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
    			
    			@Override
    			public void onOpen() {
                    Analytics.trackState("mobile_playpanel_Action_Open_Menu", null);
    				InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
    				View view = MainActivity.this.getCurrentFocus();
    	    	    if (view != null) {
    	    	    	imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0); 
    	    	    }
    				getSupportActionBar().setIcon(null);
                    setTranslucentViewVisibility(true);
    			}
    		});
            sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    getSupportActionBar().setIcon(null);
                    setTranslucentViewVisibility(false);
                }
            });
            
    		initializeInternetErrorHandler();
            
            // Reads the platform WebView user agent once and stores it in Utils; any failure
            // leaves Utils unchanged.
            try {
            	String browserUserAgent = new WebView(AppManager.getInstance()).getSettings().getUserAgentString();
            	Utils.setBrowserUserAgent(browserUserAgent);
            }
            catch (Exception e) {
            }
            
            // The Homepage ViewPager
            final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            // The constructor sets itself as the pager's adapter; addHomeScreenTabs then fills
            // mTabs and notifies the pager.
            tabsAdapter = new HomeScreenTabsAdapter(this, getSupportFragmentManager(), viewPager);
            tabsAdapter.addHomeScreenTabs();
            
            final SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setCustomTabView(R.layout.actionbar_tab,
            				R.id.actionbar_tab_tv);
            mSlidingTabLayout.setViewPager(viewPager);
            mSlidingTabLayout.setSelectedIndicatorColors(MainActivity.this.getResources().getColor(R.color.selected_tab_underline_color));
            // The adapter also receives page changes, which drive its analytics and the tab 0
            // refresh.
            mSlidingTabLayout.setOnPageChangeListener(tabsAdapter);
            
            // A new bus replaces any earlier static one, and registering this activity lets
            // @Subscribe methods such as onOutdatedAPIDetected receive events from any thread.
            AppManager.sBus = new Bus(ThreadEnforcer.ANY);
            AppManager.sBus.register(this);

	            // On re-creation from saved state the activity finishes and starts a fresh copy
	            // with no bundle, after the setup above has already run.
	            if (savedInstanceState != null) {
	        		finish();
	        		Intent i = new Intent(this, MainActivity.class);
	        		startActivity(i);
	    		}
        	 // Initialize AdClient Modules
        	NativeAdQueue.sharedQueue().initialize(this);
        
        }
        
	}
	
	
	@Override
	protected void onStart(){
		PanelLog.d("MainActivity", "OnStart()");
        super.onStart();
        if(!mIsOutdated) {
        	// Shows the tab remembered in curFragmentTabId each time the activity becomes visible.
        	updateUI(curFragmentTabId);
        }
    
        
    }

	/**
	 * Ids above 2 go to the content area; 0 to 2 bring the pager forward.
	 */
	private void updateUI(final int fragmentId) {
		if(curFragmentTabId > 2) {
			doContentChange(fragmentId);
		} 
		else {
			showTabbedHomeScreen(fragmentId);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		switch (item.getItemId()) {
		case android.R.id.home:
            toggle();
			break;
		case R.id.action_search:
			Intent intent = new Intent(MainActivity.this, SearchGamesActivity.class);
			intent.putExtra(SearchGamesActivity.SEARCH_ACTIVITY_FROM_MAIN, true);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}
	
	/**
	 * For a non-home tab id, shows a loading fragment while the tab's data is not ready, otherwise
	 * replaces main_rl with the tab's fragment under the tag tabId + "fragment" (tab 4 gives
	 * "4fragment"). The tab id, title, menu selection and options menu are updated in both cases.
	 */
	@Override
	public void doContentChange(int tabId) {
        // The home screen tabs (0..2) are shown by the view pager, not here
        if (tabId >= 0 && tabId <= 2)
            return;
		if (!mainHelper.findFragmentByTabId(tabId).isDataReady()) {
			PanelLog.Debug("DoContentChange", tabId+" Fail");
			mainHelper.showLoadingFragment(tabId);
		}
        else {
            FragmentTransaction fTransaction = fmFragmentManager
                    .beginTransaction();
            AbsFragment fragment = mainHelper.findFragmentByTabId(tabId);
            if (fragment == null)
                return;
            fTransaction.replace(R.id.main_rl, fragment, tabId+"fragment");
            fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fTransaction.commit();
        }
		curFragmentTabId = tabId;
		ShowTitleBar(tabId);
		mainHelper.setSelectedItem(tabId);
		supportInvalidateOptionsMenu();	//invalidate whole menu to update dynamic items
	}
	
        @Override
        public void onBackPressed() {
        	if(mIsOutdated) {
        		super.onBackPressed();
        	}
        	else {
        		Analytics.trackState("mobile_playpanel_Action_Android_Back_Click", null);
        		LoadfailFragment loadingfailFragment = (LoadfailFragment) fmFragmentManager.findFragmentByTag("loadfail");
        		// From a content tab with no "loadfail" fragment, back returns to the home pager
        		// instead of leaving; tab 4 maps to home tab 0 in showTabbedHomeScreen.
        		if(loadingfailFragment == null && curFragmentTabId > 2) {
                    showTabbedHomeScreen(curFragmentTabId);
                } 
        		else {
        			super.onBackPressed();
        		}
        	}
        }

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(!mIsOutdated) {
			// Closes the side menu so returning to the activity always shows the content.
			if(sm.isMenuShowing()){
				toggle();
			}
            // Tells subscribers the games list may have changed, since the user may have installed
            // or removed games while away.
            if (AppManager.sBus != null) {
            	MyGameFragment.GamesUpdateEvent gamesUpdateEvent
                         = new MyGameFragment.GamesUpdateEvent(null, MyGameFragment.GamesUpdateType.GAMES_LIST_UPDATED);
                 AppManager.sBus.post(gamesUpdateEvent);
             }
            // Broadcast only when the My Games tab is enabled; send failures are ignored.
            if (sShowMyGames) {
            	try {
		            Intent intent = new Intent();
		            intent.setAction(BootCompletedReceiver.PACKAGE_UPDATE_INTENT);
		            MainActivity.this.sendBroadcast(intent);
            	} catch (Exception e) {}
            }
		}
	}
	
	@Override
	protected void onRestart() {
		if(mIsOutdated) {
			super.onRestart();
		} 
		else {
			PanelLog.d("MainActivity", "onRestart");
			super.onRestart();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mIsOutdated) {
			super.onDestroy();
		}
		else {
			// A widget-launched session resets the widget flag instead of reporting a quit.
			if (!GameDetailsActivity.isLaunchedFromWidget) {
	        	Analytics.trackState("mobile_playpanel_Action_Quit", null);
	        } else {
	        	GameDetailsActivity.isLaunchedFromWidget = false;
	        }
			((AppManager)getApplication()).cleanCache();
            try {
                // Unregistering is wrapped so an activity never registered, or a missing bus, does
                // not stop onDestroy.
                AppManager.sBus.unregister(this);
            } catch (Exception e) {}
            super.onDestroy();
		}
	}
	
	/**
	 * Builds the side menu from mainHelper's items and routes clicks by item type and row
	 * position.
	 */
	public void InitSettingListView(){
		data = mainHelper.getSettingItems();
		mca = new MeSettingAdapter(this, data);	
		setlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks past the end of data are ignored.
				if (position < data.size()) {
					MeSettingItem item = data.get(position);
					// Only items of comm type 1 act; others do nothing on click.
					if (item.getCommType() == 1) {
			              Analytics.trackState(item.getAnalyticsAction(), null);
			              toggle();
			              PanelLog.Debug("MenuClick","menu click is " + item.getActivityString());
			              // 5 is the feedback menu entry
			              if (item.getActivityString() == 5) {
							  try {
	
								  // If the version lookup fails the subject gets an empty string
								  // in place of ${APP_VERSION}.
								  String appVersion = "";
								  try {
									  appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								  } catch (Exception e) {
									  PanelLog.e(Tag, e.toString());
								  }
	
								  String subject = getString(R.string.playpanel_feedback_subject).replace("${APP_VERSION}", appVersion);
	
								  Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
										  "mailto", getString(R.string.playpanel_feedback_email),
										  null));
								  intent.putExtra(Intent.EXTRA_SUBJECT, subject);
								  startActivity(Intent.createChooser(intent, getString(R.string.playpanel_feedback_email_chooser_text)));
	
								  Analytics.trackState("mobile_playpanel_State_fragment_Feedback", null);
	
							  } catch(Exception ex) {}
	
			              }
			              else {
	                            // Row 0 brings back the home pager; every other row shows main_rl
	                            // and loads that item's tab through doContentChange.
	                            if (position == 0) {
	                                showTabbedHomeScreen(item.getActivityString());
	                            }
			              		else {
			              			findViewById(R.id.main_rl).setVisibility(View.VISIBLE);
	                            	doContentChange(item.getActivityString());
			              		}
						}
					}
				}
			}

		});
		setlv.setAdapter(mca);
	}


    /**
     * Queues a refresh for each tab without a pending message, hides main_rl so the pager shows,
     * and records the tab as current. Ids above 2 fall back to home tab 0.
     */
    private void showTabbedHomeScreen(final int tabId) {
        tabsAdapter.refreshAllTabs();
    	findViewById(R.id.main_rl).setVisibility(View.GONE);
        int targetTab = tabId;
        if (targetTab > 2) {
            targetTab = 0;
        }
        ShowTitleBar(targetTab);
        curFragmentTabId = targetTab;
        mainHelper.setSelectedItem(targetTab);
        
        tabsAdapter.sendViewPagerAnalytics();
        
        supportInvalidateOptionsMenu();
    }
    
    public void ShowTitleBar() {
        ShowTitleBar(curFragmentTabId);
    }

    public void ShowNavigationBar() {
        getSupportActionBar().show();
    }

    public void HideActionBar() {
        getSupportActionBar().hide();
    }

    public Handler getMessageHandler() {
        return mainHandler;
    }

    /**
     * Title bar content is chosen by mainHelper from the tab id.
     */
    public void ShowTitleBar(int tabId) {
    	mainHelper.ShowTitleBar(tabId);
    }
    
    /**
     * In outdated mode every key, including the menu key, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /**
                *点击菜单键，实现对SlidingMenu的控制
        */
    	boolean onKeyDown;
    	
    	if(mIsOutdated) {
    		onKeyDown = super.onKeyDown(keyCode, event);
    	}
    	else {
    		if(keyCode == KeyEvent.KEYCODE_MENU){
    			toggle();
    			onKeyDown = true;
    		}
			else {
				onKeyDown = super.onKeyDown(keyCode, event);
			}
    	}
    	return onKeyDown;
    }
    
    /**
     * Reports failure only while a loading fragment tagged "loading" + tabId exists, e.g.
     * "loading4"; otherwise the call is ignored.
     */
    @Override
	public void showLoadingFail(int tabId) {
		if (fmFragmentManager.findFragmentByTag("loading"+tabId)!=null) {
			mainHelper.showLoadingFailFragment(tabId);
		}
		
	}
    
    
	/**
	 * Used as an Otto event type; posting one on AppManager.sBus reaches onOutdatedAPIDetected.
	 */
	public static class OutdatedAPIException extends Exception {
		private static final long serialVersionUID = 4975882233016278483L;
		public static final int OUTDATED_API_RESPONSE = 410;

		
	}
    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity reachable.
     */
    private static class MainHandler extends Handler{
    	
    	private WeakReference<MainActivity> mMainActivity = null;
    	
    	public MainHandler(MainActivity mainActivity) {
    		setMainActivity(mainActivity);
		}
    	
    	public void setMainActivity(MainActivity mainActivity){
    		mMainActivity = new WeakReference<MainActivity>(mainActivity);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			MainActivity mainActivity = mMainActivity.get();
			int tabId = 0;
            // Messages are dropped once the activity is gone or in outdated mode; each handled
            // code reads the target tab from the "tabId" bundle entry and passes msg.what as the
            // tab's message id.
            if (mainActivity != null && !mainActivity.mIsOutdated) {
    			switch (msg.what) {
    			case LOADING_DATA_COMPLETE:
    				PanelLog.d("MainActivity", "LOADING_DATA_COMPLETE");

                    tabId = msg.getData().getInt("tabId");
                    mainActivity.tabsAdapter.updateTab(tabId, msg.what);
    				break;
    			case LOADING_DATA_ERROR:
    				PanelLog.d("MainActivity", "LOADING_DATA_ERROR");

                    tabId = msg.getData().getInt("tabId");
                    mainActivity.tabsAdapter.updateTab(tabId, msg.what);

    				break;
    			case RELOAD_DATA_CODE:
    				PanelLog.d("MainActivity", "RELOAD_DATA_CODE");
                    tabId = msg.getData().getInt("tabId");
                    mainActivity.tabsAdapter.updateTab(tabId, msg.what);

    				break;
    			}
            }
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-evaluated whenever doContentChange or showTabbedHomeScreen invalidates the menu, so
		// search appears only on tab 0.
		menu.findItem(R.id.action_search).setVisible(curFragmentTabId == 0);
	    return true;
	}

	/**
	 * Posts the UI work to the main thread so it can be called from a bus event on any thread; the
	 * analytics call below runs on the caller's thread. Exceptions inside the runnable are
	 * swallowed.
	 */
	public void showOutdatedAPIView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					getSupportActionBar().hide();
					findViewById(R.id.outdated_api_layout).setVisibility(View.VISIBLE);
					// Turns off local notifications while the app cannot talk to the current API.
					AppManager.getUserSettingItem().setReceiveLocalNotifications(false);
				
					// The upgrade button opens the app's store page through ACTION_VIEW.
					View v = findViewById(R.id.upgrade_button);
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String  appPlaystoreUrl = "https://play.google.com/store/apps/details?id=com.adobe.air";
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(appPlaystoreUrl));
							MainActivity.this.startActivity(i);
							Analytics.trackState("mobile_playpanel_Action_Update_Clicked", null);
						}
					});
				}
				catch (Exception e) {
				}
			}
		});
		Analytics.trackState("mobile_playpanel_State_outdated_api", null);
	}
    // Controls visibility of translucent view covering all the area when menu is open.
    private void setTranslucentViewVisibility(boolean visible) {
        if (mTranslucentView != null) {
            if (visible)
                mTranslucentView.setVisibility(View.VISIBLE);
            else
                mTranslucentView.setVisibility(View.GONE);
        }
    }
	/**
	 * Handles the outdated API message by showing a view and an 
	 * upgrade PlayPanel app to the latest version from PlayStore.
	 */
	@Subscribe
	public void onOutdatedAPIDetected(OutdatedAPIException event) {
		// Otto calls this on the posting thread, which is allowed by ThreadEnforcer.ANY.
		showOutdatedAPIView();		
	}

    // The Adapter for the view pager that contains the tabs
    public class HomeScreenTabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    	/**
    	 * Home fragments in page order; the pager page count is the size of this list.
    	 */
    	private ArrayList<AbsFragment> mTabs = new ArrayList<AbsFragment>();
    	/**
    	 * Fixed at construction: 3 pages when My Games is enabled, otherwise 2.
    	 */
    	private final int TOTAL_HOMESCREEN_TABS = sShowMyGames ? 3 : 2;
    	private final ViewPager mViewPager;
    	/**
    	 * Pending per-tab results in arrival order; getItem removes at most one matching message
    	 * each time it builds a page.
    	 */
    	private ArrayList<TabMessage> mMessageQueue = new ArrayList<TabMessage>();
    	

        public HomeScreenTabsAdapter(Activity activity, FragmentManager fm, ViewPager pager) {
            super(fm);

            // Retain a reference to the ViewPager that will host the section content.
            mViewPager = pager;
            
            // Add the adapter to the pager for producing pages for the action bar.
            mViewPager.setAdapter(this);
            
            // With all tabs, the offscreen limit is one less than the page count (2 for three
            // tabs), so every page stays alive; otherwise only tab 2 is used.
            if(sShowAllTabs) {
            	// Keep all the other tabs loaded, so that the layout does not change when scrolling.
            	mViewPager.setOffscreenPageLimit(TOTAL_HOMESCREEN_TABS-1);
            	mCurrentHomeScreenTab = 0;
            }
            else {
            	// Set the page limit to 0, so that only the current page is shown.
            	mViewPager.setOffscreenPageLimit(0);
            	mCurrentHomeScreenTab = 2;
            }
        }
        
        public void addHomeScreenTabs()  {

            // Positions map one to one onto tab ids 0, 1 and 2; with a single tab only tab id 2 is
            // added.
            if(sShowAllTabs) {
	    	    for (int i = 0; i < TOTAL_HOMESCREEN_TABS ; i++) {
	    	    	int fragmentId = -1;
	    	        switch (i) {
	    	            case 0:
		    	    	    fragmentId = 0;
	    	                break;
	    	            case 1:
		    	    	    fragmentId = 1;
	    	                break;
	    	            case 2:
		    	    	    fragmentId = 2;
	    	                break;
	    	                
	    	            default:
	    	                break;
	    	        }
	    	    	mTabs.add(mainHelper.findFragmentByTabId(fragmentId));
            	}
            }
            else {
        		int fragmentId = 2;
        		mTabs.add(mainHelper.findFragmentByTabId(fragmentId));
            }
        	try {
        		notifyDataSetChanged();			
			} catch (Exception e) { }
        }
        
        /**
         * In single-tab mode every position gets the My Games title; an unknown position returns
         * null.
         */
        public String getTabTitle(int position) {
            String title = null;
            if (!sShowAllTabs) {
                title = getResources().getString(R.string.playpanel_myGameText);
            } else {
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.playpanel_featuredGameText);
                        break;
                    case 1:
                        title = getResources().getString(R.string.playpanel_trendingGameText);
                        break;
                    case 2:
                        title = getResources().getString(R.string.playpanel_myGameText);
                        break;
                    default:
                        break;
                }
            }

            return title;
            
        }
        @Override
        public CharSequence getPageTitle(int position) {
        	return getTabTitle(position);
         }

        /**
         * Fragments held in mTabs keep their page; any other fragment, such as a loading or
         * failure screen, reports POSITION_NONE so notifyDataSetChanged makes the pager rebuild
         * that page through getItem.
         */
        @Override
        public int getItemPosition(Object object) {
            int position = PagerAdapter.POSITION_NONE;
            for (AbsFragment f : mTabs) {
                if ((f != null) && (f == object)) {
			        position = PagerAdapter.POSITION_UNCHANGED;
			        break;
		        }
            }
        	return position;
        }
    	@Override
    	public int getCount() {
    		return mTabs.size();
    	}
    	
    	/**
    	 * Picks the page fragment from the oldest queued message for the position: COMPLETE gives
    	 * the tab's fragment, ERROR the failure fragment, RELOAD the loading fragment. With no
    	 * message or a REFRESH_TAB message it uses the tab's fragment if its data is ready,
    	 * otherwise the loading fragment. In single-tab mode the position is treated as tab 2.
    	 */
    	@Override
		public Fragment getItem(int position) {
    		
    		if (!sShowAllTabs) {
                position = 2;
            }
    		
    		int requestedTabId = -1;
    		
    	    switch (position) {
            case 0:
	    	    requestedTabId = 0;
                break;
            case 1:
	    	    requestedTabId = 1;
                break;
            case 2:
	    	    requestedTabId = 2;
                break;
                
            default:
                break;
    	    }
    	    
    	    Fragment fragmentItem = null;
    	     
    	    if (requestedTabId != -1) {
    	    	
    	    	// Consuming the message here means each queued result affects only one rebuild of
    	    	// the page.
    	    	TabMessage tabMsg = getMessageForTab(position);
    	    	
    	    	if (tabMsg != null && tabMsg.getMessageId() != REFRESH_TAB) {
    	    		switch (tabMsg.getMessageId()) {
    	    		case LOADING_DATA_COMPLETE:
    	    			//We got the refresh message and data are ready.
    	    			fragmentItem = mainHelper.findFragmentByTabId(requestedTabId);
    	    			break;
    	    		case LOADING_DATA_ERROR:
    	    			//We got the error message and we return error scree fragment
    	    			fragmentItem = mainHelper.getLoadingFailFragment(requestedTabId);
    	    			break;
    	    		case RELOAD_DATA_CODE:
    	    			//We got the loading message and return loading screen fragment.
    	    			fragmentItem = mainHelper.getLoadingFragment(requestedTabId);
    	    			break;
    	    		}
    	    	}
    	    	else {
    	    		if (mainHelper.findFragmentByTabId(requestedTabId).isDataReady()) {
    				
    	    			fragmentItem =  mainHelper.findFragmentByTabId(requestedTabId);
    	    		}
    	    		else {
    	    			fragmentItem = mainHelper.getLoadingFragment(requestedTabId);
    	    		}
    	    	}
    	    	if (fragmentItem != null) {
    	    		if (sShowAllTabs) {
    	    			AbsFragment tab = mTabs.get(position);
	    			}
	    			else {
	    				AbsFragment tab = mTabs.get(0);
	    			}
    	    		
    	    	}
    		}
    		
    	    return fragmentItem;

    	}

		/**
		 * Removes and returns the first message for tabNo, or returns null; the loop stops right
		 * after removal, so the list is not iterated further once changed.
		 */
		private TabMessage getMessageForTab(int tabNo) { 
    		TabMessage msg = null;
    		int pos = 0;
    		for (TabMessage m : mMessageQueue) {
    			if (m.getTabNo() == tabNo) {
					msg = m;
					mMessageQueue.remove(pos);
					break;
    			}
    			pos++;
    		}
    		
    		return msg;
    	}
        
        /**
         * Runs on the UI thread because MainHandler and delayed runnables may call it; queuing the
         * message before notifying lets getItem see it during the rebuild.
         */
        public void updateTab(final int position, final int msgId) {
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	addMessage(position, msgId);
		        	
		        	try {
		        		notifyDataSetChanged();			
					} catch (Exception e) {
						// not a worry
					}
					
				}
			});
        }
        
        /**
         * Queues msgId for positions below both the page count and tabsToUpdate; with 3 pages and
         * tabsToUpdate 5, positions 0, 1 and 2 get it.
         */
        public void updateFirstNTabs(int tabsToUpdate, int msgId) {
        	for (int i=0; i<getCount() && i < tabsToUpdate; i++) {
        		addMessage(i, msgId);
        	}
        	
        	try {
        		notifyDataSetChanged();			
			} catch (Exception e) {
				// not a worry
			}
        }
        
        /**
         * Duplicates are allowed; several messages for one tab are consumed one per getItem call.
         */
        public void addMessage(int position, int msgId) {
        	TabMessage msg = new TabMessage(position, msgId);
        	mMessageQueue.add(msg);
        }
        
        /**
         * Refreshes all tabs that don't have any message in the queue.
         */
        public void refreshAllTabs() {
		    // Skipping tabs with a pending message keeps a queued load result from being followed
		    // by a plain refresh that would be read first on the next rebuild.
		    for(int i=0; i<getCount(); i++) {
			    boolean pendingMessageFound = false;
			    for (TabMessage m : mMessageQueue) {
				    if (m.getTabNo() == i) {
					    pendingMessageFound = true;
					    break;
				    }
			    }
			
			    if (!pendingMessageFound) {
				    addMessage(i, REFRESH_TAB);
				}
		    }
		
		    try {
			    notifyDataSetChanged();			
		    } 
			catch (Exception e) {
			    // not a worry
		    }
		
	    }
            
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	/**
	 * Records the page and reports it to analytics; tab 0 also schedules a refresh and an
	 * impression ping, and tab 2 asks the My Games fragment to show its widget dialog.
	 */
	@Override
	public void onPageSelected(int position) {
		mCurrentHomeScreenTab = position;
		sendViewPagerAnalytics();
		if (mCurrentHomeScreenTab == 0){
			if (mainHandler!=null) { 
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						updateTab(mCurrentHomeScreenTab, REFRESH_TAB);
					}
				};
				// The refresh runs 500 ms later on mainHandler, after the page change has settled.
				mainHandler.postDelayed(runnable, 500);
			}
			GamesFragment gamesFragment = mainHelper.getFeaturedGamesFragment();
			if (gamesFragment!=null) {
				gamesFragment.sendImpressionPing();
			}
		} else if (mCurrentHomeScreenTab == 2) {
			mainHelper.getMyGamesFragment().showDialogForWidget();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Positions outside 0 to 2 send no analytics state.
	 */
	private void sendViewPagerAnalytics() {
		switch (mCurrentHomeScreenTab) {
        case 0:
        	Analytics.trackState("mobile_playpanel_State_fragment_Featured" , null);
            break;
        case 1:
        	Analytics.trackState("mobile_playpanel_State_fragment_Trending" , null);
            break;
        case 2:
        	Analytics.trackState("mobile_playpanel_State_fragment_MyGame", null);
            break;
        default:
            break;
		}
	}

	/**
	 * One queued result for a pager position: tabNo is the page position and messageId one of the
	 * LOADING_DATA_COMPLETE, LOADING_DATA_ERROR, RELOAD_DATA_CODE or REFRESH_TAB codes.
	 */
	private class TabMessage {
    	private int tabNo = 0;
    	private int messageId = 0;
    	
    	public TabMessage(int tabNo, int messageId) {
    		this.tabNo = tabNo;
    		this.messageId = messageId;
    	}

		/**
		 * @return the tabNo
		 */
		public int getTabNo() {
			return tabNo;
		}

		/**
		 * @return the messageId
		 */
		public int getMessageId() {
			return messageId;
		}
    }

    }
   
}
