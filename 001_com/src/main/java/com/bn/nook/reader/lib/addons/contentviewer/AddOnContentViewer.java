/*
 * Builds, shows and hides a popup panel whose tabs list the book's contents, notes, bookmarks and,
 * when the layout has that tab, looked-up words, acting both as an add-on driven by integer
 * message codes and as a broadcast receiver. handleMessage routes each code to creating, closing,
 * refreshing, re-laying out, dismissing the dialog or unregistering. doOnCreate must run before
 * any other path, because it builds mPopup and every view field that the other methods use
 * directly. Refresh requests run on the UI thread and refill the tab lists from the UGCTasks,
 * Helper and Book singletons. One AlertDialog is shared by both remove-all confirmations.
 */
package com.bn.nook.reader.lib.addons.contentviewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.addons.scrub.AddOnScrub;
import com.bn.nook.reader.lib.cnp.adapters.CNPContentsListAdapter;
import com.bn.nook.reader.lib.cnp.model.CNPBookmarksItemData;
import com.bn.nook.reader.lib.cnp.model.CNPLookupWordsItemData;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;
import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPNavbarView;
import com.bn.nook.reader.lib.cnp.ui.CNPNotesTabView;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.ugc.UGCBookmark;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.ui.PopupViewContainer;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;

public class AddOnContentViewer extends BroadcastReceiver implements AddOnInterface {
    private static final String TAG = AddOnContentViewer.class.getSimpleName();

    /**
     * Panel root found inside the inflated popup view; createTabHost and all tab lookups search
     * beneath it, so it must be assigned first.
     */
    protected CNPNavbarView mCNPNavbar;

    private TabHost mTabHost;

    private CNPContentsTabView mContentsTab;

    private CNPNotesTabView mNotesTab;

    private CNPBookmarksTabView mBookmarksTab;

    private LinearLayout mNotesHint;

    private LinearLayout mBookmarksHint;

    private TextView mBookmarksClearAllButton;

    private TextView mLookupWordsClearAllButton;

    private TextView mLookupWordsShowAllButton;

    private CNPLookupWordsTabView mLookupWordsTab;

    private TextView mLookupWordsHint;

    private ListView mLookupWordsList;

    private TextView mNotesClearAllButton;

    private TextView mNotesShowAllButton;

    private Switch mNotesShowToggle;

    /**
     * Single dialog reused by both confirmation methods, each of which overwrites its title,
     * message and both buttons before showing it.
     */
    private AlertDialog mAlertDialog;

    /**
     * Non-null means doOnCreate has already built the panel; later create messages then only
     * re-lay out the popup instead of rebuilding it.
     */
    private PopupWindow mPopup;

    /**
     * Acts only while the popup is showing; any running view animation on the panel is cancelled
     * before the popup is dismissed.
     */
    public void doOnClose() {
        if (isShown()) {
            mCNPNavbar.clearAnimation();
            hideCNPNavbar();
        }
    }

    /**
     * Does nothing when the panel is closed; passing true to showCNPNavbar pins the reopened popup
     * to the top right of the window instead of under the action view.
     */
    private void doOnConfigurationChanged() {
        if (isShown()) {
            // If CNP is open, hide it first, and then show it again. When show it again,
            // UI size will be changed if the screen size is different in landscape and
            // portrait mode.
            doOnClose();
            showCNPNavbar(true);
        }
    }

    /**
     * Builds the UI once; on a repeat call the early return keeps the receiver from being
     * registered twice and the listeners from being attached again.
     */
    protected void doOnCreate() {
        if (null != mPopup) {
            doOnConfigurationChanged();
            return;
        }
        // Each broadcast with this action reaches onReceive and toggles the panel; doOnRemove
        // undoes this registration.
        ReaderApplication.getActivity().registerReceiver(this, new IntentFilter("com.bn.nook.reader.action.contents"));
        LayoutInflater inflator = (LayoutInflater) ReaderApplication.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.content_viewer_popup, null);

