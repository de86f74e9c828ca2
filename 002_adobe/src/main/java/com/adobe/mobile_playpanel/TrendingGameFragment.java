/*
 * Shows the trending-games list that AppManager holds, switching between a list view, a loading
 * panel and an empty/error panel. onActivityCreated finds the three views and reads the cached
 * list. If the list is empty, the error panel's refresh button runs LoadingData on a background
 * AsyncTask and reads the result back from AppManager. Otherwise it binds a GamesAdapter and
 * records an analytics state the first time the user scrolls to the end. LoadingData fetches from
 * GamesService, stores the list and stamps the update time, with mIsFetchingInProgress guarding
 * against overlapping fetches. isDataReady reports not ready when that stamp is missing or older
 * than DATA_REFRESH_FREQUENCY hours.
 */
package com.adobe.mobile_playpanel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.adobe.app.AppManager;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.adapter.GamesAdapter;
import com.adobe.mobile_playpanel.util.DialogManager;
import com.adobe.mobile_playpanel.util.MainHelper;
import com.adobe.mobile_playpanel.util.Toggler;
import com.adobe.mobile_playpanel.widget.AbsFragment;

import java.util.List;

public class TrendingGameFragment extends AbsFragment
{
    public static final String TRENDING_GAME_CACHE_TAG = "TrendingGameCache";
    /**
     * Key under which AppManager keeps the time of the last successful fetch; LoadingData writes
     * it and isDataRefreshRequired reads it.
     */
    public static final String TRENDING_GAME_TIME_TAG = "MainTrendGameTime";

    static Toggler scrollBottomHit = new Toggler();
    GamesAdapter adapter;
    AbsListView mListView;
    RelativeLayout mEmptyView;
    RelativeLayout mLoadingView;

    private List<Game> data;

    /**
     * In hours; isDataRefreshRequired multiplies it out to 24 * 60 * 60 * 1000 = 86,400,000 ms,
     * which still fits in an int.
     */
    private static final int DATA_REFRESH_FREQUENCY = 24;
    private static final int DATA_REFRESH_FREQUENCY_STAGING = 90;

