/*
 * Shows the tabbed details screen for a library item. The constructor adds only the overview tab.
 * setItemData later clears the tab host and rebuilds it: it puts back the existing overview
 * indicator and content, then adds reviews, notes and lend tabs depending on the item, the profile
 * and the device, and then picks a tab. Tab content is built on demand in createTabContent, which
 * keeps the details, notes and lend views so that refresh, lifecycle calls, setDetailsPage and
 * showPendingLend can be forwarded; each forward is skipped while its view does not exist.
 * setItemData uses detailsView directly, so the overview content must already have been created.
 */
package bn.ereader.myLibrary.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import bn.drpreader.DrmUtils;
import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.model.LockerItem;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.views.CommonUI;
import bn.ereader.views.CustomerReviewsView;
import bn.ereader.views.FitTextWidgetTabHost;
import com.bn.api.locker.ItemState;
import com.bn.gpb.sync.SyncGPB.LendStatus;

/**
 * Custom View for Details activity for locker items.
 */
public class LockerItemDetailsTabView extends FrameLayout implements TabHost.TabContentFactory {
    /** Reference to the book details activity. */
    BookDetailsActivity activity;
    /** Tab Host a.k.a. tabHost for different tab */
    FitTextWidgetTabHost tabHost;
    /** BookItem which will determine lending/returning of book */
    private BookItem item;
    /** Set to handle overview tab. */
    private LockerItemDetailsView detailsView;
    /** UserContentView that handles the notes highlight bookmark tab */
    private UserContentView notesView;
    /** Lend me view. */
    private LendMeView lendMeView;
    /** Default tab */
    String defaultTab = "TAB_OVERVIEW";

    /**
     * constructor.
     * @param activity The activity to which this view belongs to.
     * @param item Item data
     */
    public LockerItemDetailsTabView(BookDetailsActivity activity, BookItem item) {
        super(activity);
        this.activity = activity;
        this.item = item;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.product_tab_details, this, true);
        tabHost = (FitTextWidgetTabHost) this.findViewById(android.R.id.tabhost);
        // setup must run before any addTab, because a TabHost outside a TabActivity has no tab
        // widget or content frame until then.
        tabHost.setup();
        tabHost.setFont(R.dimen.details_tab_font_size);
        if (tabHost != null) {
            // The tag set on each indicator is what updateTabDescription uses to pick a
            // description; the overview starts with the selected prefix because it is the first,
            // current tab.
            View tab = CommonUI.createDetailsTab(getContext(), R.string.overview_tab_text, 1);
            tab.setContentDescription(getResources().getString(R.string.details_cd_tab_selected)
                    + getResources().getString(R.string.details_cd_overview_tab));
            tab.setTag("TAB_OVERVIEW");

            // This view is the content factory, so overview content comes from
            // createTabContent("TAB_OVERVIEW"), which also stores detailsView.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("TAB_OVERVIEW").setIndicator(tab)
                    .setContent(this);
            tabHost.addTab(tabSpec);
        }
        final InputMethodManager imm =
            (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final String testTimeString = BookUtils.getSelectedTab(item);

        // The listener is given this view, the input method manager and the tab name from
        // BookUtils.getSelectedTab for the constructor's item.
        tabHost.setOnTabChangedListener(
                new LockerItemDetailsTabHostChangeListener(this, imm, testTimeString));
    }

    /**
     * Updates the content description of a tab indicator.
     * @param view the tab view
     * @param tab the tab indicator
     * @param selectedTag tag of the selected tab
     */
    static void updateTabDescription(LockerItemDetailsTabView view, View tab, String selectedTag) {
        if (tab != null) {
            // The tag must be a String set on the indicator; a null tag would make the equals
            // calls below throw.
            String tag = (String) tab.getTag();
            String selected;
            // Example: with selectedTag "TAB_LEND_ME", the lend tab gets the selected prefix plus
            // its description, and every other tab gets its plain description; unknown tags are
            // left unchanged.
            if (tag.equals(selectedTag)) {
                selected = view.getResources().getString(R.string.details_cd_tab_selected);
            } else {
                selected = "";
            }
            if (tag.equals("TAB_OVERVIEW")) {
                tab.setContentDescription(selected + view.getResources().getString(R.string.details_cd_overview_tab));
            } else if (tag.equals("TAB_CUSTOMER_REVIEWS")) {
                tab.setContentDescription(selected
                        + view.getResources().getString(R.string.details_cd_customer_reviews_tab));
            } else if (tag.equals("TAB_NOTES_HIGHLIGHTS_BOOKMARKS")) {
                tab.setContentDescription(selected
                        + view.getResources().getString(R.string.locker_details_cd_note_highlight_bookmark_tab));
            } else if (tag.equals("TAB_LEND_ME")) {
                tab.setContentDescription(selected
                        + view.getResources().getString(R.string.locker_details_cd_lendme_tab));
            }
        }
    }

