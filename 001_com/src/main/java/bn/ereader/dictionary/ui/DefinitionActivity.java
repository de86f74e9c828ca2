/*
 * Shows dictionary definitions for a term, or a panel to pick or download a dictionary, or the
 * progress of a running dictionary download. onCreate wires the views and, when the selected
 * dictionary is installed, looks up a term from the extras, from saved state or from the intent
 * URI's host. onResume picks the ViewAnimator child from the installed state and the download
 * progress, and registers the download receiver that onPause removes. Every lookup passes through
 * runLookup, which starts an asynchronous LookupTask or reports NOT_INSTALLED. The download button
 * goes through DownloadOverWiFiDialog, and onCloudReady starts polling install progress.
 */
package bn.ereader.dictionary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.AppFlags;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.dialogs.DownloadOverWiFiDialog;
import bn.ereader.dictionary.engine.DictionaryChecker;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.model.DictionaryItem;
import bn.ereader.myLibrary.data.DictionaryStore;
import bn.ereader.myLibrary.ui.DictionaryListActivity;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.DownloadPoller;
import bn.ereader.views.EllipsizableEditText;
import bn.services.download.DownloadService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefinitionActivity extends BnBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, CloudServiceListener, BookEventListener {
    private static final String EXTRA_SEARCH_TERM = "EXTRA_SEARCH_TERM";
    private static final String TAG = "DefinitionActivity";
    private String searchTerm;
    String ean;
    String currentPosition;
    ViewAnimator viewAnimator;
    private WebView webView;
    EllipsizableEditText searchField;
    BookItem dictionary;
    TextView titleView;
    private TextView noDictionaryText;
    private ScrollView definitionScroll;
    private Button downloadButton;
    private View googleWikiBar;
    DownloadPoller installPoller;
    private IntentFilter receiverFilter;
    private EpubDownloadedReceiver downloadReceiver;

    /**
     * The dictionary must be a DictionaryItem, since it is cast without a check. Format version 1
     * reads the legacy fields. The author replaces the title when b.a.a.c.d.c(author) is false.
     * The result is either "" or the "definition by" string with that name appended.
     */
    public static String getAuthorLabel(Context context, BookItem dictionary) {
        DictionaryItem d = (DictionaryItem) dictionary;
        String author;
        String lastname;
        if (d.getFormatVersion() == 1) {
            author = d.getLegacyAuthor();
            lastname = d.getLegacyTitle();
        } else {
            author = d.getAuthor();
            lastname = d.getTitle();
        }
        if (!b.a.a.c.d.c(author)) {
            lastname = author;
        }
        return b.a.a.c.d.c(lastname) ? "" : context.getString(R.string.dictionary_definition_by) + lastname;
    }

    private void handleIntent(Intent intent) {
        // 33 is FOCUS_UP, which scrolls the definition back to its top for each new intent.
        definitionScroll.fullScroll(33);
        Uri uri = intent.getData();
        if (uri != null) {
            String host = uri.getHost();
            if (b.a.a.c.d.d(host)) {
                // Drops a trailing token that starts with a digit
                Matcher m = Pattern.compile("^\\s*((\\S+\\s+)+)\\d\\S*\\s*$").matcher(host);
                if (m.matches()) {
                    lookup(m.group(1), dictionary);
                } else {
                    lookup(host, dictionary);
                }
            }
        }
    }

    /**
     * The search field and searchTerm are updated before the lookup, so saved state and the
     * external-search buttons use the same term.
     */
    private void lookup(String term, BookItem dictionary) {
        DebugLog.log(TAG, "lookup, term is " + term);
        if (!b.a.a.c.d.c(term)) {
            searchField.setText(term);
            searchTerm = term;
            runLookup(term, dictionary, this.webView, this, new LookupResultListener(this));
        }
    }

    /**
     * The term must be non-null because it is trimmed first. The installed check uses the legacy
     * file name for format version 1. If the dictionary is missing on disk, its store record is
     * refreshed and the callback, when given, gets NOT_INSTALLED with a null result. A null
     * dictionary loads the "no dictionary selected" HTML straight into the WebView.
     */
    public static void runLookup(String term, BookItem dictionary, WebView webView, Activity context, LookupCallback callback) {
        term = term.trim();
        if (dictionary != null) {
            String language;
            if (((DictionaryItem) dictionary).getFormatVersion() == 1) {
                language = ((DictionaryItem) dictionary).getLegacyFileName();
            } else {
                language = ((DictionaryItem) dictionary).getFileName();
            }
            if (DictionaryChecker.isInstalled(dictionary.getEan(), language)) {
                (new LookupTask(context, dictionary, term, webView, callback)).execute(new Void[0]);
                return;
            }
            DictionaryStore.updateDictionary((DictionaryItem) dictionary, context.getContentResolver(), false, true);
            if (callback != null) {
                callback.onLookupResult(LookupResult.NOT_INSTALLED, null);
                return;
            }
            return;
        }
        webView.loadDataWithBaseURL(null, context.getString(R.string.dictionary_no_dictionary_selected), "text/html", "UTF-8", "about:blank");
    }

    /**
     * Only a dictionary whose region is exactly "US" counts. This decides whether the search field
     * gets an icon and stays editable.
     */
    private boolean isUsDictionary() {
        if (dictionary == null) {
            return false;
        }
        return "US".equals(((DictionaryItem) dictionary).getRegion());
    }

    /**
     * Any running poller is stopped first so only one updates the progress views. The new Handler
     * binds to the calling thread's looper.
     */
    private void showDownloadProgress() {
        ProgressBar downloadingDictionaryProgress = (ProgressBar) findViewById(R.id.downloading_dictionary_progress);
        TextView downloadingDictionaryText = (TextView) findViewById(R.id.downloading_dictionary_text);
        if (installPoller != null) {
            installPoller.stop();
            installPoller = null;
        }
        this.installPoller = new DownloadPoller(new Handler(), new InstallProgressListener(this, downloadingDictionaryText, downloadingDictionaryProgress));
        this.installPoller.start();
    }

    /**
     * Example: a term "ice cream" is appended as "ice%20cream". The activity then finishes, so
     * returning from the browser does not come back here.
     */
    private void openExternalSearch(String base) {
        Intent i = new Intent("android.intent.action.VIEW");
        // The search term is encoded and appended to the base URI.
        i.setData(Uri.parse(base + Uri.encode(searchTerm)));
        startActivity(i);
        finish();
    }

    @Override
    public final void onCloudReady() {
        showDownloadProgress();
    }

    @Override
    public final void onBookEvent(String bbEan, int eventType, String eventValue, String eanSignedUser, boolean isSwipe, boolean isEvent) {
        if (eventType == 1 && !isSwipe && !isEvent) {
            AppUtils.handleDownloadEvent((Context) this, AppUtils.lookupDownload(bbEan, eanSignedUser));
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Context ctx = getBaseContext();
        event.setClassName(getClass().getName());
        event.setPackageName(ctx.getPackageName());
        event.getText().clear();
        event.setContentDescription(getResources().getString(R.string.definitionactivity_lookup_cd));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dictionary = DictionaryStore.getSelectedDictionary(this);
        lookup(searchField.getText().toString(), dictionary);
    }

    @Override
    public void onClick(View v) {
        // The term is read from the field before the switch so both external searches use what is
        // typed now.
        searchTerm = searchField.getText().toString();
        Intent i;
        switch (v.getId()) {
            case R.id.choose_btn:
            case R.id.dictionary_settings:
                i = new Intent(this, DictionaryListActivity.class);
                i.putExtra("EXTRA_FROM_READER", true);
                startActivityForResult(i, 0);
                return;
            case R.id.download_btn:
                if (dictionary != null) {
                    CloudAnalytics.logEvent("Settings", "dictionary_download_clicked", AnalyticsParams.toMap(new Object[]{"dictionary_id", dictionary.getEan()}));
                    new DownloadOverWiFiDialog(this, this, this.dictionary, false, true).checkAndDownload();
                    return;
                }
                return;
            case R.id.cancel_download_btn:
                // Cancelling stops the service download and the poller, then switches back to the
                // no-dictionary panel.
                DownloadService.cancelDownload(this, dictionary.getEan());
                if (installPoller != null) {
                    installPoller.stop();
                }
                AppUtils.showChild(viewAnimator, R.id.no_dictionary_container);
                return;
            case R.id.wikipedia:
                // The Wikipedia base string is formatted with the current locale's language code
                // before the term is appended.
                openExternalSearch(String.format(getString(R.string.wikipedia_base_uri), new Object[]{AppUtils.getLocale().getLanguage()}));
                return;
            case R.id.google:
                // The Google search opens only when searchTerm passes b.a.a.c.d.d.
                if (b.a.a.c.d.d(searchTerm)) {
                    openExternalSearch(getString(R.string.search_base_uri));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        if (EReaderApp.isTablet) {
            AppUtils.setupTabletWindow(this);
        }
        this.dictionary = DictionaryStore.getSelectedDictionary(this);
        String term = getIntent().getStringExtra(EXTRA_SEARCH_TERM);
        ean = getIntent().getStringExtra("EXTRA_EAN");
        currentPosition = getIntent().getStringExtra("EXTRA_CURRENT_POSITION");
        // A term from saved state overrides the one from the intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SEARCH_TERM)) {
            term = savedInstanceState.getString(EXTRA_SEARCH_TERM);
        }
        if (DebugLog.enabled) {
            DebugLog.log(TAG, "DictionaryActivity.onCreate(), term is " + term);
        }
        setContentView(R.layout.definition_full);
        this.viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
        this.webView = (WebView) findViewById(R.id.web_view);
        Button settingsButton = (Button) findViewById(R.id.dictionary_settings);
        Button chooseButton = (Button) findViewById(R.id.choose_btn);
        this.downloadButton = (Button) findViewById(R.id.download_btn);
        Button cancelDownloadButton = (Button) findViewById(R.id.cancel_download_btn);
        Button wikipediaButton = (Button) findViewById(R.id.wikipedia);
        Button googleButton = (Button) findViewById(R.id.google);
        this.titleView = (TextView) findViewById(R.id.dictionary_title);
        this.noDictionaryText = (TextView) findViewById(R.id.no_dictionary_text);
        this.definitionScroll = (ScrollView) findViewById(R.id.definition_scroll);
        this.googleWikiBar = findViewById(R.id.google_wiki_bar);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        settingsButton.setContentDescription(resources.getString(R.string.wordlist_cd_dictionary_settings));
        this.downloadButton.setContentDescription(resources.getString(R.string.definitionactivity_cd_download));
        wikipediaButton.setContentDescription(resources.getString(R.string.definitionactivity_cd_wiki));
        googleButton.setContentDescription(resources.getString(R.string.definitionactivity_cd_google));
        cancelDownloadButton.setContentDescription(resources.getString(R.string.definitionactivity_cd_cancel));
        chooseButton.setContentDescription(resources.getString(R.string.definitionactivity_cd_choose));
        this.webView.setOnTouchListener(new WebTouchListener(this));
        TextView md = (TextView) findViewById(R.id.dictionary_header_title);
        TextView dt = (TextView) findViewById(R.id.dictionary_try_web);
        TextView downloadingDictionaryText = (TextView) findViewById(R.id.downloading_dictionary_text);
        md.setTypeface(EReaderApp.defaultTypeface);
        dt.setTypeface(EReaderApp.defaultTypeface);
        downloadingDictionaryText.setTypeface(EReaderApp.defaultTypeface);
        chooseButton.setTypeface(EReaderApp.defaultTypeface);
        this.downloadButton.setTypeface(EReaderApp.defaultTypeface);
        cancelDownloadButton.setTypeface(EReaderApp.defaultTypeface);
        this.titleView.setTypeface(EReaderApp.defaultTypeface);
        this.noDictionaryText.setTypeface(EReaderApp.defaultTypeface);
        settingsButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        cancelDownloadButton.setOnClickListener(this);
        wikipediaButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        this.searchField = (EllipsizableEditText) findViewById(R.id.dictionary_term);
        if (isUsDictionary()) {
            Drawable searchIcon = getResources().getDrawable(R.drawable.icn_header_search);
            // Unit 1 is COMPLEX_UNIT_DIP, so the icon is 20 dp square, for example 40 px at
            // density 2.0.
            int size = (int) TypedValue.applyDimension(1, 20.0f, getResources().getDisplayMetrics());
            searchIcon.setBounds(0, 0, size, size);
            this.searchField.setCompoundDrawables(searchIcon, null, null, null);
        } else {
            // For dictionaries outside the US the field becomes a plain, non-editable label.
            this.searchField.setBackgroundColor(0);
            this.searchField.setEnabled(false);
            this.searchField.setFocusable(false);
        }
        this.searchField.setTypeface(EReaderApp.defaultTypeface);
        this.searchField.setOnEditorActionListener(this);
        // A lookup runs here only when the dictionary is installed. An explicit term wins;
        // otherwise the intent URI's host is used.
        if (this.dictionary != null && DictionaryChecker.isInstalled(this.dictionary.getEan(), ((DictionaryItem) this.dictionary).getFormatVersion() == 1 ? ((DictionaryItem) this.dictionary).getLegacyFileName() : ((DictionaryItem) this.dictionary).getFileName())) {
            if (b.a.a.c.d.d(term)) {
                lookup(term, this.dictionary);
            } else {
                handleIntent(getIntent());
            }
        }
        // The term is shown even when no lookup could run, so it is ready once a dictionary is
        // installed.
        if (b.a.a.c.d.d(term)) {
            this.searchField.setText(term);
        }
        // The receiver is only built here; onResume registers it and onPause unregisters it.
        this.receiverFilter = new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
        this.downloadReceiver = new EpubDownloadedReceiver();
        this.downloadReceiver.setListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        lookup(searchField.getText().toString(), dictionary);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DebugLog.enabled) {
            DebugLog.log(TAG, "onNewIntent called with data " + intent.getDataString());
        }
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (installPoller != null) {
            installPoller.stop();
            installPoller = null;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try {
            unregisterReceiver(this.downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A newly selected dictionary replaces the current one; with no selection the current one
        // is kept.
        DictionaryItem selected = DictionaryStore.getSelectedDictionary(this);
        if (selected != null) {
            if (dictionary != null) {
                dictionary.getEan().equals(selected.getEan());
            }
            this.dictionary = selected;
        }
        // The four cases are: no dictionary disables downloading; an installed dictionary shows
        // the web view and its author label; a negative download progress means none is running,
        // so the install panel shows; otherwise the downloading panel shows with a poller. Text
        // sizes use unit 1 (dp) on phones only.
        if (this.dictionary == null) {
            this.downloadButton.setEnabled(false);
        } else if (DictionaryChecker.isInstalled(this.dictionary.getEan(), ((DictionaryItem) this.dictionary).getFormatVersion() == 1 ? ((DictionaryItem) this.dictionary).getLegacyFileName() : ((DictionaryItem) this.dictionary).getFileName())) {
            AppUtils.showChild(viewAnimator, R.id.web_view);
            titleView.setText(getAuthorLabel(this, this.dictionary));
            if (!EReaderApp.isTablet) {
                this.titleView.setTextSize(1, 16.0f);
            }
        } else if (AppUtils.getDownloadProgress(this.dictionary.getEan()) < 0) {
            AppUtils.showChild(viewAnimator, R.id.no_dictionary_container);
            titleView.setText(getString(R.string.dictionary_install_a_dictionary));
            if (!EReaderApp.isTablet) {
                this.titleView.setTextSize(1, 22.0f);
            }
        } else {
            AppUtils.showChild(viewAnimator, R.id.downloading_container);
            showDownloadProgress();
        }
        String noDictionaryHelpText;
        if (dictionary != null) {
            noDictionaryHelpText = getString(R.string.dictionary_no_dictionary_download_suggestion, dictionary.getTitle());
        } else {
            noDictionaryHelpText = getString(R.string.dictionary_download_dictionary_suggestion);
        }
        this.noDictionaryText.setText(noDictionaryHelpText);
        if (!isUsDictionary()) {
            this.searchField.setBackgroundColor(0);
            this.searchField.setSingleLine();
            this.searchField.setHorizontallyScrolling(true);
            this.searchField.setEllipsize(TextUtils.TruncateAt.END);
        }
        registerReceiver(this.downloadReceiver, this.receiverFilter);
        // 8 is GONE and 0 is VISIBLE.
        this.googleWikiBar.setVisibility(AppFlags.isWebSearchHidden() ? 8 : 0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a known term is saved; onCreate reads it back under the same key.
        if (searchTerm != null) {
            savedInstanceState.putString(EXTRA_SEARCH_TERM, searchTerm);
        }
    }
}
