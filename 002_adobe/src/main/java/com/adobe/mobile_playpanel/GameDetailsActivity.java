/*
 * Shows the details screen for one game: a swipeable screenshot strip with an optional video
 * entry, publisher, description, rating, download count and a download button, plus a full-screen
 * screenshot viewer. onCreate looks up the game by package name in three sources in turn and keeps
 * it in the static game field and in mGame. init then builds the views, and the action bar is set
 * up only after init has set the final content view. Scrolling calls onScrollChanged, which fades
 * the overlay and top bar and moves the pager and sticky header, using a threshold that a one-shot
 * layout listener computes. When opened from a widget, ad impressions are reported on a background
 * thread, and leaving the screen schedules the launch of a fixed package.
 */
package com.adobe.mobile_playpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;
import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.entity.GameStatus;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adclients.inmobi.NativeAdQueue;
import com.adobe.mobile_playpanel.util.DialogManager;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.GameStatuUti;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.LocalGameHelper;
import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.util.StoredFeaturedGames;
import com.adobe.mobile_playpanel.widget.DownloadButton;
import com.adobe.mobile_playpanel.widget.ObservableScrollView;
import com.adobe.mobile_playpanel.widget.TitleBar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("HandlerLeak")
public class GameDetailsActivity extends AppCompatActivity implements ObservableScrollView.ScrollViewCallbacks {

    /**
     * Pager adapter used in two modes: the inline strip under the header (fullScreenScreenshot
     * false) and the full-screen viewer (true). As an inner class it reads the activity's
     * mScreenshotUrls, mVideoUrl, inflater and mScreenshotViewHeight directly, so init must fill
     * these before the adapter is attached.
     */
    public class ScreenshotAdapter extends PagerAdapter{
        private Context mContext;
        private boolean mFullScreenScreenshot;
        private ImageLoader mImageLoader;

        public ScreenshotAdapter(Context context, boolean fullScreenScreenshot) {
            this.mContext = context;
            this.mImageLoader = ImageLoader.getInstance(getBaseContext());
            this.mFullScreenScreenshot = fullScreenScreenshot;
        }
        @Override
        public int getCount() {
            // A null list gives zero pages, so the pager shows nothing rather than failing.
            return  mScreenshotUrls == null ? 0 : mScreenshotUrls.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Partial page width lets the next screenshot peek in
            return (!mFullScreenScreenshot && getCount() > 1) ? 0.90f: 1f;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view ==(View)object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View)object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            ImageView image = null;
            ImageView playBtnImg = null;
            if(mFullScreenScreenshot) {
                view = inflater.inflate(R.layout.full_screen_images_entry,null);
                image = (ImageView) view.findViewById(R.id.fullScreenImage);
                image.setScaleType(ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true);
            } else {
                // Only the first inline page becomes the video entry, and only when a non-blank
                // video URL exists. It uses a layout with a play button, and tapping either the
                // image or the button starts playGameVideo.
                if(position == 0 && mVideoUrl != null && mVideoUrl.trim().length() != 0) {
                    view = inflater.inflate(R.layout.game_screenshot_with_play_btn, null);
                    image = (ImageView) view.findViewById(R.id.gameIconImage);
                    image.setScaleType(ScaleType.CENTER_CROP);

                    playBtnImg = (ImageView) view.findViewById(R.id.playVideoBtn);
                    playBtnImg.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playGameVideo();
                        }
                    });