    /** Refresh the data being displayed. */
    public final void refresh() {
        // Only the notes and details views are refreshed; the lend and reviews content are not
        // touched.
        if (notesView != null) {
            notesView.refresh();
        }
        if (detailsView != null) {
            detailsView.refresh();
        }
    }

    /**
     * Set details pages
     * @param lencat page passed to the details view
     */
    public final void setDetailsPage(int lencat) {
        if (detailsView != null) {
            detailsView.setDetailsPage(lencat);
        }
    }

    /**
     * Show pending lending.
     * @param item Item data
     */
    public final void showPendingLend(BookItem item) {
        if (lendMeView != null) {
            lendMeView.showPendingLend(item);
        }
    }

    /** On resume. */
    public final void onResume() {
        if (detailsView != null) {
            detailsView.onResume();
        }
    }

    /** On pause. */
    public final void onPause() {
        if (detailsView != null) {
            detailsView.onPause();
        }
    }

    // callback for the tab factory
    @Override
    public View createTabContent(String tag) {
        // Each call builds a fresh view and replaces the stored reference. The result is null for
        // an unknown tag, and for the notes tag when the item is restricted.
        FrameLayout view = null;
        if (tag.equals("TAB_OVERVIEW")) {
            detailsView = new LockerItemDetailsView(activity, this.item);
            view = this.detailsView;
        } else if (tag.equals("TAB_NOTES_HIGHLIGHTS_BOOKMARKS")) {
            if (!BookUtils.isRestricted(item)) {
                this.notesView = new UserContentView(activity, this.item);
                view = this.notesView;
            }
        } else if (tag.equals("TAB_LEND_ME")) {
            this.lendMeView = new LendMeView(activity, this.item);
            view = this.lendMeView;
        } else if (tag.equals("TAB_CUSTOMER_REVIEWS")) {
            String isbn = BookUtils.getIsbn(this.item);
            String title = this.item != null ? this.item.getTitle() : "";
            String ean = this.item != null ? this.item.getEan() : "";
            // Reviews are turned off when there is no item, when the item has reviews disabled, or
            // in a child profile; the constructor receives the inverse as its enable flag.
            boolean isReviewsOptOut = this.item == null || this.item.isReviewsDisabled()
                    || ProfileAdapter.isChildProfile();
            view = new CustomerReviewsView(activity, isbn, title, ean, !isReviewsOptOut);
        }
        return view;
    }

    /** On destroy. */
    public final void onDestroy() {
        if (detailsView != null) {
            detailsView.onDestroy();
        }
    }

