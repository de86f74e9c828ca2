/*
 * Builds the reader's text settings panel, which shows the current font size, font family, font
 * weight, margins, line spacing and justification, and passes each change the user makes to a
 * TextSettingsActionInterface store. initialize wires the controls in a fixed order.
 * refreshSettings then reads the store's current values back into the buttons, the spinners and
 * the analytics record shared through AnalyticsManager. Font size changes go through a Handler, so
 * a burst of taps reaches the store once, after a delay, and a size indicator hides itself three
 * seconds after the last tap. Margins, line spacing and justification are pages of a ViewPager
 * whose tab buttons are kept in step with the page shown, and only the current tab index is saved
 * in a Bundle.
 */
package com.bn.nook.reader.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.display.ReaderCommonUIUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;

import fonts.FontLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lorvoro.app.lib.R;

import reader.state.BookState;
import reader.state.FontFamilyItem;

import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;

public class TextSettingsView extends FrameLayout {
    private static final String TAG = "TextSettingsView";

    /**
     * Message codes for the handler; the font size message carries the new size id in arg1, and
     * the indicator message carries nothing.
     */
    private static final int MSG_SET_FONT_SIZE = 100;
    private static final int MSG_DISABLE_FONT_SIZE_INDICATOR = 101;

    /**
     * Key under which getSettings stores the current tab index and restoreSettings reads it back.
     */
    private final String BUNDLE_KEY_TAB_INDEX = "tab_idx";

    private Context context;
    /**
     * Receives every setting change and supplies every value read back; it is set in initialize
     * and must be present before any setup method or handler message runs.
     */
    private TextSettingsActionInterface settingsStore;

    private ViewPager viewPager;
    private ArrayList pageViews; // the positions match the order of tabButtons.
    private ArrayList tabButtons;
    /**
     * Index 0 is the smaller button and index 1 the larger; releaseImages sets this array and the
     * arrays below to null.
     */
    private ImageView[] fontSizeButtons;
    /**
     * One indicator per entry of ReaderCommonUIUtils.fontSizes; indicator i is lit when fontSizeId
     * equals i + 1.
     */
    private ImageView[] fontSizeIndicators;
    private ImageView[] justificationButtons;
    private ImageView[] lineSpacingButtons;
    private ImageView[] marginButtons;
    private Spinner fontFamilySpinner;
    private Spinner fontWeightSpinner;
    private CompoundButton pubSettingsToggle;

    /**
     * Shown or hidden by a quick run of taps on the font size title; tapCount and lastTapTime
     * track that run.
     */
    private View easterEgg;
    private int tapCount;
    private long lastTapTime;

    private int alignment = 1; // default
    private int fontFamilyId = 1; // default
    /**
     * One-based key into ReaderCommonUIUtils.fontSizes, kept between minFontSizeIndex and
     * maxFontSizeIndex by disabling the buttons at either end.
     */
    private int fontSizeId = 1; // default relative scale
    /**
     * Counts how many times in a row the already active font family is selected again.
     */
    private int sameFontTapCount = 0;
    /**
     * These ids run from 1 to 3 and equal the index of the matching button plus one.
     */
    private int lineSpacingId = 1; // default
    private int marginId = 1; // default
    private int justificationId = 1; // default

    private String fontWeight;
    private String[] fontFamilies;
    /**
     * Parallel to the fontFamilies string array: position i names the same family in both, and the
     * spinner position is used as an index into both.
     */
    private List fontFamilyOptions;
    private String[] fontWeights;
    private CloseButtonListener closeButtonListener;
    /**
     * The maximum is the number of font sizes; the minimum and the delay in milliseconds come from
     * integer resources read in initViews.
     */
    private int maxFontSizeIndex;
    private int minFontSizeIndex;
    private int fontChangeDelay;
    private LinearLayout fontSizeIndicatorContainer;
    private TextView fontSizeTitle;
    private MessageHandler handler;
    /**
     * Shared analytics record; the font face, size, line spacing and margin fields are updated
     * whenever those settings change or are loaded.
     */
    private AnalyticsManager.ContentConsumedData contentConsumedData = AnalyticsManager.getInstance().contentConsumedData;

    private LinearLayout panelRoot;
    private Button closeButton;
    /**
     * Created when the view is attached and dropped when it is detached, so each attach registers
     * a new listener.
     */
    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;
    /**
     * Stays EPUB until initialize sets it; DRP removes the justification tab and uses a different
     * set of families with all weights.
     */
    private BookType bookType = BookType.EPUB;

    public enum BookType {
        EPUB,
        DRP,
    }

    /** The book types under the name that the settings dialogs use. */
    public static final class CONTENT_TYPE {
        public static final BookType EPUB = BookType.EPUB;
        public static final BookType DRP = BookType.DRP;
    }

    public TextSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Built in initViews from the constructor, so it runs its messages on that thread's looper,
     * which for a view is the UI thread.
     */
    private class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_SET_FONT_SIZE:
                    // arg1 holds the size id that was current when the message was queued; any
                    // earlier pending message was removed first.
                    settingsStore.setFontSize(msg.arg1);
                    break;
                case MSG_DISABLE_FONT_SIZE_INDICATOR:
                    // Runs three seconds after the last size change: the indicator row is hidden
                    // and the title returns in its place.
                    fontSizeIndicatorContainer.setVisibility(View.INVISIBLE);
                    fontSizeTitle.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Spinner adapter for the family names that previews each row in its own typeface and shows
     * the chosen row in bold.
     */
    private class FontFamilyAdapter extends ArrayAdapter<String> {
        private int selectedPosition = 0;
        private boolean fontPreviewEnabled = true;

