/*
 * Drives a search screen that combines a query box from the activity's search bar, an expandable
 * list of recent and popular suggestion groups, and a results panel fed by a SearchResultsSource.
 * Text changes reach the QueryListener through QueryTextWatcher. Results handed to setSuggestions
 * are observed by ResultsObserver, and onQueryResultChanged then decides which of the suggestion
 * list, results panel and no-result block are visible. Recent rows come from the
 * promoted-suggestion cursor callback and popular rows from a JSON download; both are written into
 * recentSearches and popularSearches, which the anonymous adapter reads through popularGroupIndex
 * and recentGroupIndex. bindViews, run from onFinishInflate, fills searchEditText, suggestionList,
 * suggestionsView and resultsSource, so most public methods depend on it having run.
 */
package com.lorvoro.lib.search.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.search.SearchActivity;
import com.lorvoro.lib.search.SearchCursor;
import com.lorvoro.lib.search.SearchItem;
import com.lorvoro.lib.search.QueryExecutor;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.search.ResultFiller;
import com.lorvoro.lib.search.SearchResults;
import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.usage.AnalyticsTypes;
import app.model.ProfileHelper;
import com.lorvoro.styleutils.NookStyle;
import network.UrlFactory;
import config.AppConfig;
import com.lorvoro.cloudcall.Downloader;
import com.bn.nook.constants.ShopConstants;
import com.bn.nook.model.ShopQuery;
import sources.SourceTypes;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is itself an OnFocusChangeListener; its onFocusChange hides the keyboard when focus is
 * lost.
 */
public class SearchActivityView extends RelativeLayout implements View.OnFocusChangeListener {

    /**
     * Handles IME actions from the query box. The search action hides the suggestion list and the
     * keyboard, while the return value only reports whether a key-down event came with the action.
     */
    private class EditorActionHandler implements TextView.OnEditorActionListener {

        EditorActionHandler() {
        }

        @Override
        public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSuggestionList();
                hideInputMethod(true);
            }

