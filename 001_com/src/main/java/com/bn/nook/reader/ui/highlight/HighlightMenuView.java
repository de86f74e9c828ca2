/*
 * Inflates the highlight menu layout into itself, wires ten buttons to its own click handler and
 * hides three more, then sends each tap to the supplied action interface. setAnnotation picks the
 * target for later taps: with an annotation, the calls carry it or its text, and the remove button
 * is shown; with null, the no-argument calls act on the current selection. The highlight group
 * button only swaps the main row for the colour row. Every other tap hides the menu first and then
 * sends the action, so setAnnotation has to be called before the menu is shown.
 */
package com.bn.nook.reader.ui.highlight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bn.nook.reader.interfaces.HighlightMenuActionInterface;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.lorvoro.app.lib.R;

/**
 * The main reader's highlight menu over a text selection or an existing annotation: highlight in a
 * colour, note, copy, look up, find, share and, for an annotation, remove. Each tap hides the
 * menu and hands the action to the page view's interface, with the annotation's text when the menu
 * shows an annotation.
 */
public class HighlightMenuView extends FrameLayout implements View.OnClickListener {
    /**
     * Gets every action; hideHighlightViews is called on it before each action except the
     * colour-row swap.
     */
    private final HighlightMenuActionInterface mActions;
    private final View mButtonLayout;
    private final View mSubmenuLayout;
    private final View mButtonShare;
    private final View mButtonLookup;
    private final View mButtonRemove;
    private final ImageButton mButtonNote;
    /**
     * The group button and the three colour buttons, enabled and disabled together, so a disabled
     * group also blocks the route to the colour row.
     */
    private final ImageButton[] mHighlightButtons;
    /**
     * Null means the menu acts on the live text selection rather than a saved annotation.
     */
    private UGCAnnotation mAnnotation;