        public FontFamilyAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Looks up the FontFamilyItem at the same position as the name, so fontFamilyOptions must
         * be at least as long as the string array.
         */
        private void applyPreviewTypeface(View v, int position)
        {
            if (!fontPreviewEnabled) return;

            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            FontFamilyItem item = (FontFamilyItem) fontFamilyOptions.get(position);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_options_font_selector_text_size));

            boolean selected = position == selectedPosition;
            // The Original Fonts entry has no font file of its own, so its row is previewed in
            // Jost.
            if ("Original Fonts".equalsIgnoreCase(item.getName())) {
                tv.setTypeface(FontLoader.loadFont("Jost", selected ? Typeface.BOLD : Typeface.NORMAL));
            } else {
                tv.setTypeface(FontLoader.loadFont(item.getName(), selected ? Typeface.BOLD : Typeface.NORMAL));
            }
        }

        public void setSelectedPosition(int position)
        {
            // Negative positions, such as the -1 a spinner reports for no selection, are clamped
            // to 0.
            selectedPosition = Math.max(position, 0);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getDropDownView(position, convertView, parent);
            applyPreviewTypeface(view, position);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            applyPreviewTypeface(view, position);
            return view;
        }
    }

    /**
     * Adapter for the weight names that can hide the first weight; adapter positions are then
     * shifted by one against the items array.
     */
    private static class FontWeightAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final @LayoutRes int itemLayoutId;
        private final @LayoutRes int dropDownLayoutId;
        private final String[] items;
        private boolean allItemsVisible = true;

        public FontWeightAdapter(Context context, @LayoutRes int layoutItem, @LayoutRes int layoutDropDownItem, String[] items) {
            this.inflater = LayoutInflater.from(context);
            this.itemLayoutId = layoutItem;
            this.dropDownLayoutId = layoutDropDownItem;
            this.items = items;
        }

        public void setAllItemsVisible(boolean itemsVisible) {
            this.allItemsVisible = itemsVisible;
            notifyDataSetChanged();
        }

        public int indexOfItem(String weightName) {
            int count = this.items.length;
            for (int i = 0; i < count; i++) {
                if (!TextUtils.equals(this.items[i], weightName)) {
                    continue;
                }
                // Worked example: with items A, B and C and the first one hidden, C is found at i
                // = 2 and reported as position 1, while A reports -1, so callers leave the
                // selection unchanged.
                return i - getHiddenItemsCount();
            }
            return -1;
        }
        public String getItem(int index) {
            // Maps an adapter position back to the array; with the first item hidden, position 0
            // returns items[1].
            return this.items[index + getHiddenItemsCount()];
        }
        public int getCount() {
            return this.items.length - getHiddenItemsCount();
        }
        /**
         * Reuses the recycled TextView when there is one and inflates the drop-down layout only
         * when none is given.
         */
        public View getDropDownView(int i, View view, @NonNull ViewGroup viewGroup) {
            TextView v = (TextView) view;
            if (v == null) {
                v = (TextView) this.inflater.inflate(this.dropDownLayoutId, viewGroup, false);
            }
            v.setText(this.getItem(i));
            return v;
        }
        public long getItemId(int i) {
            return i;
        }
        /**
         * Same reuse rule as the drop-down row, using the closed-spinner layout.
         */
        public @NonNull View getView(int i, View view, @NonNull ViewGroup viewGroup) {
            TextView v = (TextView) view;
            if (v == null) {
                v = (TextView) this.inflater.inflate(this.itemLayoutId, viewGroup, false);
            }
            v.setText(this.getItem(i));
            return v;
        }

        // the first weight is hidden when not all weights are available
        private int getHiddenItemsCount() {
            return allItemsVisible ? 0 : 1;
        }
    }

    /**
     * Wires the two size buttons and builds the row of size indicators; it must run before
     * loadFontSizeSettings, which reads both arrays.
     */
    private void setupFontSizeControls() {
        fontSizeButtons = new ImageView[2];
        // smaller
        fontSizeButtons[0] = (ImageView) findViewById(R.id.font_size_smaller);
        fontSizeButtons[0].setOnClickListener(this::onFontSizeSmallerClick);

        // larger
        fontSizeButtons[1] = (ImageView) findViewById(R.id.font_size_larger);
        fontSizeButtons[1].setOnClickListener(this::onFontSizeLargerClick);

        Map<Integer, Double> map = ReaderCommonUIUtils.fontSizes;
        Set set = map.entrySet();

        fontSizeTitle = (TextView) findViewById(R.id.font_size_title);
        fontSizeIndicatorContainer = (LinearLayout) findViewById(R.id.font_size_indicator_container);
        // Only the number of entries matters here; the loop advances the iterator without reading
        // keys or values.
        fontSizeIndicators = new ImageView[ map.size() ];
        FrameLayout v;
        LinearLayout.LayoutParams params;
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Iterator i = set.iterator();
        int count = 0;
        while (i.hasNext()) {
            i.next();
            // Inflated with no parent and only the inner FrameLayout is added, with weight 1, so
            // the indicators share the row width equally.
            View view = inflater.inflate(R.layout.font_size_indicator, null);
            v = (FrameLayout) view.findViewById(R.id.font_size_indicator);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.gravity = Gravity.CENTER_VERTICAL;
            fontSizeIndicatorContainer.addView(v, params);

            fontSizeIndicators[count] = (ImageView) v.findViewById(R.id.font_size_indicator_image);
            count++;
        }

    }

    private void setupCustomFontToggle() {
        CompoundButton customFontToggle = (CompoundButton) findViewById(R.id.toggle_custom_font);
        if (customFontToggle != null) {
            // The toggle is optional in the layout; its handler ignores the checked state and just
            // flips the tuned fonts.
            customFontToggle.setOnCheckedChangeListener(TextSettingsView::onCustomFontChecked);
        }
    }

    /**
     * Sets up the family spinner from the given list and the weight spinner from the font_weights
     * array; reloadFontFamilies calls it again when the font list changes.
     */
    private void setupFontSpinners(List<FontFamilyItem> fonts) {
        fontFamilyOptions = fonts;
        fontFamilySpinner = (Spinner) findViewById(R.id.font_family_spinner);
        // The names array is chosen by the same hasCustomFont test that reloadFontFamilies uses to
        // pick the list, which keeps names and items parallel.
        fontFamilies = getContext().getResources().getStringArray(settingsStore.hasCustomFont() ? R.array.fonts_array_custom : R.array.fonts_array);
        FontFamilyAdapter adapter = new FontFamilyAdapter(getContext(), android.R.layout.simple_spinner_item, fontFamilies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontFamilySpinner.setAdapter(adapter);

        fontFamilySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                final FontFamilyItem fontFamilyItem = (FontFamilyItem)fontFamilyOptions.get(pos);
                String id2 = "";
                // Identifies the book for recordBookFlag: sideloaded books by their full path,
                // other books by EAN.
                if (BookState.getInstance().getBookDNA() == app.display.DebugFlags.BookType.SIDELOADED_BOOK) {
                    id2 = BookState.getInstance().getFullPath();
                } else {
                    id2 = BookState.getInstance().getEan();
                }

                // Records the flag only for EPUB books with a custom font and a known id; it is 1
                // when Original Fonts is chosen and 0 otherwise.
                if (settingsStore.hasCustomFont()
                    && bookType == BookType.EPUB
                    && !TextUtils.isEmpty(id2)) {
                    boolean flag = ((FontFamilyItem) fontFamilyOptions.get(pos)).getName().equals("Original Fonts");
                    ReaderCommonUIUtils.recordBookFlag(getContext(), id2, flag ? 1 : 0);
                }

                contentConsumedData.mFontFace = fontFamilyItem.getName();
                Log.i(TAG, "onItemSelected " + fontFamilyItem.getName() + " position = " + pos);

                // Pushes the family to the store and resets the weight, then marks the row for
                // bold preview, then enables or disables the weight spinner for the new family.
                sendFontFamilyChangeHandlerMessage(fontFamilyItem.getId());
                if (fontFamilySpinner.getAdapter() instanceof FontFamilyAdapter) {
                    ((FontFamilyAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(pos);
                }
                updateFontWeightSpinner();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fontWeightSpinner = (Spinner) findViewById(R.id.font_weight_spinner);
        // The weight spinner is optional; without it the weight is still tracked in fontWeight but
        // never offered to the user.
        if (fontWeightSpinner != null) {
            fontWeights = getContext().getResources().getStringArray(R.array.font_weights);
            FontWeightAdapter adapterWeight = new FontWeightAdapter(getContext(),
                android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item,
                fontWeights);
            fontWeightSpinner.setAdapter(adapterWeight);
            fontWeightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    FontWeightAdapter adapter = (FontWeightAdapter)parent.getAdapter();
                    // getItem applies the hidden-item offset, so the name sent matches the row the
                    // user sees.
                    sendWeightChangeHandlerMessage(adapter.getItem(pos));
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Sets the enabled state for whatever family is selected when the spinners are first
            // built.
            updateFontWeightSpinner();
        }
    }

    /**
     * Original Fonts keeps its own weights, so the spinner is reset to the default style and
     * disabled; any other family enables it.
     */
    private void updateFontWeightSpinner() {
        if (fontWeightSpinner == null) return;

        // Uses the spinner position as an index into fontFamilyOptions, relying on the two being
        // parallel.
        FontFamilyItem item = (FontFamilyItem)fontFamilyOptions.get(fontFamilySpinner.getSelectedItemPosition());
        if (item.getName().equals("Original Fonts")) {
            fontWeight = ReaderCommonUIUtils.getDefaultFontStyle();
            updateFontWeightSelection();
            fontWeightSpinner.setEnabled(false);
        } else {
            fontWeightSpinner.setEnabled(true);
        }
    }

    /**
     * Decides from fontFamilyId and bookType whether the first weight is shown, then selects
     * fontWeight when the adapter can show it.
     */
    private void updateFontWeightSelection() {
        if (fontWeights != null && fontWeightSpinner != null) {
            // only some font families offer the full list of weights
            boolean allWeights = fontFamilyId == 4 || fontFamilyId == 6 || fontFamilyId == 7 || fontFamilyId == 9;
            if (bookType == BookType.DRP) {
                allWeights = fontFamilyId == 9 || fontFamilyId == 6 || fontFamilyId == 5 || fontFamilyId == 7;
            }
            ((FontWeightAdapter) fontWeightSpinner.getAdapter()).setAllItemsVisible(allWeights);
            // A result of -1, when the weight is missing or is the hidden first item, leaves the
            // spinner's current selection in place.
            int index = ((FontWeightAdapter) fontWeightSpinner.getAdapter()).indexOfItem(fontWeight);
            if (index >= 0) {
                fontWeightSpinner.setSelection(index);
            }
        }
    }

    /**
     * Builds the ViewPager pages and their tab buttons in display order; it does nothing when the
     * layout has no ViewPager.
     */
    private void setupTabs() {
        if (viewPager == null) return;

        View v;
        pageViews = new ArrayList();
        tabButtons = new ArrayList();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set up in the order of appearance in the UI
        // margin tab
        v = findViewById(R.id.tab_margins_settings);
        View marginView = inflater.inflate(R.layout.textsettings_margins, null);
        // The button and its page are added together or not at all, which keeps tabButtons and
        // pageViews at matching indices.
        if (v != null && marginView != null) {
            v.setOnClickListener(this::onMarginsTabClick);
            tabButtons.add(v);
            setupMarginButtons(marginView);
            pageViews.add(marginView);
        }

        // line spacing tab
        v = findViewById(R.id.tab_line_settings);
        View lineView = inflater.inflate(R.layout.textsettings_line_spacings, null);
        if (v != null && lineView != null) {
            v.setOnClickListener(this::onLineSettingsTabClick);
            tabButtons.add(v);
            setupLineSpacingButtons(lineView);
            pageViews.add(lineView);
        }

        // justification tab
        v = findViewById(R.id.tab_justification_settings);
        // Only EPUB books get a justification page; for DRP the tab button is taken out of its
        // parent so no empty tab shows.
        if (bookType == BookType.EPUB) {
            View justfyView = inflater.inflate(R.layout.textsettings_justification, null);
            if (v != null && justfyView != null) {
                v.setOnClickListener(this::onJustificationTabClick);
                tabButtons.add(v);
                setupJustificationButtons(justfyView);
                pageViews.add(justfyView);
            }
        } else {
            if (v != null) {
                ViewGroup p = (ViewGroup) v.getParent();
                p.removeView(v);
            }
        }

        // The pages are inflated once above; the adapter only attaches and detaches those same
        // views, and isViewFromObject compares by identity.
        PagerAdapter pagerAdapter = new PagerAdapter () {
            @Override
            public void destroyItem (ViewGroup container, int position, Object object) {
                container.removeView((View)pageViews.get(position));
            }

            @Override
            public int getCount () {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem (ViewGroup container, int position) {
                container.addView((View)pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public boolean isViewFromObject (View view, Object object) {
                return view == object;
            }

        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);

                // On EPD screens with fast refresh on, the pager is switched to the fast flip
                // refresh mode after each page change.
                if (EpdUtils.isUseFastRefresh()) {
                    EpdUtils.setRefreshMode(viewPager, EpdUtils.getReaderFastFlipMode());
                }
            }
        });

        // select the first tab
        Button btn = (Button)tabButtons.get(0);
        // Assumes at least one tab was added; the first page is shown without animation.
        btn.setSelected(true);
        // show the first page without smooth scrolling
        viewPager.setCurrentItem(0, false);
    }

    /**
     * Selects only the button at index and clears the rest; an index of -1 clears them all.
     */
    private void updateTabSelection(int index) {
        for (int i = 0; i < tabButtons.size(); i++) {
            if (i == index){
                (((Button) tabButtons.get(i))).setSelected(true);
            }
            else {
                (((Button) tabButtons.get(i))).setSelected(false);
            }
        }
    }

    /**
     * Button k selects justification id k + 1; these buttons exist only when the EPUB tab was
     * built.
     */
    private void setupJustificationButtons(View view) {
        justificationButtons = new ImageView[3];
        justificationButtons[0] = (ImageView)view.findViewById(R.id.justification_1);
        justificationButtons[0].setOnClickListener(this::onJustification1Click);
        justificationButtons[1] = (ImageView)view.findViewById(R.id.justification_2);
        justificationButtons[1].setOnClickListener(this::onJustification2Click);
        justificationButtons[2] = (ImageView)view.findViewById(R.id.justification_3);
        justificationButtons[2].setOnClickListener(this::onJustification3Click);
    }

    /**
     * Button k selects line spacing id k + 1, matching the keys read in
     * updateLineSpacingSelection.
     */
    private void setupLineSpacingButtons(View view) {
        lineSpacingButtons = new ImageView[3];
        lineSpacingButtons[0] = (ImageView)view.findViewById(R.id.linespace_1);
        lineSpacingButtons[0].setOnClickListener(this::onLineSpacing1Click);
        lineSpacingButtons[1] = (ImageView)view.findViewById(R.id.linespace_2);
        lineSpacingButtons[1].setOnClickListener(this::onLineSpacing2Click);
        lineSpacingButtons[2] = (ImageView)view.findViewById(R.id.linespace_3);
        lineSpacingButtons[2].setOnClickListener(this::onLineSpacing3Click);
    }

    /**
     * Button k selects margin id k + 1, matching the keys read in updateMarginSelection.
     */
    private void setupMarginButtons(View view) {
        marginButtons = new ImageView[3];
        marginButtons[0] = (ImageView)view.findViewById(R.id.margin_1);
        marginButtons[0].setOnClickListener(this::onMargin1Click);
        marginButtons[1] = (ImageView)view.findViewById(R.id.margin_2);
        marginButtons[1].setOnClickListener(this::onMargin2Click);
        marginButtons[2] = (ImageView)view.findViewById(R.id.margin_3);
        marginButtons[2].setOnClickListener(this::onMargin3Click);
    }

    private void setupPubSettingsToggle() {
        // The toggle is optional in the layout; the listener is attached only when it exists.
        if (pubSettingsToggle == null) return;
        pubSettingsToggle.setOnCheckedChangeListener(this::onPubSettingsToggled);
    }

    /**
     * Wires the title tap counter and the two toggles; initialize calls it after refreshSettings.
     */
    private void setupListeners() {
        View fontSizeTitle = findViewById(R.id.font_size_title);
        final long MAX_TIMEBETWEEN_TAPS = 2000; // 2 seconds
        int TAP_COUNT_TRIGGER = 10;
        if (fontSizeTitle != null && easterEgg != null) {
            fontSizeTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTapTime = System.currentTimeMillis();
                    // Worked example: the first tap after a pause of two seconds or more resets
                    // the count to 0, and each tap within two seconds adds one, so the eleventh
                    // quick tap reaches 10 and flips the view's visibility.
                    if (currentTapTime - lastTapTime < MAX_TIMEBETWEEN_TAPS) {
                        tapCount ++;
                    }
                    else {
                        tapCount = 0;
                    }
                    lastTapTime = currentTapTime;

                    if (tapCount > TAP_COUNT_TRIGGER - 1) {
                        tapCount = 0;
                        // Clearing lastTapTime makes the next tap count as a new run starting at
                        // 0.
                        lastTapTime = 0;

                        switch (easterEgg.getVisibility()) {
                            case View.VISIBLE:
                                easterEgg.setVisibility(View.GONE);
                                break;
                            case View.INVISIBLE:
                            case View.GONE:
                                easterEgg.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            });
        }

        // These listeners are attached after refreshSettings during initialize, so setting the
        // toggle's initial state there does not reset or save the book settings.
        setupPubSettingsToggle();
        setupCustomFontToggle();
    }
    
    /**
     * Replaces any pending size message with one for the current id, so during rapid taps only the
     * last size reaches the store, fontChangeDelay milliseconds after the final tap.
     */
    private void sendFontChangeHandlerMessage() {
        handler.removeMessages(MSG_SET_FONT_SIZE);
        Message msg = handler.obtainMessage(MSG_SET_FONT_SIZE, fontSizeId, 0);
        handler.sendMessageDelayed(msg, fontChangeDelay);
    }

    /**
     * Selecting a different family resets the counter, stores the id, pushes it to the store and
     * resets the weight to the default style.
     */
    private void sendFontFamilyChangeHandlerMessage(int fontFamilyId)
    {
        Log.d(TAG, "sendFontChangeHandlerMessage: " + "mFontFamilyId = " + this.fontFamilyId + ", id = " + fontFamilyId);
        if (fontFamilyId == this.fontFamilyId) {
            sameFontTapCount++;
            // Worked example: the first nine repeat selections of the active family only count;
            // the tenth toggles the tuned fonts and then falls through, resetting the counter and
            // storing the family again.
            if (sameFontTapCount < 10) return;//selecting the same font 10 times toggles the tuned fonts

            ReaderCommonUIUtils.toggleTunedFonts();
        }

        sameFontTapCount = 0;
        this.fontFamilyId = fontFamilyId;
        settingsStore.setFontFamily(fontFamilyId);

        // A family change always starts from the default style, which updateFontWeightSelection
        // then shows if the adapter can.
        fontWeight = ReaderCommonUIUtils.getDefaultFontStyle();
        updateFontWeightSelection();
    }

    private void sendWeightChangeHandlerMessage(String weightName)
    {
        Log.d(TAG, "sendWeightChangeHandlerMessage: " + "mFontWeight = " + this.fontWeight + ", weight = " + weightName);
        // Skips repeats, including the selection event raised when updateFontWeightSelection sets
        // the spinner to the weight already stored.
        if (weightName.equals(fontWeight)) return;

        fontWeight = weightName;
        settingsStore.setFontWeight(weightName);
    }

    /**
     * Updates the indicator row, shows it, refreshes the button states and queues the delayed
     * store update; repeating the current id does nothing.
     */
    private void sendTextSizeChangeHandlerMessage(int fontSizeId)
    {
        Log.d(TAG, "sendTextSizeChangeHandlerMessage: " + fontSizeId);
        // There is no range check here; the smaller and larger buttons are disabled at the minimum
        // and maximum, which keeps ids in range.
        if (fontSizeId == this.fontSizeId) return;

        this.fontSizeId = fontSizeId;
        // record the font size
        contentConsumedData.mFontSize = ReaderCommonUIUtils.getFontSize(fontSizeId);
        updateFontSizeIndicators();
        showFontSizeIndicator();
        resetFontSizeState();
        sendFontChangeHandlerMessage();
    }

    private void sendJustificationChangeHandlerMessage(int justificationId)
    {
        // Clears every button before the id changes; the click handler selects the tapped button
        // afterwards, so exactly one stays selected.
        if (justificationId == this.justificationId) return;

        clearJustificationSelection();
        this.justificationId = justificationId;
        settingsStore.setJustification(justificationId);
    }

    private void sendLineSpacingChangeHandlerMessage(int lineSpacingId)
    {
        if (lineSpacingId == this.lineSpacingId) return;
        clearLineSpacingSelection();

        this.lineSpacingId = lineSpacingId;
        // record the line spacing
        contentConsumedData.mLineSpacing = lineSpacingId;
        // The analytics record is updated before the store, for both line spacing and margin
        // changes.
        settingsStore.setLineSpacing(lineSpacingId);
    }

    private void sendMarginChangeHandlerMessage(int marginId)
    {
        if (marginId == this.marginId) return;
        clearMarginSelection();

        this.marginId = marginId;
        // record the margin size
        contentConsumedData.mMargin = marginId;
        settingsStore.setMargin(marginId);
    }

    /**
     * Writes the view's current ids and weight back into the store as the book's own settings.
     */
    private void saveTextSettings() {
        settingsStore.restoreBookSettings(fontSizeId, justificationId, fontWeight, fontFamilyId, lineSpacingId, marginId);
    }

    private void resetSettings() {
        settingsStore.setBookDefaults();
    }

    // - event -
    private void onFontSizeSmallerClick(View view) {
        // The description update runs after the id changes, so it describes the sizes one step
        // away from the new size.
        sendTextSizeChangeHandlerMessage(fontSizeId - 1);
        updateFontSizeDescriptions();
    }

    private void onFontSizeLargerClick(View view){
        sendTextSizeChangeHandlerMessage(fontSizeId + 1);
        updateFontSizeDescriptions();
    }

    private void onLineSpacing1Click(View view) {
        sendLineSpacingChangeHandlerMessage(1);
        // Selecting after the send matters, because a real change first clears all three buttons;
        // repeating the current id leaves this button selected.
        view.setSelected(true);
    }

    private void onLineSpacing2Click(View view) {
        sendLineSpacingChangeHandlerMessage(2);
        view.setSelected(true);
    }

    private void onLineSpacing3Click(View view) {
        sendLineSpacingChangeHandlerMessage(3);
        view.setSelected(true);
    }

    private void onMargin1Click(View view) {
        sendMarginChangeHandlerMessage(1);
        view.setSelected(true);
    }

    private void onMargin2Click(View view) {
        sendMarginChangeHandlerMessage(2);
        view.setSelected(true);
    }

    private void onMargin3Click(View view) {
        sendMarginChangeHandlerMessage(3);
        view.setSelected(true);
    }

    private void onJustification1Click(View view) {
        sendJustificationChangeHandlerMessage(1);
        view.setSelected(true);
    }

    private void onJustification2Click(View view) {
        sendJustificationChangeHandlerMessage(2);
        view.setSelected(true);
    }

    private void onJustification3Click(View view) {
        sendJustificationChangeHandlerMessage(3);
        view.setSelected(true);
    }

    private static void onCustomFontChecked(CompoundButton button, boolean isChecked) {
        ReaderCommonUIUtils.toggleTunedFonts();
    }

    /**
     * Turning the toggle on applies the book defaults; turning it off restores the values this
     * view currently holds.
     */
    private void onPubSettingsToggled(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            resetSettings();
        } else {
            saveTextSettings();
        }
    }

    /**
     * Each button's description names the size it would switch to, or a limit message when
     * fontSizeId is already at that end.
     */
    private void updateFontSizeDescriptions()
    {
        if (fontSizeId != minFontSizeIndex){
            fontSizeButtons[0].setContentDescription(String.format(getContext().getString(R.string.textsettings_set_font_size), (int)ReaderCommonUIUtils.getFontSize(fontSizeId-1)));
        }
        else
            fontSizeButtons[0].setContentDescription(getContext().getString(R.string.textsettings_reach_min_font_size));

        if (fontSizeId != maxFontSizeIndex) {
            fontSizeButtons[1].setContentDescription(String.format(getContext().getString(R.string.textsettings_set_font_size), (int)ReaderCommonUIUtils.getFontSize(fontSizeId+1)));
        }
        else
            fontSizeButtons[1].setContentDescription(getContext().getString(R.string.textsettings_reach_max_font_size));

    }

    /**
     * A button at its limit is disabled and dimmed to 40 percent opacity; for example, with eight
     * sizes and fontSizeId 8 the larger button is dimmed.
     */
    private void updateFontSizeButtons()
    {
        boolean canDecrement = (fontSizeId != minFontSizeIndex);
        boolean canIncrement = (fontSizeId != maxFontSizeIndex);

        fontSizeButtons[0].setEnabled(canDecrement);
        fontSizeButtons[0].setAlpha(canDecrement ? 1.0f : 0.4f);
        fontSizeButtons[1].setEnabled(canIncrement);
        fontSizeButtons[1].setAlpha(canIncrement ? 1.0f : 0.4f);
    }

    private void resetFontSizeState()
    {
        Log.d(TAG, "resetFontSizeTextSettings");
        updateFontSizeButtons();
    }

    private void clearLineSpacingSelection() {
        for (ImageView imageView : lineSpacingButtons) {
            if (imageView != null) {
                imageView.setSelected(false);
            }
        }
    }

    private void clearMarginSelection() {
        for (ImageView imageView : marginButtons) {
            if (imageView != null) {
                imageView.setSelected(false);
            }
        }
    }

    private void clearJustificationSelection() {
        for (ImageView imageView : justificationButtons) {
            if (imageView != null) {
                imageView.setSelected(false);
            }
        }
    }

    /**
     * Skips a null array, so releaseImages can run again after the arrays have been dropped.
     */
    private void clearImages(ImageView[] images) {
        if (images == null) return;
        for (ImageView iv : images) {
            iv.setImageBitmap(null);
        }
    }

    /**
     * Each call restarts the three-second timer, so the indicator stays visible until three
     * seconds after the last size change.
     */
    private void showFontSizeIndicator() {
        this.fontSizeIndicatorContainer.setVisibility(View.VISIBLE);
        this.fontSizeTitle.setVisibility(View.INVISIBLE);

        handler.removeMessages(MSG_DISABLE_FONT_SIZE_INDICATOR);
        handler.sendEmptyMessageDelayed(MSG_DISABLE_FONT_SIZE_INDICATOR, 3000);//wait for 3 seconds
    }

    /**
     * The active indicator is the one at index fontSizeId - 1; an id outside the array lights
     * none.
     */
    private void updateFontSizeIndicators() {
        for (int i = 0; i < fontSizeIndicators.length; i ++) {
            if (i == fontSizeId - 1) {
                fontSizeIndicators[i].setImageResource(R.color.font_size_indicator_active);
            } else {
                fontSizeIndicators[i].setImageResource(R.color.font_size_indicator_inactive);
            }
        }
    }

    /**
     * Receives the touch exploration state; when it is on, the close button is shown and the panel
     * takes the taller height from resources.
     */
    public void setCloseButtonVisibility(boolean enabled) {
        Log.d(TAG, "isTalkBackEnabled: " + enabled);
        if (enabled) {
            if (panelRoot != null) {
                panelRoot.getLayoutParams().height = context.getResources()
                    .getDimensionPixelSize(R.dimen.reader_addon_dialog_height_with_close_button);
            }

            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (panelRoot != null) {
                panelRoot.getLayoutParams().height = context.getResources()
                    .getDimensionPixelSize(R.dimen.reader_addon_dialog_height);
            }

            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }


    // - event -
    private void onMarginsTabClick(View v) {
        // The tab index comes from the clicked view's position in tabButtons; scrolling is
        // animated only when EPD fast refresh is off.
        updateTabSelection(this.tabButtons.indexOf(v));
        viewPager.setCurrentItem(tabButtons.indexOf(v), !EpdUtils.isUseFastRefresh());
    }

    private void onLineSettingsTabClick(View v) {
        updateTabSelection(this.tabButtons.indexOf(v));
        viewPager.setCurrentItem(tabButtons.indexOf(v), !EpdUtils.isUseFastRefresh());
    }

    private void onJustificationTabClick(View v) {
        updateTabSelection(this.tabButtons.indexOf(v));
        viewPager.setCurrentItem(tabButtons.indexOf(v), !EpdUtils.isUseFastRefresh());
    }

    /**
     * Does nothing until setOnCloseButtonClickListener has set a listener.
     */
    private void onCloseButtonClick(View v) {
        if (closeButtonListener != null) {
            closeButtonListener.onCloseClicked();
        }
    }


    // - update view -
    private void loadFontSizeSettings()
    {
        // Finds the key whose size equals the store's default with Double.equals; if none matches,
        // fontSizeId keeps its previous value, and if several match, the last one iterated wins.
        double fontSize = settingsStore.getDefaultFontSize();
        Map<Integer, Double> fontMap = ReaderCommonUIUtils.fontSizes;
        for(Map.Entry<Integer, Double> entry : fontMap.entrySet()) {
            Integer key = entry.getKey();
            Double value = entry.getValue();
            //load the font size
            if (value != null && value.equals(fontSize)) {
                fontSizeId = key;
                contentConsumedData.mFontSize = value;
                Log.d(TAG, "loadFontSizeTextSettings: Font size ID = " + key + ", font size = " + value);
            }
        }
        updateFontSizeDescriptions();
        updateFontSizeButtons();
        updateFontSizeIndicators();
    }

    /**
     * Selects the spinner row for the store's family name, falling back to the first option when
     * the name is empty and to position 2 when it is not found.
     */
    private void loadFontFamilySettings() {
        String fontFamilyName = settingsStore.getDefaultFontFamily();
        if (fontFamilies != null && fontFamilySpinner != null) {
            if(TextUtils.isEmpty(fontFamilyName)) {
                // The id is set before the spinner selection, so when the listener then fires for
                // that row it sees the same id and counts a repeat instead of pushing the family
                // back to the store.
                this.fontFamilyId = ((FontFamilyItem) fontFamilyOptions.get(0)).getId();
                fontFamilySpinner.setSelection(0);

                if (fontFamilySpinner.getAdapter() instanceof FontFamilyAdapter) {
                    ((FontFamilyAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(0);
                }
                contentConsumedData.mFontFace = "Original Fonts";
            }
            else {
                // Searches the names array but reads the id from fontFamilyOptions at the same
                // index, relying on the two being parallel.
                for (int i = 0; i < fontFamilies.length; i++)
                {
                    if (fontFamilies[i].equals(fontFamilyName))
                    {
                        this.fontFamilyId = ((FontFamilyItem) fontFamilyOptions.get(i)).getId();
                        fontFamilySpinner.setSelection(i);
                        if (fontFamilySpinner.getAdapter() instanceof FontFamilyAdapter) {
                            ((FontFamilyAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(i);
                        }
                        contentConsumedData.mFontFace = fontFamilyName;
                        fontWeight = settingsStore.getDefaultFontWeight();
                        updateFontWeightSelection();
                        return;
                    }
                    else if (i == fontFamilies.length - 1)
                    {
                        // Fallback when the last name also fails to match: id 3 at position 2,
                        // recorded as Gelasio; the loop then ends and the weight is loaded below.
                        this.fontFamilyId = 3;
                        fontFamilySpinner.setSelection(2);
                        if (fontFamilySpinner.getAdapter() instanceof FontFamilyAdapter) {
                            ((FontFamilyAdapter) fontFamilySpinner.getAdapter()).setSelectedPosition(2);
                        }
                        contentConsumedData.mFontFace = "Gelasio";
                    }
                }
            }
        }
        // Reached for an empty name, for the fallback, and when the spinner is absent; a matched
        // name has already loaded the weight and returned.
        fontWeight = settingsStore.getDefaultFontWeight();
        updateFontWeightSelection();
    }

    /**
     * Marks the button whose mapped value equals the store's line spacing; map keys must run from
     * 1 to 3 because they index the three buttons.
     */
    public void updateLineSpacingSelection() {
        int value = settingsStore.getDefaultLineSpacing();
        Map<Integer, Integer> lineSpacingMap = ReaderCommonUIUtils.textWidths;
        for(Map.Entry<Integer, Integer> entry : lineSpacingMap.entrySet()) {
            Integer key = entry.getKey();
            Integer value1 = entry.getValue();
            if (value1 != null && value1.equals(value)) {
                this.lineSpacingId = key;
                contentConsumedData.mLineSpacing = key;
                lineSpacingButtons[key - 1].setSelected(true);
            } else {
                lineSpacingButtons[key - 1].setSelected(false);
            }
        }
    }

    public void updateMarginSelection() {
        // Skips when the buttons are absent, for example after releaseImages; keys must run from 1
        // to 3 as for line spacing.
        if(marginButtons == null) return;
        int value = settingsStore.getDefaultMargin();
        Map<Integer, Integer> marginMap = ReaderCommonUIUtils.indexMap;
        for(Map.Entry<Integer, Integer> entry : marginMap.entrySet()) {
            Integer key = entry.getKey();
            Integer value1 = entry.getValue();
            if (value1 != null && value1.equals(value)) {
                this.marginId = key;
                contentConsumedData.mMargin = key;
                marginButtons[key - 1].setSelected(true);
            } else {
                marginButtons[key - 1].setSelected(false);
            }
        }
    }

    public void updateJustificationSelection() {
        // The justification buttons exist only for EPUB books, so this returns early otherwise.
        if (justificationButtons == null) return;
        String value = settingsStore.getDefaultJustification();
        Map<Integer, String> alignmentMap = ReaderCommonUIUtils.textAlignments;
        for(Map.Entry<Integer, String> entry : alignmentMap.entrySet()) {
            Integer key = entry.getKey();
            String value1 = entry.getValue();
            if (value1 != null && value1.equals(value)) {
                this.justificationId = key;
                justificationButtons[key - 1].setSelected(true);
            } else {
                justificationButtons[key - 1].setSelected(false);
            }
        }
    }

    /**
     * Reloads every control from the store; size comes first, and family before weight, because
     * loadFontFamilySettings also sets the weight.
     */
    public void refreshSettings()
    {
        loadFontSizeSettings();
        loadFontFamilySettings();

        updateMarginSelection();
        updateLineSpacingSelection();
        // Only EPUB books have the justification page, so only they read it back.
        if (bookType == BookType.EPUB) {
            updateJustificationSelection();
        }

        updatePubSettingsToggle();
    }

    /**
     * Registers for touch exploration changes and applies the current state at once, so the close
     * button is correct from the first attach.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (touchExplorationListener == null) {
            touchExplorationListener = this::setCloseButtonVisibility;
        }
        if (am != null) {
            am.addTouchExplorationStateChangeListener(touchExplorationListener);
            setCloseButtonVisibility(am.isTouchExplorationEnabled());
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            am.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
        // Dropping the listener makes the next attach create and register a new one.
        touchExplorationListener = null;
    }


    public void reloadFontFamilies() {
        // Picks the list by the same hasCustomFont test that setupFontSpinners uses for the names
        // array.
        setupFontSpinners(settingsStore.hasCustomFont() ? ReaderCommonUIUtils.allFonts : ReaderCommonUIUtils.systemFonts);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.textsettings_view, this, true);

        // in multi-window mode on phones
        if (context instanceof Activity &&
            DeviceUtils.isInAndroidMultiWindow((Activity)context) &&
            DeviceUtils.isPhone()) {
            // In multi-window mode on phones the root panel spans the full width while keeping its
            // layout height.
            View rootView = findViewById(R.id.root_panel);
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            rootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                layoutParams.height));
        }

        handler = new MessageHandler();
        // Size ids start at 1, so the largest id equals the number of sizes.
        maxFontSizeIndex = ReaderCommonUIUtils.fontSizes.size();
        minFontSizeIndex = getResources().getInteger(R.integer.min__text_font_size);
        fontChangeDelay = getResources().getInteger(R.integer.font_change_delay);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pubSettingsToggle = (CompoundButton) findViewById(R.id.toggle_pub_settings);
        easterEgg = findViewById(R.id.easter_egg);

        panelRoot = (LinearLayout) findViewById(R.id.panel_root);
        closeButton = (Button) findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseButtonClick);
        }
    }

    /**
     * Stores the book type and store, then builds the controls before refreshSettings reads values
     * into them and attaches the toggle listeners last.
     */
    public void initialize(BookType bookType, TextSettingsActionInterface settingsStore, List<FontFamilyItem> fontFamilies) {
        this.bookType = bookType;
        this.settingsStore = settingsStore;
        setupFontSizeControls();
        setupFontSpinners(fontFamilies);
        setupTabs();
        refreshSettings();
        setupListeners();

        invalidate();
    }

    /** initialize, under the names that the readers' settings dialogs call. */
    public void init(BookType bookType, TextSettingsActionInterface settingsStore, List<? extends FontFamilyItem> fontFamilies) {
        // Copies the given list into a new ArrayList of FontFamilyItem so that initialize can take
        // it as that type.
        initialize(bookType, settingsStore, new ArrayList<FontFamilyItem>(fontFamilies));
    }

    public void setBookType(BookType bookType, TextSettingsActionInterface settingsStore, List<? extends FontFamilyItem> fontFamilies) {
        // Changing the book type reruns the full initialization with the new store and font list.
        init(bookType, settingsStore, fontFamilies);
    }

    public void loadUserSettings() {
        refreshSettings();
    }

    public void onReceiveFontInfo() {
        reloadFontFamilies();
    }

    public void clear() {
        // Frees the button and indicator bitmaps; initialize rebuilds the arrays before the
        // controls are used again.
        releaseImages();
    }

    private void updatePubSettingsToggle() {
        if (pubSettingsToggle == null) return;

        // The toggle shows whether publisher defaults are in use; initialize calls this before its
        // listener is attached.
        boolean enable = settingsStore.getPublisherDefaultSetting();
        pubSettingsToggle.setChecked(enable);
    }

    public void restoreSettings(Bundle b)
    {
        if (b == null) return;
        // Missing keys default to the first tab; the page is restored without animation.
        int pos = b.getInt(BUNDLE_KEY_TAB_INDEX, 0);
        if (viewPager != null) {
            viewPager.setCurrentItem(pos, false);
        }
    }

    public Bundle getSettings()
    {
        Bundle b = new Bundle();
        if (viewPager != null) {
            // Only the tab index is saved; the settings themselves are read back from the store by
            // refreshSettings.
            b.putInt(BUNDLE_KEY_TAB_INDEX, viewPager.getCurrentItem());
        }
        return b;
    }

    public void releaseImages()
    {
        // clear the bitmaps of all image buttons and indicators, then drop the arrays
        ImageView[][] images = { fontSizeButtons, fontSizeIndicators, lineSpacingButtons, marginButtons,
                justificationButtons };

        // Null arrays are skipped, as the justification buttons are for DRP books.
        for (ImageView[] images1 : images) {
            clearImages(images1);
        }
        fontSizeButtons = null;
        fontSizeIndicators = null;
        lineSpacingButtons = null;
        marginButtons = null;
        justificationButtons = null;
    }

    public interface CloseButtonListener {
        void onCloseClicked();
    }

    public void setOnCloseButtonClickListener(CloseButtonListener listener) {
        // Replaces any earlier listener; onCloseButtonClick calls it when the close button is
        // clicked.
        closeButtonListener = listener;
    }


}
