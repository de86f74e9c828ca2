/*
 * Popup menu of highlight, note, share, lookup, find and remove buttons, inflated from a layout
 * into this FrameLayout for either a text selection or an existing annotation. Each constructor
 * inflates the layout and wires the buttons to onClick. onClick hides the highlight views and
 * forwards the action to the HighlightMenuActionInterface, passing the annotation from
 * setAnnotation when one is set. The layout may also hold a highlight-group button that swaps the
 * main row for a color submenu, and showFirstMenu swaps it back.
 */
package com.bn.nook.reader.lib.ui.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.HighlightMenuActionInterface;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.util.ReaderApplication;

public class HighlightMenuView extends FrameLayout implements View.OnClickListener
{
    private LinearLayout mButtonLayout;
    private ImageButton mButtonHighlightGroup;
    private ImageButton mButtonHighlightGreen;
    private ImageButton mButtonHighlightBlue;
    private ImageButton mButtonHighlightYellow;
    private ImageButton mButtonNote;
    private View mButtonShare;
    private View mButtonLookup;
    private View mButtonFind;
    private View mButtonRemoveNote;
    private View mSubmenuLayout;
    private ViewGroup mButtonsRoot;
    private FrameLayout mMainLayout;

    /**
     * Receives every button action; only the third constructor sets it, and every onClick branch
     * except the group one calls it directly.
     */
    private HighlightMenuActionInterface mInterfaceContext;
    /**
     * Target of the menu; when null, onClick picks the interface calls that take no annotation or
     * text.
     */
    private UGCAnnotation mAnnotation;

    public HighlightMenuView(Context context) {
        super(context);

        inflateView();
    }