        // The container reports touches outside the panel through this callback, which closes the
        // panel.
        PopupViewContainer v = new PopupViewContainer(ReaderApplication.getActivity(), new PopupViewContainer.TouchOutsideCallback() {
            @Override
            public void onTouchOutside() {
                doOnClose();
            }
        });
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        v.addView(view, listParams);
        // The fourth argument makes the popup focusable; WRAP_CONTENT is only a starting size,
        // because showCNPNavbar sets the width and height every time it opens.
        mPopup = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopup.setOutsideTouchable(true);
        mCNPNavbar = (CNPNavbarView) view.findViewById(R.id.cnp_navbar_layout);
        // Measures the panel with zero-valued, that is UNSPECIFIED, measure specs, so it takes its
        // natural size before any popup size is set.
        mCNPNavbar.measure(0, 0);

        mTabHost = createTabHost();
        mContentsTab = (CNPContentsTabView) mCNPNavbar.findViewById(R.id.cnp_contents_tab);
        mNotesTab = (CNPNotesTabView) mCNPNavbar.findViewById(R.id.cnp_notes_tab);
        mBookmarksTab = (CNPBookmarksTabView) mCNPNavbar.findViewById(R.id.cnp_bookmarks_tab);

        mNotesHint = (LinearLayout) mNotesTab.findViewById(R.id.notes_hint);
        // The bookmarks tab reuses the notes_hint id; searching inside each tab finds that tab's
        // own copy of the hint layout.
        mBookmarksHint = (LinearLayout) mBookmarksTab.findViewById(R.id.notes_hint);
        mLookupWordsTab = (CNPLookupWordsTabView) mCNPNavbar.findViewById(R.id.cnp_lookupwords_tab);

