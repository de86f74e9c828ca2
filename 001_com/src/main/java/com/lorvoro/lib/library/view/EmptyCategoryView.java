/*
 * Shows an empty-category message and an action button as a LinearLayout that inflates its own
 * layout and is set up afterwards by one of two setters. setParams picks the message much like
 * EmptyCategoryAdapter. It also covers the docs category when storage read permission is denied on
 * Marshmallow: a sideloading-disabled message appears and the button asks for the permission.
 * setParamsForBulkEmptyScreen shows one formatted message and removes the button. On every measure
 * pass, onMeasure sets the message width to 80% of the screen width.
 */
package com.lorvoro.lib.library.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.util.AndroidUtils;

public class EmptyCategoryView extends LinearLayout {
    private static final String TAG = "Lib_" + EmptyCategoryView.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Both constructors run inflateView, so the child views exist before either setter is called.
     */
    public EmptyCategoryView(Context context) {
        super(context);
        inflateView(context);
    }

    public EmptyCategoryView(Context context, AttributeSet att) {
        super(context, att);
        inflateView(context);
    }

    private void inflateView(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Attaching to this view makes the layout's children its own, which is why findViewById on
        // this view finds the message and button.
        mInflater.inflate(R.layout.empty_category_view, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        TextView desc = (TextView) findViewById(R.id.empty_category_msg);

        // The context is cast to Activity, so this view must be built with an Activity context or
        // a ClassCastException is thrown here.
        int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        // For example, a 1080-pixel-wide display gives a message width of 864 pixels.
        int expectedWidth = (int) (screenWidth * 0.8f);

        ViewGroup.LayoutParams params = desc.getLayoutParams();
        if (D.D) {
            Log.d(TAG, "onMeasure: screen width = " + screenWidth + ", expected width = " + expectedWidth);
        }
        // The width is set after super.onMeasure has run, so it takes effect through the layout
        // request that setLayoutParams triggers.
        params.width = expectedWidth;

        desc.setLayoutParams(params);
    }

    public void setParams(final LibraryConstants.MediaType mediaType, LibraryConstants.LocationType locationType, final boolean isKidsProfile, final boolean allowShopAccess){
        Button shopButton = (Button) findViewById(R.id.empty_search_shop);
        TextView desc = (TextView) findViewById(R.id.empty_category_msg);
        int msgId;
        if (locationType == LibraryConstants.LocationType.DEVICE || mediaType.isDeviceOnly()) {
            // Docs in device mode with read-storage permission denied replace the normal device
            // message with the sideloading-disabled one.
            if(mediaType == LibraryConstants.MediaType.DOCS
                    && SystemUtils.isMarshmallowAndPermissionDenied(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                msgId = R.string.empty_device_files_sideloading_disabled;
            } else {
                msgId = mediaType.getEmptyDeviceMsg();
            }
        } else {
            msgId = mediaType.getEmptyCloudMsg();
        }
        if (msgId == -1) {
            desc.setText(null);
        } else {
            // Device-only types get plain text with no shop link.
            if (mediaType.isDeviceOnly()) {
                desc.setText(msgId);
            } else {
                CharSequence msg = mContext.getText(msgId);
                CharSequence shopLink = mContext.getText(R.string.empty_category_shop_link);
                // Clicking the link only logs; the underline is removed while the default link
                // drawing is kept.
                ClickableSpan shopLinkSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (D.D)
                            Log.d(TAG, "Clicked Shop link for " + mediaType);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                FormatUtils.setTextWithTemplateAndLinks(desc, msg, FormatUtils.createSpannable(shopLink, shopLinkSpan));
            }
        }

        // This permission check does not depend on the location type, so docs in cloud mode with
        // the permission denied also get the enable-sideloading button.
        if (mediaType == LibraryConstants.MediaType.DOCS &&
                SystemUtils.isMarshmallowAndPermissionDenied(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            shopButton.setText(R.string.action_enable_sideloading);
            shopButton.setVisibility(View.VISIBLE);
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.checkStoragePermission(getContext(), null);
                }
            });
        } else if (mediaType.isDeviceOnly() || mediaType == LibraryConstants.MediaType.SHELF_ITEM_SET || mediaType == LibraryConstants.MediaType.VIDEOS || mediaType == LibraryConstants.MediaType.APPS) {
            // GONE removes the button's space, unlike the INVISIBLE used by EmptyCategoryAdapter.
            shopButton.setVisibility(View.GONE);
        } else {
            shopButton.setText(R.string.action_search_shop);
            shopButton.setVisibility(View.VISIBLE);
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // False and null mark this as a plain category launch with no search string.
                    LibraryUtils.launchShopFromLibraryCategory(mContext, allowShopAccess, false, null, mediaType, isKidsProfile);
                }
            });
        }

        if (D.D) Log.d(TAG, "setParams: " + mediaType);
    }

    public void setParamsForBulkEmptyScreen(final LibraryConstants.MediaType mediaType, String emptyCategoryText){
        Button shopButton = (Button)findViewById(R.id.empty_search_shop);
        TextView desc = (TextView) findViewById(R.id.empty_category_msg);
        // ALL fills the type slot with an empty string; any other type fills it with its constant
        // name, for example "DOCS".
        desc.setText(getResources().getString(R.string.bulk_empty_view_message, mediaType == LibraryConstants.MediaType.ALL ? "" : mediaType.name(),emptyCategoryText));
        shopButton.setVisibility(View.GONE);
    }
}
