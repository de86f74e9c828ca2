/*
 * Builds and shows three reader control bars (a contents/bookmarks tab navigator, a text settings
 * panel and a brightness slider) inside bubble views passed in by a subclass. After construction,
 * initViews must run before any show, close or query method, because it creates the panels, the
 * tabs and, in accessible mode, one PopupWindow per bubble. In normal mode each bubble is only
 * made visible or gone in place. In accessible mode each bubble is also shown in its own popup,
 * placed above the popupRest anchor view. A DeliberateDismissListener shared by the popups tells
 * closeAllDialogs' dismissal of the contents popup apart from any other dismissal.
 */
package com.bn.nook.reader.commonui;

import com.lorvoro.app.lib.R;

import com.bn.nook.reader.lib.model.TypefaceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

public abstract class ControlBarHolder implements TextSettingsActionInterface
{ 		
	// Member variables
	private Activity context;
	private BubbleView content_bubble;
	private BubbleView text_bubble;
	private BubbleView brightness_bubble;
	protected ReaderBrightnessView brightnessView;
	protected TextSettingsView textOptionsView;
	protected CNPNavbarView mCNPNavbar;
	TabHost mTabhost;
	protected CNPContentsTabView mContentsTab;
	protected CNPBookmarksTabView mBookmarksTab;
	protected Button bookmarksClearAllButton;
	private List typefaces;
	/**
	 * Anchor for accessible popups: its width becomes the popup width and its height feeds the
	 * vertical offset, so it must be set and laid out before a show call in accessible mode.
	 */
	private View popupRest;

	private DisplayMetrics mDisplayMetrics;

	private Animation inAnimation;

	
	// true - each component is shown in its own popup window
	// false - the components are only shown and hidden in place
	private boolean isAccessible; 
	private static final String TAB_CONTENT = "cnp_tab_contents";	
	private static final String TAB_BOOKMARKS = "cnp_tab_notes";
	
	/**
	 * These stay null unless isAccessible was already true when initViews ran, since createPopup
	 * returns null otherwise.
	 */
	private PopupWindow brightnessPopup;
	private PopupWindow textOptionsPopup;
	private PopupWindow contentPopup;
	private DeliberateDismissListener dismissListener;
	
	/**
	 * The text and brightness views are built only on the first call and kept on later calls,
	 * while the navbar and its tabs are rebuilt every time. typefaces is stored first because
	 * initTextSettings reads it.
	 */
	protected void initViews(BubbleView content_bubble, BubbleView text_bubble, BubbleView brightness_bubble, List typefaces) 
	{		
		this.typefaces = typefaces;		
		setContentBubble(content_bubble);
		setTextBubble(text_bubble);
		setBrightnessBubble(brightness_bubble);
		
		// Content controlbar
		mCNPNavbar = new CNPNavbarView(context);
		mTabhost = (TabHost)mCNPNavbar.findViewById(R.id.tabhost);
		
		content_bubble.setContent(mCNPNavbar);

		// Text controlbar
		if (textOptionsView == null)
		{
			textOptionsView = new TextSettingsView(context);
			initTextSettings();
			text_bubble.setContent(textOptionsView);
		}

		// Brightness controlbar
		if (brightnessView == null)
		{
			brightnessView = new ReaderBrightnessView(context);
			brightness_bubble.setContent(brightnessView);
		}
		
		// Both tab views must be looked up before initCNPTabs, which reads mBookmarksTab and
		// mContentsTab.
		mContentsTab = (CNPContentsTabView)mCNPNavbar.findViewById(R.id.cnp_contents_tab);
		// Hide the Notes tab
		mCNPNavbar.findViewById(R.id.cnp_notes_tab).setVisibility(View.GONE);
		mBookmarksTab = (CNPBookmarksTabView)mCNPNavbar.findViewById(R.id.cnp_bookmarks_tab);
		initCNPTabs();
		
		if (brightnessPopup == null) 
			brightnessPopup = createPopup(brightness_bubble);		
		
		if (textOptionsPopup == null) 
			textOptionsPopup = createPopup(text_bubble);		
		
		if (contentPopup == null) 
			contentPopup = createPopup(content_bubble);				
	}
	
