/*
 * Builds a purchase control for a video product from two views side by side: a VideoPurchaseButton
 * that takes the spare width and a narrow button that opens a pop-over list of purchase options.
 * setPurchaseOption keeps only the options of one purchase type and loads them into the list
 * through PurchaseOptionAdapter. It then picks an HD or SD entry and sets the purchase button's
 * minimum width. Picking a list row pushes that option into the purchase button and then passes
 * the click on to the caller's listener. The purchase button's confirm-flow callbacks hide the
 * choice button and are passed on with the HD flag, and disableConfirmState reverses that.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.gpb.productinfo.v2.ProductInfo.PurchaseOption;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.PopOver;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.lorvoro.app.lib.R;
import com.lorvoro.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoPurchaseOptionDropDown extends LinearLayout {
   private PopOver mDropDownWindow;
   private ListView mListViewContentsWindow;
   private Button mCurrentChoiceButton;
   private AdapterView.OnItemClickListener mClickListener;
   private VideoPurchaseButton mVideoPurchaseButton;
   
   /**
    * Set in setPurchaseOption; disableConfirmState applies it again after the confirm flow ends.
    */
   private int mVideoPurchaseButtonInitialWidth;

   private Context mContext;
   private Product mProduct;
   private boolean mGreenStyle;
   private int mPurchaseType;
   private long mCurrentProfile;
   private long[] mEntitledProfileIds;
   /**
    * Set in setPurchaseOption: true when the filtered list holds a resolution-type-2 option. It is
    * passed along in both purchase-flow callbacks.
    */
   private boolean hdAvailable;
   private OnPurchaseFlowChangedListener mListener;

   public VideoPurchaseOptionDropDown(Context context, Product product, boolean green) {
      super(context);
      mContext = context;
      setGravity(Gravity.CENTER);
      mProduct = product;
      mGreenStyle = green;
      mVideoPurchaseButton = new VideoPurchaseButton(context, product, mGreenStyle);
      addView(mVideoPurchaseButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
      // The profile fields still hold their defaults here (0 and null); setProfileInfo passes the
      // real values later.
      mVideoPurchaseButton.setProfileInfo(mCurrentProfile, mEntitledProfileIds);

      mCurrentChoiceButton = new Button(context);
      mCurrentChoiceButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      mCurrentChoiceButton.setBackgroundResource(mGreenStyle ? R.drawable.bn_btn_green_dropdown_right
               : R.drawable.bn_btn_white_dropdown_right);
      // The choice button wraps its content, and the purchase button's zero width with weight 1
      // lets it fill the rest of the row.
      addView(mCurrentChoiceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

      mListViewContentsWindow = new ListView(getContext());
      // Single choice mode is what getCheckedItemPosition and setItemChecked rely on to track the
      // current option.
      mListViewContentsWindow.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      mDropDownWindow = PopOver.createVerticalPopOver(getContext(), PopOver.Type.MAIN);
      mDropDownWindow.setContentView(mListViewContentsWindow);
      mDropDownWindow.setFocusable(true);

      mCurrentChoiceButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The pop-over has no width before its first show, so the list is sized to span both
            // buttons; after that the width it already has is kept.
            if (mDropDownWindow.getWidth() <= 0) {
               /* +4 for the side */
               final int width = mVideoPurchaseButton.getWidth() + mCurrentChoiceButton.getWidth() + 4;
               // no width of the popup yet, set it to the combined width
               // of both buttons
               mListViewContentsWindow.getLayoutParams().width = width;
            }

            // Scrolls the list so the checked option is in view when it opens; -1 means nothing is
            // checked and is skipped.
            int position = mListViewContentsWindow.getCheckedItemPosition(); 
            if (position >= 0) {
                mListViewContentsWindow.setSelection(position);
            }
            mDropDownWindow.show(v);
         }
      });

      mVideoPurchaseButton.setOnPurchaseFlowChangedListener(new VideoPurchaseButton.OnPurchaseFlowChangedListener() {
         @Override
         public void onSwitchToConfirm(String ean, int resolution) {
            // Once the purchase button enters the confirm flow the option list button is hidden,
            // so the choice can't change until disableConfirmState shows it again.
            mCurrentChoiceButton.setVisibility(GONE);
            if (mListener != null)
               mListener.onSwitchToConfirm(ean, resolution, hdAvailable);
            
         }

         @Override
         public void onConfirmButtonClicked(String ean, int resolution) {
            mCurrentChoiceButton.setVisibility(GONE);
            if (mListener != null)
               mListener.onConfirmButtonClicked(ean, resolution, hdAvailable);
            
         }
            
      });

      mListViewContentsWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Picking a row first cancels any pending confirmation and refreshes the button, so
            // the new option is shown in the normal state.
            mDropDownWindow.dismiss();
            AbstractPurchaseButton.disableConfirmState();
            mVideoPurchaseButton.updateButtonState();
            // getItemAtPosition returns null for an out-of-range position, hence the check.
            Object itemChosen = parent.getItemAtPosition(position);
            if (itemChosen != null) {
               PurchaseOption purchaseOption = (PurchaseOption) itemChosen;
               mVideoPurchaseButton.setPurchaseOption(purchaseOption);
            }

            // The caller's listener runs after the purchase button already shows the new option.
            if (mClickListener != null)
               mClickListener.onItemClick(parent, view, position, id);
         }
      });
   }

   /**
    * Each SD (resolution 1) or HD (resolution 2) match records its index in the filtered list, so
    * the last such match wins. Example: a filtered list of [SD, HD] gives SD index 0 and HD index
    * 1, and its two entries make the purchase button non-single-choice.
    */
   public void setPurchaseOption(List<PurchaseOption> purchaseOptionList, int purchaseType) {
      mPurchaseType = purchaseType;
      List<PurchaseOption> filteredList = new ArrayList<PurchaseOption>();
      int highestDefinitionSDLocation = -1;
      int highestDefinitionHDLocation = -1;
      for (PurchaseOption po : purchaseOptionList) {
         if (po.getPurchaseType() == purchaseType) {
            // resolution type 1 is SD
            if (po.getResolutionType() == 1)
               highestDefinitionSDLocation = filteredList.size();

            // resolution type 2 is HD
            if (po.getResolutionType() == 2)
               highestDefinitionHDLocation = filteredList.size();

            filteredList.add(po);
         }
      }

      mVideoPurchaseButton.setSingleChoice(filteredList.size() > 1 ? false : true);
      // setAdapter may already check an item (the previous index or the first one). The choice
      // below overrides it when the wanted index exists; an index of -1 makes setChosenItem change
      // nothing, leaving setAdapter's pick.
      setAdapter(new PurchaseOptionAdapter(mContext, filteredList, false, mProduct.getIsSeason()));
      
      // false when there is no HD option
      hdAvailable = (highestDefinitionHDLocation > -1) ? true : false;

      /* prefer HD when available and the device has the feature */
      if(hdAvailable && NookApplication.hasFeature(16))
          setChosenItem(highestDefinitionHDLocation);
      else 
          setChosenItem(highestDefinitionSDLocation);

      // widest option text plus the button padding from resources
      mVideoPurchaseButtonInitialWidth = ViewUtils.getWidestView(mContext, new PurchaseOptionAdapter(mContext, filteredList, false, mProduct.getIsSeason())) 
              + getResources().getDimensionPixelSize(R.dimen.video_purchase_button_pad);
      
      // The widest row text plus padding becomes the button's minimum width, so switching options
      // doesn't resize it; disableConfirmState reapplies the stored value.
      mVideoPurchaseButton.setMinWidth(mVideoPurchaseButtonInitialWidth);
      
   }

   private void setAdapter(ListAdapter adapter) {
      // The checked position is read before the adapter is replaced, because ListView clears its
      // checked items when it gets a new adapter.
      int checkedItemPos = mListViewContentsWindow.getCheckedItemPosition();
      long checkedItemId = checkedItemPos >= 0 ? mListViewContentsWindow.getItemIdAtPosition(checkedItemPos) : 0;
      /* reset the listview */
      mListViewContentsWindow.setAdapter(adapter);
      if (adapter == null) {
         mCurrentChoiceButton.setText("");
      } else {
         // Ids equal positions, so the old checked index is rechecked in the new list. If the new
         // list is shorter, nothing is checked. With no earlier check, the first item, if any, is chosen.
         if (checkedItemPos >= 0)
            setChosenItemId(checkedItemId);
         else if (adapter.getCount() > 0)
            setChosenItem(0);

         // With zero or one option there is nothing to choose, so the choice button is hidden.
         // Only disableConfirmState makes it visible again, and only for more than one option.
         if (adapter.getCount() <= 1) mCurrentChoiceButton.setVisibility(GONE);

      }
   }

   public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
      mClickListener = listener;
   }

   public void setChosenItem(int position) {
      // Out-of-range positions, including -1, yield null here and change nothing.
      Object temp = mListViewContentsWindow.getItemAtPosition(position);
      if (temp != null) {
         PurchaseOption purchaseOption = (PurchaseOption) temp;
         mVideoPurchaseButton.setPurchaseOption(purchaseOption);
         mListViewContentsWindow.setItemChecked(position, true);
      }
   }

   /**
    * Scans every row and selects those whose id matches. With PurchaseOptionAdapter ids equal
    * positions, so at most one row matches, and an id past the end selects nothing.
    */
   public void setChosenItemId(long chosenItemId) {
      ListAdapter adapter = mListViewContentsWindow.getAdapter();
      if (adapter != null) {
         int count = adapter.getCount();
         for (int i = 0; i < count; i++) {
            long id = adapter.getItemId(i);
            if (chosenItemId == id) {
               setChosenItem(i);
            }
         }
      }
   }

   public void setProfileInfo(long currentProfile, long[] entitledProfiles) {
      this.mCurrentProfile = currentProfile;
      this.mEntitledProfileIds = entitledProfiles;
      // Stores the profile data and passes it straight to the purchase button.
      mVideoPurchaseButton.setProfileInfo(mCurrentProfile, mEntitledProfileIds);
   }

   /**
    * Row texts are built once in the constructor from the options and the confirm and season
    * flags, so getView only binds a cached string.
    */
   private static class PurchaseOptionAdapter extends BaseAdapter {
      LayoutInflater inflater;
      List<PurchaseOption> purchaseOptions;
      // Texts shown in the textviews
      List<String> items;
      Context context;

      public PurchaseOptionAdapter(Context context, List<PurchaseOption> purchaseOptions, boolean isOnConfirm, boolean isSeason) {
         inflater = LayoutInflater.from(context);
         this.context = context;
         this.purchaseOptions = purchaseOptions;
         this.items = new ArrayList<String>(purchaseOptions.size());
         for (PurchaseOption po : purchaseOptions) {
            items.add(VideoPurchaseButton.getPurchaseText(context, po, isOnConfirm, isSeason));
         }
      }

      @Override
      public int getCount() {
         return purchaseOptions.size();
      }

      @Override
      public PurchaseOption getItem(int position) {
         return purchaseOptions.get(position);
      }

      @Override
      public long getItemId(int position) {
         // the position is used as id
         return position;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         final TextView tv;
         // Reuses the row view the list hands back instead of inflating a new one.
         if (null == convertView) {
            tv = (TextView) inflater.inflate(R.layout.simple_dropdowntextview_list_item, parent, false);
         } else {
            tv = (TextView) convertView;
         }

         tv.setText(items.get(position));

         return tv;
      }
   }

   /**
    * Acts only while the purchase button is confirming. It leaves that state and refreshes the
    * button, shows the choice button again if there is more than one option, and restores the
    * minimum width.
    */
   public void disableConfirmState() {
      if (mVideoPurchaseButton != null && mVideoPurchaseButton.isOnConfirm()) {
         mVideoPurchaseButton.setConfirmState(false).updateButtonState();
         ListAdapter adapter = mListViewContentsWindow.getAdapter();
         if (adapter != null && adapter.getCount() > 1) mCurrentChoiceButton.setVisibility(VISIBLE);

         // restore the initial width of the purchase button
         mVideoPurchaseButton.setMinWidth(mVideoPurchaseButtonInitialWidth);
      }

   }

   public boolean isOnConfirm(){
       return mVideoPurchaseButton.isOnConfirm();
   }
   
   public void setOnPurchaseFlowChangedListener(OnPurchaseFlowChangedListener listener) {
      this.mListener = listener;
   }

   /**
    * Both callbacks carry the option's ean and resolution plus hdAvailable, which tells whether
    * the filtered list held an HD option.
    */
   public interface OnPurchaseFlowChangedListener {
      public void onSwitchToConfirm(String ean, int resolution, boolean containsOtherVideoResoultion);

      public void onConfirmButtonClicked(String ean, int resolution, boolean containsOtherVideoResoultion);

   }

   @Override
   public void setEnabled(boolean enabled) {
      // The enabled state also goes to both child buttons, so neither purchasing nor opening the
      // list works while disabled.
      super.setEnabled(enabled);
      mVideoPurchaseButton.setEnabled(enabled);
      mCurrentChoiceButton.setEnabled(enabled);
   }
}
