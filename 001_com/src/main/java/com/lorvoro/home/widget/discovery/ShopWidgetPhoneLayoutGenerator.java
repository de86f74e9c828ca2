/*
 * Builds the RemoteViews for a phone shop widget: a content card with covers and stars, a
 * text-only card, a no-connection or download-failure card, a skip-OOBE card and a kids layout.
 * Most public setup methods build an inner content view and hand it to setupWidgetLayout, which
 * puts it into the root view the provider supplies and wires the reload and egg clicks. Images
 * load asynchronously; their callbacks set bitmaps on the inner view and ask the provider to push
 * the shared mRootView field again. setupLayoutFromPDList calls prepare first, which picks the
 * shape and cover width from the widget's size options. setOrientation stores the orientation that
 * later layout and image builds read.
 */
package com.lorvoro.home.widget.discovery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.home.widget.ShopWidgetProviderBase;
import com.lorvoro.home.widget.discovery.builder.ImageBuilder;
import com.lorvoro.home.widget.discovery.builder.ItemType;
import com.lorvoro.home.widget.discovery.builder.LongImageBuilder;
import com.lorvoro.home.widget.discovery.builder.SquareImageBuilder;
import com.lorvoro.util.AndroidUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class ShopWidgetPhoneLayoutGenerator extends ShopWidgetLayoutGenerator {
    private final String TAG = ShopWidgetPhoneLayoutGenerator.class.getSimpleName();
    /**
     * Used for resources, shared preferences, the cache directory and creating pending intents.
     */
    private final Context mContext;
    /**
     * Supplies each widget's root RemoteViews and pushes updated views to the widget host.
     */
    private final ShopWidgetProviderBase mProvider;
    /**
     * Set only through setOrientation; read when hiding action buttons and passed to the image
     * builders as their rotation.
     */
    private int mLastOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Selects both the content layout resource and the image builder used for cover art.
     */
    public enum Shape {
        SQUARE,
        LONG
    }

    /**
     * Overwritten by prepare on every setupLayoutFromPDList call, so a shape given to the
     * constructor only holds for layouts built before that.
     */
    private Shape mShape = Shape.SQUARE;
    /**
     * Set by prepare to half the averaged widget width; stays 0 until prepare has run.
     */
    private int mCoverWidth = 0; // cover size if use LONG shape.
    /**
     * Root view of the layout set up most recently. Async image callbacks read this field when
     * they run, so they push whichever root was assigned last.
     */
    private RemoteViews mRootView;
    public ShopWidgetPhoneLayoutGenerator(Context context, ShopWidgetProviderBase provider) {
        mProvider = provider;
        mContext = context;
    }

    /**
     * The given shape is used only until prepare recalculates it from the widget options.
     */
    public ShopWidgetPhoneLayoutGenerator(Context context, ShopWidgetProviderBase provider, Shape shape) {
        mProvider = provider;
        mContext = context;
        mShape = shape;
    }

    /**
     * Averages the host's minimum and maximum sizes and calls the widget LONG when width over
     * height exceeds 3.5. Example: widths 300 and 500 give 400, heights 80 and 120 give 100, ratio
     * 4.0, so LONG with a cover width of 200.
     */
    private void prepare(int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Integer division truncates, so 301 and 500 also average to 400.
        int width = (minWidth + maxWidth) / 2;
        int height = (minHeight + maxHeight) / 2;
        mCoverWidth = width / 2;
        // The cast forces floating-point division; a height of 0 gives Infinity (LONG), or NaN if
        // the width is also 0, which fails the comparison and gives SQUARE.
        double aspectRatio = (float) width / height;
        mShape = aspectRatio > 3.5 ? Shape.LONG : Shape.SQUARE;
        Log.d(TAG, String.format("min size:(w=%d, h=%d), max size:(w=%d, h=%d)",
                minWidth, minHeight, maxWidth, maxHeight));
        Log.d(TAG, "shape=" + mShape);
    }

    @Override
    public RemoteViews setupDefaultLayout(int appWidgetId) {
        RemoteViews widgetView = setupContentWidget(" ", " ", " ", 0, " ");
        widgetView.setViewVisibility(R.id.promotion_cover, View.GONE);
        widgetView.setViewVisibility(R.id.content_widget_button, View.INVISIBLE);
        widgetView.setViewVisibility(R.id.content_widget_progressBar, View.VISIBLE);
        return widgetView;
    }

    @Override
    public RemoteViews setupNoConnectLayout(int appWidgetId) {
        Log.d(TAG, "setupNoConnectLayout");
        mRootView = mProvider.getRemoteViewInstanceIfNeed(mContext, appWidgetId);
        RemoteViews noConnectView = new RemoteViews(mContext.getPackageName(), R.layout.shop_widget_no_connect_layout);
        final String customizedTxt = mContext.getResources().getString(R.string.shop_widget_connectivity_disabled);
        noConnectView.setTextViewText(R.id.no_connect_text, customizedTxt);
        noConnectView.setContentDescription(R.id.no_connect_text, customizedTxt);
        Intent wifiSetttingIntent = ShopWidgetController.setupWifiSettingIntent(appWidgetId);
        PendingIntent wifiSettingPendingIntent = PendingIntent.getActivity(mContext, appWidgetId, wifiSetttingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        noConnectView.setOnClickPendingIntent(R.id.no_connect_root, wifiSettingPendingIntent);

        setupWidgetLayout(mRootView, noConnectView, appWidgetId);
        return mRootView;
    }

    @Override
    public RemoteViews setupDownloadFailLayout(int appWidgetId) {
        Log.d(TAG, "setupDownloadFailLayout");
        mRootView = mProvider.getRemoteViewInstanceIfNeed(mContext, appWidgetId);
        RemoteViews DownloadFailView = new RemoteViews(mContext.getPackageName(), R.layout.shop_widget_no_connect_layout);
        final String customizedTxt = mContext.getResources().getString(R.string.shop_widget_download_failed);
        DownloadFailView.setTextViewText(R.id.no_connect_text, customizedTxt);
        DownloadFailView.setContentDescription(R.id.no_connect_text, customizedTxt);
        setupWidgetLayout(mRootView, DownloadFailView, appWidgetId);
        return mRootView;
    }

    /**
     * Static, so it is shared by all instances: it holds the last skip-OOBE background that was
     * loaded and is shown at once on the next setup, before any cached or downloaded image
     * replaces it.
     */
    private static Bitmap mSkipOobeBitmap;
    @Override
    public RemoteViews setupSkipOobeLayout(int appWidgetId) {
        Log.d(TAG, "setupSkipOobeLayout");
        mRootView = mProvider.getRemoteViewInstanceIfNeed(mContext, appWidgetId);
        SharedPreferences preferences = mContext.getSharedPreferences("app_data",
                Context.MODE_PRIVATE);
        String action = preferences.getString("skip_oobe_action", "");
        RemoteViews skipOobeView;
        if (!TextUtils.isEmpty(action)) {
            skipOobeView = setupShopTextWidget(Configuration.
                    ORIENTATION_PORTRAIT, "", "", null, action);
            // The skip-OOBE card shows only its title area and button; the description view is
            // hidden.
            skipOobeView.setViewVisibility(R.id.text_widget_text_content, View.GONE);
            if (mSkipOobeBitmap != null) {
                skipOobeView.setImageViewBitmap(R.id.text_widget_background, mSkipOobeBitmap);
            }
            String bgImage= preferences.getString("skip_oobe_image_url", "");
            if (!TextUtils.isEmpty(bgImage)) {
                // May replace the background later, either from the cached file or after a
                // download.
                setupBackgroundNoDownloader(skipOobeView, bgImage, appWidgetId);
            }
            setupWidgetLayout(mRootView, skipOobeView, appWidgetId);
            // setupWidgetLayout makes the reload button visible, so it has to be hidden after that
            // call.
            mRootView.setViewVisibility(R.id.reload_btn, View.GONE);
            Intent launchShopIntent = ShopWidgetController.setupLaunchShopIntent();
            PendingIntent launchShop = PendingIntent.getActivity(mContext, appWidgetId, launchShopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            skipOobeView.setOnClickPendingIntent(R.id.text_widget_root, launchShop);
            skipOobeView.setOnClickPendingIntent(R.id.text_only_button, launchShop);
            return mRootView;
        } else {
            Log.d(TAG, "kick off download skip oobe info");
            Intent intent = ShopWidgetController.setupDownloadOobeInfoIntent();
            AndroidUtils.sendBroadcastForO(mContext, intent);
        }
        return null;
    }

    /**
     * Loads the skip-OOBE background, preferring a PNG in the cache directory that is tracked by a
     * stored time and URL. If the cache does not apply or fails to decode, it downloads the image,
     * shows it, writes it to the same file and records the time and URL.
     */
    private void setupBackgroundNoDownloader(final RemoteViews views, String bgUrl, final int appWidgetId) {
        SharedPreferences preferences = mContext.getSharedPreferences("app_data",
                Context.MODE_PRIVATE);
        Long cachedTime = preferences.getLong("skip_oobe_bg_cached_time", 0L);
        String cachedUrl = preferences.getString("skip_oobe_bg_cached_url", "");
        // Age of the cache in milliseconds. Example: a file cached 1000 ms ago with a configured
        // interval of 3600000 counts as fresh; a stored time of 0 gives an age equal to the
        // current time.
        final long refreshInterval = System.currentTimeMillis() - cachedTime;
        final long refreshIntervalSetting = mContext.getResources().getInteger(R.integer.skip_oobe_refresh_interval);
        String bgCachePath = mContext.getCacheDir() + "/skip_oobe_bg.png";
        // The cache is used only when the stored URL matches the requested one and its age lies
        // strictly between 0 and the configured interval, in milliseconds. The age check also
        // rejects a stored time later than now.
        if (!TextUtils.isEmpty(cachedUrl) && cachedUrl.equals(bgUrl)
                && (refreshInterval < refreshIntervalSetting) && refreshInterval > 0) {
            Log.i(TAG, "load cached skip oobe bg url " + bgCachePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inMutable = true;
            Bitmap bm = BitmapFactory.decodeFile(bgCachePath, options);
            // A file that fails to decode falls through to a fresh download.
            if (bm != null) {
                views.setImageViewBitmap(R.id.text_widget_background, bm);
                // Pushes mRootView, which holds this content view, so the host redraws with the
                // new bitmap.
                mProvider.updateRemoteViews(mContext,appWidgetId, mRootView);
                mSkipOobeBitmap = bm;
                return;
            }
            Log.i(TAG, "load cached skip oobe bg failed");
        }
        URL url = null;
        // A malformed URL is only logged, and the background then stays as it was.
        try {
            url = new URL(bgUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Problem with url found in json: " + e);
        }

        if (url != null) {
            Log.i(TAG, "download bitmap: " + bgUrl);
            new Downloader.ToBitmap(TAG, url) {
                @Override protected void main_resolutionSuccess(Bitmap bitmap) {
                    Log.i(TAG, "download bitmap successful");
                    // Shows and remembers the bitmap before saving it, so a failed save still
                    // leaves it on screen.
                    views.setImageViewBitmap(R.id.text_widget_background, bitmap);
                    mProvider.updateRemoteViews(mContext,appWidgetId, mRootView);
                    mSkipOobeBitmap = bitmap;
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mContext.getCacheDir() +
                                "/skip_oobe_bg.png");
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // The time and URL are written only after compress returns without
                        // throwing, so a failed write leaves the earlier cache record unchanged.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("app_data",
                                Context.MODE_PRIVATE).edit();
                        editor.putLong("skip_oobe_bg_cached_time", System.currentTimeMillis());
                        editor.putString("skip_oobe_bg_cached_url", bgUrl);
                        editor.commit();
                        Log.i(TAG, "skip oobe bg saved");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A failed download is only logged; the current background stays.
                @Override protected void main_resolutionException(Exception e) {
                    Log.e(TAG, "Problem downloading bitmap or bitmap invalid: " + e);
                }
            }.execute();
        }
    }

    /**
     * Background for ASSEMBLE cards. Once the downloader delivers the bitmap, it is set on the
     * text card and the provider pushes mRootView again.
     */
    private void setupBackground(final RemoteViews views, String backgroundUrl, final int appWidgetId) {
        new ShopWidgetBitmapDownloader(backgroundUrl,mContext,true) {

            @Override
            protected void main_onFileAcquired(String backgroundFilePath, Bitmap bitmap) {
                views.setImageViewBitmap(R.id.text_widget_background, bitmap);
                mProvider.updateRemoteViews(mContext,appWidgetId, mRootView);
            }
        }.execute();
    }

    @Override
    public RemoteViews setupChildLayout() {
        RemoteViews kidsView = new RemoteViews(mContext.getPackageName(), R.layout.shop_widget_kids);
        return kidsView;
    }

    @Override
    public RemoteViews setupLayoutFromPDList(ShopPromotionModel pdList, int index, int appWidgetId) {
        prepare(appWidgetId);
        RemoteViews widget = null;
        if (index >= 0 && index < pdList.getPromotionCount()) {
            final ShopPromotionModel.PromoDescription pd = pdList.getPromotionDescription(index);
            if (pd.cpType == ShopPromotionModel.ContentProperty.LIST) {
                Log.d(TAG, "setup LIST type promotion");
                // LIST cards pass a null author and a rating of 0, so the author view and the
                // stars stay hidden.
                widget = setupContentWidget(pd.getTitle(), null, pd.getDescription(), 0.0f, pd.getActionLabel());

                Intent intentAction = ShopWidgetController.setupClickWidgetIntent(ShopPromotionModel.ContentProperty.LIST, pd);
                // Both clicks use the same Intent and request code, so they share one pending
                // intent.
                setupClick(widget, R.id.content_widget_root, intentAction, appWidgetId);
                setupClick(widget, R.id.content_widget_button, intentAction, appWidgetId);
                // Combines up to three downloaded cover files into one image. Example: paths a,
                // empty, b, c, d become a, b, c after filtering and trimming, which gives the
                // three-book image.
                ShopWidgetController.CoverDownloadInterface callback = new ShopWidgetController.CoverDownloadInterface() {
                    @Override
                    public void onCoverReady(RemoteViews views, ArrayList<String> covers, int appWidgetId, boolean isLongShape, boolean isChildContent) {
                        // Every empty path is dropped, and this changes the list passed in. The
                        // list is then cut to its first three entries.
                        covers.removeAll(Collections.singleton(""));
                        while (covers.size() > 3) {
                            covers.remove(covers.size() - 1);
                        }
                        // A single cover is handled here; with no covers no bitmap is set, and
                        // only the progress bar is hidden.
                        if (covers.size() == 1) {
                            Bitmap imageBitmap = generateOneBookImage(covers.get(0), isLongShape);
                            if (imageBitmap != null) {
                                views.setImageViewBitmap(R.id.promotion_cover, imageBitmap);
                            }
                        } else {
                            Bitmap imageBitmap = null;
                            switch (covers.size()) {
                                case 3:
                                    imageBitmap = generateThreeBooksImage(covers.get(0), covers.get(1), covers.get(2), 0, isLongShape);
                                    break;
                                case 2:
                                    imageBitmap = generateTwoBooksImage(covers.get(0), covers.get(1), 0, isLongShape);
                                    break;
                                case 1:
                                    imageBitmap = generateOneBookImage(covers.get(0), isLongShape);
                                    break;
                            }
                            if (imageBitmap != null) {
                                views.setImageViewBitmap(R.id.promotion_cover, imageBitmap);
                            }
                        }

                        // The progress bar is hidden whether or not an image was produced.
                        views.setViewVisibility(R.id.load_image_progressBar, View.GONE);
                        mProvider.updateRemoteViews(mContext,appWidgetId, mRootView);
                    }
                };
                // Whether covers are cropped comes from the promotion's own flag here; EAN cards
                // always pass true.
                ShopWidgetController.downloadCovers(widget, pd.getCoverUrls(), appWidgetId, callback,
                        pd.getHasApp(), pd.getCropCover());
            } else if (pd.cpType == ShopPromotionModel.ContentProperty.EAN) {
                Log.d(TAG, "setup EAN type promotion");
                // EAN cards show the author, the product title in the description slot and the
                // star rating.
                widget = setupContentWidget(pd.getTitle(), pd.getAuthor(), pd.getProductTitle(), pd.getRating(), pd.getActionLabel());
                widget.setViewVisibility(R.id.content_rating, View.VISIBLE);
                Intent intentAction = ShopWidgetController.setupClickWidgetIntent(ShopPromotionModel.ContentProperty.EAN, pd);
                setupClick(widget, R.id.content_widget_root, intentAction, appWidgetId);
                setupClick(widget, R.id.content_widget_button, intentAction, appWidgetId);
                ShopWidgetController.CoverDownloadInterface callback = new ShopWidgetController.CoverDownloadInterface() {
                    @Override
                    public void onCoverReady(RemoteViews views, ArrayList<String> covers, int appWidgetId, boolean isLongShape, boolean isChildContent) {
                        // Removes only the first empty path, then keeps just the first entry.
                        covers.remove("");
                        while (covers.size() > 1) {
                            covers.remove(covers.size() - 1);
                        }
                        if (covers.size() > 0) {
                            // LONG cards go through the image builder; SQUARE cards show the
                            // downloaded file decoded as is.
                            if (mShape == Shape.LONG) {
                                Bitmap imageBitmap = generateOneBookImage(covers.get(0), isLongShape);
                                if (imageBitmap != null) {
                                    views.setImageViewBitmap(R.id.promotion_cover, imageBitmap);
                                }
                            } else {
                                Bitmap imageBitmap = BitmapFactory.decodeFile(covers.get(0), null);
                                if (imageBitmap != null) {
                                    views.setImageViewBitmap(R.id.promotion_cover, imageBitmap);
                                }
                            }
                        }
                        views.setViewVisibility(R.id.load_image_progressBar, View.GONE);
                        mProvider.updateRemoteViews(mContext,appWidgetId, mRootView);
                    }
                };
                ShopWidgetController.downloadCovers(widget, pd.getCoverUrls(), appWidgetId, callback,
                        pd.getHasApp(), true);
            } else if (pd.cpType == ShopPromotionModel.ContentProperty.ASSEMBLE) {
                Log.d(TAG, "setup ASSEMBLE type promotion");
                // ASSEMBLE cards use the text-only layout with portrait settings, so the title is
                // limited to one line whatever the orientation.
                widget = setupShopTextWidget(Configuration.
                        ORIENTATION_PORTRAIT, pd.getTitle(), pd.getDescription(), null, pd.getActionLabel());
                // The action button is dropped when the last orientation set was landscape.
                if (mLastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    widget.setViewVisibility(R.id.text_only_button, View.GONE);
                }
                if (!TextUtils.isEmpty(pd.getBackgroundImage())) {
                    setupBackground(widget, pd.getBackgroundImage(), appWidgetId);
                }
                Intent intentAction = ShopWidgetController.setupClickWidgetIntent(ShopPromotionModel.ContentProperty.ASSEMBLE, pd);
                setupClick(widget, R.id.text_widget_root, intentAction, appWidgetId);
                setupClick(widget, R.id.text_only_button, intentAction, appWidgetId);
            }
        } else {
            Log.d(TAG, "setup default widget");
            widget = setupDefaultLayout(appWidgetId);
        }
        // The root is fetched after the content view is built. The cover and background callbacks
        // read mRootView when they fire and push this root.
        mRootView = mProvider.getRemoteViewInstanceIfNeed(mContext, appWidgetId);
        setupWidgetLayout(mRootView, widget, appWidgetId);
        return mRootView;
    }

    /**
     * Clears the container first so that it only ever holds the one content view, then shows the
     * reload button and attaches the next-item and egg clicks.
     */
    private void setupWidgetLayout(RemoteViews rootView, RemoteViews contentView, int appWidgetId) {
        rootView.removeAllViews(R.id.widget_view);
        rootView.setViewVisibility(R.id.reload_btn, View.VISIBLE);
        rootView.addView(R.id.widget_view, contentView);
        setupClickNext(rootView, R.id.reload_btn, appWidgetId);
        setupEasterEgg(rootView, appWidgetId);
    }

    /**
     * Broadcast built by the controller for this widget, sent through setupClick.
     */
    private void setupEasterEgg(RemoteViews widgetView, int appWidgetId) {
        Intent eggIntent = ShopWidgetController.setupEasterEggIntent(appWidgetId);
        setupClick(widgetView, R.id.egg, eggIntent, appWidgetId);
    }

    /**
     * Chosen from mShape as it stands, which prepare may have changed.
     */
    private int getContentLayoutId() {
        int id = 0;
        if (mShape == Shape.LONG) {
            id = R.layout.shop_widget_content_phone_long;
        } else {
            id = R.layout.shop_widget_content_phone;
        }
        return id;
    }

    /**
     * Fills the content card; a null title, description or author hides its view. The background
     * is picked by title length modulo the four gradients: "Top Picks" has 9 characters, 9 % 4 =
     * 1, so purple; a null title gives index 0, green.
     */
    private RemoteViews setupContentWidget(String title, String author, String description,
                                           double rating, String actionDescription) {
        Log.d(TAG, "setupContentWidget, title:" + title);
        RemoteViews widgetView = new RemoteViews(mContext.getPackageName(), getContentLayoutId());

        int titleHash, randomResId;
        if (title == null) {
            titleHash = 0;
        } else {
            titleHash = title.length();
        }
        randomResId = titleHash % backgroundColorList.length;
        widgetView.setInt(R.id.shop_widget_background, "setBackgroundResource", backgroundColorList[randomResId]);
        if (title != null) {
            widgetView.setTextViewText(R.id.content_widget_title, title);
            widgetView.setContentDescription(R.id.content_widget_title, title);
        } else {
            widgetView.setViewVisibility(R.id.content_widget_title, View.GONE);
        }
        if (description != null) {
            widgetView.setTextViewText(R.id.content_widget_description, description);
            widgetView.setContentDescription(R.id.content_widget_description, description);
        } else {
            widgetView.setViewVisibility(R.id.content_widget_description, View.GONE);
        }
        if (author != null) {
            widgetView.setTextViewText(R.id.content_widget_author, author);
            widgetView.setContentDescription(R.id.content_widget_author, author);
        } else {
            widgetView.setViewVisibility(R.id.content_widget_author, View.GONE);
        }
        // The stars are shown only for a positive rating; otherwise they keep their visibility
        // from the layout.
        if (rating > 0) {
            for (int i = 0; i < 5; i++) {
                int imageId = 0;
                // Star i is full above i + 0.75 and half above i + 0.25. Example for 3.6: stars 0
                // to 2 are full, star 3 is half (3.6 > 3.25) and star 4 is empty.
                if (rating > (0.75 + i)) {
                    imageId = R.drawable.widget_star_full;
                } else if (rating > (0.25 + i)) {
                    imageId = R.drawable.widget_star_half;
                } else {
                    imageId = R.drawable.widget_star_empty;
                }
                int viewId = 0;
                switch (i) {
                    case 0:
                        viewId = R.id.star1;
                        break;
                    case 1:
                        viewId = R.id.star2;
                        break;
                    case 2:
                        viewId = R.id.star3;
                        break;
                    case 3:
                        viewId = R.id.star4;
                        break;
                    case 4:
                        viewId = R.id.star5;
                        break;
                }
                widgetView.setImageViewResource(viewId, imageId);
                widgetView.setViewVisibility(viewId, View.VISIBLE);
            }
        }
        // With a null label the button keeps the text from its layout.
        if (actionDescription != null) {
            widgetView.setTextViewText(R.id.content_widget_button, actionDescription);
            widgetView.setContentDescription(R.id.content_widget_button, actionDescription);
        }
        // In landscape the long layout has no room for the button, so it is removed.
        if (mShape == Shape.LONG && mLastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            widgetView.setViewVisibility(R.id.content_widget_button, View.GONE);
        }
        if (mShape == Shape.LONG) {
            // Keeps the cover at most half the averaged widget width that prepare computed.
            widgetView.setInt(R.id.promotion_cover, "setMaxWidth", mCoverWidth);
        }
        Log.d(TAG, "setupContentWidget finished");
        return widgetView;
    }

    /**
     * Adds the widget id and wraps the intent as a broadcast keyed by appWidgetId. Pending intents
     * are matched by action and component, not by extras, so intents that differ only in extras
     * share one pending intent, and FLAG_UPDATE_CURRENT overwrites its extras.
     */
    private void setupClick(RemoteViews view, int id, Intent action, int appWidgetId) {
        action.putExtra("appWidgetId", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, appWidgetId, action, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * Explicit broadcast to the provider's own class, so the provider receives NEXT_CLICKED for
     * this widget id.
     */
    private void setupClickNext(RemoteViews view, int id, int appWidgetId) {
        Intent action = new Intent("com.lorvoro.home.widget.NEXT_CLICKED");
        action.putExtra("appWidgetId", appWidgetId);
        action.setClassName(mContext, mProvider.getClass().getName());
        Log.d(TAG, "provider class name=" + mProvider.getClass().getName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, appWidgetId, action, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(id, pendingIntent);
    }

    /**
     * Only portrait and landscape produce a view; any other value returns null. The title gets one
     * line in portrait and two in landscape. Both callers in this class pass portrait.
     */
    private RemoteViews setupShopTextWidget(int orientation, String title, String description, String imageUrl, String actionDescription) {
        RemoteViews widgetView = null;
        if (orientation ==  Configuration.ORIENTATION_PORTRAIT ||
                orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widgetView = new RemoteViews(mContext.getPackageName(), R.layout.shop_widget_text_only);
            if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
                widgetView.setInt(R.id.text_only_title, "setMaxLines", 1);
            } else {
                widgetView.setInt(R.id.text_only_title, "setMaxLines", 2);
            }
            widgetView.setTextViewText(R.id.text_only_title, title);
            widgetView.setContentDescription(R.id.text_only_title, title);
            widgetView.setTextViewText(R.id.text_only_description, description);
            widgetView.setContentDescription(R.id.text_only_description, description);
            widgetView.setTextViewText(R.id.text_only_button, actionDescription);
            widgetView.setContentDescription(R.id.text_only_button, actionDescription);
        }
        return widgetView;
    }

    /**
     * Indexed by title length modulo 4 in setupContentWidget.
     */
    private final int[] backgroundColorList = {R.drawable.background_gradient_green, R.drawable.background_gradient_purple,
            R.drawable.background_gradient_peuce, R.drawable.background_gradient_burgundy};

    @Override
    public void setOrientation(int orientation) {
        mLastOrientation = orientation;
    }

    private Bitmap generateOneBookImage(String firstImagePath, boolean isLongShape) {
        // A single cover goes into the second image slot, with the first and third left null.
        return generateBooksImage(ItemType.CONTENT_1_ITEM, 0, 0,
                null, firstImagePath, null, isLongShape);
    }

    private Bitmap generateTwoBooksImage(
            String firstImagePath, String secondImagePath, float shadowWidth, boolean isLongShape) {
        // Two covers fill the first and third slots and leave the middle slot empty.
        return generateBooksImage(ItemType.CONTENT_2_ITEMS, 0, 0,
                firstImagePath, null, secondImagePath, isLongShape);
    }

    private Bitmap generateThreeBooksImage(
            String firstImagePath, String secondImagePath, String thirdImagePath,
            float shadowWidth, boolean isLongShape) {
        return generateBooksImage(ItemType.CONTENT_3_ITEMS, 0, 0,
                firstImagePath, secondImagePath, thirdImagePath, isLongShape);
    }

    /**
     * The LONG builder gets a square size of mCoverWidth; the SQUARE builder gets the maxWidth and
     * maxHeight passed in, which are 0 from every caller here. The isLongShape flag is passed to
     * setHasApp. Any exception is printed and null is returned, and each caller checks for null.
     */
    private Bitmap generateBooksImage(ItemType itemType, int maxWidth, int maxHeight,
                                      String firstImagePath, String secondImagePath,
                                      String thirdImagePath, boolean isLongShape) {
        Bitmap imageBitmap = null;
        try {
            if (mShape == Shape.LONG) {
                Log.d(TAG, "generateBooksImage, Long case, size=" + mCoverWidth);
                ImageBuilder longImageBuilder = new LongImageBuilder(mContext);
                longImageBuilder.setFirstImagePath(firstImagePath);
                longImageBuilder.setSecondImagePath(secondImagePath);
                longImageBuilder.setThirdImagePath(thirdImagePath);
                longImageBuilder.setItemType(itemType);
                longImageBuilder.setHasApp(isLongShape);
                longImageBuilder.setSize(mCoverWidth, mCoverWidth);
                longImageBuilder.setRotation(mLastOrientation);
                return longImageBuilder.build();
            } else if (mShape == Shape.SQUARE) {
                Log.d(TAG, "generateBooksImage, Square case");
                ImageBuilder imageBuilder = new SquareImageBuilder(mContext);
                imageBuilder.setFirstImagePath(firstImagePath);
                imageBuilder.setSize(maxWidth, maxHeight);
                imageBuilder.setSecondImagePath(secondImagePath);
                imageBuilder.setThirdImagePath(thirdImagePath);
                imageBuilder.setItemType(itemType);
                imageBuilder.setHasApp(isLongShape);
                imageBuilder.setRotation(mLastOrientation);
                return imageBuilder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageBitmap;
    }
}