                    image.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            playGameVideo();
                        }
                    });
                } else {
                    // Plain inline screenshots are bare ImageViews with no wrapping layout, so the
                    // returned view and the image are the same object.
                    image = new ImageView(mContext);
                    image.setScaleType(ScaleType.CENTER_CROP);
                    view = image;
                }
            }
            String imageUrl = mScreenshotUrls.get(position);
            // URLs ending in one of the two size suffixes have their last four characters replaced
            // by "h" plus the strip height, capped at 900. Example: height 700 turns "...w300"
            // into "...h700", and height 1200 gives "...h900". Other URLs pass through unchanged.
            if(imageUrl.endsWith("w300") || imageUrl.endsWith("h900")) {
            	imageUrl = imageUrl.substring(0, imageUrl.length()-4);
            	int heightWithRatio = mScreenshotViewHeight;
            	if(heightWithRatio > 900) {
            		heightWithRatio = 900;
            	}
            	imageUrl = imageUrl + "h" + heightWithRatio;
            }

            if(mFullScreenScreenshot) {
                this.mImageLoader.DisplayImage(imageUrl, image, R.drawable.image_placeholder_transparent, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
            } else {
                this.mImageLoader.DisplayImage(imageUrl, image, R.drawable.unloaded_screenshot, ImageLoader.ImageViewType.RECTANGULAR_CORNERS);
            }
            ((ViewPager) container).addView(view);
            // The position is stored as a string tag so the shared click handler below can read
            // back which page was tapped.
            image.setTag(""+position);
            // Only inline pages without a play button open the full-screen viewer. Video pages
            // already have their own click handlers, and full-screen pages have none.
            if (!mFullScreenScreenshot && playBtnImg == null) {
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer position = Integer.parseInt((String) v.getTag());
                        showFullScreenshots(position);
                    }

                });
            }
            return view;
        }

    }
    private static final String TAG = "GameDetailsActivity";

	DownloadButton downloadBtn;

	GameStatuUti gameStatuUti;

    public final static int Get_Rates_ERROR = 3;
    public final static int Get_Rates_COMPLETE = 1;
    public  final static int DOWNLOAD_SUCCESS =2;
    public final static String GAME_OBJECT_STR = "gameObject";
    public static String GAMEDETAIL_PACKAGENAME = "gamedetail_packagename";
    public static String FROM_WIDGET = "gamedetails_fromwidget";
    /**
     * Static and shared by every instance of this screen, so opening another details screen
     * overwrites it. mGame keeps this instance's own game, and onRestart restores it from there.
     */
    public static Game game;
    public static String gameId;
    /**
     * Reset in onCreate and then set from the intent extra. It decides whether back and up
     * navigation schedule the external launch in launchAdobeAir.
     */
    public static boolean isLaunchedFromWidget = false;

    private Context context;
    private Game mGame;
    private ActionBar actionBar;
    private LayoutInflater inflater;

    /******* Screen shots *********/
    private String mVideoUrl;
    private ArrayList<String> mScreenshotUrls;
    /**
     * Final height of the screenshot pager after the 45% screen cap in init. The overlay height,
     * the sticky view offset, the scroll fraction and the URL size suffix all use it.
     */
    private int mScreenshotViewHeight;
    private ViewPager mGameScreenshots;

    /******* Ovelay *********/
    private View mTranslucentView;
	private Drawable mTranslucentViewBackground;
    
    private View mStickyView;
    
    private ObservableScrollView mScrollView;

    /**
     * Lowest alpha at which the solid top bar drawable is used. Below it, onScrollChanged falls
     * back to the default gradient drawable.
     */
    private int minActionBarDrawableAlpha=15;
    private View mTopBar;
    private Drawable mActionBarDrawable;
    private Drawable mActionBarDefaultDrawable;

    /**
     * Cached by getActionBarHeight. Zero means it has not been measured yet.
     */
    private int mActionBarHeight;

    /**
     * Scroll offset at which the sticky view reaches the bottom of the action bar. It is set in
     * the layout listener in init and stays zero until then.
     */
    private int mStickyThreshold;
    
    private View mBlackBackground;
    
    private ImageView mBackgroundScreenshot;

    /**
     * Both flags make the matching analytics state fire at most once per screen instance.
     */
    private boolean mMultipleScreenshotsSwiped = false;
    private boolean mFullScreenScreenshotViewed = false;

    /**
     * Request code that lets onActivityResult recognise the return from the video player.
     */
    private static int PLAY_REQUEST_CODE = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        isLaunchedFromWidget = false;
        // A loading layout is shown first. init replaces it with the real layout, so every
        // findViewById in this class depends on init having run.
        setContentView(R.layout.fragment_loading);
        context=getBaseContext();
        inflater = LayoutInflater.from(context);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String gamePackageName = extras.getString(GAMEDETAIL_PACKAGENAME);
        // Lookup order: the app manager, then a locally saved APK (which is saved again, ignoring
        // errors), then the stored featured games. If all three fail, the screen closes before any
        // view is built.
        game = AppManager.getGameByPackageName(gamePackageName);
        
        if(null == game) {
        	if(LocalGameHelper.getInstance(context).isApkSaved(gamePackageName)) {
                Game sourceGame = LocalGameHelper.getInstance(context).getLocalGameObject(gamePackageName);
                game = sourceGame;
                try {
                    LocalGameHelper.getInstance(context).saveGame(new ApkInfo(sourceGame));
                } catch (Exception e) {
                }
        	}
        }

        if(null == game) {
        	game = StoredFeaturedGames.getInstance(getApplicationContext()).getGameForPackage(gamePackageName);
            if (null == game) {
                finish();
                return;
            }
        }

        mGame = game;
        isLaunchedFromWidget = extras.getBoolean(FROM_WIDGET, false);

        if(isLaunchedFromWidget) {
            try {
                // Errors while setting up the ad queue are ignored, so impression tracking still
                // runs.
                NativeAdQueue.sharedQueue().initialize(this);
            } catch(Exception ex) {

            }
            trackAdImpressions(game, StoredFeaturedGames.getInstance(getApplicationContext()));
        }
        gameStatuUti= new GameStatuUti();
        
        // init must run before the action bar setup below, because it calls setContentView and so
        // replaces the views the action bar code looks up, such as topBar.
        init();

        TitleBar actionBarView = new TitleBar(this);
        ImageView actionBarIcon = (ImageView) actionBarView.findViewById(R.id.actionbar_icon);
        actionBarIcon.setVisibility(View.GONE);
        TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        actionBarTitle.setText(game.getGame().getTitle());
        actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_action_previous_item);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        // The action bar itself is transparent. Its visible background is drawn by mTopBar, which
        // starts with the default drawable and is swapped as the user scrolls.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));

        mTopBar = findViewById(R.id.topBar);
        mActionBarDrawable = getResources().getDrawable(R.color.actionbar_background);
        mActionBarDefaultDrawable = getResources().getDrawable(R.drawable.game_details_action_bar_background);
        mTopBar.setBackgroundDrawable(mActionBarDefaultDrawable);
        FontManager.changeViewFont(actionBarTitle, FontManager.ROBOTO_REGULAR);

        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

    }

    /**
     * Sets the real layout and fills every view from the game's feed item. If the feed item cannot
     * be read, the screen finishes. Errors while reading screenshots or the publisher are only
     * logged, so the rest of the screen still loads.
     */
    public void init()
    {
        setContentView(R.layout.game_details);
        GameFeedItem gameFeedItem = null;
        try{
            gameFeedItem = game.getGame();
        }catch (Exception ex){
            finish();
            return;
        }

        try {
	        mScreenshotUrls = gameFeedItem.getScreenshotURLs();
	        mVideoUrl = gameFeedItem.getVideoURL();
	        
	        // With no screenshot list, the game icon becomes the single page. If the icon is also
	        // null, the list stays null and the pager has zero pages.
	        if(mScreenshotUrls == null) {
	        	String iconURL = gameFeedItem.getIconURL();
	        	if(iconURL != null) {
	        		mScreenshotUrls =  new ArrayList<String>();
	        		mScreenshotUrls.add(iconURL);
	        	}
	        }
        } catch (Exception e) {
        	PanelLog.printStackTrace(e);
		}

        mGameScreenshots = (ViewPager)findViewById(R.id.game_screenshots);
        int height = ScreenUti.getScreenMetrics(getBaseContext()).heightPixels;
        ViewGroup.LayoutParams params = mGameScreenshots.getLayoutParams();
        // Caps the pager at 45% of the screen height. Example: a 1920 px screen limits it to 864
        // px, while a layout height of 600 is kept.
        if(params.height > height*0.45) {
        	params.height = (int) (height*0.45);
        }
        mScreenshotViewHeight = params.height;
        mGameScreenshots.setLayoutParams(params);
        mGameScreenshots.setAdapter(new ScreenshotAdapter(this, false));
        mGameScreenshots.setPageMargin(20);
        mGameScreenshots.setOnPageChangeListener(new OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the first page change of this screen instance is reported.
                if(!mMultipleScreenshotsSwiped) {
                    mMultipleScreenshotsSwiped = true;
                    Analytics.trackState("mobile_playpanel_Action_game_details_multiple_screenshots_swipe", null);
                }
            }

        });
        TextView gamePublisher = (TextView) findViewById(R.id.gameinfo_name);
		try {
			String publisherName = gameFeedItem.getPublisherName();
			 // A null, empty or "none" (any case) publisher name shows as blank text.
			 if (publisherName != null && !publisherName.equalsIgnoreCase("")&& !publisherName.equalsIgnoreCase("none")) {
				 gamePublisher.setText(publisherName);
			 } else {
	               gamePublisher.setText("");
			 }
		} catch (Exception e) {
			PanelLog.printStackTrace(e);
		}
        TextView gameDescription = (TextView) findViewById(R.id.game_intro_text);
        FontManager.changeViewFont(gameDescription, FontManager.ROBOTO_LIGHT);
        gameDescription.setText(gameFeedItem.getDescription());

        downloadBtn = (DownloadButton) findViewById(R.id.game_info_download);
        FontManager.changeViewFont(downloadBtn, FontManager.ROBOTO_BOLD);
        downloadBtn.setGameFeedData(gameFeedItem);
        downloadBtn.setTrackString("Detail");

        String numberOfDownloads = gameFeedItem.getMinDownloads();
        if(numberOfDownloads == null) {
        	findViewById(R.id.downloadCountLayout).setVisibility(View.GONE);
        } else {
	        findViewById(R.id.downloadCountLayout).setVisibility(View.VISIBLE);
	        TextView downloadCountTextView = (TextView)findViewById(R.id.downloadCountTextView);
	        downloadCountTextView.setText(numberOfDownloads);
        }
        RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        double averageRating = gameFeedItem.getAverageRating();
        // An average of exactly zero hides the bar instead of showing zero stars.
        if(averageRating == 0) {
        	ratingBar.setVisibility(View.GONE);
        } else {
        	ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating((float)averageRating);
        }

        LinearLayout ratingsAndDownloadCountLayout = (LinearLayout) findViewById(R.id.ratingsAndDownloadCountLayout);
        ratingsAndDownloadCountLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The overlay covers the pager with the same height and starts fully transparent.
        // onScrollChanged raises its alpha as the content scrolls up.
        mTranslucentView = findViewById(R.id.translucentView);
        params = mTranslucentView.getLayoutParams();
        params.height = mScreenshotViewHeight;
        mTranslucentView.setLayoutParams(params);
        mTranslucentViewBackground = getResources().getDrawable(android.R.color.black);
        mTranslucentViewBackground.setAlpha(0);
        mTranslucentView.setBackgroundDrawable(mTranslucentViewBackground);

        mStickyView = findViewById(R.id.stickyLayout);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)mStickyView.getLayoutParams();
        // The sticky view starts right below the pager. Its top margin is then driven by
        // onScrollChanged.
        rllp.setMargins(0, mScreenshotViewHeight, 0 , 0);
        mStickyView.setLayoutParams(rllp);


        mScrollView = (ObservableScrollView)findViewById(R.id.scrollView);
        mScrollView.setCallbacks(this);

        ViewTreeObserver observer = mStickyView.getViewTreeObserver();
        if(observer.isAlive()) {
            // Runs after layout, when heights are known. It computes the sticky threshold and pads
            // the description so the page can always scroll far enough to pin the sticky view.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try
                    {
                    	int actionBarHeight = getActionBarHeight();
                        mStickyThreshold = mScreenshotViewHeight - actionBarHeight;
                        int stickyViewHeight = mStickyView.getHeight();
                        View view = findViewById(R.id.game_intro_text);
                        int screenHeight = ScreenUti.getScreenHeightPX(context);
                        screenHeight -= getStatusBarHeight();
                        int gameIntroHeight = view.getHeight();

                        // Example: usable screen 1800, action bar 100, sticky view 200,
                        // description 500. Since 500 < 1490, the extra height is 1200, the top
                        // padding is 210 and the bottom padding is 1000. Longer descriptions keep
                        // their bottom padding plus 10.
                        if(gameIntroHeight < (screenHeight-actionBarHeight - stickyViewHeight-10)) {
                            int extraHeight = screenHeight-actionBarHeight - gameIntroHeight;
                            view.setPadding(view.getPaddingLeft(), stickyViewHeight+10, view.getPaddingRight(), extraHeight - stickyViewHeight);
                        } else {
                            view.setPadding(view.getPaddingLeft(), stickyViewHeight+10, view.getPaddingRight(), view.getPaddingBottom()+10);
                        }
                        // The listener removes itself only after a full run. Otherwise each later
                        // layout pass would add padding again. If an exception is thrown before
                        // this line, the listener stays and runs on the next layout.
                        mStickyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    } catch (Exception e) {
                    }
                }
            });
        }

        mBlackBackground = findViewById(R.id.blackBackground);
        mBackgroundScreenshot = (ImageView)findViewById(R.id.backgroundScreenshot);
    }

    /**
     * Shares the title-based subject and the Android store URL as plain text through a system
     * chooser, and reports the package name to analytics before opening it.
     */
    public void shareGameBtnClickHandler() {
        String title = getText(R.string.playpanel_share_game_subject).toString();
        String shareSubject = String.format(title, game.getGame().getTitle());
        StringBuilder shareBody = new StringBuilder(shareSubject);
        shareBody.append("\n");
        shareBody.append(game.getGame().getAndroidURL());

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.toString());
        Intent chooser = Intent.createChooser(sharingIntent, getString(R.string.playpanel_share_game_share));
        HashMap<String, Object> analyticsData = new HashMap<String, Object>();
        analyticsData.put("GameName", game.getGame().getPackageName());
        Analytics.trackState("mobile_playpanel_Action_fragmentDetail_ClickShareGame", analyticsData);
        startActivity(chooser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.gamedetailsmenu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Schedules the launch intent of a fixed package through AlarmManager 100 ms from now, then
     * closes this screen. FLAG_CANCEL_CURRENT replaces any pending intent with the same request
     * code. The launch intent is used as returned by the package manager.
     */
    private void launchAdobeAir() {
        Intent mActivityIntent = getPackageManager().getLaunchIntentForPackage("com.adobe.air");
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 10000, mActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // Outside the widget flow, up finishes with a slide animation and consumes the
                // event. From a widget it schedules the external launch and then falls through to
                // the default handling.
                if(!isLaunchedFromWidget) {
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    return true;
                } else {
                    launchAdobeAir();
                }
                break;
            case R.id.action_share_game:
                shareGameBtnClickHandler();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Uses the window y position of the custom action bar view as the status bar height. Returns 0
	 * when that position is not positive or the lookup throws.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      try {
			  int[] locations = new int[2];
			  actionBar.getCustomView().getLocationInWindow(locations);
			  if(locations[1] > 0) {
				  result = locations[1];
			  }
		  } catch (Exception e) {
			  
		  }
	      return result;
	}
    
	/**
	 * Measures the action bar once and caches the value. While the bar still reports 0, each call
	 * measures it again.
	 */
	private int getActionBarHeight() {
		if (mActionBarHeight == 0) {
			mActionBarHeight = actionBar.getHeight();
		}
		return mActionBarHeight;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the download button when returning to this screen, since install state may
        // have changed meanwhile. The shared field is pointed back at this screen's game first.
        game = mGame;
        // Passing the feed item again refreshes the download button, because the install state may
        // have changed while the screen was hidden.
        downloadBtn.setGameFeedData(game.getGame());
	}

    /**
     * Inflates a tab view with the given title in the regular font.
     */
    public View getTabItemView(String title) {
        View view = inflater.inflate(R.layout.tab_item_view,null);
        TextView textView = (TextView)view.findViewById(R.id.tab_text);
        FontManager.changeViewFont(textView, FontManager.ROBOTO_REGULAR);
        textView.setText(title);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, Object> analyticsData = new HashMap<String, Object>();
        analyticsData.put("GameName", game.getGame().getPackageName());
        PanelLog.Debug(TAG, "Title:" + game.getGame().getPackageName());
        // The ad client getter is called here but its result is not used.
        game.getGame().getAdClient();
    }

    @Override
    public void onBackPressed() {
        View fullScreenshots = findViewById(R.id.game_full_screen_screenshot);
        // When the full-screen viewer is open, back only closes it and the screen stays.
        if(fullScreenshots.isShown()) {
            exitFullScreenshots();
        } else {
            if(isLaunchedFromWidget) {
                launchAdobeAir();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every finish, including the one in launchAdobeAir, uses the slide-out animation.
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Called by the observable scroll view. Below the threshold the effects scale with the
     * fraction y / strip height. Example: strip 600, y 150 gives fraction 0.25, overlay alpha 50,
     * top bar alpha 60, pager top margin 150 and sticky margin 450.
     */
    @Override
    public void onScrollChanged(int y) {
		// Negative offsets, as from overscroll, count as zero so the margins and alphas never go
		// negative.
		if (y < 0) {
			y = 0;
		}

        // Past the threshold the sticky view is pinned just below the action bar. The overlay
        // stays at alpha 200, and the top bar becomes fully opaque.
        if(y >= mStickyThreshold) {
        	mTranslucentViewBackground.setAlpha(200);
            mTranslucentView.setBackgroundDrawable(mTranslucentViewBackground);
            
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)mStickyView.getLayoutParams();
            rllp.setMargins(0, getActionBarHeight(), 0 , 0);
            mStickyView.setLayoutParams(rllp);
            rllp = (RelativeLayout.LayoutParams)mGameScreenshots.getLayoutParams();
            rllp.setMargins(0, 0, 0 , 0);
            mGameScreenshots.setLayoutParams(rllp);
            mActionBarDrawable.setAlpha(255);
            mTopBar.setBackgroundDrawable(mActionBarDrawable);
        } else {
        	double fraction = ((double)y)/((double)mScreenshotViewHeight);
        	mTranslucentViewBackground.setAlpha((int)(200*fraction));
            mTranslucentView.setBackgroundDrawable(mTranslucentViewBackground);

            int alpha = (int)((255-minActionBarDrawableAlpha)*fraction);
            // Example: y 30 on a 600 strip gives fraction 0.05 and alpha 12, which is under 15, so
            // the default drawable is shown instead of a nearly clear solid bar.
            if(alpha <  minActionBarDrawableAlpha) {
            	mTopBar.setBackgroundDrawable(mActionBarDefaultDrawable);
            } else {
            	mActionBarDrawable.setAlpha(alpha);
                mTopBar.setBackgroundDrawable(mActionBarDrawable);
            }

            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)mGameScreenshots.getLayoutParams();
            // The pager's top margin follows the scroll offset, while the sticky view's margin
            // shrinks by the same amount so it rises with the content.
            rllp.setMargins(0, y, 0 , 0);
            mGameScreenshots.setLayoutParams(rllp);
            rllp = (RelativeLayout.LayoutParams)mStickyView.getLayoutParams();
            rllp.setMargins(0, mScreenshotViewHeight - y, 0 , 0);
            mStickyView.setLayoutParams(rllp);
        }
    }

	@Override
	public void onScrollStart() {
		// Update background screenshot to the Bitmap of screenshot
		mBackgroundScreenshot.setImageBitmap(getGameScreenshotBitmap());
		mGameScreenshots.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScrollEnd() {
		mGameScreenshots.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the game's rating from the web API, after the user rated it, and shows the new
     * average on the rating bar.
     */
    public void refreshStatus() {
        // A ConnectionException yields null, which leaves the rating bar unchanged. A fresh
        // average of zero hides the bar, matching init.
        new AsyncTask<String, Void, GameStatus>() {
            @Override
            protected GameStatus doInBackground(String... ids) {
                try {
                    return GamesService.getStatus(ids[0]);
                } catch (ConnectionException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GameStatus status) {
                RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
                if (status != null && ratingBar != null) {
                    ratingBar.setVisibility(status.getAvgRating() == 0 ? View.GONE : View.VISIBLE);
                    ratingBar.setRating((float) status.getAvgRating());
                }
            }
        }.execute(game.getGame().getId());
    }

    /**
     * Does nothing when no id can be extracted. Otherwise it opens the standalone YouTube player
     * if an app can handle its intent, or else hands the raw video URL to any app that can view
     * it. The analytics state is tracked in both cases.
     */
    public void playGameVideo() {
        String videoId = getVideoIdFromUrl();
        if(videoId != null) {
            Intent videoPlayIntent = YouTubeStandalonePlayer.createVideoIntent(this, "YOUR_YOUTUBE_API_KEY", videoId, 0, true, false);
            if(canResolveIntent(videoPlayIntent)) {
                // Started for a result so that onActivityResult can show the player's
                // initialization error.
                startActivityForResult(videoPlayIntent, PLAY_REQUEST_CODE);
            } else {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrl));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            Analytics.trackState("mobile_playpanel_Action_game_details_video_play", null);
        }
    }

    /**
     * True only when the package manager reports at least one activity for the intent.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Extracts the video id from an http(s) URL in several YouTube URL forms. Group 7 of the
     * pattern holds the characters after the marker up to the first '#', '&' or '?'.
     */
    private String getVideoIdFromUrl() {

        String videoId = null;
        if(mVideoUrl != null && mVideoUrl.trim().length() > 0 && mVideoUrl.startsWith("http")) {
            String expression = "^.*((youtu.be"+ "\\/)" +"|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            CharSequence inputStr = mVideoUrl;
            Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inputStr);
            if (matcher.find()) {
                String videoIdInGroup = matcher.group(7);
                // An 11-character capture is used as it is. A 10-character one gets a "v" added in
                // front, because the optional "v?" in the pattern can take the first character of
                // an id that starts with v, as after "embed/". Other lengths give null.
                if(videoIdInGroup != null && videoIdInGroup.length() == 11) {
                    videoId = videoIdInGroup;
                } else if (videoIdInGroup != null && videoIdInGroup.length() == 10) {
                    videoId = "v" + videoIdInGroup;
                }
            }
        }

        return videoId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == PLAY_REQUEST_CODE) {
                // Only a failed return from the player is handled. A recoverable error shows its
                // dialog, and any other error is only logged. Errors here, such as a missing
                // result, are caught and logged.
                if (resultCode != Activity.RESULT_OK) {
                    YouTubeInitializationResult errorReason =
                            YouTubeStandalonePlayer.getReturnedInitializationResult(intent);
                    if (errorReason.isUserRecoverableError()) {
                        errorReason.getErrorDialog(this, 0).show();
                    } else {
                        String errorMessage = errorReason.toString();
                        PanelLog.Debug("GameDetailsActivity", errorMessage);
                    }
                }
            }
        } catch (Exception e) {
            PanelLog.printStackTrace(e);
        }
    }

    public void showFullScreenshots(int index) {
        // Any nonzero connection state shows the connection dialog instead of the viewer, so
        // full-screen images are only loaded when the state is zero.
        if(MainHelper.getInstance().getInternetConnectionState() != 0) {
            DialogManager.showInternetConnectionDialog(GameDetailsActivity.this, 1);
            Analytics.trackState("mobile_playpanel_Action_click_download_without_internet", null);
        } else {
            actionBar.hide();
            mBlackBackground.setVisibility(View.VISIBLE);
            ViewPager fullScreenshots = (ViewPager)findViewById(R.id.game_full_screen_screenshot);
            // Each opening creates a new full-screen adapter over the same URL list and starts at
            // the tapped page. The action bar is hidden and a black backdrop is shown behind the
            // viewer.
            fullScreenshots.setAdapter(new ScreenshotAdapter(this, true));
            fullScreenshots.setCurrentItem(index);
            fullScreenshots.setPageMargin(20);
            fullScreenshots.setBackgroundColor(Color.BLACK);
            fullScreenshots.setVisibility(View.VISIBLE);
            if(!mFullScreenScreenshotViewed) {
                mFullScreenScreenshotViewed = true;
                Analytics.trackState("mobile_playpanel_Action_game_details_full_screen_screenshot_viewed", null);
            }
        }
    }

    /**
     * Undoes showFullScreenshots: shows the action bar again and hides the viewer and its black
     * backdrop.
     */
    public void exitFullScreenshots() {
        actionBar.show();
        ViewPager fullScreenshots = (ViewPager)findViewById(R.id.game_full_screen_screenshot);
        fullScreenshots.setVisibility(View.GONE);
        mBlackBackground.setVisibility(View.GONE);
    }

    /**
     * Draws the pager's visible area into a bitmap as wide as the pager and as tall as the strip.
     * It paints the pager background, or white when there is none, then the pager itself.
     */
    public Bitmap getGameScreenshotBitmap() {
        Bitmap returnedBitmap = Bitmap.createBitmap(mGameScreenshots.getWidth(), mScreenshotViewHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = mGameScreenshots.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else{
            canvas.drawColor(Color.WHITE);
        }

        // The pager's scroll offset equals the current page's position, so shifting the canvas by
        // -scrollX captures the visible page rather than page zero.
        canvas.translate(mGameScreenshots.getScrollX() * (-1), 0);
        mGameScreenshots.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Runs on its own thread. It finds the clicked game in the stored featured list and sends a
     * viewed event for every entry up to and including it whose ad source is not the excluded
     * fixed source. Example: if the clicked game is at index 2, entries 0, 1 and 2 are checked.
     */
    private void trackAdImpressions(final Game gameClicked, final StoredFeaturedGames storedFeaturedGames) {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {

                    List<FeaturedGamesInfo> featuredGames = storedFeaturedGames.getFeaturedGames();
                    int i = 0;
                    int n = featuredGames.size();
                    for(;i<n;i++) {
                        Game game = featuredGames.get(i).getGame();
                        if(gameClicked.equals(game)) {
                            break;
                        }
                    }
                    // An empty list, or a clicked game that is not in it, sends no events.
                    if(n == 0 || i == n) {
                        return;
                    }

                    for(int j = 0; j <= i; j++) {
                        try {
                            Game game = featuredGames.get(j).getGame();
                            if(!game.getGame().getAdClient().getSource().equalsIgnoreCase("adobe")) {
                                game.getGame().gameViewedEvent();
                                // Events are spaced one second apart. An error on one entry,
                                // including an interrupted sleep, skips only that entry and the
                                // loop goes on.
                                Thread.sleep(1000);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            };
            Thread thread = new Thread(task);
            thread.start();
        } catch (Exception e) {

        }
    }

}