        // Create the dialog if it doesn't exist yet
        if (mAlertDialog == null) {
            // The dialog is built through a themed context wrapper so it gets the reader's dialog
            // style rather than the activity's default theme.
            mAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ReaderApplication.getActivity(),
                    R.style.Theme_Nook_Paper_Dialog)).create();
        }

        mNotesClearAllButton = (TextView) mNotesTab.findViewById(R.id.notes_tab_button_clearall);
        mNotesClearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogShowToRemoveAllHighlights();
            }
        });

        mNotesShowAllButton = (TextView) mNotesTab.findViewById(R.id.notes_tab_button_showall);
        mNotesShowAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the full annotations screen through an implicit intent that carries no
                // extras.
                Intent i = new Intent("com.bn.nook.reader.action.showallannotations");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ReaderApplication.getActivity().startActivity(i);

            }
        });

        mBookmarksClearAllButton = (TextView) mBookmarksTab.findViewById(R.id.notes_tab_button_clearall);
        mBookmarksClearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialogShowToRemoveAllBookmarks();
            }
        });

        // The lookup-words tab is optional in the layout; when it is absent all its fields stay
        // null, and every later use checks mLookupWordsTab first.
        if (mLookupWordsTab != null) {
            mLookupWordsHint = (TextView) view.findViewById(R.id.cnp_lookupwords_hint);
            mLookupWordsList = (ListView) mLookupWordsTab.findViewById(R.id.lookupwords_list);
            mLookupWordsClearAllButton = (TextView) mLookupWordsTab.findViewById(R.id.lookupwords_tab_button_clearall);
            mLookupWordsClearAllButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    UGCTasks.getInstance().deleteAllLookupWords();
                    // Refresh the lookup words tab
                    AddOnManager.getInstance().handleMessage(11, 7);
                }
            });

            // The show-all button may also be missing from the layout even when the tab exists,
            // hence its own null check.
            mLookupWordsShowAllButton = (TextView) mLookupWordsTab.findViewById(R.id.lookupwords_tab_button_showall);

            if (mLookupWordsShowAllButton != null) {
                mLookupWordsShowAllButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent i = new Intent("com.bn.nook.reader.action.lookuphistory");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("launched_from_reader", true);
                        ReaderApplication.getActivity().startActivity(i);
                    }
                });
            }
        }

        // The list position indexes straight into the UGCTasks annotation vector, so list order
        // must match the store's order; taps are ignored while the activity reports it is
        // disabled.
        mNotesTab.getNotesListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                if (ReaderApplication.getActivity().isEnabled()) {
                    // Sends code 7 through AddOnManager, the same code this class's handleMessage
                    // treats as close, and then asks the activity with code 14 to jump to the
                    // note's start location.
                    AddOnManager.getInstance().handleMessage(7);
                    ReaderApplication.getActivity().sendMessage(14, 0, 0,
                            ((UGCAnnotation) UGCTasks.getInstance().getAnnotations().elementAt(position)).getStartLocation());
                }
            }
        });

        // Like the notes list, position indexes the bookmark vector directly, but there is no
        // enabled check; code 15 carries the bookmark's read point.
        mBookmarksTab.getBookmarksListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                AddOnManager.getInstance().handleMessage(7);
                ReaderApplication.getActivity().sendMessage(15, 0, 0,
                        ((UGCBookmark) UGCTasks.getInstance().getBookmarks().elementAt(position)).getReadPoint());
            }
        });

        // List positions are turned into chapter indices by Book, since the two need not match;
        // here the jump request goes to the activity before the close code, the reverse of the
        // other two lists.
        mContentsTab.getContentsListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ReaderApplication.getActivity().sendMessage(7,
                        Book.getInstance().getChapterIndexBasedOnListPosition(position), 0, null);
                AddOnManager.getInstance().handleMessage(7);
            }
        });

        if (mLookupWordsTab != null) {
            mLookupWordsTab.getLookupWordsListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Position indexes the UGCTasks lookup-word vector; only the term is handed
                    // on, and the main view shows its full definition.
                    DictionaryLookup lookupWord = (DictionaryLookup) UGCTasks.getInstance().getLookupWords().elementAt(position);
                    ReaderApplication.getReaderMainViewIface().showFullDefinition(lookupWord.getTerm());
                }
            });

        }

        mNotesShowToggle = (Switch) mNotesTab.findViewById(R.id.notes_tab_check_show);

        // The toggle starts from the saved preference; onClick re-syncs it each time the panel
        // opens, in case the preference changed elsewhere.
        mNotesShowToggle.setChecked(UserPreferences.getInstance().isShowHighlightsSetting());
        mNotesShowToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change both saves the preference and redraws the highlights, so the setting
                // and the page stay in step.
                if (isChecked) {
                    UserPreferences.getInstance().setShowHighlightSetting(true);
                    UGCTasks.getInstance().highlightAnnotations(true);
                } else {
                    UserPreferences.getInstance().setShowHighlightSetting(false);
                    UGCTasks.getInstance().highlightAnnotations(false);
                }
            }
        });
    }

    /**
     * runOnUiThread runs the body at once on the UI thread or posts it otherwise; because the
     * book-open check sits inside the runnable, it is judged when the body runs. uiType values
     * other than 1, 2, 3, 6 and 7 do nothing.
     */
    private void doOnRefresh(final int uiType) {
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!ReaderApplication.getActivity().isBookOpen()) {
                    Log.w(TAG, "doOnRefresh: book is closed");
                    return;
                }
                // 1: notes, 2: bookmarks, 3: chapters, 7: lookup words, 6: all tabs
                if (uiType == 1) {
                    initCNPAnnotationsView();
                } else if (uiType == 2) {
                    initCNPBookmarksView();
                } else if (uiType == 3) {
                    initCNPChapterViews();
                } else if (uiType == 7) {
                    initCNPLookupWordsView();
                } else if (uiType == 6) {
                    initCNPAnnotationsView();
                    initCNPBookmarksView();
                    initCNPChapterViews();
                    initCNPLookupWordsView();
                }
            }
        });

    }

    /**
     * unregisterReceiver throws IllegalArgumentException if this receiver is not registered, for
     * example when remove arrives before create or twice; the exception is caught and logged.
     */
    private void doOnRemove() {
        try {
            ReaderApplication.getActivity().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "doOnRemove", e);
        }
    }

    /**
     * Codes 7 and 0 both close the panel; code 11 forwards arg1 as the tab selector for
     * doOnRefresh; any code not listed is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2:
            doOnCreate();
            break;
        case 9:
            closeAllDialogs();
            break;
        case 24:
            doOnRemove();
            break;
        case 7:
        case 0:
            doOnClose();
            break;
        case 25:
            doOnConfigurationChanged();
            break;
        case 11:
            doOnRefresh(msg.arg1);
            break;
        default:
            break;
        }
    }

    /**
     * Reports whether the popup is on screen; it relies on doOnCreate having set mPopup.
     */
    @Override
    public boolean isShown() {
        return mPopup.isShowing();
    }

    /**
     * Toggles the panel. When hiding, it first sends code 16 through AddOnManager. When showing,
     * it clears any highlight selection, marks and scrolls to the current chapter, re-syncs the
     * highlight toggle, then opens the popup.
     */
    public void onClick(boolean brightnessViewShown) {
        if (isShown()) {
            AddOnManager.getInstance().handleMessage(16);
            mCNPNavbar.clearAnimation();
            hideCNPNavbar();
        } else {
            // Adding a view that already has a parent throws IllegalStateException, so the panel
            // is added to the main layout only when it has none.
            if (mCNPNavbar.getParent() == null) {
                ReaderApplication.getReaderMainViewIface().getLayout().addView(mCNPNavbar);
            }
            ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
            mCNPNavbar.clearAnimation();
            // for contents
            CNPContentsListAdapter adapter = (CNPContentsListAdapter) mContentsTab.getContentsListView().getAdapter();
            // Chapter index of the current page, for example 4 when the reader is in the fifth
            // chapter; it is final so the delayed runnable can capture it.
            final int c = Book.getInstance().getChapterIndex(Book.getInstance().getCurrentPage());
            if (adapter != null) {
                adapter.setCurrentChpaterIndex(c);
                // The selection is not applied in place but posted to the list to run 50 ms later.
                mContentsTab.getContentsListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContentsTab.getContentsListView().setSelection(c);
                    }
                }, 50);
            }

            // setChecked fires the change listener, which saves the same value and reruns
            // highlightAnnotations, so it is called only on a mismatch.
            if (mNotesShowToggle.isChecked() != UserPreferences.getInstance().isShowHighlightsSetting()) {
                mNotesShowToggle.setChecked(UserPreferences.getInstance().isShowHighlightsSetting());
            }

            // With false, the popup drops down under the clicked action view when there is one;
            // otherwise it is pinned at the top right.
            showCNPNavbar(false);
        }
    }

    /**
     * Any broadcast that matches the registered filter toggles the panel; the intent's contents
     * are not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        onClick(true);
    }

    /**
     * Dismissing a dialog that is not showing has no effect, so this runs whether or not a
     * confirmation is open.
     */
    private void closeAllDialogs() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

    }

    /**
     * Because the dialog is shared, the title, message and both buttons are set again on every
     * call, replacing whatever the highlights confirmation left there. Confirming removes every
     * bookmark for the current book's product ID.
     */
    private void dialogShowToRemoveAllBookmarks() {
        mAlertDialog.setTitle(R.string.remove_all_bookmarks_conf_title);
        mAlertDialog.setMessage(ReaderApplication.getActivity().getResources().getString(R.string.remove_all_bookmarks_conf_text));

        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ReaderApplication.getActivity().getResources()
                .getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.cancel();
            }
        });

        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                ReaderApplication.getActivity().getResources().getString(R.string.remove_all_button_lable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        UGCTasks.getInstance().bookmarksRemoveAll(Book.getInstance().getProductID());
                        mAlertDialog.dismiss();
                    }
                });

        mAlertDialog.show();
    }

    /**
     * Same pattern as the bookmark confirmation, but the confirm button removes all annotations,
     * passing the whole Book instance instead of a product ID.
     */
    private void dialogShowToRemoveAllHighlights() {
        mAlertDialog.setTitle(R.string.remove_all_hl_conf_title);
        mAlertDialog.setMessage(ReaderApplication.getActivity().getResources().getString(R.string.remove_all_hl_conf_text));

        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ReaderApplication.getActivity().getResources()
                .getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.cancel();
            }
        });

        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                ReaderApplication.getActivity().getResources().getString(R.string.remove_all_button_lable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        UGCTasks.getInstance().annotationsRemoveAll(Book.getInstance());
                        mAlertDialog.dismiss();
                    }
                });

        mAlertDialog.show();
    }

    private void hideCNPNavbar() {
        mPopup.dismiss();
    }

    /**
     * A null list leaves the notes tab untouched but still marks annotations as refreshed. An
     * empty list sets the hint texts, disables clear-all and shows the hint; a non-empty one
     * enables clear-all and hides the hint.
     */
    private void initCNPAnnotationsView() {
        // Populate notes list
        ArrayList<CNPNotesItemData> notesListItemContent = Helper.getInstance().getAnnotationsList(UGCTasks.getInstance());
        if (notesListItemContent != null) {
            mNotesTab.populateNotesList(notesListItemContent);
            if (notesListItemContent.size() == 0) {
                ((TextView) mNotesTab.findViewById(R.id.notes_hint_title)).setText(R.string.cnp_notes_hint_title);
                ((TextView) mNotesTab.findViewById(R.id.notes_hint_msg)).setText(R.string.cnp_notes_hint);
                mNotesClearAllButton.setEnabled(false);
                mNotesHint.setVisibility(View.VISIBLE);
            } else {
                mNotesClearAllButton.setEnabled(true);
                mNotesHint.setVisibility(View.GONE);
            }
        }
        ReaderApplication.getActivity().setCNPRefreshedForAnnotations();
    }

    /**
     * Mirrors initCNPAnnotationsView for bookmarks: same null, empty and non-empty handling, with
     * the bookmark hint wording and its own refreshed flag.
     */
    private void initCNPBookmarksView() {
        // Populate bookmarks list
        ArrayList<CNPBookmarksItemData> bookmarksListItemContent = Helper.getInstance().getBookmarksList(UGCTasks.getInstance());
        if (bookmarksListItemContent != null) {
            mBookmarksTab.populateBookmarksList(bookmarksListItemContent);
            if (bookmarksListItemContent.size() == 0) {
                ((TextView) mBookmarksTab.findViewById(R.id.notes_hint_title)).setText(R.string.cnp_bookmarks_hint_title);
                ((TextView) mBookmarksTab.findViewById(R.id.notes_hint_msg)).setText(R.string.cnp_bookmarks_hint);
                mBookmarksClearAllButton.setEnabled(false);
                mBookmarksHint.setVisibility(View.VISIBLE);
            } else {
                mBookmarksClearAllButton.setEnabled(true);
                mBookmarksHint.setVisibility(View.GONE);
            }
        }
        ReaderApplication.getActivity().setCNPRefreshedForBookmarks();
    }

    /**
     * Refills the table of contents and, through the scrubber add-on, resets the scrubber to the
     * chapter names and current page.
     */
    private void initCNPChapterViews() {
        // Populate table of contents list
        mContentsTab.populateChapterList(Book.getInstance().getChapterList());

        // Populate Scrubber
        AddOnScrub as = (AddOnScrub) AddOnManager.getInstance().getAddOnScrubber();
        // The chapters refreshed flag is set only when the scrubber add-on exists, even if its
        // scrubber view is null.
        if (as != null) {
            if (as.getScrubber() != null) {
                as.getScrubber().initScrubber(Book.getInstance().getChapterNames(), Book.getInstance().getCurrentPage());
            }
            ReaderApplication.getActivity().setCNPRefreshedForChapters();
        }
    }

    /**
     * Handles four cases: no lookup tab does nothing; a null list shows the hint and hides the
     * list; an empty list shows the hint, hides the list and disables clear-all; for example three
     * words hide the hint, show the list and enable clear-all.
     */
    private void initCNPLookupWordsView() {
        ArrayList<CNPLookupWordsItemData> lookupWordsListItemContent = Helper.getInstance().getLookupWordsList();
        if (mLookupWordsTab != null && lookupWordsListItemContent != null) {
            mLookupWordsHint.setText(R.string.cnp_lookupwords_hint);
            if (lookupWordsListItemContent.size() == 0) {
                mLookupWordsClearAllButton.setEnabled(false);
            } else {
                mLookupWordsClearAllButton.setEnabled(true);
            }
            mLookupWordsTab.populateLookupWordsList(lookupWordsListItemContent);

            if (lookupWordsListItemContent.size() == 0) {
                mLookupWordsHint.setVisibility(View.VISIBLE);
                mLookupWordsList.setVisibility(View.GONE);
            } else {
                mLookupWordsHint.setVisibility(View.GONE);
                mLookupWordsList.setVisibility(View.VISIBLE);
            }
        }

        if (mLookupWordsTab != null && lookupWordsListItemContent == null) {
            mLookupWordsHint.setText(R.string.cnp_lookupwords_hint);
            mLookupWordsHint.setVisibility(View.VISIBLE);
            mLookupWordsList.setVisibility(View.GONE);
        }
    }

    /**
     * Places the panel below the status and action bars. Example: heightPixels 1280, visible frame
     * top 50 and action bar 100 give yOffset 150 and availableHeight 1130; a dimension height of
     * 1200 is then clamped to 1130.
     */
    private void showCNPNavbar(boolean updateLocation) {
        Resources res = ReaderApplication.getActivity().getResources();

        // offset below the status bar and the action bar
        int actionBarHeight = ReaderCommonUIConstants.getInstance().getActionBarHeight();
        Rect rectgle = new Rect();
        Window window = ReaderApplication.getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int yOffset = actionBarHeight + rectgle.top;

        int availableHeight = res.getDisplayMetrics().heightPixels - yOffset;
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = availableHeight;

        View actionView = ReaderApplication.getActivity().getClickedActionView();

        // If the dimension resource is missing, the width stays MATCH_PARENT and the height stays
        // availableHeight, and only a warning is logged.
        try {
            width = res.getDimensionPixelSize(R.dimen.cnp_layout_width);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "showCNPNavbar: Cannot get width");
        }

        try {
            height = res.getDimensionPixelSize(R.dimen.cnp_layout_height);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "showCNPNavbar: Cannot get height");
        }

        if (height > availableHeight) {
            height = availableHeight;
        }
        mPopup.setWidth(width);
        mPopup.setHeight(height);

        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.EPUB_READER_TOC);

        // Pinned at the top right of the decor view at yOffset when there is no action view or a
        // re-layout is requested; otherwise shown as a drop-down under the action view.
        if (null == actionView || updateLocation) {
            int gravity = Gravity.RIGHT | Gravity.TOP;
            mPopup.showAtLocation(ReaderApplication.getActivity().getWindow().getDecorView(), gravity, 0, yOffset);
        } else {
            mPopup.showAsDropDown(actionView);
        }
    }

    /**
     * setup must run before addTab on a TabHost found by id. Tabs are added in the order contents,
     * notes, bookmarks and lookup words, each using its string for both tag and indicator.
     */
    private TabHost createTabHost() {
        TabHost tabhost = (TabHost) mCNPNavbar.findViewById(android.R.id.tabhost);
        tabhost.setup();
        TabHost.TabSpec spec = tabhost.newTabSpec(ReaderApplication.getActivity().getResources().getString(R.string.cnp_contents_tab));
        spec.setContent(R.id.cnp_contents_tab);
        spec.setIndicator(ReaderApplication.getActivity().getResources().getString(R.string.cnp_contents_tab));
        tabhost.addTab(spec);

        spec = tabhost.newTabSpec(ReaderApplication.getActivity().getResources().getString(R.string.cnp_notes_tab));
        spec.setContent(R.id.cnp_notes_tab);
        spec.setIndicator(ReaderApplication.getActivity().getResources().getString(R.string.cnp_notes_tab));
        tabhost.addTab(spec);

        spec = tabhost.newTabSpec(ReaderApplication.getActivity().getResources().getString(R.string.cnp_bookmarks_tab));
        spec.setContent(R.id.cnp_bookmarks_tab);
        spec.setIndicator(ReaderApplication.getActivity().getResources().getString(R.string.cnp_bookmarks_tab));
        tabhost.addTab(spec);

        // The lookup-words tab is added only when its view exists, matching the null checks on
        // mLookupWordsTab elsewhere.
        if (null != mCNPNavbar.findViewById(R.id.cnp_lookupwords_tab)) {
            spec = tabhost.newTabSpec(ReaderApplication.getActivity().getResources().getString(R.string.cnp_lookupwords_tab));
            spec.setContent(R.id.cnp_lookupwords_tab);
            spec.setIndicator(ReaderApplication.getActivity().getResources().getString(R.string.cnp_lookupwords_tab));
            tabhost.addTab(spec);
        }

        // Styling is applied only after every tab has been added, so the last indicator added is
        // styled too.
        Helper.getInstance().applyCustomizedTab((TabWidget) mCNPNavbar.findViewById(android.R.id.tabs));

        return tabhost;
    }
}
