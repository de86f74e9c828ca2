/*
 * Builds the first-run welcome screen as a hand-laid-out ViewGroup. It draws a scaled background
 * and logo itself and places a seal image, welcome text, terms and privacy text, a country
 * spinner, a start-reading button and a sign-in button. onMeasure decides portrait as width <
 * height and sizes the children. onLayout then splits the screen into a text half and a button
 * column: top and bottom in portrait, left and right in landscape. onDraw uses the logoScale set
 * in onLayout and welcomeText's top, so drawing relies on layout having run. The constructor
 * requests the country list, and updateCountries later rebuilds the spinner from the fetched list.
 * Sign-in goes through signIn, which first checks the country and then opens the auth dialog.
 * Static helpers take the view and activity so the listener classes can call back into it.
 */
package bn.ereader.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.Analytics;
import bn.ereader.app.AccountSignOut;
import bn.ereader.app.AppConfig;
import bn.ereader.app.CountryFetcher;
import bn.ereader.app.CountryListManager;
import bn.ereader.app.CountryRequest;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.dialogs.AuthDialog;
import bn.ereader.dialogs.LoadingDialog;
import bn.ereader.shop.content.ShopContentLoader;
import bn.ereader.util.AppUtils;
import bn.ereader.util.CoverFileManager;
import bn.ereader.util.LibraryNavigator;
import bn.ereader.util.Preferences;
import bn.ereader.util.StringUtils;