    public HighlightMenuView(Context context, HighlightMenuActionInterface actions) {
        super(context);
        mActions = actions;
        LayoutInflater.from(context).inflate(R.layout.highlight_menu_layout, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mButtonLayout = findViewById(R.id.cm_buttons_layout);
        mSubmenuLayout = findViewById(R.id.cm_buttons_sublayout);
        mButtonShare = findViewById(R.id.cm_img_button_share);
        mButtonLookup = findViewById(R.id.cm_img_button_lookup);
        mButtonRemove = findViewById(R.id.cm_img_button_remove_annotation);
        mButtonNote = (ImageButton) findViewById(R.id.cm_img_button_note);
        mHighlightButtons = new ImageButton[] {(ImageButton) findViewById(R.id.cm_img_button_highlight_group),
                (ImageButton) findViewById(R.id.cm_img_button_highlight_green),
                (ImageButton) findViewById(R.id.cm_img_button_highlight_blue),
                (ImageButton) findViewById(R.id.cm_img_button_highlight_yellow)};
        // Every id here must exist in highlight_menu_layout; findViewById returns null for a
        // missing id, and the setOnClickListener call would then throw during construction.
        for (int id : new int[] {R.id.cm_img_button_share, R.id.cm_img_button_note, R.id.cm_img_button_copy,
                R.id.cm_img_button_remove_annotation, R.id.cm_img_button_lookup, R.id.cm_img_button_find,
                R.id.cm_img_button_highlight_group, R.id.cm_img_button_highlight_green,
                R.id.cm_img_button_highlight_blue, R.id.cm_img_button_highlight_yellow}) {
            findViewById(id).setOnClickListener(this);
        }
        // The layout's share group, clipboard and plain highlight buttons are Readium's menu's.
        for (int id : new int[] {R.id.cm_img_button_share_group, R.id.cm_img_clipboard, R.id.cm_img_button_highlight}) {
            findViewById(id).setVisibility(GONE);
        }
    }

    /** A disabled button is drawn at 40% opacity. */
    public void enableLookupButton(boolean enabled) {
        mButtonLookup.setEnabled(enabled);
        mButtonLookup.setAlpha(enabled ? 1f : 0.4f);
    }

    public void enableShareButton(boolean enabled) {
        mButtonShare.setEnabled(enabled);
        // Same 40% opacity as the lookup button, so both kinds of disabled button look alike.
        mButtonShare.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setNoteAndHighlightEnabled(boolean enabled) {
        for (ImageButton button : mHighlightButtons) {
            // Image alpha runs 0 to 255, and 102 / 255 = 0.4, which matches the 0.4 view alpha
            // used for the disabled lookup and share buttons.
            button.setImageAlpha(enabled ? 255 : 102);
            button.setEnabled(enabled);
        }
        mButtonNote.setImageAlpha(enabled ? 255 : 102);
        mButtonNote.setEnabled(enabled);
    }

    /** Back from the colour row to the main row. */
    public void showFirstMenu() {
        mButtonLayout.setVisibility(View.VISIBLE);
        mSubmenuLayout.setVisibility(View.GONE);
    }

    /** The annotation that the menu acts on, or null for the current selection; only an annotation can be removed. */
    public void setAnnotation(UGCAnnotation annotation) {
        mAnnotation = annotation;
        mButtonRemove.setVisibility(annotation != null ? VISIBLE : GONE);
        // The note button shows the existing-note icon only when the annotation already has a
        // note; with no annotation or no note, it shows the add-note icon.
        mButtonNote.setImageResource(annotation != null && annotation.hasNote()
                ? R.drawable.bn_ic_note_indicator_normal : R.drawable.bn_ic_dialog_note_add);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cm_img_button_highlight_group) {
            // The colour row takes the main row's place at the same size.
            ViewGroup.LayoutParams params = mSubmenuLayout.getLayoutParams();
            // getWidth is the menu's current laid-out width and is 0 before the first layout, so
            // this swap only sizes correctly once the menu is on screen.
            params.width = getWidth();
            params.height = mButtonLayout.getHeight();
            mSubmenuLayout.setLayoutParams(params);
            mSubmenuLayout.setVisibility(View.VISIBLE);
            mButtonLayout.setVisibility(View.GONE);
            return;
        }
        // Runs for every wired button but the group one. A remove tap with no annotation therefore
        // just closes the menu.
        mActions.hideHighlightViews();
        UGCAnnotation an = mAnnotation;
        // Read once here and shared by lookup, copy, share and find; it stays null on the
        // selection path, where those calls take no text.
        String text = an != null ? an.getHighlightText() : null;
        if (id == R.id.cm_img_button_remove_annotation) {
            if (an != null) {
                mActions.processRemoveHighlightButtonClick(an);
            }
        } else if (id == R.id.cm_img_button_highlight_green || id == R.id.cm_img_button_highlight_blue
                || id == R.id.cm_img_button_highlight_yellow) {
            // Maps each colour button to its own colour string. The last branch serves only
            // yellow, because the enclosing condition lets in just these three ids.
            String color = id == R.id.cm_img_button_highlight_green ? "0xa6e0a4"
                    : id == R.id.cm_img_button_highlight_blue ? "0x66bbd6" : "0xffdd90";
            if (an == null) {
                mActions.processHighlightButtonClick(color);
            } else {
                mActions.processHighlightButtonClick(an, color);
            }
        } else if (id == R.id.cm_img_button_note) {
            if (an == null) {
                mActions.processNoteButtonClick();
            } else {
                mActions.processNoteButtonClick(an);
            }
        } else if (id == R.id.cm_img_button_lookup) {
            if (an == null) {
                mActions.processLookupButtonClick();
            } else {
                // Lookup on an annotation passes its text and its start and end locations, with
                // null for the last argument, so the interface need not read the selection.
                mActions.processLookupButtonClick(text, an.getStartLocation(), an.getEndLocation(), null);
            }
        } else if (id == R.id.cm_img_button_copy) {
            if (an == null) {
                mActions.processCopyButtonClick();
            } else {
                mActions.processCopyButtonClick(text);
            }
        } else if (id == R.id.cm_img_button_share) {
            if (an == null) {
                mActions.processShareButtonClick();
            } else {
                mActions.processShareButtonClick(text);
            }
        } else if (id == R.id.cm_img_button_find) {
            if (an == null) {
                mActions.processFindButtonClick();
            } else {
                mActions.processFindButtonClick(text);
            }
        }
    }
}
