/*
 * A FrameLayout panel for choosing an ebook's reading settings: background theme, typeface, font
 * size, line spacing and margin. The constructors run init, which inflates the layout, caches the
 * option views in arrays and attaches a click listener to each. Once setActionContext has supplied
 * the action context, initControls and setTypefaces read its current values and mark the matching
 * views selected. Each click goes through a send*HandlerMessage method, which ignores an unchanged
 * id, clears the sibling views, stores the new id and posts a Message to UiHandler. UiHandler then
 * forwards the id to the matching setter on the action context.
 */
package com.bn.nook.drpcommon.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.lorvoro.styleutils.NookStyle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ------------ TextSettingsView.java---------------------
 *
 * The class TextSettingsView defines the handlers for the text settings like
 * font family, font size, background theme of the text of a ebook etc.
 *
 *
 */

public class TextSettingsView extends FrameLayout implements View.OnClickListener {

 /**
  * The current theme id. It is 1-based, matches a BGCOLOR_MAP key, and equals the index in
  * mThemesArray plus one. It stays 1 until initThemeTextSettings or a click changes it.
  */
 private int mBgId = 1;

 /**
  * Holds a TypefaceInfo id, not a slot position, because both initFontStyleTextSettings and the
  * font click listener copy typeface.getId().
  */
 private int mFontFamilyId = 1;

 /**
  * A FONTSIZE_MAP key. The smaller and larger buttons step it by one, and it is compared with
  * minFontSize and maxFontSize to disable the button at each end.
  */
 private int mFontSizeId = 1;

 private int mLineSpacingId = 1;

 private int mMarginId = 1;

 /**
  * Created in init without an explicit Looper, so it delivers on the thread that built the view,
  * after the click that posted the message has returned.
  */
 private UiHandler mHandler;

 private Context mContext;

 /**
  * Replaced by a new Message on every send, because a Message already queued with the handler
  * cannot be filled in and sent again.
  */
 private Message mMessage;

 private TextSettingsActionInterface mActionContext;

 private DisplayMetrics mDisplayMetrics;

 private ImageView[] mThemesArray;

 private ImageView[] mMarginArray;

 private ImageView[] mLineSpaceArray;

 private android.widget.TextView [] mTypefaceViews;

 private List<TypefaceInfo> mTypefaces;

 private android.widget.TextView mFontSelection;
 
 private ImageView[] mFontSizeArray;
 
 /**
  * Bounds of mFontSizeId, read from integer resources in init. When the id equals a bound, the
  * button that would step past it is disabled.
  */
 private int minFontSize;
 private int maxFontSize;
 
 private ViewFlipper viewFlipper;
 
 /**
  * INVISIBLE hides the publisher section and its divider but keeps their space, so the rest of the
  * panel does not shift.
  */
 public void hidePublisherSettings() {
	    findViewById(R.id.text_pub_settings_layout).setVisibility(View.INVISIBLE);   
	    findViewById(R.id.publisher_settings_divider).setVisibility(View.INVISIBLE);
	}

 /**
  *    Constructors
  */
 public TextSettingsView(Context context) {
  super(context);
  // init casts this context to Activity to read the display metrics, so the view must be built
  // with an Activity context.
  mContext = context;
  init();
 }

 public TextSettingsView(Context context, AttributeSet attrs) {
  super(context, attrs);
  mContext = context;
  init();
 }

 /** initialize the controls **/
 public void initControls() {
	 // Needs setActionContext first, because every step here reads defaults from mActionContext.
	 // The typeface step also wires the font family button that opens the flipper's font page.
	 initFontStyleTextSettings();
	 initThemeTextSettings();
	 initViews();
 }

