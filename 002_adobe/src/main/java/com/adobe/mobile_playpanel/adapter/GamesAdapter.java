/*
 * Adapter shared by four game-list screens, chosen by ADAPTER_TYPE, over a list whose items may be
 * GameFeedItem or Game. getView inflates a row only when none is recycled. A ViewHolder stored as
 * the row's tag finds the subviews once and applies the per-type setup: a hidden rating block for
 * MY_GAMES, a tall image for FEATURED_GAMES, and a tracking label on the download button. populate
 * then fills in the title, image and rating, and attaches a click handler that opens the game
 * details screen and records an analytics state for the adapter type. The row layout defaults to
 * the tablet or phone entry depending on AppManager.sIsTablet.
 */
package com.adobe.mobile_playpanel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.model.Game;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile_playpanel.GameDetailsActivity;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.FontManager;
import com.adobe.mobile_playpanel.util.ImageLoader;
import com.adobe.mobile_playpanel.util.ScreenUti;
import com.adobe.mobile_playpanel.widget.DownloadButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GamesAdapter extends BaseAdapter
{
    /**
     * Decides how setup lays out a row, what populate shows and which analytics state a click
     * records.
     */
    public enum ADAPTER_TYPE
    {
        FEATURED_GAMES, TRENDING_GAMES, MY_GAMES, SEARCH_RESULT
    };

    private Activity mActivity;
    /**
     * Wildcard type because items may be GameFeedItem or Game; populate skips any other type.
     */
    private List<?> mGameList;
    private ImageLoader mImageLoader;
    private LayoutInflater mLayoutInflater;
    private ADAPTER_TYPE mAdapterType;
    private int mLayoutId;
    /**
     * Pixel size written into icon URLs that end in a size suffix.
     */
    private int mGameIconDimension;

    /**
     * An inner class rather than a static one, so it reads the adapter's mAdapterType, mActivity,
     * mGameList and mImageLoader directly.
     */
    private class ViewHolder
    {
        public TextView mGameTitle;
        public TextView mPublisherName;
        public ImageView mGameIcon;
        public View mGameLayout;
        public View mTabletGameLayout;
        public RatingBar mRatingBar;
        public DownloadButton mDownloadButton;
        /**
         * Padding read from the layout at setup, so that populate can restore it after zeroing the
         * left padding on odd rows.
         */
        public int mPaddingLeft;
        public int mPaddingRight;
        public int mPaddingBottom;

        public void setup(View view)
        {
            mGameIcon = (ImageView)view.findViewById(R.id.gameIcon);
            mGameTitle = (TextView)view.findViewById(R.id.gameTitle);
            mGameLayout = view.findViewById(R.id.gameLayout);
            mTabletGameLayout = view.findViewById(R.id.tablet_gameLayout);
            if (mTabletGameLayout != null)
            {
                mPaddingLeft = mTabletGameLayout.getPaddingLeft();
                mPaddingRight = mTabletGameLayout.getPaddingRight();
                mPaddingBottom = mTabletGameLayout.getPaddingBottom();
            }
            mRatingBar = (RatingBar)view.findViewById(R.id.ratingBar);
            mDownloadButton = (DownloadButton)view.findViewById(R.id.downloadButton);
            mPublisherName = (TextView)view.findViewById(R.id.publisherName);

            // Keeps the button from taking focus away from its list row.
            mDownloadButton.setFocusable(false);
            mGameTitle.getPaint().setFakeBoldText(true);
            FontManager.changeViewFont(mGameTitle, FontManager.ROBOTO_BOLD);
            FontManager.changeViewFont(mPublisherName, FontManager.ROBOTO_REGULAR);

            // Type-specific changes are made once per inflated view; populate does not undo or
            // repeat them.
            if (mAdapterType == ADAPTER_TYPE.MY_GAMES)
            {
                mRatingBar.setVisibility(View.GONE);
                mDownloadButton.setTrackString("MyGame");

                LinearLayout ratingsAndDownloadCountLayout = (LinearLayout)view
                        .findViewById(R.id.ratingsAndDownloadCountLayout);
                ratingsAndDownloadCountLayout.setVisibility(View.GONE);

            }
            else if (mAdapterType == ADAPTER_TYPE.FEATURED_GAMES)
            {
                mDownloadButton.setTrackString("Featured");

                int DISPLAY_WIDTH = ScreenUti.getScreenMetrics(mActivity).widthPixels;
                ViewGroup.LayoutParams lp = mGameIcon.getLayoutParams();
                // The image is made half as tall as the screen is wide; for example, a 1080 px
                // wide screen gives a 540 px high image.
                lp.height = DISPLAY_WIDTH / 2;
                mGameIcon.setLayoutParams(lp);

                LinearLayout ratingsAndDownloadCountLayout = (LinearLayout)view
                        .findViewById(R.id.ratingsAndDownloadCountLayout);
                ratingsAndDownloadCountLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
            else if (mAdapterType == ADAPTER_TYPE.TRENDING_GAMES)
            {
                mDownloadButton.setTrackString("Trending");
            }
            else if (mAdapterType == ADAPTER_TYPE.SEARCH_RESULT)
            {
                mDownloadButton.setTrackString("Search");
            }

            // The tag lets getView get this holder back when the view is recycled.
            view.setTag(this);
        }

        public void populate(int position)
        {
            // An out-of-range position returns early and leaves whatever a recycled row showed
            // before.
            if (mGameList == null || mGameList.size() <= position)
            {
                return;
            }

            Object gameObject = mGameList.get(position);

            GameFeedItem gameFeedItem = null;
            if (gameObject instanceof GameFeedItem)
            {
                gameFeedItem = (GameFeedItem)gameObject;
            }
            else if (gameObject instanceof Game)
            {
                Game game = (Game)gameObject;
                gameFeedItem = game.getGame();
            }
            else
            {
                // Items of any other type are not bound, so the row keeps its recycled content.
                return;
            }

            mGameTitle.setText(gameFeedItem.getTitle());

            if (mAdapterType != ADAPTER_TYPE.FEATURED_GAMES)
            {
                // A null URL becomes an empty string before it is passed to the image loader.
                String iconUrl = gameFeedItem.getIconURL();
                if (iconUrl == null)
                {
                    iconUrl = "";
                }
                else if (iconUrl.endsWith("w300") || iconUrl.endsWith("h900"))
                {
                    // Replaces the four-character suffix with the icon size; for example, "…/w300"
                    // with a 144 px icon becomes "…/w144".
                    iconUrl = iconUrl.substring(0, iconUrl.length() - 4);
                    iconUrl += "w" + mGameIconDimension;
                }

                mImageLoader.DisplayImage(iconUrl, mGameIcon);

                // Tablet rows alternate their padding: position 0 keeps its left padding and
                // position 1 gets none, while right and bottom keep the values from the layout.
                if (AppManager.sIsTablet && mTabletGameLayout != null)
                {
                    if (position % 2 == 0)
                    {
                        mTabletGameLayout.setPadding(mPaddingLeft, 0, mPaddingRight, mPaddingBottom);
                    }
                    else
                    {
                        mTabletGameLayout.setPadding(0, 0, mPaddingRight, mPaddingBottom);
                    }
                }
                else if (position % 2 == 0)
                {
                    // Phone rows alternate between a white and a grey background by position.
                    mGameLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                }
                else
                {
                    mGameLayout.setBackgroundColor(mActivity.getResources()
                            .getColor(R.color.trending_game_item_bkg_grey));
                }
            }
            else
            {
                // Featured rows show the first screenshot, or fall back to the icon URL when there
                // are no screenshots.
                ArrayList<String> screenshotURLs = gameFeedItem.getScreenshotURLs();
                String screenshotUrl;
                if (screenshotURLs == null || screenshotURLs.isEmpty())
                {
                    screenshotUrl = gameFeedItem.getIconURL();
                }
                else
                {
                    screenshotUrl = screenshotURLs.get(0);
                }
                mImageLoader.DisplayImage(screenshotUrl, mGameIcon, R.drawable.unloaded_screenshot,
                        ImageLoader.ImageViewType.RECTANGULAR_CORNERS);

                mPublisherName.setText(gameFeedItem.getPublisherName());
            }

            // MY_GAMES skips the rating, since setup already hid the bar.
            if (mAdapterType != ADAPTER_TYPE.MY_GAMES)
            {
                double averageRating = gameFeedItem.getAverageRating();
                displayAppRating(averageRating);
            }

            // The click handler below reads the item back from the button when clicked, so it
            // always acts on the item bound most recently, even in a recycled row.
            mDownloadButton.setGameFeedData(gameFeedItem);

            // A new listener is set on each bind and replaces the one from the row's previous
            // item.
            mGameLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GameFeedItem gameFeedData = mDownloadButton.getGameFeedData();
                    // Opens the details screen through an action string, passing only the package
                    // name.
                    Intent intent = new Intent("COM.ADOBE.GAME_DETAIL.ACTION");
                    intent.putExtra(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, gameFeedData.getPackageName());
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    if (mAdapterType == ADAPTER_TYPE.SEARCH_RESULT)
                    {
                        Analytics.trackState("mobile_playpanel_Action_fragmentSearch_ClickSearchedGame", null);
                        GamesService.setPlayedFromSearched(gameFeedData.getId());
                    }
                    else if (mAdapterType == ADAPTER_TYPE.FEATURED_GAMES)
                    {
                        HashMap<String, Object> analyticsContextData = new HashMap<String, Object>();
                        analyticsContextData.put("GameName", gameFeedData.getPackageName());

                        // For a third-party ad client, the client's source is put into the state
                        // name in place of the $THIRD_PARTY_SOURCE$ marker, giving a separate
                        // state per source.
                        if (gameFeedData.getAdClient() != null && gameFeedData.getAdClient().isThirdParty())
                        {
                            String source = gameFeedData.getAdClient().getSource();
                            Analytics.trackState(
                                    "mobile_playpanel_Action_fragmentFeatured_ClickFeaturedGame_For_$THIRD_PARTY_SOURCE$"
                                            .replace("$THIRD_PARTY_SOURCE$", source), analyticsContextData);
                        }
                        else
                        {
                            Analytics.trackState("mobile_playpanel_Action_fragmentFeatured_ClickFeaturedGame",
                                    analyticsContextData);
                        }
                    }
                    else if (mAdapterType == ADAPTER_TYPE.TRENDING_GAMES)
                    {
                        Analytics.trackState("mobile_playpanel_Action_fragmentTrending_ClickTrendingGame", null);
                    }
                    else if (mAdapterType == ADAPTER_TYPE.MY_GAMES)
                    {
                        Analytics.trackState("mobile_playpanel_Action_fragmentMyGame_ClickMyGame", null);
                    }
                }
            });
        }

        private void displayAppRating(double averageRating)
        {
            // A rating of exactly 0 hides the bar; any other value is shown as a float.
            if (averageRating == 0)
            {
                mRatingBar.setVisibility(View.GONE);
            }
            else
            {
                mRatingBar.setVisibility(View.VISIBLE);
                mRatingBar.setRating((float)averageRating);
            }
        }
    }

    public GamesAdapter(Activity activity, List<?> list, ADAPTER_TYPE adapterType)
    {
        // Picks the tablet or phone row layout from AppManager.sIsTablet.
        this(activity, list, AppManager.sIsTablet ? R.layout.tablet_game_list_entry : R.layout.game_list_entry,
                adapterType);
    }

    public GamesAdapter(Activity activity, List<?> list, int layoutId, ADAPTER_TYPE adapterType)
    {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        mImageLoader = ImageLoader.getInstance(activity);
        // Only the reference is stored; a caller that swaps lists later must call
        // notifyDataSetChanged itself.
        setGameList(list);
        mAdapterType = adapterType;
        mLayoutId = layoutId;
        // Converted to whole pixels for the icon URL rewrite in populate.
        mGameIconDimension = activity.getResources().getDimensionPixelSize(R.dimen.game_list_entry_icon_size);
    }

    public void setGameList(List<?> list)
    {
        mGameList = list;
    }

    @Override
    public int getCount()
    {
        // A null list shows zero rows.
        return mGameList == null ? 0 : mGameList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Unlike the holder's lookups, this returns null for a null list or an out-of-range
        // position.
        return mGameList != null && mGameList.size() > position ? mGameList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            // The parent is passed so the row's layout_ attributes apply, but attachToRoot is
            // false because the list view adds the row itself.
            convertView = mLayoutInflater.inflate(mLayoutId, parent, false);
            holder = new ViewHolder();
            holder.setup(convertView);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.populate(position);
        return convertView;
    }
}
