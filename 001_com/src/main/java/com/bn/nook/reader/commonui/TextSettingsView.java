/*
 * Builds the reader's text-settings panel and keeps it in step with a TextSettingsActionInterface.
 * init inflates the layout and wires the listeners, and initControls reads the current defaults
 * from that interface to mark the selected font, theme, size, margin, line spacing, justification
 * and publisher state. User picks flow through the send*HandlerMessage methods, which record the
 * choice in the m*Id fields and post a debounced Message to MessageHandler. Publisher mode and
 * device type decide which controls are visible. setTypefaces supplies the font list, and the
 * action context must be set before initControls runs.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextSettingsView extends RelativeLayout implements ReaderCommonUIConstants {
   private static final int THEME_BOX_HEIGHT = 130;
   private boolean isAlternateNightTheme;
   private boolean isPubSettingDisabled;
   boolean usePublisherSettings;
   private View mFontTitle;
   private View mThemeTitle;
   private MessageHandler mHandler;
   private String TAG = "TextSettingsView";
   /**
    * Shared by the send methods and replaced with a new Message on each send.
    */
   private Message mMessage;
   Context mContext;
   private DisplayMetrics mDisplayMetrics;
   Drawable mSelectedDrawable;
   private ToggleButton mPublisherToggle;
   private ToggleButton mJustificationToggle;
   private CompoundButton.OnCheckedChangeListener mPublisherToggleCheckedListener = new ProfileSwitchListener(this);
   private CompoundButton.OnCheckedChangeListener mJustificationToggleCheckedListener = new JustificationToggleListener(this);
   /**
    * Current selections, all starting at 1. mFontFamilyId holds a TypefaceInfo id and mBgId a
    * THEME_MAP key, while the size, spacing and margin fields hold zero-based indexes into their
    * view arrays.
    */
   int mFontFamilyId = 1;
   int mFontSizeId = 1;
   int mLineSpacingId = 1;
   int mMarginId = 1;
   int mBgId = 1;
   private TextView[] mThemesArray;
   TextView mDefaultTheme;
   FrameLayout mDefaultThemeLayout;
   ScrollView mThemeLayout;
   /**
    * Nine fixed font rows for the dropdown. setTypefaces and initFontStyleTextSettings index this
    * array by typeface position, so the typeface list may hold at most nine entries.
    */
   private TextView[] mTypefaceViews;
   TextView mDefaultFontView;
   FrameLayout mDefaultFontLayout;
   ScrollView mFontLayout;
   TextSettingsView$SelectableListAdapter mFontAdapter;
   ListView mFontList;
   /**
    * Null until setTypefaces runs; while it is null, initFontStyleTextSettings skips the font list
    * entirely.
    */
   List mTypefaces;
   TextSettingsView$SelectableListAdapter mThemeAdapter;
   ListView mThemeList;
   ImageView[] mLineSpaceArray;
   ImageView[] mMarginArray;
   View[] mFontSizeHolderArray;
   TextSettingsActionInterface mActionContext;

   public TextSettingsView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.mContext = context;
      this.init();
   }

   public TextSettingsView(Context context, boolean isAlternateNightTheme) {
      super(context);
      this.mContext = context;
      this.isAlternateNightTheme = isAlternateNightTheme;
      this.init();
   }

   public TextSettingsView(Context context) {
      super(context);
      this.mContext = context;
      this.init();
   }

   public TextSettingsView(TextSettingsActionInterface textSettingsActionInterface) {
      super(textSettingsActionInterface.getContext());
      this.mContext = textSettingsActionInterface.getContext();
      this.mActionContext = textSettingsActionInterface;
      this.init();
   }

   /**
    * Publisher mode on hides the font, theme and justification controls; off shows them. Both
    * dropdown scroll areas are set to GONE last, after setFontChangesEnabled may have made them
    * VISIBLE on device type 1, so the dropdowns start closed.
    */
   final void TogglePublisherSettings(boolean isChecked) {
      this.usePublisherSettings = isChecked;
      // setChecked fires mPublisherToggleCheckedListener when the state changes, if the listener
      // is attached.
      this.mPublisherToggle.setChecked(isChecked);
      if(isChecked) {
         // Gravity 19 is CENTER_VERTICAL|LEFT and 21 is CENTER_VERTICAL|RIGHT, so the toggle's
         // text sits left when checked and right when unchecked.
         this.mPublisherToggle.setGravity(19);
      } else {
         this.mPublisherToggle.setGravity(21);
      }

      this.setFontChangesEnabled(!isChecked);
      this.setJustificationEnabled(!isChecked);
      this.mThemeLayout.setVisibility(8);
      this.mFontLayout.setVisibility(8);
   }

   /**
    * Order matters here. The layout must be inflated before any findViewById, and the size,
    * spacing and margin arrays must be filled before initControls reads them.
    */
   private void init() {
      this.mDisplayMetrics = new DisplayMetrics();
      // The context must be an Activity; any other Context fails this cast.
      Display mDefaultDisplay = ((Activity)this.mContext).getWindowManager().getDefaultDisplay();
      mDefaultDisplay.getMetrics(this.mDisplayMetrics);
      this.mSelectedDrawable = this.mContext.getResources().getDrawable(R.drawable.check_blue_nav);
      this.mHandler = new MessageHandler(this, (byte) 0);
      this.mMessage = new Message();
      LayoutInflater mLayoutInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
      mLayoutInflater.inflate(R.layout.textsettings_view, this, true);
      // -2 is WRAP_CONTENT for both width and height.
      this.setLayoutParams(new LayoutParams(-2, -2));
      this.initTextSizeChangeActions();
      this.initLineSpaceChangeActions();
      this.initMarginSpaceChangeActions();
      this.mPublisherToggle = (ToggleButton)this.findViewById(R.id.toggle_pub_settings);
      this.mPublisherToggle.setOnCheckedChangeListener(this.mPublisherToggleCheckedListener);
      this.mPublisherToggle.setTypeface(TypefaceInfo.gillSansTypeFace);
      this.mJustificationToggle = (ToggleButton)this.findViewById(R.id.justification_toggle);
      this.mJustificationToggle.setOnCheckedChangeListener(this.mJustificationToggleCheckedListener);
      this.mJustificationToggle.setTypeface(TypefaceInfo.gillSansTypeFace);
      this.mFontTitle = this.findViewById(R.id.font_title);
      this.mFontList = (ListView)this.findViewById(R.id.font_list);
      // Choice mode 1 is single choice, so the adapter's getCheckedItemPosition names at most one
      // row.
      this.mFontList.setChoiceMode(1);
      this.mThemeTitle = this.findViewById(R.id.theme_title);
      this.mThemeList = (ListView)this.findViewById(R.id.theme_list);
      this.mThemeList.setChoiceMode(1);
      this.mThemeLayout = (ScrollView)this.findViewById(R.id.theme_layout);
      this.mDefaultThemeLayout = (FrameLayout)this.findViewById(R.id.default_theme_layout);
      this.mDefaultTheme = (TextView)this.findViewById(R.id.default_theme);
      // Sized from UI_THEME_MAP, but six slots are filled below, so that map needs at least six
      // entries.
      this.mThemesArray = new TextView[UI_THEME_MAP.size()];
      this.mThemesArray[0] = (TextView)this.findViewById(R.id.theme_1);
      this.mThemesArray[0].setOnClickListener(new ThemeOneClickListener(this));
      this.mThemesArray[1] = (TextView)this.findViewById(R.id.theme_2);
      // The alternate night colour for the second theme is applied here and again in
      // initThemeTextSettings.
      if(this.isAlternateNightTheme) {
         this.mThemesArray[1].setBackgroundResource(R.color.text_theme_night_alt);
      }

      this.mThemesArray[1].setOnClickListener(new ThemeTwoClickListener(this));
      this.mThemesArray[2] = (TextView)this.findViewById(R.id.theme_3);
      this.mThemesArray[2].setOnClickListener(new ThemeThreeClickListener(this));
      this.mThemesArray[3] = (TextView)this.findViewById(R.id.theme_4);
      this.mThemesArray[3].setOnClickListener(new ThemeFourClickListener(this));
      this.mThemesArray[4] = (TextView)this.findViewById(R.id.theme_5);
      this.mThemesArray[4].setOnClickListener(new ThemeFiveClickListener(this));
      this.mThemesArray[5] = (TextView)this.findViewById(R.id.theme_6);
      this.mThemesArray[5].setOnClickListener(new ThemeSixClickListener(this));
      this.mFontLayout = (ScrollView)this.findViewById(R.id.font_layout);
      this.mDefaultFontLayout = (FrameLayout)this.findViewById(R.id.default_font_layout);
      this.mDefaultFontView = (TextView)this.findViewById(R.id.default_font);
      this.mTypefaceViews = new TextView[9];
      this.mTypefaceViews[0] = (TextView)this.findViewById(R.id.font_1);
      this.mTypefaceViews[1] = (TextView)this.findViewById(R.id.font_2);
      this.mTypefaceViews[2] = (TextView)this.findViewById(R.id.font_3);
      this.mTypefaceViews[3] = (TextView)this.findViewById(R.id.font_4);
      this.mTypefaceViews[4] = (TextView)this.findViewById(R.id.font_5);
      this.mTypefaceViews[5] = (TextView)this.findViewById(R.id.font_6);
      this.mTypefaceViews[6] = (TextView)this.findViewById(R.id.font_7);
      this.mTypefaceViews[7] = (TextView)this.findViewById(R.id.font_8);
      this.mTypefaceViews[8] = (TextView)this.findViewById(R.id.font_9);
      // Both adapters start empty; initFontStyleTextSettings and initThemeTextSettings refill
      // them. mTypefaces is still null at this point, so setTypefaces passes the real list later.
      this.mFontAdapter = new TextSettingsView$SelectableListAdapter(this, this.mContext, R.layout.simple_listitem, R.id.simple_listitem_text, new LinkedList(), this.mFontList, (byte) 0);
      this.mFontAdapter.setTypefaces(this.mTypefaces);
      this.mFontList.setAdapter(this.mFontAdapter);
      this.mFontList.setOnItemClickListener(new FontItemClickListener(this));
      this.mThemeAdapter = new TextSettingsView$SelectableListAdapter(this, this.mContext, R.layout.simple_listitem, R.id.simple_listitem_text, new LinkedList(), this.mThemeList, (byte) 0);
      this.mThemeList.setAdapter(this.mThemeAdapter);
      this.mThemeList.setOnItemClickListener(new ThemeItemClickListener(this));
      // The dialog scroll view is optional in the layout; when it is present, both dropdown scroll
      // areas are registered with addIgnoredView.
      PartialScrollView dialog_scroll = (PartialScrollView)this.findViewById(R.id.dialog_scroll);
      if(dialog_scroll != null) {
         dialog_scroll.addIgnoredView(this.mFontLayout);
         dialog_scroll.addIgnoredView(this.mThemeLayout);
      }

      AccessibilityManager mAccessibilityManager = (AccessibilityManager)this.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
      // With accessibility enabled on API 16 or later, the dropdown headers get the accessible
      // click listeners; otherwise they get the plain ones.
      if(Build.VERSION.SDK_INT >= 16 && mAccessibilityManager.isEnabled()) {
         this.mDefaultTheme.setOnClickListener(new AccessibleDefaultThemeClickListener(this));
         this.mDefaultFontView.setOnClickListener(new AccessibleDefaultFontClickListener(this));
      } else {
         this.mDefaultTheme.setOnClickListener(new DefaultThemeClickListener(this));
         this.mDefaultFontView.setOnClickListener(new DefaultFontClickListener(this));
      }

      // Only the constructor taking a TextSettingsActionInterface sets mActionContext before this
      // point. With the other constructors, call setActionContext and then initControls.
      if(this.mActionContext != null) {
         this.initControls();
      }

   }

   /**
    * Clamps the stored index to the last holder, so an index of 8 with six holders selects holder
    * 5. The chosen holder is marked selected, and its content description gets the selected
    * prefix.
    */
   private void initFontSizeTextSettings() {
      int fontSize = this.mActionContext.getDefaultFontSizeIndex();
      fontSize = fontSize >= this.mFontSizeHolderArray.length?this.mFontSizeHolderArray.length - 1:fontSize;
      this.mFontSizeId = fontSize;
      View view = this.mFontSizeHolderArray[fontSize];
      view.setSelected(true);
      view.setContentDescription(this.getResources().getString(R.string.textsettings_cd_selected) + view.getContentDescription());
   }

   /**
    * Rebuilds the font adapter from mTypefaces in list order, so adapter position equals typeface
    * index, which SelectableListAdapter.getView relies on. The entry whose name equals the default
    * family becomes the header text, is checked in the list and sets mFontFamilyId to its id. A
    * null default family matches no entry.
    */
   private void initFontStyleTextSettings() {
      if(this.mTypefaces != null) {
         String fontFamilyName = this.mActionContext.getDefaultFontFamily();
         this.mFontAdapter.clear();
         this.resetFontStyleTextSettings();

         for(int index = 0; index < this.mTypefaces.size(); ++index) {
            TypefaceInfo typeface = (TypefaceInfo)this.mTypefaces.get(index);
            TextView textView = this.mTypefaceViews[index];
            if(fontFamilyName != null && fontFamilyName.equals(typeface.name)) {
               this.mFontFamilyId = typeface.id;
               this.mDefaultFontView.setText(typeface.name);
               this.mDefaultFontView.setContentDescription(this.getContext().getString(R.string.font_dropdown_menu) + ":" + typeface.name);

               // A font file that fails to load is only logged; the header and the row keep their
               // previous typeface.
               try {
                  Typeface createdTypeface = Typeface.createFromFile(typeface.path);
                  this.mDefaultFontView.setTypeface(createdTypeface);
                  textView.setTypeface(createdTypeface);
               } catch (Exception e) {
                  Log.w(TAG, "Unable to create current typeface from " + typeface.path);
               }

               textView.setText(typeface.name);
               this.mFontList.setItemChecked(index, true);
            } else {
               textView.setText(typeface.name);

               try {
                  textView.setTypeface(Typeface.createFromFile(typeface.path));
               } catch (Exception e) {
                  Log.w(TAG, "Unable to create non-current typeface from " + typeface.path);
               }

               textView.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
            }

            // Every typeface is added, including those whose rows setTypefaces hid because their
            // font failed to load.
            this.mFontAdapter.add(new TextSettingsView$SelectableListAdapter$NamedId(this.mFontAdapter, typeface.name, typeface.id));
         }
      }

   }

   /**
    * Three spacing views in index order; initLineSpacingTextSettings selects from them by the
    * index the action context returns.
    */
   private void initLineSpaceChangeActions() {
      this.mLineSpaceArray = new ImageView[3];
      this.mLineSpaceArray[0] = (ImageView)this.findViewById(R.id.linespace_1);
      this.mLineSpaceArray[0].setOnClickListener(new LineSpaceOneClickListener(this));
      this.mLineSpaceArray[1] = (ImageView)this.findViewById(R.id.linespace_2);
      this.mLineSpaceArray[1].setOnClickListener(new LineSpaceTwoClickListener(this));
      this.mLineSpaceArray[2] = (ImageView)this.findViewById(R.id.linespace_3);
      this.mLineSpaceArray[2].setOnClickListener(new LineSpaceThreeClickListener(this));
   }

   private void initMarginSpaceChangeActions() {
      this.mMarginArray = new ImageView[3];
      this.mMarginArray[0] = (ImageView)this.findViewById(R.id.margin_1);
      this.mMarginArray[0].setOnClickListener(new MarginOneClickListener(this));
      this.mMarginArray[1] = (ImageView)this.findViewById(R.id.margin_2);
      this.mMarginArray[1].setOnClickListener(new MarginTwoClickListener(this));
      this.mMarginArray[2] = (ImageView)this.findViewById(R.id.margin_3);
      this.mMarginArray[2].setOnClickListener(new MarginThreeClickListener(this));
   }

   /**
    * Six size holders, indexes 0 to 5. initFontSizeTextSettings selects by index into this array,
    * so the array order must match the order of the action context's size indexes.
    */
   private void initTextSizeChangeActions() {
      this.mFontSizeHolderArray = new View[6];
      this.mFontSizeHolderArray[0] = this.findViewById(R.id.font_size_1_holder);
      this.mFontSizeHolderArray[0].setOnClickListener(new FontSizeOneClickListener(this));
      this.mFontSizeHolderArray[1] = this.findViewById(R.id.font_size_2_holder);
      this.mFontSizeHolderArray[1].setOnClickListener(new FontSizeTwoClickListener(this));
      this.mFontSizeHolderArray[2] = this.findViewById(R.id.font_size_3_holder);
      this.mFontSizeHolderArray[2].setOnClickListener(new FontSizeThreeClickListener(this));
      this.mFontSizeHolderArray[3] = this.findViewById(R.id.font_size_4_holder);
      this.mFontSizeHolderArray[3].setOnClickListener(new FontSizeFourClickListener(this));
      this.mFontSizeHolderArray[4] = this.findViewById(R.id.font_size_5_holder);
      this.mFontSizeHolderArray[4].setOnClickListener(new FontSizeFiveClickListener(this));
      this.mFontSizeHolderArray[5] = this.findViewById(R.id.font_size_6_holder);
      this.mFontSizeHolderArray[5].setOnClickListener(new FontSizeSixClickListener(this));
   }

   /**
    * Matches themes by comparing each label string with the default theme's label rather than
    * comparing keys. Themes sharing a label are all marked, and mBgId ends at the last match. Key
    * k maps to mThemesArray[k-1] and list row k-1, which lines up only when THEME_MAP iterates its
    * keys in ascending order from 1.
    */
   private void initThemeTextSettings() {
      int defaultTheme = this.mActionContext.getDefaultTheme();
      String selectedName = this.mContext.getResources().getString(((ReaderCommonUIConstants.Theme)THEME_MAP.get(Integer.valueOf(defaultTheme))).labelR);
      this.mThemeAdapter.clear();
      this.resetThemeTextSettings();

      for(Map.Entry entry : (Set<Map.Entry>)THEME_MAP.entrySet()) {
         Integer theme = (Integer)entry.getKey();
         String name = this.mContext.getResources().getString(((ReaderCommonUIConstants.Theme)entry.getValue()).labelR);
         if(name != null && name.equals(selectedName)) {
            // For a default theme of 2, mBgId becomes 2, mThemesArray[1] shows the check drawable,
            // list row 1 is checked and the header takes theme 2's colours.
            this.mBgId = theme.intValue();
            this.mThemesArray[theme.intValue() - 1].setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, this.mSelectedDrawable, (Drawable)null);
            if(theme.intValue() - 1 == 1 && this.isAlternateNightTheme) {
               this.mThemesArray[1].setBackgroundResource(R.color.text_theme_night_alt);
            }

            this.mDefaultTheme.setText(name);
            this.mDefaultTheme.setContentDescription(this.getContext().getString(R.string.theme_dropdown_menu) + ":" + name);
            this.setBGColorToDefaultTheme(theme.intValue());
            this.mThemeList.setItemChecked(theme.intValue() - 1, true);
         } else {
            this.mThemesArray[theme.intValue() - 1].setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
         }

         this.mThemeAdapter.add(new TextSettingsView$SelectableListAdapter$NamedId(this.mThemeAdapter, name, theme.intValue()));
      }

   }

   /**
    * Requires mActionContext, since each step reads its default from it; invalidate then requests
    * a redraw.
    */
   private void initViews() {
      this.initFontSizeTextSettings();
      this.initMarginSizeTextSettings();
      this.initLineSpacingTextSettings();
      this.initJustification();
      this.initPublisherSettings();
      this.invalidate();
   }

   /**
    * The reset methods clear selection marks only. They leave the m*Id fields and the content
    * descriptions as they are, and they skip null slots.
    */
   private void resetFontSizeTextSettings() {
      View[] views;
      int count = (views = this.mFontSizeHolderArray).length;

      for(int index = 0; index < count; ++index) {
         View view = views[index];
         if(view != null) {
            view.setSelected(false);
         }
      }

   }

   /**
    * Clears the check drawables from all nine font rows, hidden ones included.
    */
   private void resetFontStyleTextSettings() {
      TextView[] textViews;
      int count = (textViews = this.mTypefaceViews).length;

      for(int index = 0; index < count; ++index) {
         TextView textView = textViews[index];
         if(textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
         }
      }

   }

   private void resetLineSpaceTextSettings() {
      ImageView[] views;
      int count = (views = this.mLineSpaceArray).length;

      for(int index = 0; index < count; ++index) {
         ImageView view = views[index];
         if(view != null) {
            view.setSelected(false);
         }
      }

   }

   private void resetMarginTextSettings() {
      ImageView[] views;
      int count = (views = this.mMarginArray).length;

      for(int index = 0; index < count; ++index) {
         ImageView view = views[index];
         if(view != null) {
            view.setSelected(false);
         }
      }

   }

   private void resetThemeTextSettings() {
      TextView[] views;
      int count = (views = this.mThemesArray).length;

      for(int index = 0; index < count; ++index) {
         TextView view = views[index];
         if(view != null) {
            view.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
         }
      }

   }

   /**
    * Debounced send: a pending message with the same what code is removed, and a new one is posted
    * 300 ms later. Taps closer together than that deliver only the last value, so choosing font 2
    * then font 4 within 300 ms delivers only 4. The id field is updated at once, before the
    * handler sees the message.
    */
   final void sendFontChangeHandlerMessage(int fontFamilyId) {
      this.resetFontStyleTextSettings();
      // A fresh Message is built because the previous one may still be queued or may have been
      // recycled by removeMessages.
      this.mMessage = new Message();
      this.mMessage.arg1 = fontFamilyId;
      this.mFontFamilyId = fontFamilyId;
      this.mMessage.what = 101;
      this.mHandler.removeMessages(101);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Same debounce as the font message; arg1 carries 1 or 0, and no field here records the value.
    */
   final void sendJustificationChangeHandlerMessage(boolean justified) {
      this.mMessage = new Message();
      this.mMessage.arg1 = justified?1:0;
      this.mMessage.what = 108;
      this.mHandler.removeMessages(108);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Clears the spacing marks, stores the index and posts with the same 300 ms debounce.
    */
   final void sendLineSpaceChangeHandlerMessage(int lineSpacingId) {
      this.resetLineSpaceTextSettings();
      this.mMessage = new Message();
      this.mMessage.arg1 = lineSpacingId;
      this.mLineSpacingId = lineSpacingId;
      this.mMessage.what = 104;
      this.mHandler.removeMessages(104);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Clears the margin marks, stores the index and posts with the same 300 ms debounce.
    */
   final void sendMarginChangeHandlerMessage(int marginId) {
      this.resetMarginTextSettings();
      this.mMessage = new Message();
      this.mMessage.arg1 = marginId;
      this.mMarginId = marginId;
      this.mMessage.what = 105;
      this.mHandler.removeMessages(105);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Empty message with no argument; the debounce still collapses repeated requests into one.
    */
   final void sendRestoreAppSettingsHandlerMessage() {
      this.mHandler.removeMessages(107);
      this.mHandler.sendEmptyMessageDelayed(107, 300L);
   }

   final void sendSetBookDefaultsHandlerMessage() {
      this.mHandler.removeMessages(106);
      this.mHandler.sendEmptyMessageDelayed(106, 300L);
   }

   /**
    * Clears the size marks, stores the index and posts with the same 300 ms debounce.
    */
   final void sendTextSizeChangeHandlerMessage(int fontSizeId) {
      this.resetFontSizeTextSettings();
      this.mMessage = new Message();
      this.mMessage.arg1 = fontSizeId;
      this.mFontSizeId = fontSizeId;
      this.mMessage.what = 103;
      this.mHandler.removeMessages(103);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Clears the theme check drawables and stores the theme key in mBgId before posting.
    */
   final void sendThemeChangeHandlerMessage(int themeId) {
      this.resetThemeTextSettings();
      this.mMessage = new Message();
      this.mMessage.arg1 = themeId;
      this.mBgId = themeId;
      this.mMessage.what = 102;
      this.mHandler.removeMessages(102);
      this.mHandler.sendMessageDelayed(this.mMessage, 300L);
   }

   /**
    * Colours the theme header to preview theme keys 1 to 6. -16777216 is opaque black text and -1
    * is white text, which only keys 2 and 5 use. Any other key leaves the header as it was.
    */
   final void setBGColorToDefaultTheme(int caseValue) {
      switch(caseValue) {
      case 1:
         this.mDefaultTheme.setTextColor(-16777216);
         this.mDefaultTheme.setBackgroundResource(R.color.text_theme_normal);
         break;
      case 2:
         this.mDefaultTheme.setTextColor(-1);
         this.mDefaultTheme.setBackgroundResource(this.isAlternateNightTheme?R.color.text_theme_night_alt:R.color.text_theme_night);
         break;
      case 3:
         this.mDefaultTheme.setTextColor(-16777216);
         this.mDefaultTheme.setBackgroundResource(R.color.text_theme_sephia);
         break;
      case 4:
         this.mDefaultTheme.setTextColor(-16777216);
         this.mDefaultTheme.setBackgroundResource(R.color.text_theme_butter);
         break;
      case 5:
         this.mDefaultTheme.setTextColor(-1);
         this.mDefaultTheme.setBackgroundResource(R.color.text_theme_mocha);
         break;
      case 6:
         this.mDefaultTheme.setTextColor(-16777216);
         this.mDefaultTheme.setBackgroundResource(R.color.text_theme_gray);
      }

   }

   /**
    * Sets isPubSettingDisabled, which resetTextSettingsView reads to keep the font and
    * justification controls hidden.
    */
   public void hidePublisherSettings() {
      this.setPublisherSettingsEnabled(false);
   }

   /**
    * Fills both adapters before initViews runs; mActionContext must already be set.
    */
   public void initControls() {
      this.initFontStyleTextSettings();
      this.initThemeTextSettings();
      this.initViews();
   }

   /**
    * The listener is detached around setChecked, so applying the stored value does not fire
    * mJustificationToggleCheckedListener.
    */
   public void initJustification() {
      this.mJustificationToggle.setOnCheckedChangeListener(null);
      boolean justification = this.mActionContext.getDefaultJustification();
      this.mJustificationToggle.setChecked(justification);
      if(justification) {
         this.mJustificationToggle.setGravity(19);
      } else {
         this.mJustificationToggle.setGravity(21);
      }

      this.mJustificationToggle.setOnCheckedChangeListener(this.mJustificationToggleCheckedListener);
   }

   /**
    * Same clamp as font size: an index of 5 with three spacing views selects index 2.
    */
   public void initLineSpacingTextSettings() {
      int lineSpaceId = this.mActionContext.getDefaultLineSpacingIndex();
      lineSpaceId = lineSpaceId >= this.mLineSpaceArray.length?this.mLineSpaceArray.length - 1:lineSpaceId;
      this.mLineSpacingId = lineSpaceId;
      ImageView view = this.mLineSpaceArray[lineSpaceId];
      view.setSelected(true);
      view.setContentDescription(this.getResources().getString(R.string.textsettings_cd_selected) + view.getContentDescription());
   }

   /**
    * The margin index is clamped from above to the last of the three margin views.
    */
   public void initMarginSizeTextSettings() {
      int marginId = this.mActionContext.getDefaultMarginIndex();
      marginId = marginId >= this.mMarginArray.length?this.mMarginArray.length - 1:marginId;
      this.mMarginId = marginId;
      ImageView view = this.mMarginArray[marginId];
      view.setSelected(true);
      view.setContentDescription(this.getResources().getString(R.string.textsettings_cd_selected) + view.getContentDescription());
   }

   /**
    * Detaching the listener keeps TogglePublisherSettings from firing it while the stored flag is
    * applied; the listener is reattached only after the dependent controls are updated.
    */
   public void initPublisherSettings() {
      this.mPublisherToggle.setOnCheckedChangeListener(null);
      this.usePublisherSettings = this.mActionContext.getDefaultPublisherSettings();
      this.TogglePublisherSettings(this.usePublisherSettings);
      this.mPublisherToggle.setOnCheckedChangeListener(this.mPublisherToggleCheckedListener);
   }

   /**
    * Each row is hidden only when the layout contains it; rows not found are ignored.
    */
   public void makeSomeDRPSettingsInvisible() {
      View personalSettingsHolder = this.findViewById(R.id.text_pub_settings_layout);
      if(personalSettingsHolder != null) {
         personalSettingsHolder.setVisibility(8);
      }

      personalSettingsHolder = this.findViewById(R.id.text_justification_layout);
      if(personalSettingsHolder != null) {
         personalSettingsHolder.setVisibility(8);
      }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   /**
    * Reapplies publisher mode. When setPublisherSettingsEnabled(false) has disabled publisher
    * settings, this passes true, so the font, theme and justification controls stay hidden, and
    * usePublisherSettings becomes true as a side effect.
    */
   public void resetTextSettingsView() {
      this.TogglePublisherSettings(this.usePublisherSettings || this.isPubSettingDisabled);
   }

   public void setActionContext(TextSettingsActionInterface context) {
      this.mActionContext = context;
   }

   /**
    * Device type 1 from Utils uses the dropdown headers and scroll areas; any other type uses the
    * titled lists. Visibility 0 is VISIBLE and 8 is GONE.
    */
   public void setFontChangesEnabled(boolean enabled) {
      if(Utils.getDeviceType(this.mContext) == 1) {
         this.mDefaultTheme.setEnabled(enabled);
         this.mDefaultThemeLayout.setVisibility(enabled?0:8);
         this.mDefaultTheme.setVisibility(enabled?0:8);
         this.mThemeLayout.setEnabled(enabled);
         this.mThemeLayout.setVisibility(enabled?0:8);
         this.mDefaultFontView.setEnabled(enabled);
         this.mDefaultFontLayout.setVisibility(enabled?0:8);
         this.mDefaultFontView.setVisibility(enabled?0:8);
         this.mFontLayout.setEnabled(enabled);
         this.mFontLayout.setVisibility(enabled?0:8);
      } else {
         this.mFontTitle.setVisibility(enabled?0:8);
         this.mFontList.setVisibility(enabled?0:8);
         this.mThemeTitle.setVisibility(enabled?0:8);
         this.mThemeList.setVisibility(enabled?0:8);
      }

   }

   /**
    * The label is hidden together with the toggle.
    */
   public void setJustificationEnabled(boolean enabled) {
      this.mJustificationToggle.setEnabled(enabled);
      this.mJustificationToggle.setVisibility(enabled?0:8);
      this.findViewById(R.id.justification_lable).setVisibility(enabled?0:8);
   }

   /**
    * isPubSettingDisabled keeps the disabled state for resetTextSettingsView; disabling also hides
    * the font, theme and justification controls.
    */
   public void setPublisherSettingsEnabled(boolean enabled) {
      this.isPubSettingDisabled = !enabled;
      this.mPublisherToggle.setEnabled(enabled);
      this.setFontChangesEnabled(enabled);
      this.setJustificationEnabled(enabled);
   }

   /**
    * Swaps drawables and backgrounds from the style object; every id used here must exist in the
    * inflated layout. Padding values are in pixels.
    */
   public void setStyle(ITextSettingsViewStyle textSettingsViewStyle) {
      ((ImageView)this.findViewById(R.id.font_size_1)).setImageResource(textSettingsViewStyle.getFontSize1ImageResourceId());
      ((ImageView)this.findViewById(R.id.font_size_2)).setImageResource(textSettingsViewStyle.getFontSize2ImageResourceId());
      ((ImageView)this.findViewById(R.id.font_size_3)).setImageResource(textSettingsViewStyle.getFontSize3ImageResourceId());
      ((ImageView)this.findViewById(R.id.font_size_4)).setImageResource(textSettingsViewStyle.getFontSize4ImageResourceId());
      ((ImageView)this.findViewById(R.id.font_size_5)).setImageResource(textSettingsViewStyle.getFontSize5ImageResourceId());
      ((ImageView)this.findViewById(R.id.font_size_6)).setImageResource(textSettingsViewStyle.getFontSize6ImageResourceId());
      ((ImageView)this.findViewById(R.id.linespace_1)).setImageResource(textSettingsViewStyle.getLineSpace1ImageResourceId());
      ((ImageView)this.findViewById(R.id.linespace_2)).setImageResource(textSettingsViewStyle.getLineSpace2ImageResourceId());
      ((ImageView)this.findViewById(R.id.linespace_3)).setImageResource(textSettingsViewStyle.getLineSpace3ImageResourceId());
      ((ImageView)this.findViewById(R.id.margin_1)).setImageResource(textSettingsViewStyle.getMargin1ImageResourceId());
      ((ImageView)this.findViewById(R.id.margin_2)).setImageResource(textSettingsViewStyle.getMargin2ImageResourceId());
      ((ImageView)this.findViewById(R.id.margin_3)).setImageResource(textSettingsViewStyle.getMargin3ImageResourceId());
      this.findViewById(R.id.toggle_pub_settings).setBackgroundResource(textSettingsViewStyle.getToggleBackgroundResourceId());
      this.findViewById(R.id.justification_toggle).setBackgroundResource(textSettingsViewStyle.getToggleBackgroundResourceId());
      this.mDefaultFontLayout.setBackgroundResource(textSettingsViewStyle.getTextFieldReadonlyBackgroundResourceId());
      // Header padding is 5 px on every side; the list rows below use 20 px left and 10 px right.
      this.mDefaultFontLayout.setPadding(5, 5, 5, 5);
      View view = this.findViewById(R.id.default_font);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      this.findViewById(R.id.font_layout).setBackgroundResource(textSettingsViewStyle.getTextFieldReadonlyBackgroundResourceId());
      this.mDefaultThemeLayout.setBackgroundResource(textSettingsViewStyle.getTextFieldReadonlyBackgroundResourceId());
      this.findViewById(R.id.theme_layout).setBackgroundResource(textSettingsViewStyle.getTextFieldReadonlyBackgroundResourceId());
      view = this.findViewById(R.id.font_1);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_2);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_3);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_4);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_5);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_6);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_7);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_8);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
      view = this.findViewById(R.id.font_9);
      view.setBackgroundResource(textSettingsViewStyle.getListItemBackgroundResourceId());
      view.setPadding(20, 0, 10, 0);
   }

   /**
    * Fills the nine font rows. Each row with a typeface is shown, labelled and loaded from its
    * font file. A row whose font fails to load, or with no typeface, is hidden with a null tag.
    * The list must be non-null and hold at most nine entries, because initFontStyleTextSettings
    * indexes the rows for every entry. mActionContext must also be set, as that call reads the
    * default family.
    */
   public void setTypefaces(List typefaces) {
      this.mTypefaces = typefaces;
      this.mFontAdapter.setTypefaces(this.mTypefaces);

      for(int index = 0; index < this.mTypefaceViews.length; ++index) {
         TextView textView = this.mTypefaceViews[index];
         if(index < typefaces.size()) {
            TypefaceInfo typeface = (TypefaceInfo)typefaces.get(index);
            textView.setVisibility(0);
            textView.setText(typeface.name);
            boolean loadedTypeface = false;

            try {
               textView.setTypeface(Typeface.createFromFile(typeface.path));
               loadedTypeface = true;
            } catch (RuntimeException e) {
               // a font that cannot be loaded is hidden below
            }

            if(loadedTypeface) {
               // The TypefaceInfo tag is set on each shown row alongside its
               // TypefaceClickListener.
               textView.setTag(typeface);
               textView.setOnClickListener(new TypefaceClickListener(this));
            } else {
               textView.setVisibility(8);
               textView.setTag((Object)null);
            }
         } else {
            textView.setVisibility(8);
            textView.setTag((Object)null);
         }
      }

      // Refills the font adapter and the selection from the new list.
      this.initFontStyleTextSettings();
   }
}