	/**
	 * On devices other than type 0, both tab panes get the height dimension for the given
	 * orientation. On type 0 only the brightness view width is reset. A tab whose layout params
	 * are still null is left alone.
	 */
	public void adjustTabHeights(int orientation) 
	{
		boolean isNookColor = Utils.getDeviceType(context) == 0;
        int currentHeight = (int) mBookmarksTab.getResources().getDimension((orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.dimen.content_height_land : R.dimen.content_height_port);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)mBookmarksTab.getLayoutParams();
		if (flp != null && !isNookColor) 
		{
			flp.height = currentHeight;
			mBookmarksTab.setLayoutParams(flp);
		}		
		FrameLayout.LayoutParams flp2 = (FrameLayout.LayoutParams)mContentsTab.getLayoutParams();
		if (flp2 != null && !isNookColor) 
		{
			flp2.height = currentHeight;
			mContentsTab.setLayoutParams(flp2);
		}		

		
		if (brightnessView != null && isNookColor)
        {
            ViewGroup.LayoutParams layout=brightnessView.getLayoutParams();
            layout.width=(int)brightnessView.getResources().getDimension(R.dimen.brightness_width);
            brightnessView.setLayoutParams(layout);
        }
	}
	
	/**
	 * Wraps the view in a new FrameLayout in a focusable popup sized to the whole default display;
	 * returns null in normal mode. The view must have no parent yet, or addView throws
	 * IllegalStateException.
	 */
	public PopupWindow createPopup(View view) {
		PopupWindow ret = null;		
		if (isAccessible) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	 
			Display display = wm.getDefaultDisplay();
			FrameLayout mf = new FrameLayout(context);
			mf.addView(view);		
			ret = new PopupWindow(mf, display.getWidth(), display.getHeight(), true);
			ret.setOutsideTouchable(true); 
			// A background drawable is set together with outside-touchable so the popup can be
			// dismissed by touching outside it.
			ret.setBackgroundDrawable(new BitmapDrawable());
		}
		return ret;
	}
	
	/**
	 * In accessible mode this dismisses all three popups, then it always hides the bubbles and
	 * resets the text settings view.
	 */
	public void closeAllDialogs() {
		if (isAccessible) {
			// The flag is set only when the contents popup is actually showing. The next onDismiss
			// then reports a deliberate dismissal and clears the flag, so any later dismissals
			// count as normal.
			if (dismissListener != null && contentPopup.isShowing())
				dismissListener.setDeliberate(true);
			contentPopup.dismiss();
			textOptionsPopup.dismiss();
			brightnessPopup.dismiss();
		}
		getContentBubble().setVisibility(View.GONE);			
		textOptionsView.resetTextSettingsView();
		getTextBubble().setVisibility(View.GONE);
		getBrightnessBubble().setVisibility(View.GONE); 
	}
	
	public void setBrightnessBubble(BubbleView brightness_bubble) {
		this.brightness_bubble = brightness_bubble;
	}

	public void setTextBubble(BubbleView text_bubble) {
		this.text_bubble = text_bubble;
	}

	public void setContentBubble(BubbleView content_bubble) {
		this.content_bubble = content_bubble;
	}

	public BubbleView getTextBubble() {
		return text_bubble;
	}

	public BubbleView getBrightnessBubble() {
		return brightness_bubble;
	}

	public BubbleView getContentBubble() {
		return content_bubble;
	}

	public void setPopupRest(View popupRest) {
		this.popupRest = popupRest;
	}
	
	public View getPopupRest() {
		return popupRest;
	}
	
	/**
	 * The Activity supplies resources, system services and the window manager used to read the
	 * display metrics.
	 */
	public ControlBarHolder(Activity a) 
	{
		context = a;
		inAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		mDisplayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics); 
	}

	private void initTextSettings()
	{
		textOptionsView.setActionContext(this);
		textOptionsView.initControls();
		// A MeasureSpec of 0 is UNSPECIFIED, so the view is measured at its natural size before it
		// is laid out.
		textOptionsView.measure(0, 0);

		// Hide some of the controls
		textOptionsView.makeSomeDRPSettingsInvisible();

		textOptionsView.setTypefaces(typefaces);
	}

	private void initCNPTabs()
	{
		// setup() must run before addTab when the TabHost is taken from a layout by findViewById.
		mTabhost.setup();

		// Contents tab view
		TextView tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.tab_indicator);
		tv.setText(R.string.cnp_contents_tab);
		tv.setTextColor(context.getResources().getColor(R.color.control_bar_text));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setTypeface(TypefaceInfo.gillSansTypeFace);
		tv.setGravity(Gravity.CENTER);

		mTabhost.addTab(mTabhost.newTabSpec(TAB_CONTENT).setIndicator(tv).setContent(new ContentsTabFactory(this)));

		// Bookmarks tab view
		tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.tab_indicator);
		tv.setText(R.string.cnp_bookmarks_tab);
		tv.setTextColor(context.getResources().getColor(R.color.control_bar_text));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setTypeface(TypefaceInfo.gillSansTypeFace);
		tv.setGravity(Gravity.CENTER);

		mTabhost.addTab(mTabhost.newTabSpec(TAB_BOOKMARKS).setIndicator(tv).setContent(new BookmarksTabFactory(this)));
		
		// The clear-all button starts disabled and relabelled for bookmarks; the notes
		// show-checkbox is hidden.
		bookmarksClearAllButton = (Button)mBookmarksTab.findViewById(R.id.notes_tab_button_clearall);
		bookmarksClearAllButton.setEnabled(false);

		View checkShowView = mBookmarksTab.findViewById(R.id.notes_tab_check_show);
		checkShowView.setVisibility(View.GONE);

		int text = R.string.clear_all_bookmarks;
		bookmarksClearAllButton.setText(text);

		// Init selection
		// Show the content tab by default
		mTabhost.setCurrentTab(0);
		mContentsTab.bringToFront();
		mTabhost.getTabWidget().getChildAt(0).setTag(TAB_CONTENT);
		// Only the initially selected contents tab gets the "selected" prefix in its description.
		mTabhost.getTabWidget().getChildAt(0).setContentDescription(
				context.getResources().getString(R.string.drp_selected_tab) +
				context.getResources().getString(R.string.drp_content_tab));

		mTabhost.getTabWidget().getChildAt(1).setTag(TAB_BOOKMARKS);
		mTabhost.getTabWidget().getChildAt(1).setContentDescription(
				context.getResources().getString(R.string.drp_bookmarks_tab));

		mTabhost.setOnTabChangedListener(new TabChangeListener(this));
	}



	/**
	 * The listener is attached only to popups that already exist, so this must be called after
	 * initViews for accessible mode to report dismissals.
	 */
	public void setOnDismissListener(DeliberateDismissListener listener) {
		this.dismissListener = listener;
		if (brightnessPopup != null) brightnessPopup.setOnDismissListener(listener);		
		if (textOptionsPopup != null) textOptionsPopup.setOnDismissListener(listener);		
		if (contentPopup != null) contentPopup.setOnDismissListener(listener);		
	}

	public void showNavbar() {
		showNavbar(0);
	}
	
	public void showNavbar(int index) {
		showAccessiblePopup(contentPopup, getContentBubble());
		getContentBubble().setVisibility(View.VISIBLE);
		getContentBubble().bringToFront();
		// Selects the given row in the contents list; showNavbar() passes 0.
		this.mContentsTab.getContentsListView().setSelection(index);
	}
	
	public void showTextOptions() {
		showAccessiblePopup(textOptionsPopup, getTextBubble());
		getTextBubble().setVisibility(View.VISIBLE);
		getTextBubble().bringToFront();
	}
	
	public void showBrightnessView(int percentage) {
		showAccessiblePopup(brightnessPopup, getBrightnessBubble());
		getBrightnessBubble().setVisibility(View.VISIBLE);
		getBrightnessBubble().bringToFront();
		// A negative percentage means no value was supplied: the system brightness setting is read
		// instead, with 142 passed as the default.
		if(percentage < 0)
		{
			percentage = BrightnessSettings.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 142);

		}
		brightnessView.getBrightnessSeekbar().setProgress(percentage);
		brightnessView.getBrightnessSeekbar().setContentDescription(
				context.getString(R.string.drp_brightnesssettingsview_cd_seekbar));
		brightnessView.getBrightnessSeekbar().requestFocusFromTouch();		
	}

	public void showAccessiblePopup(PopupWindow popup, BubbleView bubbleView) {
		if (isAccessible) {
			// showAsDropDown anchors at popupRest's bottom edge, so shifting up by both heights
			// puts the bubble right above the anchor. Example: bubble 300 and rest 80 give an
			// offset of -380, so the popup top lies 300 above the rest's top.
			int height = bubbleView.getMeasuredHeight() + popupRest.getHeight();
			popup.setWidth(popupRest.getWidth());
			popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			popup.showAsDropDown(popupRest, 0, -height );
		}
	}

	/**
	 * In accessible mode popup state is what counts; otherwise the bubble's visibility does.
	 */
	public boolean isNavbarShown() {
		return isAccessible ? contentPopup.isShowing() : getContentBubble().getVisibility() == View.VISIBLE;
	}

	public boolean isTextOptionsShown() {
		return isAccessible ? textOptionsPopup.isShowing() : getTextBubble().getVisibility() == View.VISIBLE;
	}
	
	public boolean isBrightnessViewShown() {
		return isAccessible ? brightnessPopup.isShowing() : getBrightnessBubble().getVisibility() == View.VISIBLE;
	}

	public boolean isAccessible() {
		return isAccessible;
	}

	public void setAccessible(boolean isAccessible) {
		this.isAccessible = isAccessible;
	}

	/**
	 * Replaces the text settings view with a freshly initialised one. The accessible popup wraps
	 * the bubble rather than this view, so it needs no rebuild.
	 */
	public void updateTextOptionsView()
	{
		// Update the ControlBarHolder's text settings.
		textOptionsView = new TextSettingsView(context);
		initTextSettings();
		getTextBubble().setContent(textOptionsView);
	}

	/**
	 * Prefixes the "selected" string when the view's tag equals tabTag. Views with no tag, or with
	 * a tag other than the two tab tags, keep their description.
	 */
	final void setContentDescriptionText(View v, String tabTag)
	{
		if(v!=null && v.getTag()!=null)
		{
			String tagName = v.getTag().toString();

			String selectedTab;

			if(tagName.equals(tabTag))
			{
				selectedTab= context.getResources().getString(R.string.drp_selected_tab);
			}
			else
			{ 
				selectedTab="";
			}

			if(tagName.equals(TAB_CONTENT))
			{
				v.setContentDescription(selectedTab + 
						context.getResources().getString(R.string.drp_content_tab));
			}
			else if(tagName.equals(TAB_BOOKMARKS))
			{
				v.setContentDescription(selectedTab + 
						context.getResources().getString(R.string.drp_bookmarks_tab));
			}
		}
	}

	/**
	 * Routes each popup dismissal to one of two callbacks, according to a one-shot flag that
	 * closeAllDialogs sets.
	 */
	public static abstract class DeliberateDismissListener implements PopupWindow.OnDismissListener {

		private boolean deliberate;

		public abstract void onDeliberateDismiss();
		
		public abstract void onNormalDismiss();
		
		@Override
		public final void onDismiss() {
			if (deliberate) {
				onDeliberateDismiss();
				deliberate = false;
			} else { 
				onNormalDismiss();
			}
		}
		
		public boolean isDeliberate() {
			return deliberate;
		}

		public void setDeliberate(boolean deliberate) {
			this.deliberate = deliberate;
		}

	}
}