import com.bn.model.Country;
import com.bn.model.library.ContentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WelcomeView
  extends ViewGroup
{
  /**
   * Gap in pixels used throughout layout and for the space between logo and welcome text.
   */
  private int margin;
  /**
   * Set in onMeasure and read by onLayout and onDraw.
   */
  private boolean portrait;
  private Bitmap backgroundBitmap;
  private Bitmap logoBitmap;
  private TextView welcomeText;
  private TextView privacyText;
  private ImageView sealView;
  
  /**
   * Decoded with inScaled false, so its size is the resource's pixel size; onMeasure uses that as
   * the seal view's exact size.
   */
  Bitmap sealBitmap;
 
  private Button startReadingButton;
  private Button signInButton;
  int buttonPadding;
  private int buttonWidth;
  private Paint paint;
  private Matrix matrix;
  /**
   * Computed in onLayout and applied in onDraw; it never exceeds 1, so the logo is only shrunk.
   */
  private float logoScale;
  
  /**
   * Shared by all instances; each constructor adds its country request here.
   */
  static Set observers = new HashSet();
  Runnable finishAction;
  public AuthDialog authDialog;
  Spinner countrySpinner;
  ArrayAdapter countryAdapter;
  /**
   * Starts with a placeholder entry whose code is empty; updateCountries replaces the whole list.
   */
  List countries = new ArrayList();
  LoadingDialog loadingDialog;
  int buttonFontSize;

  public WelcomeView(BnBaseActivity parentActivity, Runnable finishActionRunnable)
  {
    super(parentActivity);
    this.finishAction = finishActionRunnable;
    
    // Opaque black in ARGB, so the background bitmap drawn at partial alpha in onDraw appears
    // dimmed.
    setBackgroundColor(-16777216);
    this.logoBitmap = BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.ic_logo_nook);
    
    BitmapFactory.Options localOptions = new BitmapFactory.Options();
    localOptions.inScaled = false;
    this.sealBitmap = BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.seal_wps, localOptions);
    
    DisplayMetrics localDisplayMetrics = getResources().getDisplayMetrics();
    // The background is loaded for the full display size, not the view size.
    this.backgroundBitmap = CoverFileManager.loadBackground(parentActivity.getResources(), localDisplayMetrics.widthPixels, localDisplayMetrics.heightPixels);
    this.buttonFontSize = getResources().getDimensionPixelSize(R.dimen.begin_button_font_size);
    this.margin = getResources().getDimensionPixelSize(R.dimen.startup_screen_margin);
    this.buttonWidth = getResources().getDimensionPixelSize(R.dimen.startup_button_width);
    this.buttonPadding = (this.buttonFontSize / 2);
    this.paint = new Paint();
    this.matrix = new Matrix();
    
    this.sealView = new ImageView(parentActivity);
    this.sealView.setContentDescription(parentActivity.getResources().getString(R.string.authenticatedialog_cd_trusteimage));
    this.sealView.setImageBitmap(this.sealBitmap);
    addView(this.sealView);
    this.sealView.setOnClickListener(new SealClickListener(this, parentActivity));
    this.welcomeText = new TextView(parentActivity);
    this.welcomeText.setText(R.string.start_up_screen_text);
    this.welcomeText.setTextColor(-1);
    this.welcomeText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.startup_text_font_size));
    
    // Gravity value 1 is CENTER_HORIZONTAL.
    this.welcomeText.setGravity(1);
    addView(this.welcomeText);
    
    this.privacyText = createPrivacyText(parentActivity, -1);
    addView(this.privacyText);
    
    if (Build.VERSION.SDK_INT >= 11){
    	// The constructor taking a spinner mode exists only from API 11; mode 1 is MODE_DROPDOWN.
    	// Older devices get the default spinner.
    	countrySpinner = new Spinner(parentActivity, 1);
    }
    else {
    	countrySpinner = new Spinner(parentActivity);
    }
    
    countrySpinner.setBackgroundResource(R.drawable.abc_spinner_ab_holo_dark);
    countrySpinner.setPrompt(getResources().getString(R.string.select_country));
    
    // The placeholder gives the spinner an entry before countries arrive; checkCountry treats a
    // list of just this one entry as not loaded.
    this.countries.add(new CountryItem(this, getResources().getString(R.string.select_country), ""));
    countryAdapter = createCountryAdapter();
    countrySpinner.setAdapter(countryAdapter);
    countrySpinner.setOnTouchListener(new CountrySpinnerTouchListener(this, parentActivity));
    countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this, parentActivity));
    addView(countrySpinner);
    this.signInButton = new Button(parentActivity);
    this.signInButton.setBackgroundResource(R.drawable.btn_secondary);
    this.signInButton.setText(R.string.sign_in_btn_text);
    this.signInButton.setTextSize(0, this.buttonFontSize);
    this.signInButton.setTextColor(-16777216);
    addView(this.signInButton);
    this.signInButton.setOnClickListener(new SignInClickListener(this, parentActivity));
    
    this.startReadingButton = new Button(parentActivity);
    this.startReadingButton.setText(R.string.start_reading_btn_text);
    this.startReadingButton.setBackgroundResource(R.drawable.btn_primary);
    this.startReadingButton.setTextSize(0, this.buttonFontSize);
    this.startReadingButton.setTextColor(-1);
    addView(this.startReadingButton);
    this.startReadingButton.setOnClickListener(new StartReadingClickListener(this, parentActivity));
    
    // The callback fires when the country list is available and leads to the spinner being
    // repopulated.
    CountryRequest countryRequest = CountryListManager.requestCountries(parentActivity, false, new CountryListCallback(this));
    
    observers.add(countryRequest);
    // For a user already signed in and not signing out, an auth dialog with mode 3 is built at
    // construction and given the out-of-box listener.
    if ((SessionManager.isSignedIn()) && (!AccountSignOut.isSigningOut()))
    {
      if (this.authDialog == null)
      {
        // Tablets get a translucent dialog theme; other devices use the platform's full Theme.
        int styleResId = android.R.style.Theme;
        if (EReaderApp.isTablet) 
          styleResId = R.style.Theme_Dialog_Translucent;
        
        this.authDialog = new AuthDialog(parentActivity, styleResId, 3, "OOBE");
      }
      this.authDialog.setAuthListener(new OobeAuthListener(this));
    }
    
    // Tracks the screen view inside its own analytics session start and end.
    if (BnBaseActivity.analytics != null){
      getContext();
      Analytics.startSession();

      BnBaseActivity.analytics.trackScreen("welcome_screen");
      Analytics localAnalytics2 = BnBaseActivity.analytics;
      Analytics.endSession();
    }
  }

  /**
   * If countries have loaded (more than the placeholder) or the device is online, the user is told
   * to pick a country. Only with just the placeholder and no connection is the offline dialog
   * shown instead.
   */
  final void checkCountry(Context paramContext)
  {
    if ((this.countries.size() > 1) || (AppUtils.isOnline())){
    	String str = paramContext.getResources().getString(R.string.select_country_error);
    	AccountSignOut.showError(getContext(), str);
    }
    else
      AppUtils.showOfflineDialog(paramContext);
  }

  final void showAuth(BnBaseActivity localActivity, int paramInt)
  {
    // Deferred sign-in mode is cleared first, even when the device turns out to be offline.
    Preferences.put("DEFERRED_SIGN_IN_MODE", false);
    if (!AppUtils.isOnline()) 
      AppUtils.showOfflineDialog(localActivity);
    else if ((this.authDialog == null) || (!this.authDialog.isShowing()))
    {
      int styleResId = android.R.style.Theme;
      if (EReaderApp.isTablet) 
        styleResId = R.style.Theme_Dialog_Translucent;
      this.authDialog = new AuthDialog(localActivity, styleResId, paramInt, "OOBE");
      this.authDialog.setAuthListener(new SignInAuthListener(this));
    }
  }

  /**
   * The negative button has no listener, so Cancel only closes the dialog; terms are accepted only
   * through AcceptTermsClickListener.
   */
  static void showTermsDialog(WelcomeView view, BnBaseActivity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.accept_terms);
    builder.setView(new TermsView(view, activity));
    builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
    builder.setPositiveButton(activity.getResources().getString(R.string.accept), new AcceptTermsClickListener(view, activity));
    builder.create();
    builder.show();
  }

  final ArrayAdapter createCountryAdapter()
  {
    return new CountryAdapter(this, EReaderApp.appContext, this.countries);
  }

  /**
   * Appends the intro text, then the terms of use, ", ", the store terms, the "and" text and the
   * privacy policy, then ".". Each link span covers exactly the text just appended: it starts at
   * the length before the append and ends at start plus the appended length. For example, 20
   * existing chars and a 12-char link give a span from 20 to 32. Flag 33 is
   * SPAN_EXCLUSIVE_EXCLUSIVE. paramInt is the text color given to the spans and the view: -1 on
   * the welcome screen, black through createDarkPrivacyText.
   */
  final TextView createPrivacyText(BnBaseActivity parentActivity, int paramInt)
  {
    SpannableStringBuilder ssb = new SpannableStringBuilder(parentActivity.getString(R.string.start_up_privacy_text));
    TermsOfUseSpan tosSpan = new TermsOfUseSpan(this, parentActivity, paramInt);
    String tosText = parentActivity.getString(R.string.start_up_tos_text);
    int textlength = ssb.length();
    ssb.append(tosText);
    ssb.setSpan(tosSpan, textlength, tosText.length() + textlength, 33);
    ssb.append(", ");
    StoreTermsSpan storeTosSpan = new StoreTermsSpan(this, parentActivity, paramInt);
    String str = parentActivity.getString(R.string.start_up_store_tos_text);
    textlength = ssb.length();
    ssb.append(str);
    ssb.setSpan(storeTosSpan, textlength, str.length() + textlength, 33);
    ssb.append(parentActivity.getString(R.string.start_up_and_text));
    PrivacyPolicySpan privacySpan = new PrivacyPolicySpan(this, parentActivity, paramInt);

    str = parentActivity.getString(R.string.start_up_privacy_policy_text);
    textlength = ssb.length();
    ssb.append(str);
    ssb.setSpan(privacySpan, textlength, str.length() + textlength, 33);
    ssb.append(".");
    TextView textView = new TextView(parentActivity);
    textView.setGravity(1);
    textView.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.privacy_policy_font_size));
    textView.setTextColor(paramInt);
    textView.setText(ssb, TextView.BufferType.SPANNABLE);
    // LinkMovementMethod is what routes taps on the link spans to them.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    // The whole-text click listener is added only when AppUtils asks for it.
    if (AppUtils.shouldHandlePrivacyTextClick())
      textView.setOnClickListener(new PrivacyTextClickListener(this, parentActivity));
    return textView;
  }
  
  /**
   * Shows at most one loading dialog; dismissLoading clears the field so a later call can show a
   * new one.
   */
  final void showLoading(Context paramContext)
  {
    if (this.loadingDialog == null)
    {
      this.loadingDialog = new LoadingDialog(paramContext);
      this.loadingDialog.show();
    }
  }

  /**
   * When the app requires an account, sign-in opens in mode 2. Otherwise the user enters deferred
   * sign-in mode: the library opens on device content, shop content starts loading and this
   * activity finishes.
   */
  static void startReading(WelcomeView view, BnBaseActivity activity)
  {
    if (AppConfig.requiresSignIn())
      view.showAuth(activity, 2);
    else
    {
      Preferences.put("DEFERRED_SIGN_IN_MODE", true);
      LibraryNavigator.openLibrary(activity, ContentType.DEVICECONTENT);
      ShopContentLoader.load(activity, true);
      activity.finish();
    }
  }

  /**
   * Steps go in order: no saved country code leads to the country error or offline prompt. A code
   * not yet confirmed triggers a fetch behind a loading dialog, and the callback continues with
   * the same mode. A confirmed country opens the auth dialog directly.
   */
  static void signIn(WelcomeView view, BnBaseActivity activity, int mode)
  {
    if (StringUtils.isEmpty(Preferences.getString("countryCode", "")))
      view.checkCountry(activity);
    else if (!AppUtils.isCountryConfirmed())
    {
      view.showLoading(activity);
      CountryFetcher.fetch(activity, new CountriesLoadedCallback(view, activity, mode));
    }
    else
      view.showAuth(activity, mode);
  }

  /**
   * Rebuilds the spinner from the fetched countries, preselecting the saved code or, failing that,
   * the locale's country. For example, with nothing saved, locale "US" and a list containing "us",
   * no placeholder is added. "US" is selected at its position and saved as the country code.
   */
  static boolean updateCountries(WelcomeView view)
  {
    if (view.countrySpinner != null)
    {
      view.countries = new ArrayList();
      List list = CountryListManager.getCountries(view.getContext());
      String code = Preferences.getString("countryCode", "");
      if (StringUtils.isEmpty(code))
        code = AppUtils.getLocale().getCountry();

      // the saved or locale country is kept only if it is in the list
      boolean found = false;
      if (list != null && list.size() > 0 && !StringUtils.isEmpty(code))
      {
        for (Object item : list)
        {
          if (code.equalsIgnoreCase(((Country) item).getCode()))
          {
            found = true;
            break;
          }
        }
      }
      if (!found)
        code = "";

      // The placeholder leads the list only when no valid code was found, so selection 0 then
      // shows it.
      if (StringUtils.isEmpty(code))
        view.countries.add(new CountryItem(view, view.getResources().getString(R.string.select_country), ""));
      if (list != null && list.size() > 0)
      {
        for (Country country : (List<Country>) list)
          view.countries.add(new CountryItem(view, country.getName(), country.getCode()));
      }
      view.countryAdapter = view.createCountryAdapter();
      view.countrySpinner.setAdapter(view.countryAdapter);
      if (!StringUtils.isEmpty(code))
      {
        Iterator iterator = view.countries.iterator();
        int index = 0;
        // Stops at the first case-insensitive match; the code was already found in the list, so
        // the index points at a real entry.
        while (iterator.hasNext() && !code.equalsIgnoreCase(((CountryItem) iterator.next()).code))
          index++;
        view.countrySpinner.setSelection(index);
        // Saves the code in the casing from preferences or the locale, not the list's casing.
        Preferences.put("countryCode", code);
      }
      else
        view.countrySpinner.setSelection(0);
    }
    // Returns false in every case.
    return false;
  }

  static TextView createDarkPrivacyText(WelcomeView view, BnBaseActivity activity)
  {
    return view.createPrivacyText(activity, -16777216);
  }

  static void dismissLoading(WelcomeView view)
  {
    if (view.loadingDialog != null)
    {
      view.loadingDialog.dismiss();
      view.loadingDialog = null;
    }
  }

  /**
   * The background is scaled by the larger of the two ratios, so it covers the whole view, is
   * centered and is cropped at the overflowing edges. For example, a 1000x2000 view and a 500x500
   * bitmap give ratio max(2, 4) = 4, a 2000x2000 image, left -500 and top 0.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (this.backgroundBitmap != null)
    {
      this.paint.setFilterBitmap(true);
      this.paint.setAlpha(150);
      float originalHeight = this.backgroundBitmap.getHeight();
      float originalWidth = this.backgroundBitmap.getWidth();
      float imageRatio = Math.max(width / originalWidth, height / originalHeight);
      int newWidth = (int)(originalWidth * imageRatio);
      int newHeight = (int)(originalHeight * imageRatio);
      int imageLeft = (width - newWidth) / 2;
      int imageTop = (height - newHeight) / 2;
      this.matrix.postScale(imageRatio, imageRatio);
      this.matrix.postTranslate(imageLeft, imageTop);
      canvas.drawBitmap(this.backgroundBitmap, this.matrix, this.paint);
      // postScale and postTranslate add up on the shared matrix, so it is reset after each draw.
      this.matrix.reset();
      
      // Resetting the paint drops the alpha of 150, so the logo is drawn fully opaque.
      this.paint.reset();
    }
    if (this.logoBitmap != null)
    {
      this.paint.setFilterBitmap(true);
      int top = this.welcomeText.getTop();
      // The logo is centered across the full width in portrait and across the left half in
      // landscape. It sits two margins above the welcome text's top.
      width = this.portrait ? width : width / 2;
      int x = (int)((width - this.logoBitmap.getWidth() * this.logoScale) / 2.0F);
      int y = (int)(top - this.margin * 2 - this.logoBitmap.getHeight() * this.logoScale);
      this.matrix.postScale(this.logoScale, this.logoScale);
      this.matrix.postTranslate(x, y);
      canvas.drawBitmap(this.logoBitmap, this.matrix, this.paint);
      this.matrix.reset();
    }
  }

  @Override
  protected void onLayout(boolean changed, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int width = paramInt3 - paramInt1;
    int height = paramInt4 - paramInt2;
    // On tablets the seal goes in the top-right corner and the privacy text along the bottom,
    // centered in the right half when in landscape. The usable height and top are then reduced by
    // both heights and two margins.
    if (EReaderApp.isTablet)
    {
      int measuredWidth = this.sealView.getMeasuredWidth();
      int measuredHeight = this.sealView.getMeasuredHeight();
      this.sealView.layout(width - this.margin - measuredWidth, this.margin, width - this.margin, this.margin + measuredHeight);
      int privacyWidth = this.privacyText.getMeasuredWidth();
      int privacyHeight = this.privacyText.getMeasuredHeight();
      int x = this.portrait ? (width - privacyWidth) / 2 : width / 2 + (width / 2 - privacyWidth) / 2;
      int y = height - this.margin - privacyHeight;
      this.privacyText.layout(x, y, x + privacyWidth, y + privacyHeight);
      height -= measuredHeight + privacyHeight + this.margin * 2;
      paramInt2 += this.margin + measuredHeight;
    }
    int spinnerWidth = this.countrySpinner.getMeasuredWidth();
    int spinnerHeight = this.countrySpinner.getMeasuredHeight();
    int signinWidth = this.signInButton.getMeasuredWidth();
    int signinHeight = this.signInButton.getMeasuredHeight();
    int startreadingWidth = this.startReadingButton.getMeasuredWidth();
    int startreadingHeight = this.startReadingButton.getMeasuredHeight();
    int textWidth = this.welcomeText.getMeasuredWidth();
    int textHeight = this.welcomeText.getMeasuredHeight();
    
    int areaWidth = this.portrait ? width : width / 2;
    int areaHeight = this.portrait ? height / 2 : height;
    int maxlogoWidth = areaWidth - this.margin * 2;
    int maxlogoHeight = areaHeight - textHeight - this.margin * 2;
    
    float imageRatio = 1.0F;
    if (this.logoBitmap != null)
    {
      // The logo fits within 80% of the space left beside the text but is never enlarged. For
      // example, an area 600 wide with margin 20 gives 560, then 448; a 300-wide bitmap keeps 300,
      // and the smaller of the width and height ratios is used.
      int resizedogoWidth = Math.min(maxlogoWidth * 8 / 10, this.logoBitmap.getWidth());
      int resizedogoHeight = Math.min(maxlogoHeight * 8 / 10, this.logoBitmap.getHeight());
      imageRatio = Math.min((float) resizedogoWidth / this.logoBitmap.getWidth(), (float) resizedogoHeight / this.logoBitmap.getHeight());
    }
    this.logoScale = imageRatio;
    
    int logoHeight = (int)((this.logoBitmap == null ? 0 : this.logoBitmap.getHeight()) * this.logoScale);
    // Centers the block of logo, two margins and text vertically in the text area, then places the
    // text below the logo and the gap.
    int textTop = paramInt2 + (areaHeight - textHeight - logoHeight - this.margin * 2) / 2 + logoHeight + this.margin * 2;
    int textLeft = paramInt1 + (areaWidth - textWidth) / 2;
    this.welcomeText.layout(textLeft, textTop, textLeft + textWidth, textTop + textHeight);
    
    // Total column height of spinner, start-reading and sign-in buttons with a margin between
    // each; used to center the column.
    int buttonsHeight = this.margin + spinnerHeight + startreadingHeight + this.margin + signinHeight;
    
    int columnWidth = this.portrait ? width : width / 2;
    int columnHeight = this.portrait ? height / 2 : height;
    // In landscape the button column moves to the right half; in portrait it takes the bottom
    // half.
    if (!this.portrait)
      paramInt1 += width / 2;
    int columnTop = this.portrait ? paramInt2 + height / 2 : paramInt2;
    int spinnerTop = columnTop + (columnHeight - buttonsHeight) / 2;
    int spinnerLeft = paramInt1 + (columnWidth - spinnerWidth) / 2;
    
    this.countrySpinner.layout(spinnerLeft, spinnerTop, spinnerLeft + spinnerWidth, spinnerTop + spinnerHeight);
    int buttonLeft = paramInt1 + (columnWidth - startreadingWidth) / 2;
    // Each control is placed below the previous one's bottom, so the spinner must be laid out
    // before the buttons.
    int buttonTop = this.countrySpinner.getBottom() + this.margin;
    this.startReadingButton.layout(buttonLeft, buttonTop, buttonLeft + startreadingWidth, buttonTop + startreadingHeight);
    buttonLeft = paramInt1 + (columnWidth - signinWidth) / 2;
    buttonTop = this.startReadingButton.getBottom() + this.margin;
    this.signInButton.layout(buttonLeft, buttonTop, buttonLeft + signinWidth, buttonTop + signinHeight);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width =  View.MeasureSpec.getSize(widthMeasureSpec);
    int height =  View.MeasureSpec.getSize(heightMeasureSpec);
    this.portrait = (width < height);
    
    this.sealView.measure( View.MeasureSpec.makeMeasureSpec(this.sealBitmap.getWidth(),  View.MeasureSpec.EXACTLY),  View.MeasureSpec.makeMeasureSpec(this.sealBitmap.getHeight(),  View.MeasureSpec.EXACTLY));
    // A spec of 0 is UNSPECIFIED, giving each button its natural size. Both are then remeasured at
    // one exact width: the largest of the two natural widths and the buttonWidth dimension. For
    // example, 180, 220 and 200 give 220.
    this.signInButton.measure(0, 0);
    this.startReadingButton.measure(0, 0);
    int signinWidth = this.signInButton.getMeasuredWidth();
    int startreadingWidth = this.startReadingButton.getMeasuredWidth();
    signinWidth = Math.max(signinWidth, startreadingWidth);
    signinWidth = Math.max(this.buttonWidth, signinWidth);
    this.startReadingButton.measure( View.MeasureSpec.makeMeasureSpec(signinWidth,  View.MeasureSpec.EXACTLY), 0);
    this.signInButton.measure( View.MeasureSpec.makeMeasureSpec(signinWidth,  View.MeasureSpec.EXACTLY), 0);
    this.countrySpinner.measure(0, 0);
    
    // Privacy text may use up to 80% of the width in portrait, or half the width minus two margins
    // in landscape.
    this.privacyText.measure( View.MeasureSpec.makeMeasureSpec(this.portrait ? width * 8 / 10 : width / 2 - this.margin * 2,  View.MeasureSpec.AT_MOST), 0);
    this.welcomeText.measure( View.MeasureSpec.makeMeasureSpec(this.portrait ? width - this.margin * 2 : width / 2 - this.margin * 2,  View.MeasureSpec.AT_MOST), 0);
    
    // Always takes the full size offered, whatever the spec modes are.
    setMeasuredDimension(width, height); 
  }
}