            boolean flag;
            // A null event or a key-up yields false, so the action is not reported as consumed;
            // only an accompanying key-down makes it true.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                flag = true;
            } else {
                flag = false;
            }
            Log.d("QSB.SearchActivityView", "onEditorAction consumed="+flag);
            return flag;
        }
    }

    /**
     * When the query box gains focus this requests the soft keyboard and, outside action-bar-only
     * mode, shows the suggestion list; losing focus does nothing here.
     */
    private class QueryFocusListener implements OnFocusChangeListener {

        QueryFocusListener() {
        }

        @Override
        public void onFocusChange(final View queryBox, boolean hasFocus) {
            Log.d("QSB.SearchActivityView", "Query focus change, now: " + hasFocus);

            if (hasFocus) {
                // Show the keyboard once the focus change has been handled.
                queryBox.post(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is null when the context is not a SearchActivity, so this
                        // posted Runnable relies on the view being hosted by one.
                        InputMethodManager inputmanager = (
                                (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE));

                        inputmanager.showSoftInput(queryBox, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                // Within this class actionBarOnly is false only before bindViews runs, so after
                // binding this branch is skipped unless something outside sets the mode
                // differently.
                if (!actionBarOnly && suggestionList != null) {
                    showSuggestionList();
                }
            }
        }
    }

    /**
     * Treats key-downs of Enter, Search and D-pad center in the query box as a submit. It hides
     * the list and keyboard, notifies the dismiss listener if one is set, and consumes the event
     * so the EditText does not also handle it.
     */
    protected class QueryKeyListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key-ups of the same keys fall through and return false, so only the down press
            // dismisses.
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                hideSuggestionList();
                hideInputMethod(true);
                if (dismissListener != null)
                    dismissListener.onDismiss();
                return true;
            }
            return false;
        }
    }

    /**
     * Tracks whether the query text is empty. updateHint runs only on a switch between empty and
     * non-empty, while the query listener hears every change unless setQuery has disabled it.
     */
    private class QueryTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            boolean flag;
            if (editable.length() == 0) {
                flag = true;
            } else {
                flag = false;
            }
            // Example: typing "a" into an empty box flips emptyQuery from true to false and calls
            // updateHint(false), which leaves the hint alone; deleting it flips back and
            // re-applies the hint for the current source.
            if (flag != emptyQuery) {
                emptyQuery = flag;
                updateHint(flag);
            }
            // setQuery clears queryListenerEnabled around its setText, so text set from code does
            // not reach the listener.
            if (queryListenerEnabled && queryListener != null) {
                queryListener.onQueryChanged();
            }
            return;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        private QueryTextWatcher() {
            super();
        }
    }

    /**
     * Scrolling the results list hides the keyboard only when isEpd() is false; on EPD scrolling
     * leaves the keyboard as it is.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!EpdUtils.isEpd())
                hideInputMethod(true);
        }
    }

    /**
     * Key handling for the results list. A confirm key on the selected row opens that result;
     * other typing keys are moved into the query box so the user can keep typing while the list
     * has focus.
     */
    protected class SuggestionKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events from a SuggestionsListView count as selection; key-ups and
            // events from other views go straight to forwardKeyToQuery.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (v instanceof SuggestionsListView)) {
                SuggestionsListView suggestions = (SuggestionsListView) v;
                SearchResultsSource resultsSource = suggestions.getSuggestionsAdapter();
                if (onResultSelected(resultsSource, suggestions.getSelectedItemId(), keyCode,
                        event)) {
                    return true;
                }
            }

            // forwardKeyToQuery returns false for navigation and confirm keys, so the list still
            // handles its own D-pad movement.
            return forwardKeyToQuery(keyCode, event);
        }
    }

    /**
     * bindViews sets this on both suggestionsView and resultsSource. Gaining focus hides the
     * keyboard; losing focus does nothing.
     */
    private class SuggestionFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Log.d("QSB.SearchActivityView", "Suggestions focus change, now: " + hasFocus);
            if (hasFocus) {
                hideInputMethod(true);
            }
        }
    }

    /**
     * attachResultsAdapter registers this on the results adapter; every data-set change re-runs
     * onQueryResultChanged to recompute which panels are visible.
     */
    protected class ResultsObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            onQueryResultChanged();
        }
    }

    /**
     * One row of the recent or popular groups. A non-null intent makes a click start that activity
     * directly, as the browse-history row does; a null intent sends the text back to the activity
     * as the chosen suggestion.
     */
    private class SuggestionItem {
        String text;
        Intent intent;
        ContentValues values;

        public SuggestionItem(String text, Intent intent, ContentValues values) {
            this.text = text;
            this.intent = intent;
            this.values = values;
        }
    }

    /**
     * Set at the end of each constructor, after the adapter has been built; the adapter's
     * callbacks read it only later, when rows are drawn or clicked.
     */
    private Context context;
    private final SearchViewController searchViewController;
    private QueryListener queryListener;
    /**
     * Gates QueryTextWatcher's calls to the query listener; false before bindViews and during
     * setQuery.
     */
    private boolean queryListenerEnabled;
    /**
     * Holds a query set before searchEditText exists; getQuery returns it until the box is bound.
     */
    private String pendingQuery;
    protected EditText searchEditText;
    protected View resultsPanel;
    protected SearchResultsSource resultsSource;
    protected ClusteredSuggestionsView suggestionsView;
    protected ExpandableListView suggestionList;
    private final int defaultMode;
    /**
     * Last known emptiness of the query text, starting true for an empty box; QueryTextWatcher
     * compares against it so hint updates happen only when it changes.
     */
    protected boolean emptyQuery;
    /**
     * Both lists are raw and hold SuggestionItem rows that the adapter casts. When isEpd() is
     * false, recentSearches may end with a browse-history row added by setHasBrowseHistory or
     * onPromotedSuggestionChanged.
     */
    private ArrayList recentSearches;
    private ArrayList popularSearches;

    private DismissListener dismissListener;
    private TextView noResultView;
    private TextView kidsDisableMessage;
    private TextView noResultTitle;
    private View zeroDesc;
    private BaseExpandableListAdapter suggestionAdapter;
    /**
     * Group positions of the popular and recent groups, or -1 when that list is empty.
     * updateGroupIndices recomputes them, and listForGroup uses them to map a position back to its
     * list.
     */
    private int popularGroupIndex;
    private int recentGroupIndex;
    /**
     * Set by createResultsSource to the ResultsAdapter, so it is null until bindViews;
     * setGroupLimit, setHideGroupView and setSuggestions need binding first.
     */
    private SuggestionController suggestionController;
    private boolean actionBarOnly;
    /**
     * True until setSuggestions installs the promoted-suggestion cursor callback; resetListener
     * sets it again so the next setSuggestions installs it anew.
     */
    private boolean listenerPending;
    /**
     * Set when refreshSuggestionGroups expands the groups and cleared when shop suggestion rows
     * arrive, so an empty-query update in onQueryResultChanged does not hide groups that were just
     * expanded.
     */
    private boolean groupsExpanded;
    private boolean hideGroupView;
    /**
     * When isEpd() is true it adds an extra group in getGroupCount and shifts the popular index;
     * otherwise setHasBrowseHistory turns it into a browse-history row at the end of
     * recentSearches.
     */
    private boolean hasBrowseHistory;

    /**
     * Set by setSearchFromType. Value 3 trims the downloaded popular list to no rows, and values 2
     * and 5 skip the download.
     */
    private int searchFromType;

    private static final String TAG = "QSB.SearchActivityView";

    /**
     * Source name of the last cursor visited by onQueryResultChanged, or null if reading it threw;
     * passed along with the id whenever a result is opened.
     */
    private String currentSource;

    /**
     * Constructor used for XML inflation. The three-argument constructor below sets the same
     * defaults and builds an identical adapter, so a change to one must be mirrored in the other.
     */
    public SearchActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultMode = 0;
        this.emptyQuery = true;
        this.recentSearches = new ArrayList();
        this.popularSearches = new ArrayList();
        this.noResultView = null;
        this.kidsDisableMessage = null;
        this.noResultTitle = null;
        this.zeroDesc = null;
        // -1 marks both groups as absent until updateGroupIndices assigns positions.
        this.popularGroupIndex = -1;
        this.recentGroupIndex = -1;
        this.actionBarOnly = false;
        // True so that the first setSuggestions call installs the cursor listener.
        this.listenerPending = true;
        this.groupsExpanded = false;
        this.hideGroupView = false;
        this.hasBrowseHistory = false;
        this.searchFromType = 0;
        // The adapter maps group positions to lists through popularGroupIndex and
        // recentGroupIndex, so updateGroupIndices has to run before notifyDataSetChanged whenever
        // the lists change.
        this.suggestionAdapter = new BaseExpandableListAdapter() {
            // Returns null for any position that is neither index, such as the extra EPD
            // browse-history group; callers then treat that group as having no children.
            private ArrayList<SuggestionItem> listForGroup(int groupPosition) {
                if (groupPosition == popularGroupIndex) {
                    return popularSearches;
                }

                if (groupPosition == recentGroupIndex) {
                    return recentSearches;
                }

                return null;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                // A null list gives a null child, which getChildView draws as an empty label.
                return (list == null) ? null : list.get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Child ids are plain positions, so the same id appears in different groups;
                // hasStableIds accordingly returns false.
                return childPosition;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                SuggestionItem suggestion = (SuggestionItem) getChild(groupPosition, childPosition);
                String text = suggestion == null ? "" : suggestion.text;

                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.suggestion, null);

                    TextView labelView = (TextView) convertView.findViewById(R.id.text1);
                    labelView.setTypeface(NookStyle.createTypeface("lato", 0));
                    labelView.getLayoutParams().height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_view_height);
                }

                convertView.findViewById(R.id.text2).setVisibility(GONE);
                TextView labelView = (TextView) convertView.findViewById(R.id.text1);

                View topView = convertView.findViewById(R.id.top_divider);
                View bottomView = convertView.findViewById(R.id.bottom_divider);

                labelView.setText(text);

                // When isEpd() is false the browse-history row sits inside recentSearches and is
                // recognised only by its label text, so it gets both dividers, the secondary
                // colour, the larger size and the right arrow.
                if (!EpdUtils.isEpd() && text.equals(context.getString(R.string.shop_browse_history))) {
                    topView.setVisibility(VISIBLE);
                    bottomView.setVisibility(VISIBLE);

                    labelView.setTextColor(getResources().getColor(R.color.bn_btn_textcolor_secondary));
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_all_recently_viewed_text_size));
                    convertView.findViewById(R.id.right_arrow).setVisibility(VISIBLE);
                } else {
                    if (EpdUtils.isEpd()) {
                        if (childPosition == 0) {
                            topView.setVisibility(GONE);
                        } else {
                            topView.setVisibility(GONE);
                        }

                        int groupCount = getGroupCount();
                        // browseGroupIndex is the group count minus 2 with browse history and
                        // minus 1 without; the bottom divider is drawn only when browse history is
                        // set and this is the last child of that group.
                        int browseGroupIndex = hasBrowseHistory ? (groupCount - 2) : (groupCount - 1);

                        if (hasBrowseHistory && groupPosition == browseGroupIndex && childPosition == (getChildrenCount(groupPosition) - 1)) {
                            bottomView.setVisibility(VISIBLE);
                        } else {
                            bottomView.setVisibility(GONE);
                        }
                    } else {
                        // Plain rows outside EPD drop both dividers and use the group text size.
                        topView.setVisibility(GONE);
                        bottomView.setVisibility(GONE);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_group_text_size));
                    }

                    // Both non-history branches restore the normal colour and hide the arrow,
                    // undoing any history styling on a recycled row.
                    labelView.setTextColor(getResources().getColor(R.color.suggestion_text));
                    convertView.findViewById(R.id.right_arrow).setVisibility(GONE);
                }

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                return list == null ? 0 : list.size();
            }

            @Override
            public long getCombinedChildId(long groupId, long childId) {
                return 0;
            }

            @Override
            public long getCombinedGroupId(long groupId) {
                return 0;
            }

            @Override
            public Object getGroup(int groupPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                return (list == null) ? null : list;
            }

            @Override
            public int getGroupCount() {
                int count = 0;
                if (popularSearches.size() > 0)
                    count++;
                if (recentSearches.size() > 0)
                    count++;

                if (EpdUtils.isEpd()&& hasBrowseHistory) {
                    count = count + 1;
                }
                return count;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.suggestion_group, null);
                    TextView labelView = (TextView) convertView.findViewById(
                            R.id.group_label);
                    // Height will be set later for proper padding.
                    if (convertView.getLayoutParams() == null) {
                        // Inflating with a null parent leaves the header without layout params, so
                        // it gets AbsListView params at the default group height; the branches
                        // below cast the params to that type.
                        convertView.setLayoutParams(new AbsListView.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                getContext().getResources().getDimensionPixelSize(
                                        R.dimen.suggestion_group_height)));
                    }
                    View clearButton = convertView.findViewById(R.id.clear_btn);
                    // Clearing broadcasts the history-cleared action, empties only the in-memory
                    // recent list and redraws the groups; popular rows stay.
                    clearButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            /* Build Intent Message */
                            Intent cleaHistoryIntent = new Intent(
                                    "com.lorvoro.action.ACTION_SEARCH_HISTORY_CLEARED");
                            ActivityHelper.sendBroadcast(context, cleaHistoryIntent);
                            recentSearches.clear();
                            refreshSuggestionGroups();
                        }
                    });
                    View divider = convertView.findViewById(R.id.suggestion_group_divider);

                    ViewHolder holder = new ViewHolder();
                    holder.labelView = labelView;
                    holder.clearButton = clearButton;
                    holder.divider = divider;

                    convertView.setTag(holder);
                }

                // Only the browse-history header gets a click listener, so any listener left on a
                // recycled header is removed first.
                convertView.setOnClickListener(null);
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.divider.setVisibility(VISIBLE);

                TextView labelView = holder.labelView;
                labelView.setVisibility(VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_group_text_size));
                // On EPD only the extra browse-history header shows the arrow.
                if (EpdUtils.isEpd()) {
                    if (groupPosition == popularGroupIndex || groupPosition == recentGroupIndex)
                        convertView.findViewById(R.id.right_arrow).setVisibility(GONE);
                    else
                        convertView.findViewById(R.id.right_arrow).setVisibility(VISIBLE);
                } else {
                    labelView.setTypeface(NookStyle.createTypeface("LatoSemibold", Typeface.NORMAL));
                }

                View clearButton = holder.clearButton;
                if (groupPosition == popularGroupIndex) {
                    if (!EpdUtils.isEpd()) {
                        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                        layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_group_height);
                        convertView.setLayoutParams(layoutParams);

                        labelView.setText(R.string.popular_search);
                        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else {
                        // On EPD the popular header keeps its current height and shows the label
                        // in upper case.
                        labelView.setText(context.getString(R.string.popular_search).toUpperCase());
                    }
                    clearButton.setVisibility(GONE);
                } else if (groupPosition == recentGroupIndex) {
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    // When the only recent row is the browse-history row, the header shrinks to
                    // zero height with label and clear button hidden, so that row appears without
                    // a recent-search heading.
                    if (recentSearches.size() == 1 && ((SuggestionItem) recentSearches.get(0)).text.equals(context.getString(R.string.shop_browse_history))) {
                        clearButton.setVisibility(GONE);
                        labelView.setVisibility(GONE);
                        layoutParams.height = 0;
                    } else {
                        layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_group_height);
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    convertView.setLayoutParams(layoutParams);

                    if (!EpdUtils.isEpd()) {
                        labelView.setText(R.string.recent_search);
                    } else {
                        labelView.setText(context.getString(R.string.recent_search).toUpperCase());
                    }

                    labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    // Any other position is the extra EPD browse-history group: a taller header
                    // that opens the recently viewed list when clicked and has no divider or clear
                    // button.
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_see_recently_height);
                    convertView.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
                    labelParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_see_recently_height);
                    labelView.setLayoutParams(labelParams);

                    labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    labelView.setText(context.getString(R.string.shop_browse_history));

                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_all_recently_viewed_text_size));

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(getRecentlyViewedIntent());
                        }
                    });
                    holder.divider.setVisibility(GONE);
                    clearButton.setVisibility(GONE);
                }

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public void onGroupCollapsed(int groupPosition) {
            }

            @Override
            public void onGroupExpanded(int groupPosition) {
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                super.unregisterDataSetObserver(observer);
            }

            // Keeps the header's label, clear button and divider on the view's tag so a rebind
            // skips findViewById.
            class ViewHolder {
                public TextView labelView;
                public View clearButton;
                public View divider;
            }
        };
        // This controller never filters out any SearchItem; createResultsSource passes it to the
        // ResultsAdapter.
        this.searchViewController = new SearchViewController(this.context) {
            @Override
            public boolean isFiltered(SearchItem searchitem) {
                return false;
            }

        };
        this.dismissListener = null;
        this.context = context;

        // Reads hideGroupView from the XML attributes, which needs context from the line above.
        this.setupAttributes(attrs);
    }

    /**
     * Constructor for inflation with a default style; it builds the same state and adapter as the
     * two-argument constructor.
     */
    public SearchActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.defaultMode = 0;
        this.emptyQuery = true;
        this.recentSearches = new ArrayList();
        this.popularSearches = new ArrayList();
        this.noResultView = null;
        this.kidsDisableMessage = null;
        this.noResultTitle = null;
        this.zeroDesc = null;
        this.popularGroupIndex = -1;
        this.recentGroupIndex = -1;
        this.actionBarOnly = false;
        this.listenerPending = true;
        this.groupsExpanded = false;
        this.hideGroupView = false;
        this.hasBrowseHistory = false;
        this.searchFromType = 0;
        // Second copy of the suggestion adapter; it behaves exactly like the one in the
        // two-argument constructor.
        this.suggestionAdapter = new BaseExpandableListAdapter() {
            private ArrayList<SuggestionItem> listForGroup(int groupPosition) {
                if (groupPosition == popularGroupIndex) {
                    return popularSearches;
                }

                if (groupPosition == recentGroupIndex) {
                    return recentSearches;
                }

                return null;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                return (list == null) ? null : list.get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                SuggestionItem suggestion = (SuggestionItem) getChild(groupPosition, childPosition);
                String text = suggestion == null ? "" : suggestion.text;

                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.suggestion, null);

                    TextView labelView = (TextView) convertView.findViewById(R.id.text1);
                    labelView.setTypeface(NookStyle.createTypeface("lato", 0));
                    labelView.getLayoutParams().height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_view_height);
                }

                convertView.findViewById(R.id.text2).setVisibility(GONE);
                TextView labelView = (TextView) convertView.findViewById(R.id.text1);

                View topView = convertView.findViewById(R.id.top_divider);
                View bottomView = convertView.findViewById(R.id.bottom_divider);

                labelView.setText(text);

                if (!EpdUtils.isEpd() && text.equals(context.getString(R.string.shop_browse_history))) {
                    topView.setVisibility(VISIBLE);
                    bottomView.setVisibility(VISIBLE);

                    labelView.setTextColor(getResources().getColor(R.color.bn_btn_textcolor_secondary));
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_all_recently_viewed_text_size));
                    convertView.findViewById(R.id.right_arrow).setVisibility(VISIBLE);
                } else {
                    if (EpdUtils.isEpd()) {
                        if (childPosition == 0) {
                            topView.setVisibility(GONE);
                        } else {
                            topView.setVisibility(GONE);
                        }

                        int groupCount = getGroupCount();
                        // Same divider rule as the first adapter: count minus 2 with browse
                        // history, minus 1 without.
                        int browseGroupIndex = hasBrowseHistory ? (groupCount - 2) : (groupCount - 1);

                        if (hasBrowseHistory && groupPosition == browseGroupIndex && childPosition == (getChildrenCount(groupPosition) - 1)) {
                            bottomView.setVisibility(VISIBLE);
                        } else {
                            bottomView.setVisibility(GONE);
                        }
                    } else {
                        topView.setVisibility(GONE);
                        bottomView.setVisibility(GONE);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_group_text_size));
                    }

                    labelView.setTextColor(getResources().getColor(R.color.suggestion_text));
                    convertView.findViewById(R.id.right_arrow).setVisibility(GONE);
                }

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                return list == null ? 0 : list.size();
            }

            @Override
            public long getCombinedChildId(long groupId, long childId) {
                return 0;
            }

            @Override
            public long getCombinedGroupId(long groupId) {
                return 0;
            }

            @Override
            public Object getGroup(int groupPosition) {
                ArrayList<SuggestionItem> list = listForGroup(groupPosition);
                return (list == null) ? null : list;
            }

            @Override
            public int getGroupCount() {
                int count = 0;
                if (popularSearches.size() > 0)
                    count++;
                if (recentSearches.size() > 0)
                    count++;

                if (EpdUtils.isEpd()&& hasBrowseHistory) {
                    count = count + 1;
                }
                return count;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.suggestion_group, null);
                    TextView labelView = (TextView) convertView.findViewById(
                            R.id.group_label);
                    // Height will be set later for proper padding.
                    if (convertView.getLayoutParams() == null) {
                        convertView.setLayoutParams(new AbsListView.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                getContext().getResources().getDimensionPixelSize(
                                        R.dimen.suggestion_group_height)));
                    }
                    View clearButton = convertView.findViewById(R.id.clear_btn);
                    clearButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            /* Build Intent Message */
                            Intent cleaHistoryIntent = new Intent(
                                    "com.lorvoro.action.ACTION_SEARCH_HISTORY_CLEARED");
                            ActivityHelper.sendBroadcast(context, cleaHistoryIntent);
                            recentSearches.clear();
                            refreshSuggestionGroups();
                        }
                    });
                    View divider = convertView.findViewById(R.id.suggestion_group_divider);

                    ViewHolder holder = new ViewHolder();
                    holder.labelView = labelView;
                    holder.clearButton = clearButton;
                    holder.divider = divider;

                    convertView.setTag(holder);
                }

                convertView.setOnClickListener(null);
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.divider.setVisibility(VISIBLE);

                TextView labelView = holder.labelView;
                labelView.setVisibility(VISIBLE);
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_group_text_size));
                if (EpdUtils.isEpd()) {
                    if (groupPosition == popularGroupIndex || groupPosition == recentGroupIndex)
                        convertView.findViewById(R.id.right_arrow).setVisibility(GONE);
                    else
                        convertView.findViewById(R.id.right_arrow).setVisibility(VISIBLE);
                } else {
                    labelView.setTypeface(NookStyle.createTypeface("LatoSemibold", Typeface.NORMAL));
                }

                View clearButton = holder.clearButton;
                if (groupPosition == popularGroupIndex) {
                    if (!EpdUtils.isEpd()) {
                        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                        layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_group_height);
                        convertView.setLayoutParams(layoutParams);

                        labelView.setText(R.string.popular_search);
                        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else {
                        labelView.setText(context.getString(R.string.popular_search).toUpperCase());
                    }
                    clearButton.setVisibility(GONE);
                } else if (groupPosition == recentGroupIndex) {
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    // As in the first copy, a recent group holding only the browse-history row
                    // gets a zero-height header.
                    if (recentSearches.size() == 1 && ((SuggestionItem) recentSearches.get(0)).text.equals(context.getString(R.string.shop_browse_history))) {
                        clearButton.setVisibility(GONE);
                        labelView.setVisibility(GONE);
                        layoutParams.height = 0;
                    } else {
                        layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_group_height);
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    convertView.setLayoutParams(layoutParams);

                    if (!EpdUtils.isEpd()) {
                        labelView.setText(R.string.recent_search);
                    } else {
                        labelView.setText(context.getString(R.string.recent_search).toUpperCase());
                    }

                    labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    // As in the first copy, any position that is neither index is treated as the
                    // EPD browse-history header.
                    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_see_recently_height);
                    convertView.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
                    labelParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.suggestion_see_recently_height);
                    labelView.setLayoutParams(labelParams);

                    labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    labelView.setText(context.getString(R.string.shop_browse_history));

                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.suggestion_all_recently_viewed_text_size));

                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(getRecentlyViewedIntent());
                        }
                    });
                    holder.divider.setVisibility(GONE);
                    clearButton.setVisibility(GONE);
                }

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public void onGroupCollapsed(int groupPosition) {
            }

            @Override
            public void onGroupExpanded(int groupPosition) {
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                super.unregisterDataSetObserver(observer);
            }

            class ViewHolder {
                public TextView labelView;
                public View clearButton;
                public View divider;
            }
        };
        this.searchViewController = new SearchViewController(this.context) {
            @Override
            public boolean isFiltered(SearchItem searchitem) {
                return false;
            }

        };
        this.dismissListener = null;
        this.context = context;

        this.setupAttributes(attrs);
    }

    /**
     * Returns false, leaving the key to the list, for system keys and the keys isTypingKey
     * excludes. Any other key moves focus to the query box and is dispatched there, so the
     * character lands in the query.
     */
    private boolean forwardKeyToQuery(int keyCode, KeyEvent event) {
        if ((event.isSystem()) || !isTypingKey(keyCode)) {
            return false;
        }
        Log.d("QSB.SearchActivityView", "Forwarding key to query box: " + event);
        // If focus cannot move to the box, the key is not consumed.
        if (searchEditText.requestFocus()) {
            return searchEditText.dispatchKeyEvent(event);
        }
        return false;
    }

    private void focusQueryBox() {
        searchEditText.requestFocus();
    }

    /**
     * Reached through the cursor listener installed in setSuggestions. It collects rows on the
     * calling thread and swaps them into recentSearches on the UI thread.
     */
    private void onPromotedSuggestionChanged(SearchCursor searchCursor) {
        final ArrayList set = new ArrayList();
        if (searchCursor != null && searchCursor.getCount() > 0) {
            // The listener is detached after the first non-empty cursor, so later cursors are
            // ignored until resetListener and setSuggestions install it again.
            suggestionController.setCursorListener(null);
            searchCursor.moveToPosition(0);

            do {
                String text = searchCursor.getSuggestionText();
                // Skips blank rows and rows that already match the browse-history label, so that
                // label appears at most once after the append below. A continue inside do-while
                // still evaluates moveToNext, so skipping does not stall the loop.
                if (text.equals(context.getString(R.string.shop_browse_history)) || TextUtils.isEmpty(text)) {
                    continue;
                }

                SuggestionItem suggestion = new SuggestionItem(text, null, null);
                Log.d(TAG, "onPromotedSuggestionChanged: text = " + text);
                set.add(suggestion);
            } while (searchCursor.moveToNext());
            // The cursor is closed only on the non-empty path.
            searchCursor.close();
        }

        // Outside EPD the browse-history row, with its intent, is appended after the recent rows.
        if (!EpdUtils.isEpd() && hasBrowseHistory) {
            set.add(new SuggestionItem(context.getString(R.string.shop_browse_history), getRecentlyViewedIntent(), null));
        }
        // Without a SearchActivity host the collected rows are dropped.
        if (getActivity()!= null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String query = getQuery();
                    // In action-bar-only mode the list is replaced only while the query is empty,
                    // so recent rows do not overwrite the view while a query is being typed.
                    if (!actionBarOnly || TextUtils.isEmpty(query)) {
                        recentSearches.clear();
                        recentSearches.addAll(set);
                        refreshSuggestionGroups();
                    }
                }
            });
        }
    }

    /**
     * Downloads popular terms at most once while rows exist: it returns early if popularSearches
     * already has rows or the account is a kids profile. The URL comes from default shared
     * preferences, with a built-in fallback.
     */
    private void retrievePopularSearches() {
        ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(context.getContentResolver());
        if (popularSearches.size() <= 0 && !accountState.isKidsProfile()) {
            // Downloader.ToJson starts with execute() and reports through main_resolutionSuccess
            // or main_resolutionException; the success path posts to the UI thread before touching
            // the lists or the adapter.
            new Downloader.ToJson(TAG, UrlFactory.createUrl(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("BNAUTOSUGGEST_URL", "https://autocomplete.bookstore.example/autosuggest/results?mode=top&ver=301b"))) {
                @Override
                protected void main_resolutionException(Exception exception) {
                    Log.e(TAG, "retrievePopularSearchList", exception);
                }

                @Override
                protected void main_resolutionSuccess(final JSONObject jsonObject) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ArrayList<SuggestionItem> list = new ArrayList();
                                try {
                                    JSONArray array = jsonObject.getJSONArray("term");
                                    int limit;

                                    // Search type 3 shows no popular searches.
                                    if (searchFromType == 3)
                                        limit = 0;
                                    else
                                        limit = getResources().getInteger(R.integer.suggestion_most_popular);

                                    // The count is the configured maximum capped by the array
                                    // length; for example a limit of 10 reads 4 rows from 4 terms
                                    // and 10 rows from 15 terms.
                                    if (array.length() <= limit)
                                        limit = array.length();
                                    for (int i = 0; i < limit; i++) {
                                        JSONObject termObj = array.getJSONObject(i);
                                        // Term text may carry HTML markup or entities, so
                                        // Html.fromHtml turns it into plain text before
                                        // toTitleCase.
                                        String text = Html.fromHtml(termObj.getString("text")).toString();
                                        String name = null;
                                        String value = null;
                                        String id = null;
                                        // The optional entity triple is only logged; a missing or
                                        // short array is ignored and leaves those fields null.
                                        try {
                                            JSONArray terms = termObj.getJSONArray("entity");
                                            name = terms.getString(0);
                                            value = terms.getString(1);
                                            id = terms.getString(2);
                                        } catch (JSONException e) {
                                        }

                                        Log.d(TAG, "retrievePopularSearchList: text = " + text + ", name = " + name + ", value = " + value + ", id = " + id + "\n");

                                        list.add(new SuggestionItem(toTitleCase(text), null, null));
                                    }
                                } catch (JSONException e) {
                                    // A parse failure partway through keeps the rows read so far,
                                    // and the list is still replaced below.
                                    Log.e(TAG, "retrievePopularSearchList", e);
                                }
                                popularSearches.clear();
                                popularSearches.addAll(list);

                                // Indices are recomputed before setting the adapter; setting it
                                // again drops the list's previous expansion state, so both groups
                                // are expanded afterwards at their new positions.
                                updateGroupIndices();
                                suggestionList.setAdapter(suggestionAdapter);

                                if (popularGroupIndex >= 0)
                                    suggestionList.expandGroup(popularGroupIndex);

                                if (recentGroupIndex >= 0)
                                    suggestionList.expandGroup(recentGroupIndex);

                                suggestionAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }.execute();
        }
    }

    /**
     * Navigation and confirm keys return false so the list keeps them; every other key code counts
     * as typing, including keys that insert no text.
     */
    private boolean isTypingKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SEARCH:
                return false;
            default:
                return true;
        }
    }

    /**
     * The recent group is placed first when it has rows and the popular group follows. On EPD with
     * browse history the extra group sits just before popular. Examples: 3 recent and 5 popular
     * without EPD history gives recent 0 and popular 1; 0 recent and 5 popular on EPD with history
     * gives recent -1 and popular 1, leaving position 0 to the extra group.
     */
    private void updateGroupIndices() {
        if (recentSearches.size() > 0) {
            recentGroupIndex = 0;

            if (popularSearches.size() > 0)
                if (EpdUtils.isEpd()&& hasBrowseHistory) {
                    popularGroupIndex = 2;
                } else {
                    popularGroupIndex = 1;
                }
            else
                popularGroupIndex = -1;
        } else {
            recentGroupIndex = -1;

            if (popularSearches.size() > 0)
                if (EpdUtils.isEpd() && hasBrowseHistory) {
                    popularGroupIndex = 1;
                } else {
                    popularGroupIndex = 0;
                }
            else
                popularGroupIndex = -1;
        }

        // This only ever shows the view; with both lists empty it leaves the visibility unchanged.
        if (popularSearches.size() > 0 || recentSearches.size() > 0)
            setVisibility(VISIBLE);
    }

    /**
     * Collapses whitespace runs between words to one space and turns a leading or trailing run
     * into one space rather than removing it; input that is only whitespace becomes empty.
     * Example: "  red   fox " becomes " red fox ", and "   " becomes "".
     */
    private String normalizeQuery(String query) {
        query = query.replaceAll("(?<=\\S)\\s{2,}(?=\\S)", " ");
        query = query.replaceFirst("^\\s+", " ");
        query = query.replaceFirst("\\s+$", " ");

        // After the earlier replacements, whitespace-only input has been reduced to a single
        // space, which this turns into an empty query.
        if (query.length() == 1 && query.charAt(0) == ' ') {
            query = "";
        }
        return query;
    }

    /**
     * Shows the list, recomputes indices, expands both groups and notifies the adapter;
     * groupsExpanded tells onQueryResultChanged that the groups were just shown.
     */
    private void refreshSuggestionGroups() {
        showSuggestionList();
        updateGroupIndices();

        if (popularGroupIndex >= 0)
            suggestionList.expandGroup(popularGroupIndex);
        if (recentGroupIndex >= 0)
            suggestionList.expandGroup(recentGroupIndex);

        groupsExpanded = true;
        suggestionAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a show-results intent for the recently viewed custom list. The id is an enum ordinal,
     * so reordering that enum changes which list opens; the extra marks the launch as coming from
     * browse history for analytics.
     */
    private Intent getRecentlyViewedIntent() {
        ShopQuery builder = new ShopQuery(ShopQuery.QueryType.CustomList)
                .setLabel(context.getString(R.string.recently_viewed));
        builder.setId(ShopConstants.CustomList.RecentlyViewed.ordinal());
        Intent intent = new Intent().setAction("com.lorvoro.lib.shop.action.show.results").putExtras(builder.getBundle());
        intent.putExtra(AnalyticsTypes.ScreenType.BROWSE_HISTORY.toString(), true);
        return intent;
    }

    /**
     * Returns the search manager's QueryExecutor; the suggestion click handler in bindViews uses
     * it to record the clicked text.
     */
    private QueryExecutor getShortcutRepository() {
        return getQsbApplication().getQueryExecutor();
    }

    /**
     * Only hideGroupView is read. Iterating up to getIndexCount visits only the attributes present
     * in XML, so an absent attribute keeps the default false; the TypedArray is recycled
     * afterwards as the framework requires.
     */
    private void setupAttributes(AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SearchActivityView);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = array.getIndex(i);
            if (index == R.styleable.SearchActivityView_hideGroupView) {
                hideGroupView = array.getBoolean(index, false);
            }
        }
        array.recycle();
    }

    // Re-applies the input type so that the search IME action takes effect.
    private void refreshImeOptions() {
        TextView editText = this.searchEditText;
        if (editText == null) {
            return;
        }
        // The current input type is saved so it can be restored after the temporary 0, with the
        // search action set while the type is cleared.
        int inputType = editText.getInputType();
        this.searchEditText.setInputType(0);
        this.searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchEditText.setInputType(inputType);
    }

    /**
     * Detaches the results source from suggestionsView; attachResultsAdapter attaches it again.
     */
    public void clearSuggestionsAdapter() {
        suggestionsView.setSuggestionsAdapter(null);
    }

    /**
     * When isEpd() is false the keyboard is hidden whatever the argument; on EPD only true hides
     * it. For example the outside click handler in bindViews passes false and so leaves the
     * keyboard up on EPD.
     */
    protected void hideInputMethod(boolean hideKeyboard) {
        Log.d(TAG, "hideInputMethod " + hideKeyboard);
        if (!EpdUtils.isEpd() || hideKeyboard) {
            InputMethodManager inputmanager = (
                    (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE));

            if (inputmanager != null) {
                Log.d(TAG, " hideInputMethod calling hideSoftInputFromWindow");
                inputmanager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Checks for null, so it is harmless before bindViews.
     */
    public void hideResultsPanel() {
        if (resultsPanel != null && resultsPanel.getVisibility() != GONE)
            resultsPanel.setVisibility(GONE);
    }

    /**
     * Unlike hideResultsPanel there is no null check here, so it needs bindViews to have run.
     */
    public void hideSuggestionList() {
        if (suggestionList.getVisibility() != GONE)
            suggestionList.setVisibility(GONE);
    }

    /**
     * Goes through getQuery, so whitespace-only text counts as empty after binding; before binding
     * a null pendingQuery also counts as empty.
     */
    public boolean isQueryEmpty() {
        return TextUtils.isEmpty(getQuery());
    }

    /**
     * Both lifecycle hooks pass true, so the keyboard is hidden on EPD too.
     */
    public void onFinish() {
        Log.d(TAG, "onFinish calling hideInputMethod");
        hideInputMethod(true);
    }

    public void onPause() {
        Log.d(TAG, "onPause calling hideInputMethod ");
        hideInputMethod(true);
    }

    /**
     * Runs on every results change. A first pass sorts cursors by source: shop-type sources
     * provide suggestion rows, while the SHOP source drives the no-result block and whether shop
     * results exist. The method then picks visibility from the row count, shop presence, query
     * emptiness and actionBarOnly, and always refreshes suggestionsView.
     */
    protected void onQueryResultChanged() {
        ArrayList<SearchCursor> shopSources = new ArrayList();
        boolean hasShop = false;

        ArrayList<SuggestionItem> suggestions = new ArrayList();
        int numSuggestions = 0;

        String query = getQuery();
        if (getSuggestions() != null && getSuggestions().getCursors() != null) {
            for (SearchCursor suggestion : getSuggestions().getCursors()) {
                // currentSource is reset per cursor, so after the loop it holds the last cursor's
                // source name, or null if getSource() threw.
                currentSource = null;
                try {
                    currentSource = suggestion.getSource().getName();
                } catch (Exception e) {
                }

                Log.d(TAG, "onQueryResultChanged: Source: " + currentSource);

                // SourceTypes.isShop is tested first, so a name it accepts never reaches the SHOP
                // comparison.
                if (SourceTypes.isShop(currentSource)) {
                    shopSources.add(suggestion);
                } else if (SearchSource.SHOP.equals(currentSource)) {
                    ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(context.getContentResolver());
                    ProfileHelper.FeatureFlags featureFlags = ProfileHelper.getFeatureFlags(context, accountState.profileId);
                    final int count = suggestion.getCount();

                    // The no-result block shows only when every condition holds and the count is
                    // zero; all other paths hide it, and nothing changes if the layout has no
                    // zeroDesc.
                    if (zeroDesc != null) {
                        if (accountState.isKidsProfile() && featureFlags.isEnabled("entitleBooks") &&
                                featureFlags.isEnabled("viewSideloaded")) {
                            if (count == 0) {
                                if (noResultView != null) {
                                    int resId = R.string.search_no_result;
                                    String query1 = getQuery();
                                    if (accountState.isKidsProfile() && !featureFlags.isEnabled("viewSideloaded")
                                            && !featureFlags.isEnabled("entitleBooks")) {
                                        resId = R.string.empty_state_desc_all_items_for_kids;
                                        query1 =  accountState.getName();
                                    }

                                    // The chosen resource is a format string with one argument,
                                    // filled with the query or, for the kids message, the account
                                    // name.
                                    query1 = String.format(context.getResources().getString(resId), query1);
                                    noResultView.setText(query1);
                                    noResultTitle.setText(suggestion.getSource().getLabel());
                                }
                                // On EPD the no-result divider is hidden before the block is
                                // shown.
                                if (EpdUtils.isEpd()) {
                                    zeroDesc.findViewById(R.id.no_result_divider).setVisibility(GONE);
                                }
                                zeroDesc.setVisibility(VISIBLE);
                            } else {
                                zeroDesc.setVisibility(GONE);
                            }
                        } else {
                            zeroDesc.setVisibility(GONE);
                        }
                    }
                    // hasShop means the SHOP source returned at least one row, even when no
                    // shop-type suggestion rows exist.
                    if (count > 0) {
                        hasShop = true;
                    }
                }
            }
        }

        String displayText;
        SuggestionItem suggestion;
        for (SearchCursor searchCursor : shopSources) {
            if (searchCursor != null) {
                // numSuggestions counts rows across all shop-type cursors; each row's display text
                // becomes one SuggestionItem.
                for (int i = 0; i < searchCursor.getCount(); i++) {
                    searchCursor.moveToPosition(i);
                    displayText = searchCursor.getDisplayText();
                    suggestion = new SuggestionItem(displayText, null, null);
                    Log.d(TAG, "onQueryResultChanged: " + displayText);
                    suggestions.add(suggestion);
                    numSuggestions++;
                    // Every row also detaches the promoted-suggestion cursor listener, so once
                    // shop rows exist no further cursor callbacks arrive until it is installed
                    // again.
                    suggestionController.setCursorListener(null);
                }
            }
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG, "onQueryResultChanged: numSuggestions = " + numSuggestions);

            for (SuggestionItem set : suggestions) {
                Log.d(TAG, "onQueryResultChanged: set = " + set.text);
            }
        }

        // Cases in order: shop rows show the suggestion list, or in action-bar mode the results
        // panel; no rows but SHOP results in action-bar mode show the results panel; an empty
        // query in action-bar mode shows the list and hides results; an empty query outside that
        // mode hides the list unless groups were just expanded. Example: query "cat", 0 rows, SHOP
        // count 4, actionBarOnly true takes the second case.
        if (numSuggestions > 0) {
            if (!actionBarOnly) {
                showSuggestionList();
                // The expansion flag is cleared by the first results that carry shop rows.
                if (groupsExpanded) {
                    groupsExpanded = false;
                }
            } else {
                hideSuggestionList();
                showResultsPanel();
            }

            setVisibility(VISIBLE);
        } else if (numSuggestions == 0 && hasShop && actionBarOnly) {
            hideSuggestionList();
            showResultsPanel();
            setVisibility(VISIBLE);
        } else if (TextUtils.isEmpty(query) && numSuggestions == 0 && actionBarOnly) {
            // Only positions 0 and 1 are probed. The view stays visible if either has children;
            // otherwise the whole view is hidden while the list inside is still set visible.
            if (suggestionAdapter != null && (suggestionAdapter.getChildrenCount(0) > 0 || suggestionAdapter.getChildrenCount(1) > 0))
                setVisibility(VISIBLE);
            else
                setVisibility(GONE);

            showSuggestionList();
            hideResultsPanel();
        } else if (TextUtils.isEmpty(query) && numSuggestions == 0 && !groupsExpanded) {
            hideSuggestionList();
            setVisibility(VISIBLE);
        }

        // Runs in every case, including when no branch matched.
        suggestionsView.refresh();
    }

    /**
     * Only Enter, Search and D-pad center open a result, and only when an adapter is given; the
     * source name from the last onQueryResultChanged is passed with the id.
     */
    protected boolean onResultSelected(SearchResultsSource<?> adapter, long selectedItemId, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            if (adapter != null) {
                getActivity().openResult(adapter, selectedItemId, currentSource);
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the focus request to this view's message queue, so it runs after the work already
     * queued there.
     */
    public void focusQueryLater() {
        post(() -> {
            focusQueryBox();
        });
    }

    /**
     * Resolves child views and wires listeners; onFinishInflate calls it. The query box comes from
     * the activity's search bar, not from this layout, so it stays null without a SearchActivity
     * that has a search bar, and several methods check for that.
     */
    public void bindViews() {
        NookStyle.createTypeface("mundo_sans", 0);

        if (getActivity() != null && getActivity().getSearchBar() != null) {
            this.searchEditText = ((EditText) getActivity().getSearchBar().findViewById(
                    R.id.search_src_text));
            this.searchEditText.setBackground(null);
            this.searchEditText.addTextChangedListener(new QueryTextWatcher());
            this.searchEditText.setOnEditorActionListener(new EditorActionHandler());
            this.searchEditText.setOnFocusChangeListener(new QueryFocusListener());
            this.searchEditText.setOnKeyListener(new QueryKeyListener());

            if (EpdUtils.isEpd()) {
                // On EPD the query box loses its left padding and right margin; the other padding
                // values are kept.
                searchEditText.setPadding(0,searchEditText.getPaddingTop(),searchEditText.getPaddingRight(),searchEditText.getPaddingBottom());

                MarginLayoutParams params = (MarginLayoutParams) searchEditText.getLayoutParams();
                params.rightMargin = 0;
                searchEditText.setLayoutParams(params);
            }
        }

        suggestionList = (ExpandableListView) findViewById(R.id.suggestion_list);
        suggestionList.setAdapter(suggestionAdapter);
        // Clicks on recent or popular rows. A row with an intent, such as browse history, starts
        // it and records its text, and a failure to start is logged instead of thrown; a row
        // without an intent hands its text to the activity.
        suggestionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                SuggestionItem item = (SuggestionItem) suggestionAdapter.getChild(groupPosition, childPosition);
                Log.d(TAG, "mSuggestionList.onChildClick: text = " + item.text + ", intent = " + item.intent);
                if (item.intent != null) {
                    try {
                        getContext().startActivity(item.intent);
                        getShortcutRepository().recordQuery(item.text);
                    } catch (RuntimeException ex) {
                        Log.e(TAG, "Failed to start " + item.intent.toUri(0), ex);
                    }
                } else {
                    getActivity().onSuggestionSelected(item.text);
                }
                return true;
            }
        });
        suggestionList.setClickable(true);
        // Rows do not take focus, so clicks go to the list's child-click listener rather than to
        // views inside a row.
        suggestionList.setItemsCanFocus(false);

        // These expand only groups that updateGroupIndices has already given a position.
        if (popularGroupIndex >= 0)
            suggestionList.expandGroup(popularGroupIndex);
        if (recentGroupIndex >= 0)
            suggestionList.expandGroup(recentGroupIndex);

        this.resultsPanel = this.findViewById(R.id.results_panel);
        this.suggestionsView = ((ClusteredSuggestionsView) this.findViewById(R.id.suggestions));
        this.suggestionsView.setOnScrollListener(new ScrollListener());
        this.suggestionsView.setOnKeyListener(new SuggestionKeyListener());
        this.suggestionsView.setOnFocusChangeListener(new SuggestionFocusListener());

        this.suggestionsView.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                int childPosition, long id) {
                        // The list's id argument is ignored; the combined child id is taken from
                        // the results adapter so openResult gets that adapter's id scheme.
                        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) resultsSource.getAdapter();
                        long correctId = adapter.getCombinedChildId(groupPosition, childPosition);
                        Log.d(TAG, "mQueryResultView.onChildClick: correctId = " + correctId);
                        getActivity().openResult(resultsSource, correctId, currentSource);
                        return true;
                    }
                }
        );


        // createResultsSource also sets suggestionController, so setGroupLimit, setHideGroupView
        // and setSuggestions depend on this line having run.
        this.resultsSource = createResultsSource();
        this.resultsSource.setFocusListener(new SuggestionFocusListener());
        this.zeroDesc = findViewById(R.id.zero_desc);
        this.noResultView = ((TextView) findViewById(R.id.no_result));
        this.noResultTitle = ((TextView) findViewById(R.id.no_result_title));
        this.kidsDisableMessage = ((TextView) findViewById(R.id.kids_disable_description_message));
        this.queryListenerEnabled = true;
        // Once bound, actionBarOnly is true: QueryFocusListener stops showing the suggestion list,
        // and updateHint picks the hint from the allowed source.
        this.actionBarOnly = true;
        // A tap on this view's own area, when results exist, hides the suggestion list and hides
        // the keyboard only when isEpd() is false.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchResults suggestions = getSuggestions();
                if (suggestions != null && suggestions.getCount() > 0) {
                    hideSuggestionList();
                    hideInputMethod(false);
                }
            }
        });
    }

    /**
     * toggleSoftInput switches the keyboard's state rather than only showing it, so calling this
     * while the keyboard is up hides it.
     */
    public void showKeyboard() {
        InputMethodManager inputmanager = (
                (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE));

        if (inputmanager != null) {
            inputmanager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    0);
        }
    }

    /**
     * Hides the list, results and keyboard, then shows a message formatted with the profile's
     * display name; inShopLibrary picks which resource is used. It needs bindViews to have found
     * kidsDisableMessage.
     */
    public void showKidsDisableMessage(boolean inShopLibrary) {
        Log.d(TAG, "showKidsDisableMessage");
        hideSuggestionList();
        hideResultsPanel();
        hideInputMethod(true);
        String displayname = ProfileHelper.getAccountState(context.getContentResolver()).name;
        String message = inShopLibrary ? context.getResources().getString(R.string.kids_disable_shop_library_message)
                : context.getResources().getString(R.string.kids_disable_message);
        message = String.format(message, displayname);
        kidsDisableMessage.setText(message);
        kidsDisableMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Showing either the results panel or the suggestion list also hides the kids message, so that
     * message goes away as soon as any content is shown.
     */
    public void showResultsPanel() {
        if (resultsPanel != null && resultsPanel.getVisibility() != VISIBLE)
            resultsPanel.setVisibility(VISIBLE);

        if (kidsDisableMessage != null)
            kidsDisableMessage.setVisibility(GONE);
    }

    public void showSuggestionList() {
        if (suggestionList.getVisibility() != VISIBLE)
            suggestionList.setVisibility(VISIBLE);

        if (kidsDisableMessage != null)
            kidsDisableMessage.setVisibility(GONE);
    }

    /**
     * Each call registers one more ResultsObserver, and every registered observer runs
     * onQueryResultChanged on each change; the IME options are refreshed after the adapter is
     * attached.
     */
    public void attachResultsAdapter() {
        Log.d(TAG, "suggestions mQueryResultAdapter = " + resultsSource);
        ExpandableListAdapter adapter = (ExpandableListAdapter) resultsSource.getAdapter();
        adapter.registerDataSetObserver(new ResultsObserver());
        suggestionsView.setSuggestionsAdapter(resultsSource);
        refreshImeOptions();
    }

    /**
     * Gives the results source a fresh filler from the search manager, lets the activity react,
     * then refreshes the hint for the current emptiness.
     */
    public void updateSuggestions() {
        Log.d(TAG, "suggestions update");
        resultsSource.setFiller(createResultFiller());

        if (getActivity() != null)
            getActivity().onSuggestionsUpdated();

        updateHint(isQueryEmpty());
    }

    /**
     * Sets a hint only when the query is empty; a non-empty query keeps the previous hint. In
     * action-bar mode shop sources get the wishlist or shop hint, sources accepted by the second
     * SourceTypes check get their own hint, and any other source, or none, gets the library hint.
     */
    protected void updateHint(boolean isEmpty) {
        if (searchEditText == null) {
            return;
        }

        if (isEmpty) {
            if (actionBarOnly) {
                String source = getQsbApplication().getSearchSettings().getAllowedSourceName();
                if (!TextUtils.isEmpty(source)) {
                    if (SourceTypes.isShop(source)) {
                        if (getActivity().isWishlist())
                            searchEditText.setHint(getContext().getString(R.string.wishlist_search_bar_hint));
                        else
                            searchEditText.setHint(getContext().getString(R.string.shop_search_bar_hint));
                    } else {
                        if (SourceTypes.isNook(source))
                            searchEditText.setHint(getContext().getString(R.string.nook_search_hint));
                        else
                            searchEditText.setHint(getContext().getString(R.string.library_search_hint));
                    }
                } else {
                    searchEditText.setHint(getContext().getString(R.string.library_search_hint));
                }
            } else {
                searchEditText.setHint(getContext().getString(R.string.library_search_hint));
            }
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is intercepted before the IME sees it, and only while the query is empty; with text
        // in the box it follows the default path.
        ComponentActivity searchActivity = getActivity();

        if (searchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                isQueryEmpty()) {
            final KeyEvent.DispatcherState dispatcherState = this.getKeyDispatcherState();
            if (dispatcherState != null) {
                // The first down press is tracked and consumed; only an up event that matches it
                // and was not canceled hides the keyboard and calls onBackPressed, so key repeats
                // and canceled presses do nothing.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dispatcherState.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()
                        && dispatcherState.isTracking(event)) {
                    hideInputMethod(true);
                    searchActivity.onBackPressed();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * An instanceof test on the view's own context, so a context that wraps the activity gives
     * null.
     */
    protected SearchActivity getActivity() {
        Context context = getContext();
        if (context instanceof SearchActivity) {
            return (SearchActivity) context;
        } else {
            return null;
        }
    }

    protected SearchManager getQsbApplication() {
        return SearchManager.getInstance(getContext());
    }

    /**
     * Before binding this returns pendingQuery as stored, which may be null; after binding it
     * returns the normalized box text.
     */
    public String getQuery() {
        if (searchEditText == null) {
            return pendingQuery;
        } else {
            CharSequence query = normalizeQuery(searchEditText.getText().toString());
            return query == null ? "" : query.toString();
        }
    }

    /**
     * Needs bindViews to have created resultsSource.
     */
    public SearchResults getSuggestions() {
        return resultsSource.getResults();
    }

    /**
     * Binding runs once the layout's children exist, so the findViewById lookups can succeed; the
     * query box lookup also needs the activity's search bar to exist at that point.
     */
    @Override
    protected void onFinishInflate() {
        bindViews();
        Log.d(TAG, "onFinishInflate: mActionBarOnly = " + actionBarOnly);
    }

    /**
     * Losing focus hides the keyboard, on EPD as well since the argument is true.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideInputMethod(true);
        }
    }

    /**
     * Both group indicators are placed from the right edge, using the measured width minus
     * dimension offsets. Example: a width of 600 with offsets 60 and 20 gives start 540 and end
     * 580. Both lists must be bound before the first measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        suggestionList.setIndicatorBoundsRelative(
                (int) (getMeasuredWidth() - getResources().getDimension(
                        R.dimen.suggestion_group_indicator_left)),
                (int) (getMeasuredWidth() - getResources().getDimension(
                        R.dimen.suggestion_group_indicator_right)));
        suggestionsView.setIndicatorBoundsRelative(
                (int) (getMeasuredWidth() - getResources().getDimension(
                        R.dimen.suggestion_group_indicator_left)),
                (int) (getMeasuredWidth() - getResources().getDimension(
                        R.dimen.suggestion_group_indicator_right)));
    }


    /**
     * Needs the suggestionController set during bindViews.
     */
    public void setGroupLimit(int limit) {
        suggestionController.setLimit(limit);
    }

    /**
     * On EPD only the flag and a redraw change, since getGroupCount supplies the extra group.
     * Otherwise the browse-history row is kept as the last element of recentSearches: added when
     * the flag is set and the row is missing, removed when the flag is cleared and the row is
     * present.
     */
    public void setHasBrowseHistory(boolean hasBrowseHistory) {
        this.hasBrowseHistory = hasBrowseHistory;

        if (!EpdUtils.isEpd()) {
            if (hasBrowseHistory) {
                // An empty list gets the row first; the check below then sees it as the last
                // element and adds nothing more.
                if (recentSearches.size() == 0) {
                    recentSearches.add(new SuggestionItem(context.getString(R.string.shop_browse_history),
                            getRecentlyViewedIntent(), null));
                    suggestionAdapter.notifyDataSetChanged();
                }

                // Recent rows whose last entry is not the history row get it appended, so calling
                // this twice with true adds the row once.
                if (!((SuggestionItem) recentSearches.get(recentSearches.size() - 1)).text.equals(context.getString(R.string.shop_browse_history))) {
                    recentSearches.add(new SuggestionItem(context.getString(R.string.shop_browse_history),
                            getRecentlyViewedIntent(), null));
                    suggestionAdapter.notifyDataSetChanged();
                }
            } else {
                if (recentSearches.size() > 0) {
                    if (((SuggestionItem) recentSearches.get(recentSearches.size() - 1)).text.equals(context.getString(R.string.shop_browse_history))) {
                        recentSearches.remove(recentSearches.size() - 1);
                        suggestionAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pushes the flag to the results adapter at once; createResultsSource also reads the field, so
     * a value set in XML applies when the adapter is created.
     */
    public void setHideGroupView(boolean hideGroupView) {
        this.hideGroupView = hideGroupView;
        suggestionController.setHideGroupView(hideGroupView);
    }

    public void setMaxPromotedSuggestions(int max) {
        resultsSource.setMaxPromoted(max);
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Suppresses the query listener during setText and moves the cursor to the end. The text
     * watcher still runs, so updateHint reacts to a change in emptiness. Before binding the text
     * is only stored in pendingQuery.
     */
    public void setQuery(String query) {
        this.queryListenerEnabled = false;

        if (this.searchEditText != null) {
            this.searchEditText.setText(query);
            this.searchEditText.setSelection(this.searchEditText.length());
        } else {
            this.pendingQuery = query;
        }

        this.queryListenerEnabled = true;
    }

    public void setQueryListener(QueryListener listener) {
        this.queryListener = listener;
    }

    public void setSearchFromType(int searchFromType) {
        this.searchFromType = searchFromType;

        // Any value except 2 and 5 calls retrievePopularSearches, which does nothing if popular
        // rows exist or the account is a kids profile; with 3 the download still runs but adds no
        // rows.
        if (searchFromType != 2
                && searchFromType != 5)
            retrievePopularSearches();
    }

    public void setSuggestionClickListener(SuggestionClickListener listener) {
        resultsSource.setClickListener(listener);
    }

    /**
     * prepare() runs before the results reach the source. A null argument is ignored, not treated
     * as clearing; clearResults does that. The cursor listener is installed only while
     * listenerPending is true, so at most once per resetListener.
     */
    public void setSuggestions(SearchResults searchResults) {
        if (searchResults != null) {
            Log.d(TAG, "suggestions setSuggestions");
            searchResults.prepare();
            resultsSource.setResults(searchResults);
            if (this.listenerPending) {
                listenerPending = false;
                suggestionController.setCursorListener(new CursorCallback() {
                    @Override
                    public void onCursor(SearchCursor cursor) {
                        onPromotedSuggestionChanged(cursor);
                    }
                });
            }
        }
    }

    public void clearResults() {
        resultsSource.setResults(null);
    }

    /**
     * Clearing the text goes through QueryTextWatcher with the listener enabled, so the query
     * listener hears it; the options menu is rebuilt and the next setSuggestions installs the
     * cursor listener again.
     */
    public void resetListener() {
        searchEditText.setText("");
        getActivity().invalidateOptionsMenu();
        listenerPending = true;
    }

    protected ResultFiller createResultFiller() {
        return getQsbApplication().createResultFiller();
    }

    /**
     * The ResultsAdapter also serves as suggestionController, and the returned
     * ProductSuggestionsAdapter wraps it. Callers in this class cast resultsSource.getAdapter() to
     * ExpandableListAdapter and BaseExpandableListAdapter.
     */
    protected SearchResultsSource<ExpandableListAdapter> createResultsSource() {
        ResultsAdapter resultsAdapter = new ResultsAdapter(
                searchViewController, getContext(), hideGroupView);
        suggestionController = resultsAdapter;
        return new ProductSuggestionsAdapter<>(resultsAdapter);
    }

    /**
     * Title-cases the first character after each space character and lower-cases the rest. Only
     * Character.isSpaceChar separators start a word, so tabs and hyphens do not. Example: "the
     * DARK-tower" becomes "The Dark-tower". Null or empty input is returned unchanged.
     */
    public static String toTitleCase(String orig) {
        if (orig == null || orig.isEmpty()) {
            return orig;
        }

        StringBuilder result = new StringBuilder();

        boolean startChar = true;

        for (char chr : orig.toCharArray()) {
            if (Character.isSpaceChar(chr)) {
                startChar = true;
            } else if (startChar) {
                chr = Character.toTitleCase(chr);
                startChar = false;
            } else {
                chr = Character.toLowerCase(chr);
            }

            result.append(chr);
        }

        return result.toString();
    }

    /**
     * Notified by QueryKeyListener when the query is submitted by key.
     */
    public interface DismissListener {

        void onDismiss();
    }

    /**
     * Called by QueryTextWatcher after each text change while queryListenerEnabled is true.
     */
    public interface QueryListener {

        void onQueryChanged();
    }

}
