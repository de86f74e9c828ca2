/*
 * Displays the featured game list held by AppManager and reports how users interact with it.
 * onActivityCreated binds the list to a GamesAdapter and installs a scroll listener. That listener
 * sends impression pings when scrolling stops, records a one-time end-of-list analytics state and
 * schedules a widget introduction dialog. LoadingData fetches featured games through GamesService
 * under the inherited mIsFetchingInProgress guard. isDataReady reports ready only when the last
 * fetch is recent enough and AppManager has the list. onStart re-renders the list and, on home tab
 * 0, pings impressions.
 */
package com.adobe.mobile_playpanel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.adobe.app.AppConfigParams;
import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.GamesAdapter;
import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.adobe.mobile_playpanel.widget.AbsFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GamesFragment extends AbsFragment {
	private static final String TAG = GamesFragment.class.getSimpleName();

	// tag to be passed for this game cache
	public static final String FEATURED_GAME_CACHE_TAG = "FEATURED_GAME_CACHE_TAG";
	
	// Show widget introduction message after scrolling past the 10th card
	// in the feed
	private static final int SHOW_WIDGET_DLG_SCROLL_THRESHOLD = 10;
	public static final String INTRODUCING_WIDGET_FEATURED_GAMES_KEY = "IntroducingWidgetFeaturedGames";
	
	/**
	 * One-shot timer that delays the widget dialog by 500 ms; it cancels itself when it fires.
	 */
	private Timer widgetDlgTimer; 
	/**
	 * True from scheduling the dialog until it has been launched, so repeated onScroll calls
	 * schedule it only once.
	 */
	private boolean widgetDlgShowUnderProgress = false;

	TabHost tabHost;

	ListView gameListView;
	List<Game> data;

	private GamesAdapter mAdapter;

	View loginView;

	protected static final int SUCCESS_GET_CONTACT = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_games, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gameListView = (ListView) getActivity().findViewById(R.id.gamesListView);

		data = AppManager.getInstance().getFeaturedGameList();
		mAdapter = new GamesAdapter(getActivity(), data, R.layout.game_item, GamesAdapter.ADAPTER_TYPE.FEATURED_GAMES);
		gameListView.setAdapter(mAdapter);

		gameListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Impressions are counted only when the list comes to rest, not on every scroll
				// frame.
				if (scrollState == SCROLL_STATE_IDLE) {
					sendImpressionPing();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Nothing happens while every item fits on screen, because the visible and total
				// counts are equal then.
				if (visibleItemCount != totalItemCount)
				{
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						// The end-reached state is tracked once per pass. The shared flag is reset
						// only when the list is back near the top; with 5 visible rows, that
						// happens once firstVisibleItem is 5 or less.
						if (MainHelper.getInstance().scrollBottomHitFeatured.isReset()) {
							MainHelper.getInstance().scrollBottomHitFeatured.set();
							Analytics.trackState("mobile_playpanel_Action_fragmentFeatured_ScrollEndReached", null);
						}
					} else if (firstVisibleItem <= visibleItemCount) {
						MainHelper.getInstance().scrollBottomHitFeatured.reset();
					}

					//
					// Show our first time dialog if we see 10 items.
				    // If we all items are in the list compared to scrollThreshold,
                    // we should still show post scrolling.
					//
					if((firstVisibleItem >= SHOW_WIDGET_DLG_SCROLL_THRESHOLD ||
						 firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount != 0) {
					    // Example: 30 items with rows 10 to 14 visible meets the threshold, and 8
					    // items with rows 3 to 7 visible meets the end-of-list test.
					    showDialogForFeaturedWidget();
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();

			final MainActivity mainActivity = (MainActivity) getActivity();
			// A new thread only posts back to the UI thread. The tab index is checked again there
			// because it may have changed in between.
			if (mainActivity.mCurrentHomeScreenTab == 0) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							mainActivity.runOnUiThread(new Runnable(){
								@Override
								public void run(){
									if(mainActivity.mCurrentHomeScreenTab == 0)
								    	sendImpressionPing();
								}
							});

						} catch (Exception e) {
						}
					}
				};

				Thread t = new Thread(runnable);
				t.start();
			}
		}
	}

	@Override
	public Boolean LoadingData() {
		// Returns null rather than false when a fetch is already running. Otherwise it returns
		// true only if GamesService.getFeaturedGames returned true, and false on any exception.
		if (mIsFetchingInProgress)
			return null;
		else
			mIsFetchingInProgress = true;

		boolean flag = false;
		try {
			if (GamesService.getFeaturedGames())
				flag = true;

		} catch (Exception ex) {
			PanelLog.e(TAG, ex.toString());
		}
		mIsFetchingInProgress = false;
		return flag;
	}
	
	private boolean isDataRefreshRequired() {
		
		long currentTime = System.currentTimeMillis();
		long adsFetchIntervalInMiliSec = AppConfigParams.getAdsFetchIntervalInMiliSec();
		long lastAdsUpdateTime = AppManager.getLastUpdateTime("FeaturedGamesUpdateTime");

		// Example: with a 600000 ms interval, a last update 500000 ms ago needs no refresh, while
		// one 600000 ms ago does.
		if ((currentTime - lastAdsUpdateTime) >= adsFetchIntervalInMiliSec)
			return true;
		else
			return false;
	}

	@Override
	public boolean isDataReady() {
		
		// A stale list is reported as not ready even when AppManager still holds one.
		if (isDataRefreshRequired())
			return false;
		
		return AppManager.getInstance().isFeaturedGameReady();
	}

	// sends the impression ping for the games up to the last visible one;
	// the last visible game counts only if at least half of it is shown
	public void sendImpressionPing() {

		try {
			if (data == null || data.isEmpty())
				return;

			int startPos = gameListView.getFirstVisiblePosition();
			int endPos = gameListView.getLastVisiblePosition();

			int listViewHeight = gameListView.getHeight();

			// Calls gameViewedEvent for every item from position 0 up to, but not including, the
			// last visible one. Rows scrolled past above the screen are therefore included again
			// on each ping.
			for (int i = 0; i < endPos; i++) {
				Game game = data.get(i);
				GameFeedItem gameFeedItem = game.getGame();
				gameFeedItem.gameViewedEvent();
			}

			// endPos - startPos turns the adapter position into a child index among the visible
			// rows.
			View v = gameListView.getChildAt(endPos - startPos);

			if (v != null) {
				int height = v.getHeight();
				int top = v.getTop();

				// The last row counts when its midpoint is within the list: height 200 and top 900
				// in a 1000 px list gives 1000, which counts.
				if (((height / 2) + top) <= listViewHeight) {
					Game game = data.get(endPos);

					GameFeedItem gameFeedItem = game.getGame();
					gameFeedItem.gameViewedEvent();
				}
			}
		} catch (Exception e) {
		}

	}

    //
    // Introduce Widgets
    //
    private void launchIntroducingWidgetDlg() {
        try {
            final MainActivity mainActivity = (MainActivity) getActivity();

            // Skipped while tab index 2 is current. The shown status is then not recorded, so a
            // later scroll can try again.
            if(mainActivity.mCurrentHomeScreenTab != 2) {
                String dlgTitle = getString(R.string.playpanel_appwidget_introducing_widgets);
                String dlgBodytxt = getString(R.string.playpanel_appwidget_discover_widgets);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(dlgTitle);
                builder.setMessage(dlgBodytxt);
                builder.setCancelable(false);
                builder.setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                // note that we have shown this dialog
                setIntroducingWidgetDlgShown(INTRODUCING_WIDGET_FEATURED_GAMES_KEY);
            }
        }
        catch(Exception e){}
    }

    private boolean shouldShowIntroducingWidgetDlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // If preferences are unavailable the method returns true and the dialog is offered.
        if (null != prefs) {
            boolean isWidgetShown = prefs.getBoolean("featuredWidgetShown", false);
            boolean isVersionOk   = Build.VERSION.SDK_INT >= 11; // widget features supported for api ver 11 and above
            boolean isDialogShown = getIntroducingWidgetDlgShowStatus(INTRODUCING_WIDGET_FEATURED_GAMES_KEY);

            // show introducing widget dialog if
            // 1. widget is not shown.
            // 2. version is ok
            // 3. we have not shown this dialog for this run
            //    (note: need to show the dialog for the run for which the user has post scrolled and not
            //           on the subsequent instance when the user voluntarily visits the featured page)
            return
                    (!isWidgetShown && isVersionOk && !isDialogShown);

        }

        return true;
    }

    public void showDialogForFeaturedWidget() {
        try {
            // if dialog isn't already going to be shown && we should actually show the dialog
            if(!widgetDlgShowUnderProgress && shouldShowIntroducingWidgetDlg()) {
                widgetDlgShowUnderProgress = true;

                // A fresh Timer is created for each scheduling; it fires once after 500 ms, and
                // its task cancels it, ending the timer thread.
                widgetDlgTimer = new Timer();
                widgetDlgTimer.schedule(new TimerTask() {
                    public void run() {
                        widgetDlgTimer.cancel();
                        try {
                            // getActivity returns null once the fragment is detached. The
                            // resulting exception is caught below, and the guard is cleared so a
                            // later scroll can schedule the dialog again.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    launchIntroducingWidgetDlg();
                                    widgetDlgShowUnderProgress = false;
                                }
                            });
                        }
                        catch(Exception e) {
                            widgetDlgShowUnderProgress = false;
                        }
                    }
                }, 500L);
            }
        }
        catch(Exception e) {
        }
    }

}
