/*
 * Wraps Glide as a process-wide image loader. The first getInstance call stores its context,
 * routes Glide's URL loading through OkHttp, and prepares a rounded-corner transformation. Every
 * DisplayImage overload funnels into the four-argument form, which defaults to the standard
 * placeholder and rounded corners. fetchGameImage loads a featured game's first screenshot as a
 * widget-sized bitmap and saves it through the SQL helper on a background task. It then broadcasts
 * a list update to the featured games widget provider.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.adobe.core.entity.FeaturedGamesInfo;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.appwidget.FeaturedGamesWidgetProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

public class ImageLoader {
	

    public enum ImageViewType {
        ROUNDED_CORNERS, RECTANGULAR_CORNERS;
    }

    

    /**
     * Holds the only instance. Later getInstance calls ignore their context argument, so the
     * stored context is always the one the first caller passed.
     */
    private static ImageLoader sImageLoader = null;
    private Context mContext;
    private int mDefaultPlaceHolder;
    private RoundedTransformation mRoundedTransformation;

    public static ImageLoader getInstance(Context context) {
        if(sImageLoader == null) {
            sImageLoader = new ImageLoader();
            sImageLoader.setup(context);
        }
        return sImageLoader;
    }

    private void setup(Context context) {
        mContext = context;
        mRoundedTransformation = new RoundedTransformation(mContext, 8);

        // Load images through OkHttp
        Glide.get(mContext).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient()));
        mDefaultPlaceHolder = R.drawable.unloaded_icon;
    }

    public void DisplayImage(String imageUrl, ImageView imageView) {
        DisplayImage(imageUrl,imageView, mDefaultPlaceHolder, ImageViewType.ROUNDED_CORNERS);
    }
    public void DisplayImage(String imageUrl, ImageView imageView, ImageViewType imageViewType) {
        DisplayImage(imageUrl,imageView, mDefaultPlaceHolder, imageViewType);
    }

    /**
     * The placeholder is set directly before any request starts, so the view never keeps a
     * previous image while loading. All exceptions are swallowed, so a failure leaves just the
     * placeholder showing.
     */
    public void DisplayImage(String imageUrl, ImageView imageView, int placeholderImage, ImageViewType imageViewType) {
    	try {
    		imageView.setImageResource(placeholderImage);	
    		if(imageViewType == ImageViewType.ROUNDED_CORNERS) {
     	        // DiskCacheStrategy.SOURCE keeps the original downloaded data on disk rather than
     	        // transformed results. The rounded transformation is therefore reapplied from the
     	        // cached source on each load.
     	        Glide.with(mContext).load(imageUrl)
     	                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
     	                .placeholder(placeholderImage)
     	                .animate(R.anim.abc_fade_in)
     	                .transform(mRoundedTransformation)
     	                .into(imageView);
     	    } else {
     	    	// Clearing first cancels any earlier request bound to this view before the
     	    	// untransformed load starts.
     	    	Glide.clear(imageView);
     	    	Glide.with(mContext).load(imageUrl)
     	                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
     	                .placeholder(placeholderImage)
     	                .animate(R.anim.abc_fade_in)
     	                .into(imageView);
     	    }
		} catch (Exception e) {
		}
    }
    
    /**
     * Loads the first screenshot of the featured game, stores it in the database
     * and asks the featured games widget to refresh
     *
     * @param featuredGame  the game whose screenshot is loaded
     * @param sqlHelper     helper used to store the screenshot
     */
    public void fetchGameImage(final FeaturedGamesInfo featuredGame, final SQLhelper sqlHelper) {
    	try {
    		Resources r = mContext.getResources();
    		// Dimension resources are converted to pixels and truncated to int. They size the
    		// SimpleTarget, so Glide decodes the bitmap at the widget's size.
    		final int imageHeight = (int) r.getDimension(R.dimen.featured_game_widget_ImageHeight);
    		final int imageWidth = (int)r.getDimension(R.dimen.featured_game_widget_width);

    		Glide.with(mContext)
        	.load(featuredGame.getGame().getGame().getScreenshotURLs().get(0))
        	.asBitmap()
        	.diskCacheStrategy(DiskCacheStrategy.SOURCE)
        	.into(new SimpleTarget<Bitmap>(imageWidth, imageHeight) {
                @Override
                public void onResourceReady(final Bitmap bitmap, final GlideAnimation<? super Bitmap> glideAnimation) {
                	// onResourceReady runs on the main thread, so the database write moves to a
                	// background task. The broadcast in onPostExecute follows that write whether
                	// or not the write succeeded.
                	AsyncTask<Void,Void,Void> errorCheckTask = new AsyncTask<Void, Void, Void>() {
    					@Override
    					protected Void doInBackground(Void... params) {
    						try {
    							featuredGame.setGameImageAsBitmap(bitmap);
    							sqlHelper.updateFeaturedGameScreenshot(featuredGame);
    						} catch (Exception e) {
    						}
    						return null;
    					}
    					@Override
    					protected void onPostExecute(Void result) {
    						try {
    							Intent intent = new Intent(mContext, FeaturedGamesWidgetProvider.class);
    							intent.setAction(FeaturedGamesWidgetProvider.UPDATE_LIST);
    							mContext.sendBroadcast(intent);
    						} catch (Exception e) {
    						}
    					}
    				};
    				AsyncTaskHelper.execute(errorCheckTask);
                }
            });
		} catch (Exception e) {
		}
    }
}