    public HighlightMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateView();
    }

    public HighlightMenuView(Context context, HighlightMenuActionInterface interfaceContext) {
        super(context);

        mInterfaceContext = interfaceContext;

        inflateView();
    }

    /**
     * Disabling also draws the button at 40% opacity (alpha 0.4), and enabling restores full
     * opacity.
     */
    public void enableLookupButton(boolean enabled) {
        mButtonLookup.setEnabled(enabled);
        if (enabled)
            mButtonLookup.setAlpha(1f);
        else
            mButtonLookup.setAlpha(0.4f);
    }

    /**
     * Uses the same dim-and-disable scheme as the lookup button.
     */
    public void enableShareButton(boolean enabled) {
        mButtonShare.setEnabled(enabled);
        if (enabled) {
            mButtonShare.setAlpha(1f);
        }
        else {
            mButtonShare.setAlpha(0.4f);
        }
    }

    /**
     * Image alpha 102 of 255 gives the same 40% dimming used for lookup and share. Without a group
     * button the three color buttons are dimmed one by one. With one, only the group and note
     * buttons change, since the colors are reached through the group button.
     */
    public void setNoteAndHighlightEnabled(boolean enabled) {
        if (mButtonHighlightGroup == null) {
            mButtonHighlightGreen.setImageAlpha((enabled) ? 255 : 102);
            mButtonHighlightYellow.setImageAlpha((enabled) ? 255 : 102);
            mButtonHighlightBlue.setImageAlpha((enabled) ? 255 : 102);
            mButtonNote.setImageAlpha((enabled) ? 255 : 102);
            mButtonHighlightGreen.setEnabled(enabled);
            mButtonHighlightYellow.setEnabled(enabled);
            mButtonHighlightBlue.setEnabled(enabled);
            mButtonNote.setEnabled(enabled);
        } else {
            mButtonHighlightGroup.setImageAlpha((enabled) ? 255 : 102);
            mButtonNote.setImageAlpha((enabled) ? 255 : 102);
            mButtonHighlightGroup.setEnabled(enabled);
            mButtonNote.setEnabled(enabled);
        }
    }

    /**
     * Returns from the color submenu to the main button row, and does nothing when the layout has
     * no submenu.
     */
    public void showFirstMenu() {
        if (mSubmenuLayout != null) {
            mButtonLayout.setVisibility(View.VISIBLE);
            mSubmenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null annotation shows the remove button and picks the note icon by whether it already
     * has a note. Null hides remove and shows the add-note icon. onClick reads mAnnotation at
     * click time, so set this before the menu is used.
     */
    public void setAnnotation(UGCAnnotation annotation) {
        mAnnotation = annotation;

        if (mAnnotation != null) {
            mButtonRemoveNote.setVisibility(VISIBLE);
            if (mAnnotation.hasNote())
                mButtonNote.setImageResource(R.drawable.bn_ic_note_indicator_normal);
            else
                mButtonNote.setImageResource(R.drawable.bn_ic_dialog_note_add);
        } else {
            mButtonRemoveNote.setVisibility(GONE);
            if (mAnnotation != null && mAnnotation.hasNote())
                mButtonNote.setImageResource(R.drawable.bn_ic_note_indicator_normal);
            else
                mButtonNote.setImageResource(R.drawable.bn_ic_dialog_note_add);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cm_img_button_highlight_group) {
            // Sizes the submenu to this view's width and the main row's height before swapping, so
            // the menu keeps its footprint. Both sizes are only nonzero once the views have been
            // laid out.
            ViewGroup.LayoutParams layoutParams = mSubmenuLayout.getLayoutParams();
            layoutParams.width = getWidth();
            layoutParams.height = mButtonLayout.getHeight();
            mSubmenuLayout.setLayoutParams(layoutParams);
            mSubmenuLayout.setVisibility(View.VISIBLE);
            mButtonLayout.setVisibility(View.GONE);
        } else if (id == R.id.cm_img_button_remove_annotation) {
            // Removal needs an existing annotation; with none, the menu only closes.
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation != null) {
                mInterfaceContext.processRemoveHighlightButtonClick(mAnnotation);
            }
        } else if (id == R.id.cm_img_button_highlight_green) {
            // Every action branch first hides the highlight views, then calls the annotation
            // overload when mAnnotation is set and the plain one otherwise. The three color
            // branches differ only in the color string passed.
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processHighlightButtonClick("0xa6e0a4");
            else
                mInterfaceContext.processHighlightButtonClick(mAnnotation, "0xa6e0a4");
        } else if (id == R.id.cm_img_button_highlight_blue) {
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processHighlightButtonClick("0x66bbd6");
            else
                mInterfaceContext.processHighlightButtonClick(mAnnotation, "0x66bbd6");
        } else if (id == R.id.cm_img_button_highlight_yellow) {
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processHighlightButtonClick("0xffdd90");
            else
                mInterfaceContext.processHighlightButtonClick(mAnnotation, "0xffdd90");
        } else if (id == R.id.cm_img_button_lookup) {
            // Lookup, share and find pass the annotation's highlighted text rather than the
            // annotation itself.
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processLookupButtonClick();
            else
                mInterfaceContext.processLookupButtonClick(mAnnotation.getHighlightText());
        } else if (id == R.id.cm_img_button_note) {
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processNoteButtonClick();
            else
                mInterfaceContext.processNoteButtonClick(mAnnotation);
        } else if (id == R.id.cm_img_button_share) {
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processShareButtonClick();
            else
                mInterfaceContext.processShareButtonClick(mAnnotation.getHighlightText());
        } else if (id == R.id.cm_img_button_find) {
            mInterfaceContext.hideHighlightViews();
            if (mAnnotation == null)
                mInterfaceContext.processFindButtonClick();
            else
                mInterfaceContext.processFindButtonClick(mAnnotation.getHighlightText());
        }
    }

    private void inflateView() {
        // Inflates with the activity's inflater from ReaderApplication rather than the
        // constructor's context, attaching the layout as children of this view. initViews must
        // follow, since findViewById only finds the views after inflation.
        LayoutInflater inflater = ReaderApplication.getAndroidActivity().getLayoutInflater();
        inflater.inflate(R.layout.highlight_menu_layout, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        initViews();
    }

    private void initViews() {
        mMainLayout = (FrameLayout)findViewById(R.id.cm_main_layout);
        // measure(0, 0) passes UNSPECIFIED specs, so the main layout takes its natural size.
        mMainLayout.measure(0, 0);
        mButtonLayout = (LinearLayout)findViewById(R.id.cm_buttons_layout);

        mButtonShare = findViewById(R.id.cm_img_button_share);
        mButtonsRoot = (ViewGroup)findViewById(R.id.cm_buttons_root);

        // Null when the layout has no group button; setListeners and setNoteAndHighlightEnabled
        // check for that.
        mButtonHighlightGroup = (ImageButton)findViewById(R.id.cm_img_button_highlight_group);
        mButtonHighlightGreen = (ImageButton)findViewById(R.id.cm_img_button_highlight_green);
        mButtonHighlightBlue = (ImageButton)findViewById(R.id.cm_img_button_highlight_blue);
        mButtonHighlightYellow = (ImageButton)findViewById(R.id.cm_img_button_highlight_yellow);
        mButtonNote = (ImageButton)findViewById(R.id.cm_img_button_note);
        mButtonRemoveNote = findViewById(R.id.cm_img_button_remove_annotation);
        mButtonLookup = findViewById(R.id.cm_img_button_lookup);
        mButtonFind = findViewById(R.id.cm_img_button_find);

        // May be null; showFirstMenu checks it, while the group branch of onClick uses it
        // directly.
        mSubmenuLayout = findViewById(R.id.cm_buttons_sublayout);

        setListeners();
    }

    /**
     * All buttons share this view as their listener, and onClick tells them apart by view id.
     */
    private void setListeners() {
        mButtonShare.setOnClickListener(this);
        mButtonHighlightBlue.setOnClickListener(this);
        mButtonHighlightGreen.setOnClickListener(this);
        mButtonHighlightYellow.setOnClickListener(this);
        mButtonRemoveNote.setOnClickListener(this);

        if (mButtonHighlightGroup != null)
            mButtonHighlightGroup.setOnClickListener(this);

        mButtonNote.setOnClickListener(this);
        mButtonLookup.setOnClickListener(this);
        mButtonFind.setOnClickListener(this);
    }
}
