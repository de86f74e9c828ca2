/*
 * A lazily created singleton that shows a first-run tip view over the reader until it is
 * dismissed. A per-profile preferences file holds a flag: 0 or absent means the tip is still due,
 * and notifyOobeDone writes 1 and removes the view. onInit adds the view only while the flag is 0,
 * and updateHelpTipsOrientation removes and re-adds it so it is rebuilt for the new orientation.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.reader.lib.util.ReaderApplication;

public class HelpTips {

   private static final String TAG = HelpTips.class.getSimpleName();
   private SharedPreferences mTipBubblePreferences;
   private View mTipView;
   private static HelpTips sInstance;

   public static HelpTips getInstance() {
      if (sInstance == null) {
         sInstance = new HelpTips();
      }
      return sInstance;
   }

   public void onInit() {
      if (showTipBubble()) {
         addViewToActivity();
      }
   }

   public void updateHelpTipsOrientation() {
      removeViewFromActivity();
      onInit();
   }

   private HelpTips() {
   }

   private void addViewToActivity() {
      // The tip view receives this instance so it can call notifyOobeDone when the user finishes.
      mTipView = new ReaderOOBEView(ReaderApplication.getActivity(), this);
      ReaderApplication.getReaderMainViewIface().addView(mTipView);
   }

   private void removeViewFromActivity() {
      if (mTipView != null) {   
         ((ViewGroup) mTipView.getParent()).removeView(mTipView);
         mTipView = null;
      }
   }

   /**
    * The preferences file name includes the profile ID, so each profile sees the tip once; any
    * exception while reading is logged and treated as "don't show".
    */
   private boolean showTipBubble() {
      boolean result = false;

      try {
         if (mTipBubblePreferences == null) {
            mTipBubblePreferences = ReaderApplication.getActivity()
               .getSharedPreferences("VIRGIN_RUN_FILE" + ReaderApplication.getActivity().getProfileID(), Context.MODE_PRIVATE);
         }
         if (mTipBubblePreferences.getInt("VIRGIN_RUN_KEY", 0) == 0) {
            result = true;
         }
      } catch (Exception e) {
         Log.w(TAG, " showTipBubble: " + e.getMessage());
      }

      return result;
   }

   /**
    * Depends on showTipBubble having already loaded the preferences; commit writes synchronously
    * so the flag is stored before the view goes away.
    */
   protected void notifyOobeDone() {
      mTipBubblePreferences.edit().putInt("VIRGIN_RUN_KEY", 1).commit();
      removeViewFromActivity();
   }
}