 public void initLineSpacingTextSettings() {
  // Finds each LINE_HEIGHT_MAP key whose value equals the default spacing, then selects
  // mLineSpaceArray[key - 1], so the keys must run 1..3. Non-matching views are not cleared here.
  // If no value matches, mLineSpacingId keeps its old value.
  int lineSpace = mActionContext.getDefaultLineSpacing();
  Integer value;

  Set<Map.Entry<Integer, Integer>> entries = ReaderCommonUIConstants.LINE_HEIGHT_MAP.entrySet();

  Integer key;
  Iterator<Map.Entry<Integer, Integer>> it = entries.iterator();
  while (it.hasNext()) {
   Map.Entry<Integer, Integer> entry = it.next();
   key = entry.getKey();
   value = entry.getValue();
   // lineSpace is boxed to Integer, so equals compares numbers. For example, if the default equals
   // the value stored under key 2, the id becomes 2 and the second button is selected.
   if (value != null && value.equals(lineSpace)) {
    mLineSpacingId = key;
    ((ImageView) mLineSpaceArray[key - 1]).setSelected(true);
   }
  }
 }

 public void initMarginSizeTextSettings() {
  // Works like the line-spacing scan over MARGIN_SIZE_MAP, but it also deselects every
  // non-matching button. The result is exactly one selected view when one value matches, and none
  // when none match.
  int marginSize = mActionContext.getDefaultMargin();
  Integer value;

  Set<Map.Entry<Integer, Integer>> entries = ReaderCommonUIConstants.MARGIN_SIZE_MAP.entrySet();

  Integer key;
  Iterator<Map.Entry<Integer, Integer>> it = entries.iterator();
  while (it.hasNext()) {
   Map.Entry<Integer, Integer> entry = it.next();
   key = entry.getKey();
   value = entry.getValue();
   if (value != null && value.equals(marginSize)) {
    mMarginId = key;
    ((ImageView) mMarginArray[key - 1]).setSelected(true);
   } else {
    ((ImageView) mMarginArray[key - 1]).setSelected(false);
   }
  }
 }

 /**
  * Every control gets its own listener, so this class-level callback is left empty.
  */
 @Override
 public void onClick(View v) {
 }

 public void setActionContext(TextSettingsActionInterface context) {
  mActionContext = context;
 }
 
