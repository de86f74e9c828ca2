/*
 * Builds the shop list screen in code as a vertical white column. From top to bottom it holds a
 * hidden header strip, a hidden gallery shelf, a button with a dropdown icon for choosing lists, a
 * hidden empty-state text, a hidden loading indicator and a list. The children carry fixed ids,
 * including the framework's list and empty ids, so other code can find them by id and switch their
 * visibility. Sizes and colors come from resources, and one font size is shared by the header
 * text, the button and the empty text.
 */
package bn.ereader.shop.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.views.SlidingTopView;

/**
 * View used for a shop list
 *
 */
public class ShopListView extends SlidingTopView
{
   /**
    * These two static params objects are shared by every instance, and the constructor changes
    * their height, width and margins each time it runs.
    */
   private static final LinearLayout.LayoutParams matchWidthParams =
         new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

   private static final LinearLayout.LayoutParams wrapParams =
         new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

   /** The font size for the shop list's fields */
   public int fontSize;

   // =============================================================================================
   // Construction
   // =============================================================================================
   /**
    * Client-callable constructure
    *
    * @param context
    *            the app's current context
    */
   public ShopListView(Context context)
   {
      // The second constructor argument is false only when getSizeType() returns 2.
      super(context, EReaderApp.getSizeType() != 2);
      fontSize = getResources().getDimensionPixelSize(R.dimen.shop_list_view_font_size);
      // Layout defaults
      final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

      // The class is itself the root LinearLayout, so all children are added to this view.
      final LinearLayout viewRoot = this;

      viewRoot.setLayoutParams(layoutParams);
      viewRoot.setOrientation(LinearLayout.VERTICAL);
      viewRoot.setBackgroundColor(Color.WHITE);

      LinearLayout subnav = new LinearLayout(context);
      subnav.setLayoutParams(matchWidthParams);
      subnav.setId(R.id.shop_subnav);
      // Starts hidden, as do the gallery, the empty text and the loading indicator.
      subnav.setVisibility(View.GONE);
      viewRoot.addView(subnav);

      TextView textView = new TextView(context);
      textView.setId(R.id.shop_subnav_tv);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      textView.setTextColor(getResources().getColor(R.color.shop_list_title));
      textView.setBackgroundColor(getResources().getColor(R.color.shop_header_background));
      // The header strip was given this same params object, so this header height applies to the
      // strip as well as to the text.
      matchWidthParams.height = getResources().getDimensionPixelSize(R.dimen.shop_gallery_header_height);
      textView.setLayoutParams(matchWidthParams);
      int xPadding = getResources().getDimensionPixelSize(R.dimen.shop_gallery_header_x_padding);
      textView.setPadding(xPadding, 0, 0, 0);
      // The left padding shifts the centered text slightly to the right.
      textView.setGravity(Gravity.CENTER);
      textView.setSingleLine(false);
      subnav.addView(textView);

      ShopGalleryShelfView gallery = new ShopGalleryShelfView(this, context);
      gallery.setId(R.id.gallery_shelf);
      gallery.setVisibility(View.GONE);
      viewRoot.addView(gallery);

      // nav button to show available lists
      Button listsBtn = new Button(context);
      listsBtn.setId(R.id.popular_lists_button);

      // The left and vertical margins and the height and width all come from resources.
      wrapParams.setMargins(
            getResources().getDimensionPixelSize(R.dimen.shop_lists_button_left_margin),
            getResources().getDimensionPixelSize(R.dimen.shop_lists_button_y_margin),
            0,
            getResources().getDimensionPixelSize(R.dimen.shop_lists_button_y_margin));
      wrapParams.height = getResources().getDimensionPixelSize(R.dimen.shop_lists_button_height);
      wrapParams.width = getResources().getDimensionPixelSize(R.dimen.shop_lists_window_width);
      listsBtn.setLayoutParams(wrapParams);
      listsBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      listsBtn.setSingleLine();
      listsBtn.setEllipsize(TextUtils.TruncateAt.END);
      listsBtn.setTextColor(getResources().getColor(R.color.shop_lists_button_text));
      listsBtn.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      listsBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.shop_white_button));
      // Places the dropdown icon at the right end of the button.
      listsBtn.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            getResources().getDrawable(R.drawable.icn_dropdown_carot_shop),
            null);
      listsBtn.setGravity(Gravity.LEFT);
      int paddingAll = getResources().getDimensionPixelSize(R.dimen.shop_lists_button_padding);
      listsBtn.setPadding(paddingAll, paddingAll, paddingAll, paddingAll);
      viewRoot.addView(listsBtn);

      TextView empty = new TextView(context);
      empty.setId(android.R.id.empty);
      empty.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      empty.setTextColor(Color.BLACK);
      // Reuses the header's horizontal padding value as the empty text's top gap.
      empty.setPadding(0, xPadding, 0, 0);
      empty.setVisibility(View.GONE);
      empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
      viewRoot.addView(empty);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout loadingProgress = (LinearLayout) inflater.inflate(R.layout.loading_progress, null);
      loadingProgress.setId(R.id.loading_progress);
      loadingProgress.setVisibility(View.GONE);
      viewRoot.addView(loadingProgress);

      ListView list = new ListView(context);
      list.setId(android.R.id.list);
      // A weight of 1.0 lets the list take whatever vertical space the other children leave.
      list.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
      list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
      list.setBackgroundColor(Color.WHITE);
      // Matches the white background so the list keeps a white backdrop while it scrolls.
      list.setCacheColorHint(Color.WHITE);
      list.setSelector(R.drawable.list_selector);
      list.setDividerHeight(2);
      list.setDivider(getResources().getDrawable(R.drawable.divider1x2));
      viewRoot.addView(list);
   }
}
