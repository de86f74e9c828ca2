/*
 * Supplies a one-row adapter whose single row is the empty-state message for a library category,
 * or for a search that found nothing. getView inflates the row and picks a device or cloud message
 * from the media type and location type. Unless the type is device-only, it weaves a shop-link
 * span into the message, and for searches also the styled search string. It then shows or hides a
 * shop-search button that hands off to LibraryUtils. setSearchString stores the query and calls
 * notifyDataSetChanged so the row is rebuilt with it.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.utils.LibraryUtils;

public class EmptyCategoryAdapter extends BaseAdapter {
  private static final String TAG = "Lib_" + EmptyCategoryAdapter.class.getSimpleName();
  private LibraryConstants.MediaType mediaType;
  private String searchFor;
  private Context context;
  private LibraryConstants.LocationType locationType;
  private LayoutInflater inflater;
  private boolean isKidsProfile;
  private boolean allowShopAccess;

  @Override
  public int getCount() {
    // Always exactly one row, whatever the data, since the adapter only exists to show the empty
    // state.
    return 1;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    // Search rows are inflated anew even when a recycled view is offered, because their text
    // embeds the current search string; other rows reuse the recycled view unchanged.
    if (convertView == null || isSearch()) {
      View emptyView = inflater.inflate(isSearch() ? R.layout.empty_search_view : R.layout.empty_category_detail_view, null);
      TextView desc = (TextView) emptyView.findViewById(R.id.empty_category_msg);
      Button searchShopBtn = (Button) emptyView.findViewById(R.id.empty_search_shop);

      int msgId;
      // A device location, or a media type that only exists on the device, selects the device
      // message; everything else gets the cloud message.
      if (locationType == LibraryConstants.LocationType.DEVICE || mediaType.isDeviceOnly()) {
        msgId = mediaType.getEmptyDeviceMsg();
      } else {
        msgId = mediaType.getEmptyCloudMsg();
      }

      // The media type returns -1 when it has no message, and the text is then cleared.
      if (msgId == -1) {
        desc.setText(null);
      } else {
        if (mediaType.isDeviceOnly()) {
          desc.setText(msgId);
        } else {
          CharSequence msg = context.getText(msgId);
          CharSequence shopLink = context.getText(R.string.empty_category_shop_link);
          // The link only logs when clicked; updateDrawState keeps the default link drawing but
          // turns the underline off.
          ClickableSpan shopLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
              if (LibraryConstants.D_2)
                Log.d(TAG, "Clicked Shop link for " + mediaType);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
              super.updateDrawState(ds);
              ds.setUnderlineText(false);
            }
          };
          if (isSearch()) {
            TextAppearanceSpan searchStringSpan = new TextAppearanceSpan(context, R.style.search_string);
            // The styled search string and the shop link are passed to the template in that order.
            FormatUtils.setTextWithTemplateAndLinks(desc, msg, FormatUtils.createSpannable(searchFor, searchStringSpan), FormatUtils.createSpannable(shopLink, shopLinkSpan));
          } else {
            FormatUtils.setTextWithTemplateAndLinks(desc, msg, FormatUtils.createSpannable(shopLink, shopLinkSpan));
          }
        }
      }

      // INVISIBLE hides the button for device-only types, shelf item sets, videos and apps but
      // keeps its space in the layout.
      if (mediaType.isDeviceOnly() || mediaType == LibraryConstants.MediaType.SHELF_ITEM_SET || mediaType == LibraryConstants.MediaType.VIDEOS || mediaType == LibraryConstants.MediaType.APPS) {
        searchShopBtn.setVisibility(View.INVISIBLE);
      } else {
        searchShopBtn.setVisibility(View.VISIBLE);
        searchShopBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (LibraryConstants.D_2)
              Log.d(TAG, "Clicked Search Shop");
            handleShopLaunch();
          }
        });
      }

      return emptyView;
    }
    return convertView;
  }

  public void setSearchString(String searchFor) {
    if (LibraryConstants.D_2)
      Log.d(TAG, "Search string: '" + searchFor + "'");
    this.searchFor = searchFor;
    notifyDataSetChanged();
  }

  private boolean isSearch() {
    return mediaType == LibraryConstants.MediaType.SEARCH;
  }

  private void handleShopLaunch() {
    // The search string is passed along as stored, and the search flag tells LibraryUtils whether
    // it applies.
    LibraryUtils.launchShopFromLibraryCategory(context, allowShopAccess, isSearch(), searchFor, mediaType, isKidsProfile);
  }
}
