/*
 * Drives the settings screen inside a supplied window. init finds the views, attaches the click
 * listeners, sets up a JavaScript-enabled web view and picks the first screen. A screen is
 * switched by showing one panel, hiding its siblings and storing an integer in currentScreen,
 * which handleBackPressed reads to choose where back leads. updateAllSettings refreshes every row
 * from preferences, profile, sign-in and device state. During access-code redemption the id of the
 * book is kept as the tag of downloadProgress. The cloud, download, sync and push callbacks act
 * only while currentScreen is REDEEM and that tag is set, and they open the book when its download
 * reaches 100.
 */
package bn.ereader.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.AppFlags;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.SessionManager;
import bn.ereader.app.requests.AuthTokenRequest;
import bn.ereader.config.Constants;
import bn.ereader.config.ProtocolSettings;
import bn.ereader.dialogs.DialogHelper;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.model.DictionaryItem;
import bn.ereader.myLibrary.store.DictionaryStore;
import bn.ereader.myLibrary.store.ItemStore;
import bn.ereader.myLibrary.ui.LibraryActivity;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.DownloadListener;
import bn.ereader.receivers.StorageListener;
import bn.ereader.shop.ui.ShopListActivity;
import bn.ereader.shop.widget.ProductButtons;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.ContentResponse;
import bn.ereader.util.DebugLog;
import bn.ereader.util.LoadCallback;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;
import bn.ereader.views.DimmedView;
import bn.ereader.views.ManageContentView;
import bn.ereader.views.PassCodeView;
import bn.ereader.views.ProfileView;
import bn.ereader.views.SwitchProfileView;
import bn.ereader.views.TermsConditionsListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One object takes cloud, download, book-event, storage and content-load callbacks as well as
 * driving the UI. Several of those callbacks are left empty.
 */
public final class Settings implements CloudServiceListener, DownloadListener, BookEventListener, StorageListener, LoadCallback
{
  /**
   * Ordered small, medium, large, extra large, so an index from 0 to 3 picks the matching label
   * resource.
   */
  public static final Integer[] SIZE_LABELS = { R.string.small,
                                                R.string.medium,
                                                R.string.large,
                                                R.string.extra_large };
  public static final Integer[] SIZE_LABEL_IDS = { R.string.small,
                                                   R.string.medium,
                                                   R.string.large,
                                                   R.string.extra_large };
  /**
   * Screen ids stored in currentScreen. The values only need to stay distinct, because
   * handleBackPressed and the callbacks compare against them. showPassCode takes its screen id
   * from its caller.
   */
  private static final int MAIN = 0;
  private static final int TERMS = 2;
  private static final int SWITCH_PROFILE = 4;
  private static final int CHANGE_PASSCODE = 5;
  private static final int WEBVIEW = 3;
  private static final int PROFILE = 8;
  private static final int REDEEM = 9;
  private static final int CHILD_PASSCODE_SETUP = 7;
  private static final int FAQ = 1;
  private static final int MANAGE_CONTENT = 6;
  /**
   * Set by init. It must be non-null before any show method runs, because those methods build
   * dialogs on it or post runnables to it.
   */
  public BnBaseActivity activity;
  /**
   * Always one of the screen constants. Each show method sets it last, after the matching panel
   * has been made visible.
   */
  public int currentScreen;
  /**
   * Set only by the three-argument init, so it stays null when the two-argument form is used.
   */
  Dialog dialog;
  public DialogHelper dialogHelper;
  public DimmedView dimmedView;
  /**
   * Hosts the sub-views that are added on first use: switch profile, manage content, passcode and
   * profile. It is shown in turn with allSettingsLayout.
   */
  FrameLayout mainFrame;
  ManageContentView manageContentView;
  /**
   * Besides showing progress, its tag holds the id of the book being redeemed. A null or empty tag
   * means no redeemed book is being tracked.
   */
  public ProgressBar downloadProgress;
  Window window;
  TermsConditionsListView termsView;
  ProgressBar frameProgress;
  private View allSettingsLayout;
  private TextView preferencesTitle;
  private TextView settingsTitle;
  /**
   * Recomputed at the start of updateAllSettings together with showProfiles.
   * updateChildPasscodeRow reads both, so it must run after they are set.
   */
  private boolean isChildProfile;
  private PassCodeView passCodeView;
  private ProfileView profileView;
  private TextView viewTitle;
  WebView webView;
  private boolean showProfiles;
  SwitchProfileView switchProfileView;

  /**
   * Writes the same title resource to each title view that exists. paramBoolean true makes
   * preferencesTitle GONE instead of VISIBLE. viewTitle is always made visible, so a sub-screen
   * shows its own heading.
   */
  private void setTitle(int paramInt, boolean paramBoolean)
  {
    if (this.preferencesTitle != null)
    {
      TextView localTextView2 = this.preferencesTitle;
      int j;
      if (paramBoolean)
        j = 8;
      else
        j = 0;
      localTextView2.setVisibility(j);
      this.preferencesTitle.setText(paramInt);
    }
    if (this.settingsTitle != null)
      this.settingsTitle.setText(paramInt);
    if (this.viewTitle != null)
    {
      this.viewTitle.setVisibility(0);
      this.viewTitle.setText(paramInt);
    }
  }

  /**
   * Switches between the two top-level containers: the one passed in becomes VISIBLE and the other
   * GONE. Passing a view that is neither of them hides both.
   */
  private void showPanel(View paramView)
  {
    if (this.allSettingsLayout != null)
    {
      View localView2 = this.allSettingsLayout;
      int j;
      if (this.allSettingsLayout == paramView)
        j = 0;
      else
        j = 8;
      localView2.setVisibility(j);
    }
    // With no main frame, only allSettingsLayout is updated.
    if (this.mainFrame == null)
      return;
    View localView1 = this.mainFrame;
    int i = 8;
    if (this.mainFrame == paramView)
      i = 0;
    localView1.setVisibility(i);
  }

  /**
   * Flips the button, then stores the new state for the current profile under the given key, so
   * the stored value matches the checked state. For example, a checked button becomes unchecked
   * and false is written.
   */
  public static void toggleSetting(ToggleButton paramToggleButton, String paramString)
  {
    boolean bool;
    if (!paramToggleButton.isChecked())
      bool = true;
    else
      bool = false;
    paramToggleButton.setChecked(bool);
    Preferences.put(paramString, bool, ProfileAdapter.getCurrentProfileId(), null);
  }