    /**
     *
     * @param item  item to view
     * @param itemId  item ID to identify the item
     * @param isNoteTabSelected true = show the warning instead of the notes
     * @param isLendMeTabSelected true = Lend me tab is selected, false = default tab is selected
     */
    public void setItemData(BookItem item, String itemId, boolean isNoteTabSelected, boolean isLendMeTabSelected) {
        // detailsView must be non-null here, meaning the overview content was already created
        // through the factory.
        detailsView.setItemData(item, itemId);
        final int totalTabCount = tabHost.getChildCount();

        // The overview is selected before the other content children are removed.
        tabHost.setCurrentTab(0);
        //remove all tabs except details
        for (int i = totalTabCount - 1; i > 0; i--) {
            tabHost.removeViewAt(i);
        }

        TabWidget tw = tabHost.getTabWidget();
        if (tw != null) {
            // The same downward removal is done for the tab indicators, keeping only the first.
            for (int j = (tw.getChildCount() - 1); j > 0; j--) {
                tw.removeViewAt(j);
            }
        }

        // Tab specs are cleared as well; the overview tab is added back with its existing indicator and content.
        final View overviewIndicator = tabHost.getTabWidget().getChildTabViewAt(0);
        final View overviewContent = detailsView;
        tabHost.clearAllTabs();
        tabHost.addTab(tabHost.newTabSpec("TAB_OVERVIEW").setIndicator(overviewIndicator)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return overviewContent;
                    }
                }));

        // A restricted item keeps only the overview; no other tab is added, selected or changed.
        if (!BookUtils.isRestricted(item)) {

            // Reviews appear for non-locker items, or locker items that allow reviews, and never
            // in a child profile; the label text differs between tablet and phone.
            if ((!(item instanceof LockerItem) || item.allowsReviews()) && !ProfileAdapter.isChildProfile()) {
                int customerReviews = R.string.customer_reviews_tab_phone_txt;
                if (EReaderApp.isTablet) {
                    customerReviews = R.string.bookdetails_customer_reviews_text;
                }
                View reviewTab = CommonUI.createDetailsTab(getContext(), customerReviews, 2);
                reviewTab.setContentDescription(getResources().getString(R.string.details_cd_customer_reviews_tab));
                reviewTab.setTag("TAB_CUSTOMER_REVIEWS");

                TabHost.TabSpec tabSpec = tabHost.newTabSpec("TAB_CUSTOMER_REVIEWS").setIndicator(reviewTab)
                        .setContent(this);
                tabHost.addTab(tabSpec);
            }

            // The notes tab is added only on tablets, and only for items that are not previews,
            // periodicals, comics or unavailable, and that are either locker items or support user
            // content.
            if (EReaderApp.isTablet && !item.isPreview() && !DrmUtils.isPeriodical(item)
                    && !DrmUtils.isComic(item)
                    && (item instanceof LockerItem || item.supportsUserContent())
                    && !item.isUnavailable(activity)) {
                View tab = CommonUI.createDetailsTab(getContext(), R.string.bookdetails_radiobutton_nhb_text, 2);
                tab.setContentDescription(getResources()
                        .getString(R.string.locker_details_cd_note_highlight_bookmark_tab));
                tab.setTag("TAB_NOTES_HIGHLIGHTS_BOOKMARKS");

                TabHost.TabSpec tabSpec = tabHost.newTabSpec("TAB_NOTES_HIGHLIGHTS_BOOKMARKS")
                        .setIndicator(tab).setContent(this);
                tabHost.addTab(tabSpec);
            }

            boolean showLendMe = false;
            if (!ProfileAdapter.isChildProfile()) {
                // First case: a lendable item that is not borrowed, lent, a sample, free or
                // archived gets the lend tab, and the caller's selection flag is kept.
                if (item.isLendable() && !item.isBorrowed()
                        && !item.isLent() && !item.isSample() && !item.isFree()
                        && item.getState() != ItemState.ARCHIVED) {
                    showLendMe = true;
                } else if (!item.isLendable()
                        && (item.isLent() || LendStatus.PENDINGLEND == item.getLendStatus())
                        && item.getState() != ItemState.ARCHIVED) {
                    // Second case: an item that is not lendable but is lent or pending (and not
                    // archived) gets the lend tab, and that tab is forced to be selected whatever
                    // the caller asked for.
                    isLendMeTabSelected = true;
                    showLendMe = true;
                }
            }

            if (showLendMe) {
                //Create and add lend me tab
                View tab = CommonUI.createDetailsTab(getContext(), R.string.bookdetails_radiobutton_lendme_text, 1);
                tab.setContentDescription(getResources().getString(R.string.locker_details_cd_lendme_tab));
                tab.setTag("TAB_LEND_ME");

                TabHost.TabSpec tabSpec = tabHost.newTabSpec("TAB_LEND_ME").setIndicator(tab)
                        .setContent(this);
                tabHost.addTab(tabSpec);
            }

            // The flag chooses the lend tab; otherwise defaultTab is used, which starts as the
            // overview.
            String sField = isLendMeTabSelected ? "TAB_LEND_ME" : defaultTab;
            tabHost.setCurrentTabByTag(sField);

            // show the warning instead of the notes
            if (isNoteTabSelected && notesView != null) {
                notesView.findViewById(R.id.book_details_nhb_layout).setVisibility(View.GONE);
                notesView.findViewById(R.id.book_details_warning).setVisibility(View.VISIBLE);
            }
        }
    }
}