    /**
     * True only while the list view is the visible panel; each of the three show methods sets it.
     */
    boolean isFragmentShown = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_treadinggame, container, false);
    }

    public void setData(List<Game> data)
    {
        this.data = data;
    }

    public void onStart()
    {
        super.onStart();
        // The adapter is created only once non-empty data has been bound, so a fragment still
        // showing the empty panel has nothing to refresh here.
        if (adapter == null)
        {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each show method makes exactly one of the three panels visible, and they need
     * onActivityCreated to have looked up the views first.
     */
    private void showLoadingView()
    {
        isFragmentShown = false;
        mLoadingView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView()
    {
        isFragmentShown = false;
        mEmptyView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void showListView()
    {
        isFragmentShown = true;
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
    }

    private void setListAdapter()
    {
        // The adapter keeps the list that is in data at this moment, so a later setData call does
        // not reach an adapter that already exists.
        adapter = new GamesAdapter(this.getActivity(), data, GamesAdapter.ADAPTER_TYPE.TRENDING_GAMES);
        // The layout may supply either a ListView or a GridView under tgListView; only the
        // ListView has a divider to remove.
        if (mListView instanceof ListView)
        {
            ((ListView)mListView).setAdapter(adapter);
            ((ListView)mListView).setDivider(null);
        }
        else
        {
            ((GridView)mListView).setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up through the activity rather than the fragment's own view, so
        // these ids must be unique in the activity's whole view tree.
        mListView = (AbsListView)getActivity().findViewById(R.id.tgListView);
        mEmptyView = (RelativeLayout)getActivity().findViewById(R.id.trending_game_load_error);
        mLoadingView = (RelativeLayout)getActivity().findViewById(R.id.trending_game_loading_fragment);

        data = ((AppManager)getActivity().getApplication()).getTrendingGameList();
        // A null list and an empty list both lead to the error panel with a refresh button.
        if (data== null||data.size() == 0)
        {
            showEmptyView();
            Button bt_refresh = (Button)getActivity().findViewById(R.id.trending_game_loadfail_bt_refresh);
            bt_refresh.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Any non-zero connection state is handled as offline: a dialog is shown and
                    // no fetch is started.
                    if (MainHelper.getInstance().getInternetConnectionState() != 0)
                    {
                        DialogManager.showInternetConnectionDialog(TrendingGameFragment.this.getActivity(), 1);
                        Analytics.trackState("mobile_playpanel_Action_click_download_without_internet", null);
                    }
                    else
                    {
                        showLoadingView();
                        // The fetch runs off the UI thread; LoadingData stores the list in
                        // AppManager rather than returning it, so the data is read back from there
                        // afterward.
                        new AsyncTask<Void, Void, Boolean>()
                        {
                        @Override
                        protected Boolean doInBackground(Void... params)
                        {
                            return LoadingData();
                        }

                        @Override
                        protected void onPostExecute(Boolean status)
                        {
                        try
                        {
                            // Comparing the Boolean with true unboxes it, so the null that
                            // LoadingData returns when a fetch is already running throws here and
                            // lands in the empty catch.
                            if (status == true)
                            {
                                // Read back from AppManager, because LoadingData stores the list
                                // there and returns only a success flag.
                                data = ((AppManager)getActivity().getApplication()).getTrendingGameList();
                                if (data != null && data.size() > 0)
                                {
                                    // The panel is switched before the new adapter is attached.
                                    showListView();
                                    setListAdapter();
                                    adapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    showEmptyView();
                                }
                            }
                            else
                            {
                                showEmptyView();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        }
                        }.execute();
                    }
                }
            });
        }
        else
        {
            showListView();
            setListAdapter();

            mListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // When every row already fits on screen there is no end to reach, so nothing
                    // is tracked.
                    if (visibleItemCount == totalItemCount)
                        return;
                    // End reached when the last visible index meets the total; for example, with
                    // 20 items, first visible 15 and 5 visible, 15 + 5 >= 20.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount)
                    {
                        // The toggler lives on the MainHelper singleton, so the end-of-list event
                        // is tracked once until the user scrolls back near the top.
                        if (MainHelper.getInstance().scrollBottomHitTrending.isReset())
                        {
                            MainHelper.getInstance().scrollBottomHitTrending.set();
                            Analytics.trackState("mobile_playpanel_Action_fragmentTrending_ScrollEndReached", null);
                        }
                    }
                    else if (firstVisibleItem <= visibleItemCount)
                    {
                        // Reset once the first visible row is within one screenful of the top; for
                        // example, first visible 3 with 5 visible re-arms the event.
                        MainHelper.getInstance().scrollBottomHitTrending.reset();
                    }
                }
            });
        }
    }

    /**
     * Refresh is needed when no time was ever stored (-1) or at least 24 hours have passed; for
     * example, 25 hours is 90,000,000 ms, which is at least 86,400,000 ms, so the result is true.
     */
    private boolean isDataRefreshRequired()
    {
        long curTime = System.currentTimeMillis();
        long tglastUpdateTime = AppManager.getLastUpdateTime(TRENDING_GAME_TIME_TAG);
        long tgpassedTime = curTime - tglastUpdateTime;

        boolean isDataRefreshNeeded = false;

        if (-1 == tglastUpdateTime)
        {
            isDataRefreshNeeded = true;
        }

        if (false == isDataRefreshNeeded && tgpassedTime >= DATA_REFRESH_FREQUENCY * 60 * 60 * 1000)
        {
            isDataRefreshNeeded = true;
        }
        return isDataRefreshNeeded;
    }

    @Override
    public boolean isDataReady()
    {
        // Stale data counts as not ready even if AppManager still holds a list.
        if (isDataRefreshRequired())
        {
            return false;
        }
        boolean isTrendingGameReady = AppManager.getInstance().isTrendingGameReady();
        return isTrendingGameReady;
    }

    @Override
    public Boolean LoadingData()
    {
        // Returns null rather than false when a fetch is already running, so callers must allow
        // for a null result.
        if (mIsFetchingInProgress)
        {
            return null;
        }

        // Every return path below clears this flag again, including both failure paths.
        mIsFetchingInProgress = true;

        List<Game> trendingGamesList = null;
        try
        {
            // A blocking network call that runs on the caller's thread; the refresh button reaches
            // it through doInBackground.
            trendingGamesList = GamesService.getTrendingAndPopularGames();
        }
        catch (Exception e)
        {
            mIsFetchingInProgress = false;
            return false;
        }

        if (null == trendingGamesList)
        {
            mIsFetchingInProgress = false;
            return false;
        }
        // The list is stored before the timestamp is written, so the time advances only after a
        // successful, non-null fetch.
        AppManager.getInstance().setTrendingGame(trendingGamesList);
        AppManager.setLastUpdateTime(TRENDING_GAME_TIME_TAG);

        mIsFetchingInProgress = false;

        return true;
    }
}