  /**
   * The No button has a null listener and only closes the dialog. Only Yes runs
   * ResetConfirmClickListener with this Settings and activity.
   */
  static void showResetConfirmation(Settings settings, BnBaseActivity activity)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.settings_reset_title);
    builder.setMessage(R.string.reset_confirmation_text);
    builder.setNegativeButton(activity.getResources().getString(R.string.button_no), null);
    builder.setPositiveButton(activity.getResources().getString(R.string.button_yes), new ResetConfirmClickListener(settings, activity));
    builder.create();
    builder.show();
  }

  /**
   * Without a network, only the no-network dialog appears and the screen does not change. An empty
   * name does nothing. The names eula, terms and privacy, in any case, each pick their own title.
   * Any other non-empty name keeps the generic terms title but is still loaded. The screen becomes
   * WEBVIEW, so back returns to the terms list.
   */
  static void showLegalDocument(Settings settings, String document)
  {
    if (!AppUtils.isNetworkAvailable())
    {
      AppUtils.showNoNetworkDialog(settings.activity);
    }
    else if (!AnalyticsParams.isEmpty(document))
    {
      int title = R.string.terms_conditions_title;
      if ("eula".equalsIgnoreCase(document))
        title = R.string.terms_conditions_eula;
      else if ("terms".equalsIgnoreCase(document))
        title = R.string.terms_conditions_terms_of_service;
      else if ("privacy".equalsIgnoreCase(document))
        title = R.string.terms_privacy_policy_title;
      settings.setTitle(title, true);
      // The terms list lives in the main settings layout, so it is hidden before the main frame
      // takes over.
      if (settings.termsView != null)
        settings.termsView.setVisibility(8);
      settings.showPanel(settings.mainFrame);
      showOnly(settings.webView);
      settings.loadWebContent(document);
      settings.currentScreen = WEBVIEW;
    }
  }

  /**
   * Shows or hides the download bar and the dim overlay together. It needs init to have found both
   * views.
   */
  private void setProgressVisible(boolean paramBoolean)
  {
    this.downloadProgress.setVisibility(paramBoolean ? 0 : 8);
    this.dimmedView.setVisibility(paramBoolean ? 0 : 8);
  }

  /**
   * Makes the given view the only VISIBLE child of its parent and sets every sibling GONE. A null
   * view, or a view with no parent, leaves everything as it was. Only direct siblings change, not
   * views further up.
   */
  private static void showOnly(View paramView)
  {
    if (paramView == null)
      return;
    ViewGroup localViewGroup = (ViewGroup)paramView.getParent();
    if (localViewGroup == null)
      return;
    int i = localViewGroup.getChildCount();
    for (int j = 0; j < i; j++)
    {
      View localView = localViewGroup.getChildAt(j);
      int k;
      if (localView == paramView)
        k = 0;
      else
        k = 8;
      localView.setVisibility(k);
    }
  }

  // Returns the value following "token=" in the given string, or an empty string.
  static String extractToken(String url)
  {
    if (!AnalyticsParams.isEmpty(url))
    {
      // Uses the first occurrence and keeps everything after it to the end, including later
      // parameters. For example, "a?token=xyz&b=1" gives "xyz&b=1".
      int index = url.indexOf("token=");
      if (index >= 0)
        return url.substring("token=".length() + index, url.length());
    }
    return "";
  }

  /**
   * Logs the entry event, then starts PaymentMethodActivity from the host activity.
   */
  static void openPaymentMethod(Settings settings)
  {
    CloudAnalytics.trackEvent("Settings", "payment_method_entered", null);
    Intent intent = new Intent(settings.activity, PaymentMethodActivity.class);
    settings.activity.startActivity(intent);
  }

  /**
   * SessionTracker.loadContent returns whether a request was started, with this object as the
   * callback. On true the spinner shows until onSuccess or onFailure hides it. On false the shared
   * error content is shown in the web view at once.
   */
  final void loadWebContent(String page)
  {
    if (SessionTracker.loadContent(page, this))
      this.frameProgress.setVisibility(0);
    else
      SessionTracker.showContent(this.webView, SessionTracker.getErrorContent());
  }

  /**
   * Needs a network like the legal documents. Back from FAQ walks the web history and then returns
   * to main settings.
   */
  static void showFaq(Settings settings)
  {
    if (!AppUtils.isNetworkAvailable())
    {
      AppUtils.showNoNetworkDialog(settings.activity);
      return;
    }
    settings.setTitle(R.string.frequently_asked_questions, true);
    settings.showPanel(settings.mainFrame);
    showOnly(settings.webView);
    settings.loadWebContent("faq");
    settings.currentScreen = FAQ;
  }

  /**
   * Redemption started from the settings row uses an empty data path, and only when
   * canSwitchProfile allows it. Otherwise the denial dialog is shown.
   */
  static void onRedeemClicked(Settings settings)
  {
    if (!canSwitchProfile())
      settings.showProfileSwitchDenied();
    else
      settings.redeemAccessCode("");
  }

  /**
   * True only on the redeem screen, when a book id is tracked but ItemStore returns no item for
   * it. An empty tag or any other screen gives false.
   */
  static boolean isRedeemedBookMissing(Settings settings)
  {
    if (settings.currentScreen == REDEEM)
    {
      String tag = (String)settings.downloadProgress.getTag();
      if (!AnalyticsParams.isEmpty(tag) && ItemStore.getItem(tag, EReaderApp.appContext.getContentResolver()) == null)
        return true;
    }
    return false;
  }

  /**
   * The view and its two listeners are created and added to mainFrame on first use, then reused
   * each time after that.
   */
  static void showSwitchProfile(Settings settings)
  {
    settings.setTitle(R.string.preferences_switch_profile_title, false);
    if (settings.switchProfileView == null)
    {
      settings.switchProfileView = new SwitchProfileView(settings.activity, new SwitchProfileSelectListener(settings), new SwitchProfileActionListener(settings));
      settings.mainFrame.addView(settings.switchProfileView);
    }
    settings.showPanel(settings.mainFrame);
    showOnly(settings.switchProfileView);
    settings.currentScreen = SWITCH_PROFILE;
  }

  /**
   * Built once on first use, like the switch-profile view. Back from here goes to the profile
   * screen.
   */
  static void showManageContent(Settings settings)
  {
    settings.setTitle(R.string.manage_content, false);
    if (settings.manageContentView == null)
    {
      settings.manageContentView = new ManageContentView(settings.activity, new ManageContentListener(settings));
      settings.mainFrame.addView(settings.manageContentView);
    }
    settings.showPanel(settings.mainFrame);
    showOnly(settings.manageContentView);
    settings.currentScreen = MANAGE_CONTENT;
  }

  /**
   * Posts the work to the UI thread so the JavaScript interface can call it from its own thread.
   */
  static void dismissLoading(Settings settings)
  {
    settings.activity.runOnUiThread(new DismissLoadingRunnable(settings));
  }

  /**
   * Closes the dialog and, when the host is SettingsActivity or ShopListActivity, finishes it. It
   * then starts LibraryActivity from that same activity object.
   */
  static void backToLibrary(Settings settings)
  {
    settings.dismissDialogAndFinish();
    Intent localIntent = new Intent(settings.activity, LibraryActivity.class);
    settings.activity.startActivity(localIntent);
  }

  /**
   * True when there is at most one profile or the current profile is the primary one, and in
   * either case the app is not restricted. For example, three profiles with a child current gives
   * false, and one profile in restricted mode also gives false.
   */
  static boolean canSwitchProfile()
  {
    return ((ProfileAdapter.getProfileCount() <= 1) || (ProfileAdapter.getPrimaryProfileId() == ProfileAdapter.getCurrentProfileId())) && !AppFlags.isRestricted();
  }

  /**
   * Restricted mode asks for a parent's access code. Otherwise the message tells the user to
   * switch to the primary profile.
   */
  final void showProfileSwitchDenied()
  {
    boolean bool = AppFlags.isRestricted();
    String str1 = EReaderApp.appContext.getString(bool ? R.string.ask_parent : R.string.action_not_allowed);
    String str2 = EReaderApp.appContext.getString(bool ? R.string.switch_to_parent_access_code : R.string.switch_to_primary_profile);
    AppUtils.showDialog(this.activity, str1, str2, EReaderApp.appContext.getString(R.string.ok));
  }

  /**
   * Only a SettingsActivity or ShopListActivity host is finished. Any other host activity stays
   * open after the dialog is dismissed.
   */
  final void dismissDialogAndFinish()
  {
    AnalyticsParams.dismissDialog(this.dialog);
    if ((this.activity instanceof SettingsActivity))
    {
      BnBaseActivity localBnBaseActivity = this.activity;
      localBnBaseActivity.finish();
      return;
    }
    if ((this.activity instanceof ShopListActivity))
    {
      BnBaseActivity localBnBaseActivity = this.activity;
      localBnBaseActivity.finish();
    }
  }

  /**
   * The row and its divider show only when profiles are shown, the current profile is not a child
   * and at least one child profile exists. The toggle reads on only when the passcode flag is set
   * and a non-empty passcode is stored, so a flag without a passcode shows off. Both preferences
   * are read without a profile id.
   */
  final void updateChildPasscodeRow()
  {
    boolean bool1 = true;
    boolean showRow;
    int i1;
    String pass;
    boolean bool;
    ToggleButton button;
    TextView txt;
    int i2;
    int i3;

    if ((this.showProfiles) && (!this.isChildProfile) && (ProfileAdapter.getChildProfileCount() > 0))
      showRow = bool1;
    else
      showRow = false;
    window.findViewById(R.id.child_passcode_row).setVisibility(showRow ? 0 : 8);
    i1 = R.id.child_passcode_row_divider;
    if (showRow)
      i2 = 0;
    else
      i2 = 8;
    window.findViewById(i1).setVisibility(i2);

    pass = Preferences.getString("childProfilePasscode", "");
    if ((Preferences.getBoolean("childPasscodeOn", false)) && (pass.length() > 0))
      bool = bool1;
    else
      bool = false;
    button = (ToggleButton)window.findViewById(R.id.settings_child_passcode_toggle);
    if (button != null)
      button.setChecked(bool);

    txt = (TextView)window.findViewById(R.id.settings_child_passcode_summary);
    if (txt != null)
    {
      if (bool)
        i3 = R.string.settings_child_passcode_on;
      else
        i3 = R.string.settings_child_passcode_off;
      txt.setText(i3);
    }
  }

  /**
   * The stored value defaults to true for the current profile, but tablets force it off. On
   * tablets and on the two listed device models the toggle is also disabled and the summary says
   * off. On a phone with true stored, the toggle is checked and the summary says on.
   */
  final void updatePageTurnToggle()
  {
    ToggleButton button = (ToggleButton)window.findViewById(R.id.settings_page_turns_toggle);
    if (button != null)
    {
      boolean bool3 = true;
      boolean bool4 = false;
      boolean bool1 = Preferences.getBoolean("pageTurnAnimated", bool3, ProfileAdapter.getCurrentProfileId(), null);
      boolean bool2 = AppUtils.isTablet();
      if (bool2)
        bool3 = false;

      boolean checked = bool1 & bool3;
      button.setChecked(checked);
      if ((bool2) || (Build.MODEL.equalsIgnoreCase("HTC Wildfire")) || (Build.MODEL.equalsIgnoreCase("WX445")))
      {
        button.setChecked(false);
        button.setEnabled(false);
      }
      else
      {
        bool4 = checked;
      }

      TextView txt = (TextView)window.findViewById(R.id.settings_page_turns_summary);
      if (txt != null)
        txt.setText(bool4 ? R.string.preferences_animatedPageTurns_description_on
                          : R.string.preferences_animatedPageTurns_description_off);
    }
  }

  /**
   * The stored index picks a label from the orientation array. An index equal to or past the array
   * length shows the error string; with three labels, index 3 shows the error.
   */
  final void updateOrientationSummary()
  {
    int i = Preferences.getInt("orientation", 0, ProfileAdapter.getCurrentProfileId(), null);
    String[] arrayOfString = EReaderApp.appContext.getResources().getStringArray(R.array.orientation_listtext_array);
    TextView txt = (TextView)window.findViewById(R.id.settings_page_orientation_summary);
    if (txt != null)
    {
      String str;
      if (i < arrayOfString.length)
        str = arrayOfString[i];
      else
        str = EReaderApp.appContext.getString(R.string.error);
      txt.setText(str);
    }
  }

  /**
   * Defaults to on when the device class is not 0. On tablets it is always shown unchecked,
   * whatever is stored.
   */
  final void updateTwoPageToggle()
  {
    boolean tablet;
    ToggleButton button = (ToggleButton)window.findViewById(R.id.settings_two_page_mode_toggle);
    if (button != null) {

      tablet = Preferences.getBoolean("twopage", EReaderApp.getDeviceClass() != 0, ProfileAdapter.getCurrentProfileId(), null);
      tablet &= !AppUtils.isTablet();

      button.setChecked(tablet);
      TextView txt = (TextView)window.findViewById(R.id.settings_two_page_mode_summary);

      if (txt != null)
      {
        int i;
        if (tablet)
          i = R.string.preferences_twoPage_description_on;
        else
          i = R.string.preferences_twoPage_description_off;

        txt.setText(i);
      }
    }
  }

  /**
   * Per-profile value that defaults to false. The summary text follows the checked state.
   */
  final void updateLetterboxingToggle()
  {
    boolean bool;
    ToggleButton button = (ToggleButton)window.findViewById(R.id.settings_letterboxing_toggle);
    if (button != null)
    {
      bool = Preferences.getBoolean("letterboxing", false, ProfileAdapter.getCurrentProfileId(), null);
      button.setChecked(bool);
      TextView txt = (TextView)window.findViewById(R.id.settings_letterboxing_summary);
      if (txt != null)
        txt.setText(bool ? R.string.preferences_letterboxing_description_on : R.string.preferences_letterboxing_description_off);
    }
  }

  /**
   * paramInt1 becomes currentScreen. paramInt2 and the runnable configure the passcode view. The
   * string is used as the title text directly, not as a resource id. The view is built once and
   * reused.
   */
  public final void showPassCode(int paramInt1, int paramInt2, String paramString, Runnable paramRunnable)
  {
    if (this.preferencesTitle != null)
      this.preferencesTitle.setVisibility(8);
    if (this.settingsTitle != null)
      this.settingsTitle.setText(paramString);
    if (this.viewTitle != null)
    {
      this.viewTitle.setVisibility(0);
      this.viewTitle.setText(paramString);
    }
    if (this.passCodeView == null)
    {
      this.passCodeView = new PassCodeView(this.activity);
      this.mainFrame.addView(this.passCodeView);
    }
    showPanel(this.mainFrame);
    showOnly(this.passCodeView);
    this.passCodeView.set(paramInt2, paramRunnable);
    this.currentScreen = paramInt1;
  }

  /**
   * Returns to the top-level list: hides the terms list, restores the main headings, refreshes
   * every row and sets the screen to MAIN. updateAllSettings clears the download tag, so leaving
   * the redeem screen this way stops tracking any redeemed book.
   */
  final void showMainSettings()
  {
    showPanel(this.allSettingsLayout);
    if (this.termsView != null)
      this.termsView.setVisibility(8);
    if (this.settingsTitle != null)
      this.settingsTitle.setText(R.string.globalsettings_dialog_title);
    if (this.preferencesTitle != null)
    {
      this.preferencesTitle.setVisibility(0);
      this.preferencesTitle.setText(R.string.preferences_account_title);
    }
    if (this.viewTitle != null)
      this.viewTitle.setVisibility(8);
    updateAllSettings();
    this.currentScreen = MAIN;
  }

  /**
   * The profile view and its three button listeners are set up only when first created. set
   * refreshes its contents for the current profile on every visit.
   */
  final void showProfile()
  {
    setTitle(R.string.settings_nook_profile, false);
    if (this.profileView == null)
    {
      this.profileView = new ProfileView(EReaderApp.appContext);
      this.mainFrame.addView(this.profileView);
      this.profileView.switchProfile.setOnClickListener(new SearchSession(this));
      this.profileView.manageContent.setOnClickListener(new BookViewEvents(this));
      this.profileView.editPasscode.setOnClickListener(new EditPasscodeClickListener(this));
    }
    showPanel(this.mainFrame);
    showOnly(this.profileView);
    this.profileView.set(ProfileAdapter.getCurrentProfileId());
    this.currentScreen = PROFILE;
  }

  /**
   * Unlike the other sub-screens, the terms list is added to the main settings layout, not to
   * mainFrame. showPanel therefore keeps allSettingsLayout visible, and showOnly hides the list's
   * siblings there. The font size and padding come from dimension resources.
   */
  final void showTerms()
  {
    setTitle(R.string.terms_conditions_title, true);
    if (this.termsView == null)
    {
      int i = EReaderApp.appContext.getResources().getDimensionPixelSize(R.dimen.settings_title_font_size);
      int j = EReaderApp.appContext.getResources().getDimensionPixelSize(R.dimen.settings_content_padding);

      this.termsView = new TermsConditionsListView(EReaderApp.appContext, i, j);

      ((LinearLayout)this.window.findViewById(R.id.settings_main_layout)).addView(this.termsView);

      if (this.termsView.eula != null)
        this.termsView.eula.setOnClickListener(new EulaClickListener(this));
      if (this.termsView.conditions != null)
        this.termsView.conditions.setOnClickListener(new ConditionsClickListener(this));
      if (this.termsView.privacy != null)
        this.termsView.privacy.setOnClickListener(new PrivacyClickListener(this));
    }
    showPanel(this.allSettingsLayout);
    showOnly(this.termsView);
    this.currentScreen = TERMS;
  }

  /**
   * Refreshes every row from the current state. It must run after init, because it reads the
   * window and both progress views. It ends by hiding all progress indicators and clearing the
   * tracked download id.
   */
  public final void updateAllSettings()
  {
    boolean isLoggedIn;
    Button logout;
    View deferred;
    View notifications;
    View delimiter;
    View summary;
    View toggle;
    TextView profileSummary;
    View editCC;
    View editCCDiv;
    View reset;
    View resetDiv;
    ToggleButton notificationsToggle;
    TextView email;
    TextView emailAddress;
    View pageTurn;
    View pageTurnDiv;
    long lastSync;
    String timeFormat;
    TextView tv;
    boolean restricted;
    View faq;
    View faqDiv;
    View sendFeedback;
    View sendFeedbackDiv;
    boolean isUS;
    View redeemAccessCode;
    View redeemAccessCodeDiv;
    View tos;
    View tosDiv;

    if (DebugLog.enabled)
      DebugLog.log("Settings", "updateAllSettings");
    // Profile rows appear only when the feature is on and there are at least two profiles.
    showProfiles = AppFlags.isProfilesEnabled() && (ProfileAdapter.getProfileCount() > 1);
    isChildProfile = ProfileAdapter.isChildProfile();

    isLoggedIn = SessionManager.isSignedIn();

    logout = (Button)window.findViewById(R.id.settings_logout_btn);
    if (logout != null)
    {
      byte visible;
      // Logout is hidden for child profiles and when signed out. The deferred sign-in block is its
      // counterpart and shows only when signed out.
      if ((isChildProfile) || (!isLoggedIn))
        visible = 8;
      else
        visible = 0;
      logout.setVisibility(visible);
    }
    deferred = window.findViewById(R.id.deferred_signin);
    if (deferred != null)
    {
      byte visible2;
      if (isLoggedIn)
        visible2 = 8;
      else
        visible2 = 0;
      deferred.setVisibility(visible2);
    }
    notifications = window.findViewById(R.id.settings_notifications_row);
    if (notifications != null)
    {
      byte visible;
      if (isChildProfile)
        visible = 8;
      else
        visible = 0;
      notifications.setVisibility(visible);
    }
    delimiter = window.findViewById(R.id.globalsettings_notifications_delimiter);
    if (delimiter != null)
    {
      byte visible2;
      // On API 16 and above, the delimiter and summary show and the toggle is GONE. Below 16 it is
      // the other way round.
      if (Build.VERSION.SDK_INT >= 16)
        visible2 = 0;
      else
        visible2 = 8;
      delimiter.setVisibility(visible2);
    }
    summary = window.findViewById(R.id.settings_notifications_summary);
    if (summary != null)
    {
      byte visible;
      if (Build.VERSION.SDK_INT >= 16)
        visible = 0;
      else
        visible = 8;
      summary.setVisibility(visible);
    }
    toggle = window.findViewById(R.id.settings_notifications_toggle);
    if (toggle != null)
    {
      byte visible2;
      if (Build.VERSION.SDK_INT >= 16)
        visible2 = 8;
      else
        visible2 = 0;
      toggle.setVisibility(visible2);
    }
    // These rows and the profile summary are not null-checked, so every layout used here must
    // contain them.
    window.findViewById(R.id.profiles_row).setVisibility(this.showProfiles ? 0 : 8);
    window.findViewById(R.id.profiles_row_divider).setVisibility(this.showProfiles ? 0 : 8);
    profileSummary = (TextView)window.findViewById(R.id.settings_profile_summary);
    profileSummary.setText(EReaderApp.appContext.getString(R.string.globalsettings_nook_profile_summary, new Object[] { ProfileAdapter.getCurrentProfileName() }));
    updateChildPasscodeRow();

    editCC = window.findViewById(R.id.edit_cc_row);
    byte visible;
    if (isChildProfile)
      visible = 8;
    else
      visible = 0;
    editCC.setVisibility(visible);
    editCCDiv = window.findViewById(R.id.edit_cc_row_divider);
    byte visible2;
    if (isChildProfile)
      visible2 = 8;
    else
      visible2 = 0;
    editCCDiv.setVisibility(visible2);
    reset = window.findViewById(R.id.reset_row);
    resetDiv = window.findViewById(R.id.reset_row_divider);
    // The reset row shows only when signed out, and its divider takes the same value. The divider
    // is not null-checked, so it must exist whenever the row does.
    if (reset != null)
    {
      int visible3;
      if (SessionManager.isSignedIn())
        visible3 = 8;
      else
        visible3 = 0;
      reset.setVisibility(visible3);
      resetDiv.setVisibility(visible3);
    }
    updateDictionarySummary();
    notificationsToggle = (ToggleButton)this.window.findViewById(R.id.settings_notifications_toggle);
    // The notifications preference is global and read without a profile id.
    if (notificationsToggle != null)
      notificationsToggle.setChecked(Preferences.getBoolean("showNotifications", Preferences.SHOW_NOTIFICATIONS_DEFAULT));
    email = (TextView)window.findViewById(R.id.signed_in_textview);
    if (email != null)
    {
      int emailTitle;
      if (SessionManager.isSignedIn())
        emailTitle = R.string.globalsettings_email_title;
      else
        emailTitle = R.string.globalsettings_not_signed_in_text;
      email.setText(emailTitle);
    }
    emailAddress = (TextView)window.findViewById(R.id.account_email_textview);
    if (emailAddress != null)
    {
      // Here timeFormat holds the account line: the stored email when signed in, otherwise the
      // add-account prompt. With debug logging on, the server name is appended.
      if (SessionManager.isSignedIn())
        timeFormat = Preferences.getString("email", "");
      else
        timeFormat = EReaderApp.appContext.getResources().getString(R.string.settings_add_account);

      if (DebugLog.enabled) {
        timeFormat = (timeFormat + " (" + ProtocolSettings.getServerName() + " server)");
      }
      emailAddress.setText(timeFormat);
    }

    updateStatusBarToggle();
    updateWebShopToggle();
    updateLetterboxingToggle();
    updateOrientationSummary();

    pageTurn = window.findViewById(R.id.settings_page_turns_row);
    pageTurnDiv = window.findViewById(R.id.settings_page_turns_divider);
    if (pageTurn != null)
    {
      // The row is hidden on tablets or when the developer page-turn option is on. Otherwise the
      // toggle is refreshed and the row gets its click listener.
      if (!Constants.isDevSpecialForPageTurning() && !AppUtils.isTablet())
      {
        updatePageTurnToggle();
        pageTurn.setVisibility(View.VISIBLE);
        pageTurnDiv.setVisibility(View.VISIBLE);
        pageTurn.setOnClickListener(new PageTurnClickListener(this));
      }
      else
      {
        if (DebugLog.enabled)
          DebugLog.log("Settings", "remove page turning setting");
        pageTurn.setVisibility(View.GONE);
        pageTurnDiv.setVisibility(View.GONE);
      }
    }

    updatePageTurnToggle();

    // Zero means no sync is recorded, and both date labels keep their previous text. For the GB
    // locale the date is day-first and dash-separated with 24-hour time. Other locales use the
    // default date-time format.
    lastSync = Preferences.getLong("lastSyncDate", 0L);
    if (lastSync != 0)
    {
      if ("GB".equalsIgnoreCase(AppUtils.getLocale().getCountry()))
        timeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(lastSync));
      else
        timeFormat = DateFormat.getDateTimeInstance().format(new Date(lastSync));

      tv = (TextView)window.findViewById(R.id.myaccount_synced_date_textview);
      if (tv != null)
      {
        tv.setText(timeFormat);
      }

      tv = (TextView)window.findViewById(R.id.globalsettings_synced_date_textview2);
      if (tv != null)
      {
        tv.setText(timeFormat);
      }

    }

    updateTwoPageToggle();

    // FAQ and its divider are hidden in restricted mode. Feedback follows the child-profile state
    // instead.
    restricted = AppFlags.isRestricted();
    faq = window.findViewById(R.id.faq);
    if (faq != null)
    {
      byte visible4;
      if (restricted)
        visible4 = 8;
      else
        visible4 = 0;
      faq.setVisibility(visible4);
    }
    faqDiv = window.findViewById(R.id.faq_row_divider);
    if (faqDiv != null)
    {
      byte visible5;
      if (restricted)
        visible5 = 8;
      else
        visible5 = 0;
      faqDiv.setVisibility(visible5);
    }
    sendFeedback = window.findViewById(R.id.send_feedback);
    if (sendFeedback != null)
    {
      byte visible6;
      if (this.isChildProfile)
        visible6 = 8;
      else
        visible6 = 0;
      sendFeedback.setVisibility(visible6);
    }
    sendFeedbackDiv = window.findViewById(R.id.feedback_row_divider);
    if (sendFeedbackDiv != null)
    {
      byte visible7;
      if (this.isChildProfile)
        visible7 = 8;
      else
        visible7 = 0;
      sendFeedbackDiv.setVisibility(visible7);
    }
    // Redeem access code is offered only when the stored country code equals "us" in any case. A
    // missing code counts as not US.
    isUS = Preferences.getString("countryCode", "").equalsIgnoreCase("us");
    redeemAccessCode = window.findViewById(R.id.redeem_access_code);
    if (redeemAccessCode != null)
    {
      byte visible8;
      if (isUS)
        visible8 = 0;
      else
        visible8 = 8;
      redeemAccessCode.setVisibility(visible8);
    }
    redeemAccessCodeDiv = window.findViewById(R.id.access_code_row_divider);
    if (redeemAccessCodeDiv != null)
    {
      byte visible9;
      if (isUS)
        visible9 = 0;
      else
        visible9 = 8;
      redeemAccessCodeDiv.setVisibility(visible9);
    }
    restricted = AppFlags.isRestricted();
    tos = window.findViewById(R.id.settings_tos);
    if (tos != null)
    {
      byte visible10;
      if (restricted)
        visible10 = 8;
      else
        visible10 = 0;
      tos.setVisibility(visible10);
    }
    tosDiv = window.findViewById(R.id.settings_tos_divider);
    if (tosDiv != null)
    {
      visible = restricted ? (byte)8 : 0;
      tosDiv.setVisibility(visible);
    }

    // Hiding the progress views and dropping the tag means any refresh abandons a tracked
    // redemption.
    this.frameProgress.setVisibility(8);
    setProgressVisible(false);
    this.downloadProgress.setTag(null);
  }

  /**
   * Shows the installed dictionary's name only when the DICTIONARY key exists and the store
   * returns an item. A missing key and a null item both show the no-dictionary text.
   */
  public final void updateDictionarySummary()
  {
    TextView textView = (TextView)window.findViewById(R.id.settings_dictionary_summary);

    if (textView != null)
    {
      if (Preferences.containsKey("DICTIONARY"))
      {
        DictionaryItem item = DictionaryStore.getInstalledDictionary(activity);
        if (item != null)
          textView.setText(item.getName());
        else
          textView.setText(EReaderApp.appContext.getResources().getString(R.string.dictionary_no_dictionary_installed));
      }
      else
      {
        textView.setText(EReaderApp.appContext.getResources().getString(R.string.dictionary_no_dictionary_installed));
      }
    }
  }

  /**
   * On tablets, fullscreen is stored as true without a profile id, the row is hidden and the
   * button set INVISIBLE. Elsewhere the per-profile value is shown. With API 11 the button is
   * disabled, then enabled again on API 14 and above when the layout type is 0. That order decides
   * the final state.
   */
  public final void updateStatusBarToggle()
  {
    ToggleButton button = (ToggleButton)window.findViewById(R.id.settings_hide_status_bar_toggle);
    if (button != null)
    {
      boolean bool;
      if (AppUtils.isTablet())
      {
        Preferences.put("fullscreen", true);
        window.findViewById(R.id.settings_hide_status_bar_row).setVisibility(8);
        bool = true;
      }
      else
      {
        bool = Preferences.getBoolean("fullscreen", Preferences.FULLSCREEN_DEFAULT, ProfileAdapter.getCurrentProfileId(), null);
        window.findViewById(R.id.settings_hide_status_bar_row).setVisibility(0);
      }
      button.setChecked(bool);
      int i = AppUtils.isTablet() ? 4 : 0;
      button.setVisibility(i);
      if (EReaderApp.hasApi11)
        button.setEnabled(false);
      if ((Build.VERSION.SDK_INT >= 14) && (EReaderApp.getLayoutType() == 0))
        button.setEnabled(true);
      TextView txt = (TextView)window.findViewById(R.id.settings_hide_status_bar_summary);
      if (txt != null)
      {
        int j;
        if (bool)
          j = R.string.preferences_hideStatusBar_description_on;
        else
          j = R.string.preferences_hideStatusBar_description_off;
        txt.setText(j);
      }
    }
  }

  /**
   * Reflects the in-memory flag ProductButtons.webShopEnabled. Nothing is read from Preferences,
   * and the summary is fixed English text.
   */
  public final void updateWebShopToggle()
  {
    ToggleButton button = (ToggleButton)window.findViewById(R.id.settings_debug_web_shop_toggle);
    boolean bool = ProductButtons.webShopEnabled;
    if (button != null)
    {
      button.setChecked(bool);
      TextView txt = (TextView)window.findViewById(R.id.settings_debug_web_shop_summary);
      if (txt != null)
      {
        String str;
        if (bool)
          str = "Using web shop";
        else
          str = "Using native shop";
        txt.setText(str);
      }
    }
  }

  @Override
  public final void onAccountUpdated(String paramString)
  {
  }

  @Override
  public final void onCloudMessage(String paramString)
  {
    showErrorMessage(paramString);
  }

  /**
   * On the redeem screen, a ready cloud service shows the progress bar and dim overlay. On any
   * other screen it is ignored.
   */
  @Override
  public final void onCloudReady()
  {
    if (this.currentScreen != REDEEM)
      return;
    setProgressVisible(true);
  }

  @Override
  public final void onCloudStarted()
  {
  }

  @Override
  public final void onDownloadProgress(String paramString, int paramInt)
  {
    handleDownloadProgress(paramString, paramInt);
  }

  /**
   * Acts only on the redeem screen. An empty tag hides progress, and events for other ids are
   * ignored, with ids compared case-insensitively. Values other than 100 update the bar. With tag
   * "abc", the event ("ABC", 40) sets the bar to 40, and ("ABC", 100) opens the book.
   */
  public final void handleDownloadProgress(String paramString, int paramInt)
  {
    if (this.currentScreen != REDEEM)
      return;

    String id = (String)this.downloadProgress.getTag();

    if (AnalyticsParams.isEmpty(id))
    {
      setProgressVisible(false);
      return;
    }

    if (!id.equalsIgnoreCase(paramString))
      return;

    if (DebugLog.enabled)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      DebugLog.log("Settings", localStringBuilder.append(paramString).append(paramInt).toString());
    }
    if (paramInt != 100)
    {
      setProgressVisible(true);
      this.downloadProgress.setProgress(paramInt);

      return;
    }
    // The tag is cleared before opening the book, so any later event for the same id only finds an
    // empty tag and hides progress.
    setProgressVisible(false);
    this.downloadProgress.setTag(null);
    dismissDialogAndFinish();
    AppAnalytics.openBook(ItemStore.getItem(paramString, EReaderApp.appContext.getContentResolver()), this.activity);

  }

  @Override
  public final void onProfileListChanged()
  {
  }

  /**
   * Only action type 1 with both flags false is handled. A tracked redemption is abandoned first,
   * then the title and message are shown as an alert.
   */
  @Override
  public final void onPushAction(String paramString, int paramInt, String title, String message, boolean paramBoolean1, boolean paramBoolean2)
  {
    if (paramInt != 1)
      return;

    if ((!paramBoolean1) && (!paramBoolean2))
    {
      resetIfPending();
      AppUtils.showAlert((Activity)this.activity, title, message);
    }
  }

  /**
   * Needs a network; without one, only the no-network dialog appears. It clears any tracked book
   * and sends an auth token request whose AccessCodeObserver carries dataPath. The web view shows
   * with the spinner while the request runs. currentScreen becomes REDEEM last, so the redeem-only
   * callbacks start acting from here on.
   */
  final void redeemAccessCode(String dataPath)
  {
    if (!AppUtils.isNetworkAvailable())
    {
      AppUtils.showNoNetworkDialog(this.activity);
      return;
    }

    setTitle(R.string.redeem_access_code, true);
    this.downloadProgress.setTag(null);
    AuthTokenRequest request = new AuthTokenRequest(EReaderApp.appContext);
    request.addObserver(new AccessCodeObserver(this, dataPath));
    request.sendRequest();
    showPanel(this.mainFrame);
    showOnly(this.webView);
    this.frameProgress.setVisibility(0);
    this.currentScreen = REDEEM;
  }

  /**
   * Posted to the UI thread because callFunction in the JavaScript interface calls it.
   */
  public final void openBookFromUrl(String url)
  {
    activity.runOnUiThread(new ReadNowRunnable(this, url));
  }

  /**
   * Every finished sync, whatever its result, runs showBookDialog, which only acts on the redeem
   * screen.
   */
  @Override
  public final void onSyncFinished(boolean paramBoolean, int paramInt1, int paramInt2)
  {
    showBookDialog();
  }

  @Override
  public final void onSyncStarted()
  {
  }

  /**
   * Returns true when back was handled here. It returns false only for MAIN or an unknown screen,
   * so the caller can handle it. Terms and profile go to main settings, while manage content and
   * switch profile go to profile. The passcode screens first step back inside the passcode view.
   * The web screens first walk the web history, then clear the view and go to terms from a legal
   * document, or to main settings from FAQ or redeem.
   */
  public final boolean handleBackPressed()
  {
    boolean bool = true;
    if ((this.currentScreen != TERMS) && (this.currentScreen != PROFILE))
    {
      if ((this.currentScreen == MANAGE_CONTENT) || (this.currentScreen == SWITCH_PROFILE))
      {
        showProfile();
        return bool;
      }
      if (this.currentScreen == CHANGE_PASSCODE)
      {
        if (!this.passCodeView.goBack())
          showProfile();
        return bool;
      }
      if (this.currentScreen == CHILD_PASSCODE_SETUP)
      {
        if (!this.passCodeView.goBack())
          showMainSettings();
        return bool;
      }
      if (this.currentScreen == WEBVIEW)
      {
        if (this.webView.canGoBack())
        {
          this.webView.goBack();
          return bool;
        }
        SessionTracker.clearWebView(this.webView);
        showTerms();
        return bool;
      }
      if ((this.currentScreen == FAQ) || (this.currentScreen == REDEEM))
      {
        if (this.webView.canGoBack())
        {
          this.webView.goBack();
          return bool;
        }
        SessionTracker.clearWebView(this.webView);
        showMainSettings();
        return bool;
      }
      return !bool;
    }
    showMainSettings();
    return bool;
  }

  @Override
  public final void onSuccess(ContentResponse paramContentResponse)
  {
    // Load callback for loadWebContent: hides the spinner and renders the response in the web
    // view.
    this.frameProgress.setVisibility(8);
    SessionTracker.showContent(this.webView, paramContentResponse);
  }

  @Override
  public final void onFailure(Exception paramException)
  {
    // A null exception is logged with an empty message. Either way, the web view then shows the
    // shared error content.
    if (DebugLog.enabled)
    {
      String str;
      StringBuilder localStringBuilder1 = new StringBuilder();
      StringBuilder localStringBuilder2 = localStringBuilder1.append(" Errors  : ");
      if (paramException != null)
        str = paramException.getMessage();
      else
        str = "";
      DebugLog.log("LEGAL", localStringBuilder2.append(str).toString());
    }
    this.frameProgress.setVisibility(8);
    SessionTracker.showContent(this.webView, SessionTracker.getErrorContent());
  }

  /**
   * Leaves the redeem screen only while a book id is tracked. showMainSettings then clears that
   * id.
   */
  public final void resetIfPending()
  {
    if (this.currentScreen != REDEEM)
      return;
    if (!AnalyticsParams.isEmpty((String)this.downloadProgress.getTag()))
      showMainSettings();
  }

  /**
   * The message is shown only during a tracked redemption, after returning to main settings.
   * Otherwise it is dropped and only the spinner is hidden.
   */
  public final void showErrorMessage(String paramString)
  {
    if ((this.currentScreen == REDEEM) && (!AnalyticsParams.isEmpty((String)this.downloadProgress.getTag())))
    {
      showMainSettings();
      AppUtils.showMessage(this.activity, paramString);
    }
    this.frameProgress.setVisibility(8);
  }

  /**
   * On another screen, or with no tracked id, only the spinner is hidden. An id unknown to
   * ItemStore returns to main settings with a generic error dialog. An item that is neither local
   * nor pending gets the book options dialog. A local or pending item gets nothing beyond hiding
   * the spinner.
   */
  public final void showBookDialog()
  {
    if (this.currentScreen != REDEEM)
    {
      this.frameProgress.setVisibility(8);
      return;
    }
    String id = (String)this.downloadProgress.getTag();
    if (AnalyticsParams.isEmpty(id))
    {
      this.frameProgress.setVisibility(8);
      return;
    }
    BookItem item = ItemStore.getItem(id, EReaderApp.appContext.getContentResolver());
    if (item == null)
    {
      showMainSettings();
      AppUtils.showDialog(this.activity, EReaderApp.appContext.getString(R.string.error), EReaderApp.appContext.getString(R.string.something_went_wrong), EReaderApp.appContext.getString(R.string.ok));
    }
    else if ((!item.isLocal()) && (!item.isPending()))
    {
      AppUtils.showBookOptions(this.activity, this, item, false);
    }
    this.frameProgress.setVisibility(8);
  }

  public final void init(BnBaseActivity activity, Window window, Dialog dialog)
  {
    init(activity, window);
    // The dialog is stored only after the main init has run and chosen the first screen.
    this.dialog = dialog;
  }

  public final void init(BnBaseActivity newActivity, Window newWindow)
  {
    // A null window makes init do nothing, so every field stays unset.
    if (newWindow == null)
      return;
    this.activity = newActivity;
    this.window = newWindow;
    this.allSettingsLayout = this.window.findViewById(R.id.all_settings_layout);
    this.mainFrame = ((FrameLayout)this.window.findViewById(R.id.main_frame_layout));
    this.dimmedView = ((DimmedView)this.window.findViewById(R.id.dim));
    this.frameProgress = ((ProgressBar)this.window.findViewById(R.id.frame_progress));
    this.downloadProgress = ((ProgressBar)this.window.findViewById(R.id.download_progress));
    this.webView = ((WebView)this.window.findViewById(R.id.web_view));
    // JavaScript is enabled, and the access-code interface is exposed under a fixed name. The
    // redeem pages report their results through callFunction.
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.setWebViewClient(new SettingsWebViewClient(this));
    this.webView.addJavascriptInterface(new Settings$AccessCodeJavaScriptInterface(this), "Nook2Android");
    SessionTracker.configureWebView(this.webView);

    this.preferencesTitle = ((TextView)this.window.findViewById(R.id.preferences_title));
    this.settingsTitle = ((TextView)this.window.findViewById(R.id.settings_title));
    if (this.settingsTitle != null)
      this.settingsTitle.setTypeface(EReaderApp.monoTypeface);
    this.viewTitle = ((TextView)this.window.findViewById(R.id.view_title));
    Button button;
    // Optional buttons are null-checked. The rows bound without a check below must exist in the
    // layout.
    if ((button = (Button)this.window.findViewById(R.id.settings_logout_btn)) != null)
      button.setOnClickListener(new LogoutClickListener(this));

    if ((button = (Button)this.window.findViewById(R.id.sign_in_btn)) != null)
      button.setOnClickListener(new SignInClickListener(this));

    if ((button = (Button)this.window.findViewById(R.id.create_account_btn)) != null)
      button.setOnClickListener(new CreateAccountClickListener(this));

    this.window.findViewById(R.id.profiles_row).setOnClickListener(new ProfilesRowClickListener(this));
    this.window.findViewById(R.id.settings_edit_profile_btn).setOnClickListener(new EditProfileClickListener(this));
    this.window.findViewById(R.id.child_passcode_row).setOnClickListener(new ChildPasscodeClickListener(this));
    if ((button = (Button)this.window.findViewById(R.id.settings_edit_cc_btn)) != null)
      button.setOnClickListener(new EditCardClickListener(this));

    View v = this.window.findViewById(R.id.reset_row);
    if (v != null)
    {
      v.setOnClickListener(new ResetClickListener(this));
    }
    v = this.window.findViewById(R.id.settings_page_orientation_row);
    if (v != null)
      v.setOnClickListener(new OrientationClickListener(this));
    this.window.findViewById(R.id.settings_hide_status_bar_row).setOnClickListener(new HideStatusBarClickListener(this));
    v = this.window.findViewById(R.id.settings_debug_web_shop_row);
    View v2 = this.window.findViewById(R.id.settings_debug_web_shop_divider);
    // The debug web shop row and its divider are made visible only with debug logging on. The
    // listener is attached either way.
    if (v != null)
    {
      if (DebugLog.enabled)
      {
        v.setVisibility(View.VISIBLE);
        if (v2 != null)
          v2.setVisibility(View.VISIBLE);
      }

      v.setOnClickListener(new DebugWebShopClickListener(this));
    }
    this.window.findViewById(R.id.settings_two_page_mode_row).setOnClickListener(new TwoPageClickListener(this));
    this.window.findViewById(R.id.settings_letterboxing_row).setOnClickListener(new LetterboxingClickListener(this));
    this.window.findViewById(R.id.settings_notifications_row).setOnClickListener(new NotificationsClickListener(this));
    // The Wi-Fi row is always hidden here.
    this.window.findViewById(R.id.settings_wifi_row).setVisibility(View.GONE);
    ((Button)this.window.findViewById(R.id.settings_edit_dictionary_btn)).setOnClickListener(new DictionaryClickListener(this));

    v = this.window.findViewById(R.id.faq);
    if (v != null)
      v.setOnClickListener(new FaqClickListener(this));

    v = this.window.findViewById(R.id.redeem_access_code);
    if (v != null)
    {
      v.setOnClickListener(new RedeemClickListener(this));
    }
    v = this.window.findViewById(R.id.send_feedback);
    if (v != null)
    {
      v.setOnClickListener(new FeedbackClickListener(this));
    }
    // The version label is the app version, plus "-" and the stored source id when one is present.
    // A missing, empty or one of the two listed ids adds nothing. Version "V" with id "S" gives
    // "V-S".
    String pass = Preferences.getString("SOURCE_ID", null);
    if (("P001000022".equalsIgnoreCase(pass)) || ("P001000036".equalsIgnoreCase(pass)))
      pass = null;
    ((TextView)this.window.findViewById(R.id.myaccount_version_textview)).setText(new StringBuilder().append(Constants.APP_VERSION).append(AnalyticsParams.isEmpty(pass) ? "" : "-" + pass).toString());

    TextView txt = (TextView)this.window.findViewById(R.id.globalsettings_version_textview2);
    if (txt != null)
      txt.setText(new StringBuilder().append(Constants.APP_VERSION).append(AnalyticsParams.isEmpty(pass) ? "" : "-" + pass).toString());

    ((TextView)this.window.findViewById(R.id.myaccount_language_textview)).setText(AppUtils.getLanguage());
    txt = (TextView)this.window.findViewById(R.id.globalsettings_language_textview2);
    if (txt != null)
      txt.setText(AppUtils.getLanguage());
    ((TextView)this.window.findViewById(R.id.myaccount_country_textview)).setText(AppUtils.getCountry());
    txt = (TextView)this.window.findViewById(R.id.globalsettings_country_textview2);
    if (txt != null)
      txt.setText(AppUtils.getCountry());
    v = this.window.findViewById(R.id.settings_tos);
    if (v != null)
      v.setOnClickListener(new TosClickListener(this));
    v = this.window.findViewById(R.id.accessibility_tutorial);
    if (v != null)
    {
      v.setOnClickListener(new AccessibilityClickListener(this));
      // The accessibility tutorial row and its divider show only on tablets.
      int i = AppUtils.isTablet() ? 0 : 8;
      v.setVisibility(i);
      v2 = this.window.findViewById(R.id.accessibility_tutorial_divider);
      if (v2 != null)
        v2.setVisibility(i);
    }
    // A stored redeem path picks the first screen. Signed out, main settings shows and
    // ShowLogoutRunnable is posted with a delay of 100. If canSwitchProfile allows it, redemption
    // starts at once with that path. Otherwise main settings shows and ShowRedeemRunnable is
    // posted. The key is then deleted, so the path is used only once.
    String dataPath = Preferences.getString("uriDataPathRedeem", null);
    if (dataPath != null)
    {
      if (!SessionManager.isSignedIn())
      {
        showMainSettings();
        AnalyticsParams.postDelayed(100, new ShowLogoutRunnable(this));
      }
      else if (canSwitchProfile())
      {
        redeemAccessCode(dataPath);
      }
      else
      {
        showMainSettings();
        AnalyticsParams.postDelayed(100, new ShowRedeemRunnable(this));
      }
      Preferences.deleteKey("uriDataPathRedeem");
    }
    else
    {
      showMainSettings();
    }
  }
}