 public void setTypefaces(List<TypefaceInfo> typefaces) {
	 mTypefaces = typefaces;
	 
	 // One listener serves every typeface slot. It reads the TypefaceInfo from the view's tag, so
	 // a slot with a null tag ignores clicks.
	 View.OnClickListener tfListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TypefaceInfo typeface = (TypefaceInfo)v.getTag();
			if (typeface != null) {
				// The send call clears all slots before this view marks itself selected. Reversing
				// these two lines would deselect the clicked slot too.
				sendFontChangeHandlerMessage(typeface.getId());
				v.setSelected(true);
			
				// Updates the summary label on the main page so it shows the chosen font in its
				// own face.
				if (mFontSelection != null) {
					String font = typeface.getName();
					Typeface tf = NookStyle.createTypeface(font , Typeface.NORMAL);
					mFontSelection.setText(font);
					mFontSelection.setTypeface(tf);
				}
			}
		}
	};

	// Slots beyond the available typefaces are hidden.
	for (int i = 0; i < mTypefaceViews.length; ++i) {
		final android.widget.TextView view = mTypefaceViews[i];
		if (i < typefaces.size()) {
			final TypefaceInfo typeface = typefaces.get(i);
			view.setVisibility(View.VISIBLE);
			Log.d("TextSettingsView", "Loading typeface " + typeface.getPath());
			// A typeface that cannot be created is logged and skipped. The slot still gets its tag
			// and listener, so it stays selectable in the default face.
			try {
				view.setTypeface(NookStyle.createTypeface(typeface.getName(), Typeface.NORMAL));
			} catch (Exception e) {
				Log.e("[DRP]", "TextSettings - missing font: " + typeface.getName());
			}
			view.setTag(typeface);
			view.setOnClickListener(tfListener);
		} else {
			view.setVisibility(View.GONE);
			// Clearing the tag makes the shared listener's null check ignore a hidden slot that is
			// left over from a longer list.
			view.setTag(null);
		}
	}

	// Refreshes the labels and the selection for the new list. When the list is not null, this
	// also needs mActionContext to be set.
	initFontStyleTextSettings();
 }
 
 /**
  *    private api that initializes the handler for various text settings
  *    like font family, font size, background theme of the text of a ebook etc
  */
 private void init() {
	 String infService;	 
	 mDisplayMetrics = new DisplayMetrics();
	 Activity a = (Activity) mContext;
	 a.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	 mHandler = new UiHandler();
	 // A placeholder only. Each send method assigns a fresh Message before posting.
	 mMessage = new Message();
	 
	 infService = Context.LAYOUT_INFLATER_SERVICE;
	 LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
	 // Inflated without a parent and then added with addView. The findViewById calls below search
	 // this inflated tree, so they must come after addView.
	 View topLayout = li.inflate(R.layout.textsettings_view, null, false);
	 maxFontSize = getResources().getInteger(R.integer.max__text_font_size);
	 minFontSize = getResources().getInteger(R.integer.min__text_font_size);

	 addView(topLayout);
	 
	 // The flipper has three pages: child 0 is the main settings, child 1 is the font list opened
	 // by the font family button, and child 2 is the spacing options. The layout may omit the
	 // flipper or any of its buttons, so each lookup is null-checked.
	 viewFlipper = (ViewFlipper)findViewById(R.id.text_settings_view_flipper);
	 if(viewFlipper != null) {
		 RelativeLayout spacingOptions = (RelativeLayout)findViewById(R.id.spacing_options_button);
		 if(spacingOptions != null) {
			spacingOptions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // Moving forward slides the new page in from the right. The two back buttons
					 // below reverse the animation and return to child 0.
					 viewFlipper.setInAnimation(mContext, R.anim.slide_in_right);
					 viewFlipper.setOutAnimation(mContext, R.anim.slide_out_left);
					 viewFlipper.setDisplayedChild(2);
				}
			});
		 }
		 RelativeLayout fontOptions = (RelativeLayout)findViewById(R.id.font_options_button);
		 if(fontOptions != null) {
			fontOptions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 viewFlipper.setInAnimation(mContext, R.anim.slide_in_left);
					 viewFlipper.setOutAnimation(mContext, R.anim.slide_out_right);
					 viewFlipper.setDisplayedChild(0);
				}
			});
		 }
		 RelativeLayout fontOptions2 = (RelativeLayout)findViewById(R.id.font_options_button2);
		 if(fontOptions2 != null) {
			 fontOptions2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 viewFlipper.setInAnimation(mContext, R.anim.slide_in_left);
						 viewFlipper.setOutAnimation(mContext, R.anim.slide_out_right);
						 viewFlipper.setDisplayedChild(0);
					}
				});
		 }
	 }
	 
	 // Builds the font-size, line-space and margin arrays before anything reads them. The
	 // init*TextSettings methods index these arrays directly.
	 initTextSizeChangeActions();
	 initLineSpaceChangeActions();
	 initMarginSpaceChangeActions();
	 
	 // Install theme change handlers.
	 mThemesArray = new ImageView[6];
	 // Each theme view sends its slot index plus one (1..6). These are the same 1-based keys that
	 // initThemeTextSettings uses as mThemesArray[key - 1].
	 mThemesArray[0] = (ImageView) findViewById(R.id.theme_normal);
	 mThemesArray[0].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(1);
			 v.setSelected(true);
		 }	
	 });
	 mThemesArray[1] = (ImageView) findViewById(R.id.theme_butter);
	 mThemesArray[1].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(2);
			 v.setSelected(true);
		 }	
	 });
	 mThemesArray[2] = (ImageView) findViewById(R.id.theme_sepia);
	 mThemesArray[2].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(3);
			 v.setSelected(true);
		 }	
	 });
	 mThemesArray[3] = (ImageView) findViewById(R.id.theme_lightgray);
	 mThemesArray[3].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(4);
			 v.setSelected(true);
		 }	
	 });
	 mThemesArray[4] = (ImageView) findViewById(R.id.theme_gray);
	 mThemesArray[4].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(5);
			 v.setSelected(true);
		 }	
	 });
	 mThemesArray[5] = (ImageView) findViewById(R.id.theme_dark);
	 mThemesArray[5].setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 sendThemeChangeHandlerMessage(6);
			 v.setSelected(true);
		 }	
	 });
	 
	 // Font choice
	 mTypefaceViews = new android.widget.TextView[6];
	 // Six fixed font slots. setTypefaces fills them in order and hides the ones left over.
	 mTypefaceViews[0] = (android.widget.TextView)findViewById(R.id.font_1);
	 mTypefaceViews[1] = (android.widget.TextView)findViewById(R.id.font_2);
	 mTypefaceViews[2] = (android.widget.TextView)findViewById(R.id.font_3);
	 mTypefaceViews[3] = (android.widget.TextView)findViewById(R.id.font_4);
	 mTypefaceViews[4] = (android.widget.TextView)findViewById(R.id.font_5);
	 mTypefaceViews[5] = (android.widget.TextView)findViewById(R.id.font_6);
	 
	 // Font menu
	 mFontSelection = (android.widget.TextView)findViewById(R.id.font_family);
	 
	 if (mActionContext != null) {
		 initControls();
	 }
	 
 }
 
 private void initFontSizeTextSettings() {

	 // Boxed to Double, so the match below needs the map to hold exactly this value. Without a
	 // match, mFontSizeId keeps its old value.
	 double fontSize = mActionContext.getDefaultFontSize();
	 Double dvalue;

	 Set<Map.Entry<Integer, Double>> entries = ReaderCommonUIConstants.FONTSIZE_MAP.entrySet();

	 Integer key;
	 Iterator<Map.Entry<Integer, Double>> it = entries.iterator();
	 while (it.hasNext()) {
		 Map.Entry<Integer, Double> entry = it.next();
		 key = entry.getKey();
		 dvalue = entry.getValue();
		 if (dvalue != null && dvalue.equals(fontSize)) {
			 mFontSizeId = key.intValue();
		 }
	 }
	 
	 setFontSizeImageContentDescription();
	 // For example, with minFontSize 1 and a default whose key is 1, the smaller button is
	 // disabled and the larger one stays enabled.
	 mFontSizeArray[0].setEnabled(mFontSizeId != minFontSize);
	 mFontSizeArray[1].setEnabled(mFontSizeId != maxFontSize);
 }

 /**
  *    private api that initializes the handler for font style : family
  */

 private void initFontStyleTextSettings() {
	 View fontSelectionButton = findViewById(R.id.font_family_button);
	 // The listener is set again on every call, and each new one replaces the last. It opens
	 // flipper child 1, the font list.
	 fontSelectionButton.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 viewFlipper.setInAnimation(mContext, R.anim.slide_in_right);
			 viewFlipper.setOutAnimation(mContext, R.anim.slide_out_left);
			 viewFlipper.setDisplayedChild(1);
		 }
	 });
	 
	 if (mTypefaces != null) {
		 // Slots are matched to the current family by exact name comparison. The matching slot
		 // supplies mFontFamilyId from its TypefaceInfo id.
		 String currentTypefaceName = mActionContext.getDefaultFontFamily();
		 TypefaceInfo typeface;

		 // Clears all slots first, so at most the slots whose name matches end up selected.
		 resetFontStyleTextSettings();

		 for (int i = 0; i < mTypefaces.size(); ++i) {
			 typeface = mTypefaces.get(i);
			 android.widget.TextView view = mTypefaceViews[i];
			 view.setText(typeface.getName());
			 view.setContentDescription(typeface.getName());
			 if (typeface.getName().compareTo(currentTypefaceName) == 0) {
				 mFontFamilyId = typeface.getId();
				 Typeface tf = null;
				 // If creating the typeface fails, tf stays null. The slot and the summary label
				 // then keep their typeface, but the slot is still marked selected.
				 try {
					 tf = NookStyle.createTypeface(typeface.getName(), Typeface.NORMAL);
				 } catch (Exception e) {}
				 
				 if (tf != null) {
					 view.setTypeface(tf);
					 if (mFontSelection != null) {
						 mFontSelection.setText(typeface.getName());
						 mFontSelection.setTypeface(tf);
					 }
				 }
				 view.setSelected(true);
				 // The slot's parent must be a LinearLayout for this cast. Its first child is
				 // checked only when that child is a RadioButton.
				 if(((LinearLayout)view.getParent()).getChildAt(0) instanceof RadioButton) {
					 ((RadioButton)((LinearLayout)view.getParent()).getChildAt(0)).setChecked(true);
				 }
			 } else {
				 try {
					 view.setTypeface(NookStyle.createTypeface(typeface.getName(), Typeface.NORMAL));
				 } catch (Exception e) {
					 Log.e("[DRP]", "TextSettings - missing font: " + typeface.getPath());
				 }
				 view.setSelected(false);
			 }		 
		 }	 
	 }
 }

 private void initLineSpaceChangeActions() {
  // Three line-spacing buttons send ids 1..3, the same keys that initLineSpacingTextSettings looks
  // up in LINE_HEIGHT_MAP.
  mLineSpaceArray = new ImageView[3];
  mLineSpaceArray[0] = (ImageView) findViewById(R.id.linespace_1);
  mLineSpaceArray[0].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendLineSpaceChangeHandlerMessage(1);
    v.setSelected(true);
   }
  });
  mLineSpaceArray[1] = (ImageView) findViewById(R.id.linespace_2);
  mLineSpaceArray[1].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendLineSpaceChangeHandlerMessage(2);
    v.setSelected(true);
   }
  });
  mLineSpaceArray[2] = (ImageView) findViewById(R.id.linespace_3);
  mLineSpaceArray[2].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendLineSpaceChangeHandlerMessage(3);
    v.setSelected(true);
   }
  });
 }

 private void initMarginSpaceChangeActions() {
  // Three margin buttons send ids 1..3, matching the MARGIN_SIZE_MAP keys that
  // initMarginSizeTextSettings maps back to mMarginArray[key - 1].
  mMarginArray = new ImageView[3];
  mMarginArray[0] = (ImageView) findViewById(R.id.margin_1);
  mMarginArray[0].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendMarginChangeHandlerMessage(1);
    v.setSelected(true);
   }
  });
  mMarginArray[1] = (ImageView) findViewById(R.id.margin_2);
  mMarginArray[1].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendMarginChangeHandlerMessage(2);
    v.setSelected(true);
   }
  });
  mMarginArray[2] = (ImageView) findViewById(R.id.margin_3);
  mMarginArray[2].setOnClickListener(new View.OnClickListener() {
   public void onClick(View v) {
    sendMarginChangeHandlerMessage(3);
    v.setSelected(true);
   }
  });
 }
 
 /**
  * Builds the accessibility text for each step button. The text names the size the button would
  * switch to, or says a limit is reached. For example, with mFontSizeId 4 below the maximum, the
  * smaller button names the size for id 3 and the larger one names the size for id 5. The cast to
  * int drops any fractional part.
  */
 private void setFontSizeImageContentDescription(){
	  int fontSize;
	  if(mFontSizeId != minFontSize) {
		  fontSize = (int)ReaderCommonUIConstants.getInstance().getFontSize(mFontSizeId-1);
		  mFontSizeArray[0].setContentDescription(String.format(getContext().getString(R.string.textsettings_set_font_size), fontSize));
	  } else {
	      mFontSizeArray[0].setContentDescription(getContext().getString(R.string.textsettings_reach_min_font_size));
	  }
	  
	  if(mFontSizeId != maxFontSize) {
		  fontSize = (int)ReaderCommonUIConstants.getInstance().getFontSize(mFontSizeId+1);
		  mFontSizeArray[1].setContentDescription(String.format(getContext().getString(R.string.textsettings_set_font_size), fontSize));
	  } else {
		  mFontSizeArray[1].setContentDescription(getContext().getString(R.string.textsettings_reach_max_font_size));
	  }
 }
 
 private void initTextSizeChangeActions() {
	  mFontSizeArray = new ImageView[2];
	  mFontSizeArray[0] = (ImageView) findViewById(R.id.font_size_smaller);
	  mFontSizeArray[0].setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
		     // The click does not check the bounds itself. It relies on resetFontSizeTextSettings
		     // disabling the button once the id reaches minFontSize or maxFontSize.
		     sendTextSizeChangeHandlerMessage(mFontSizeId-1);
		     // Runs after the send call has stored the new id, so the text describes the step from
		     // the new size. For example, after going from 3 to 2, the smaller button names size
		     // 1.
		     setFontSizeImageContentDescription();
		  }
	  });
	  mFontSizeArray[1] = (ImageView) findViewById(R.id.font_size_larger);
	  mFontSizeArray[1].setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
		     sendTextSizeChangeHandlerMessage(mFontSizeId+1);
		     setFontSizeImageContentDescription();
		   }
	  });
 }

 /**
  *    private api that initializes the selection state of the
  *    theme background controls
  */

 private void initThemeTextSettings() {
  // The theme number is turned into its BGCOLOR_MAP string, and every key holding that string is
  // selected. An unknown theme gives a null string, so no view is selected and mBgId stays
  // unchanged.
  int theme = mActionContext.getDefaultTheme();
  String themeText;
  String value;
  int key;

  themeText = ReaderCommonUIConstants.BGCOLOR_MAP.get(theme);
  resetThemeTextSettings();

  Set<Map.Entry<Integer, String>> entries = ReaderCommonUIConstants.BGCOLOR_MAP.entrySet();
  Iterator<Map.Entry<Integer, String>> it = entries.iterator();
  while (it.hasNext()) {
   Map.Entry<Integer, String> entry = it.next();
   key = entry.getKey();
   value = entry.getValue();
   if (value != null && value.equals(themeText)) {
    mBgId = key;
    ((ImageView) mThemesArray[key - 1]).setSelected(true);
   } else {
    ((ImageView) mThemesArray[key - 1]).setSelected(false);
   }
  }
 }

 /**
  *    private api that initializes the controls for font size,
  *    margin and line spacing
  *
  *    @see initFontSizeTextSettings
  *    @see initMarginSizeTextSettings
  *    @see initLineSpacingTextSettings
  */
 private void initViews() {

  initFontSizeTextSettings();
  initMarginSizeTextSettings();
  initLineSpacingTextSettings();
  // Requests a redraw so the new selection and enabled states appear at once.
  invalidate();
 }
 
 private void resetFontSizeTextSettings(){
	  // Called after mFontSizeId has been updated, so each button's enabled state reflects the new
	  // size.
	  mFontSizeArray[0].setEnabled(mFontSizeId != minFontSize);
	  mFontSizeArray[1].setEnabled(mFontSizeId != maxFontSize);
 }

 /**
  *    private api that clears the selection of the font style views
  */
 private void resetFontStyleTextSettings() {
	 // Null entries are skipped, so a slot missing from the layout does not stop the others from
	 // being cleared.
	 for (android.widget.TextView v : mTypefaceViews) {
		 if (v != null)
			 v.setSelected(false);
	 }
 }

 private void resetLineSpaceTextSettings() {
  for (ImageView v : mLineSpaceArray) {
   if (v != null) {
    v.setSelected(false);
   }
   }
 }

 private void resetMarginTextSettings() {
  for (ImageView v : mMarginArray) {
   if (v != null) {
    v.setSelected(false);
   }
   }
 }

 private void resetThemeTextSettings() {
  for (ImageView v : mThemesArray) {
   if (v != null) {
    v.setSelected(false);
   }
  }
 }

 /**
  *    Sends the necessary Message to notify the actionContext
  *    the new range of value of a text setting (like font family/style)
  *    and to update the text setting control to reflect this
  */
 private void sendFontChangeHandlerMessage(int id) {

  // Pattern shared by every send method: a repeated id does nothing, and otherwise the siblings
  // are cleared and the id is stored. Any pending message of the same type is dropped before the
  // new one is posted, so quick clicks deliver only the latest choice.
  if (id != mFontFamilyId) {
   resetFontStyleTextSettings();
   mMessage = new Message();
   mMessage.arg1 = id;
   mFontFamilyId = id;
   mMessage.what = 101;
   mHandler.removeMessages(101);
   mHandler.sendMessage(mMessage);
  }
 }

 /**
  *    Sends the necessary Message to notify the actionContext
  *    the new range of value of a text setting (like font family/style)
  *    and to update the text setting control to reflect this
  */
 private void sendLineSpaceChangeHandlerMessage(int id) {

  // Code 104 is routed by UiHandler to setLineSpacing.
  if (id != mLineSpacingId) {
   resetLineSpaceTextSettings();
   mMessage = new Message();
   mMessage.arg1 = id;
   mLineSpacingId = id;
   mMessage.what = 104;
   mHandler.removeMessages(104);
   mHandler.sendMessage(mMessage);
  }
 }

 /**
  *    Sends the necessary Message to notify the actionContext
  *    the new range of value of a text setting (like font family/style)
  *    and to update the text setting control to reflect this
  */
 private void sendMarginChangeHandlerMessage(int id) {

  // Code 105 is routed by UiHandler to setMargin.
  if (id != mMarginId) {
   resetMarginTextSettings();
   mMessage = new Message();
   mMessage.arg1 = id;
   mMarginId = id;
   mMessage.what = 105;
   mHandler.removeMessages(105);
   mHandler.sendMessage(mMessage);
  }
 }

 /**
  *    Sends the necessary Message to notify the actionContext
  *    the new range of value of a text setting (like font family/style)
  *    and to update the text setting control to reflect this
  */

 private void sendTextSizeChangeHandlerMessage(int id) {

  // This method has no selection to clear. Instead it stores the id before
  // resetFontSizeTextSettings, so the step buttons are enabled or disabled against the new size.
  if (id != mFontSizeId) {
   mFontSizeId = id;
   resetFontSizeTextSettings();
   mMessage = new Message();
   mMessage.arg1 = id;
   mMessage.what = 103;
   mHandler.removeMessages(103);
   mHandler.sendMessage(mMessage);
  }
 }

 /**
  *    Sends the necessary Message to notify the actionContext
  *    the new range of value of a text setting (like font family/style)
  *    and to update the text setting control to reflect this
  */
 private void sendThemeChangeHandlerMessage(int id) {
   // Code 102 is routed by UiHandler to setBackgroundTheme.
   if (id != mBgId) {
     resetThemeTextSettings();
     mMessage = new Message();
     mMessage.arg1 = id;
     mBgId = id;
     mMessage.what = 102;
     mHandler.removeMessages(102);
     mHandler.sendMessage(mMessage);
   }
 }

 /**
  * UIHandler class for Text Settings handles different
  * mesages related different text settings control like
  * Font family, font size etc
  */
 private class UiHandler extends Handler {

	 @Override
	 public void handleMessage(Message msg) {
		 // Maps what codes to setters: 101 font family, 102 theme, 103 font size, 104 line
		 // spacing, 105 margin. arg1 carries the id, and any other code is ignored. mActionContext
		 // must be set by the time a message is delivered.
		 switch (msg.what) {
		 case 101:
				 mActionContext.setFontFamily(msg.arg1);
				 break;
		 case 102:
				 mActionContext.setBackgroundTheme(msg.arg1);
				 break;
		 case 103:
				 mActionContext.setFontSize(msg.arg1);
				 break;
		 case 104:
				 mActionContext.setLineSpacing(msg.arg1);
				 break;
		 case 105:
				 mActionContext.setMargin(msg.arg1);
				 break;
		 default:
		 }
	 }
 }
}
