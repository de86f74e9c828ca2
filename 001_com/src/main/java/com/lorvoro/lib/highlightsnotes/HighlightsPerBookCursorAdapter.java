/*
 * Binds one book's highlight and note rows from a cursor into list items, and gives each row a
 * pop-up menu for editing or removing its note, deleting its highlight or opening the book at it.
 * bindView reads the row's columns into final locals that the click listeners capture, so each
 * menu acts on the values of the row it was bound with. Every change is written through DBUtils,
 * DBUtils.updateBookHighlightInfo is called with the activity's per-book info after deletions, and
 * a HIGHLIGHT_UPDATED broadcast is sent. The context passed in must be a
 * HighlightsAndNotesActivity, because the menu actions and the broadcast helper cast it to that
 * type.
 */
package com.lorvoro.lib.highlightsnotes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.bn.nook.reader.util.Helper;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.app.AlertDialog;

public class HighlightsPerBookCursorAdapter extends CursorAdapter {

    final static String TAG = HighlightsPerBookCursorAdapter.class.getSimpleName();
    
    /**
     * Context used by the listeners for resources, database calls and casts to the host activity.
     */
    Context mContext;
    /**
     * explicitInvalidate goes to CursorAdapter's third constructor argument, which the framework
     * treats as its auto-requery flag.
     */
    public HighlightsPerBookCursorAdapter(Context context, Cursor cursor, boolean explicitInvalidate) {
        super(context, cursor, explicitInvalidate);
        mContext = context;
        
    }
    
   /**
    * Columns are looked up by name on every bind; hasNote is true only when the column holds
    * exactly 1, and the color is normalized first so a bad or missing value cannot break
    * Color.parseColor below.
    */
   public void bindView(View rowView, Context context, Cursor cursor) {
        final long rowId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        final long lastUpdated = cursor.getLong(cursor
                .getColumnIndex("lastupdated"));
        final int bookDna = cursor.getInt(cursor
                .getColumnIndex("bookdna"));
        final boolean hasNote = cursor.getInt(cursor
                .getColumnIndex("hasNote")) == 1;
        final String ean = cursor.getString(cursor
                .getColumnIndex("ean"));
        final String startLocation = cursor.getString(cursor
                .getColumnIndex("startlocation"));
        final String endLocation = cursor.getString(cursor
                .getColumnIndex("enlocation"));
        final String noteContent = cursor.getString(cursor
                .getColumnIndex("note"));
        final String highlightedText = cursor
                .getString(cursor
                        .getColumnIndex("highlighttext"));
        final String pageNumber = cursor.getString(cursor
                .getColumnIndex("pagenumber"));
        final String color = usableColorString(cursor.getString(cursor
                .getColumnIndex("color")));
        
       TextView rowHighlight = ((TextView) rowView
                .findViewById(R.id.hl_cnp_note_item_highlight_content));
        TextView rowNote = ((TextView) rowView.findViewById(R.id.hl_cnp_note_item_note_content));
        // Rows are recycled, so the note text is always set, and cleared to empty when the row has
        // no note.
        rowNote.setText(hasNote ? noteContent : "");

        // Empty or null highlight text gets a transparent background and empty text, so a recycled
        // row does not keep a previous row's highlight.
        if (!TextUtils.isEmpty(highlightedText)) {
            String bkgColor = color;
            // usableColorString returns the stored string, not the parsed form, so the
            // two-character prefix is replaced here: "0xFF112233" becomes "#FF112233", while
            // "#FF112233" is used unchanged.
            if (!color.startsWith("#")) {
                bkgColor = "#" + color.substring(2);
            }
            Log.d(TAG, "bindView: color = " + color + ", bkgColor = " + bkgColor);
            rowHighlight.setBackgroundColor(Color.parseColor(bkgColor));
            rowHighlight.setText(highlightedText);
        }
        else {
            rowHighlight.setBackgroundColor(0);
            rowHighlight.setText("");
        }
        
        View menu = rowView.findViewById(R.id.hl_menu);
        // A new listener is attached on each bind, replacing the one from the row's previous
        // binding, and it closes over this row's values.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh pop-over is built on every click of the row's menu button.
                final PopOver over = PopOver.createVerticalPopOver(mContext, PopOver.Type.MAIN);
                final AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long menuId) {
                        // The annotation is rebuilt from the captured row values each time an item
                        // is picked; hasHighlight is derived from non-empty highlight text, and
                        // the database row id is set so later updates target this row.
                        HighlightsAndNotesActivity hAndNotesActivity = (HighlightsAndNotesActivity)mContext;
                        UGCAnnotation annotation = new UGCAnnotation(startLocation, endLocation,
                                noteContent, highlightedText, pageNumber, lastUpdated, hasNote,
                                !TextUtils.isEmpty(highlightedText), color, 0);

                        annotation.setId(rowId);
                        // The pop-over is dismissed before any action runs, including those that
                        // open another screen or dialog.
                        over.dismiss();
                        // menuId is the id of the picked item from the list set below, MENU_ITEMS
                        // or MENU_ITEMS_NO_NOTE depending on whether the row has a note.
                        switch ((int) menuId) {
                            case 2:
                            case 4:
                                // edit or add a note
                                boolean showEditNoteInActivity = hAndNotesActivity.getResources().getBoolean(R.bool.reader_edit_note_in_activity);
                                Log.d(TAG, "MENU_ITEM_EDIT_NOTE: showEditNoteInActivity = " + showEditNoteInActivity);
                                if (showEditNoteInActivity) {
                                    Helper.showEditNoteActivity(mContext, ean, bookDna, annotation);
                                }
                                else {
                                    Helper.showEditNotePopup(hAndNotesActivity, annotation, new Helper.EditNoteCallback() {

                                        @Override
                                        public void onSave(UGCAnnotation annotation) {
                                            // The annotation is stamped with the current time
                                            // before its note and modified time are written.
                                            annotation.setTimeStamp(System.currentTimeMillis());
                                            DBUtils.updateNote(mContext, annotation.getId(),
                                                    annotation.getNote(), annotation.getModifiedTime());
                                            sendBroadcastHLUpdated(ean, annotation);
                                        }

                                        @Override
                                        public void onRemove(UGCAnnotation annotation) {
                                            annotation.setTimeStamp(System.currentTimeMillis());
                                            // Removing the note in the popup is handled like the
                                            // delete-note case below, including the per-book info
                                            // update.
                                            DBUtils.deleteNote(mContext, annotation.getId(),
                                                    annotation.getModifiedTime());
                                            DBUtils.updateBookHighlightInfo(mContext,
                                                    ((HighlightsAndNotesActivity) mContext)
                                                            .getBookHighlightInfo(), ean);
                                            sendBroadcastHLUpdated(ean, annotation);
                                        }

                                        @Override
                                        public void onCancel(UGCAnnotation annotation) {
                                        }

                                        @Override
                                        public void onDismiss(UGCAnnotation annotation) {
                                        }
                                    });
                                }
                                break;
                            case 5:
                                // read the book
                                Product product = hAndNotesActivity.getCurrentProduct();
                                launchReader(product, startLocation, endLocation);
                                break;
                            case 3:
                                // delete the note
                                annotation.setHasNote(false);
                                annotation.setNote("");
                                DBUtils.deleteNote(mContext, rowId, annotation.getModifiedTime());
                                DBUtils.updateBookHighlightInfo(mContext, hAndNotesActivity
                                        .getBookHighlightInfo(), ean);
                                sendBroadcastHLUpdated(ean, annotation);
                                break;
                            case 1:
                                // delete the highlight
                                DBUtils.deleteHighlight(mContext, rowId);
                                DBUtils.updateBookHighlightInfo(mContext, hAndNotesActivity
                                        .getBookHighlightInfo(), ean);
                                sendBroadcastHLUpdated(ean, annotation, true);
                                break;
                            default:
                                Log.v(TAG, "Got unknown id: " + menuId);
                                break;
                        }

                    }

                };

                // Toggles: a showing pop-over is dismissed, otherwise it is filled and shown at
                // the menu button's screen position.
                if (over.isShowing()) {
                    over.dismiss();
                } else {
                    over.setContentList(menuItemClick);
                    // The menu choice depends on the row's note state captured at bind time.
                    if(hasNote) {
                        over.updateContentList(Constants.MENU_ITEMS, null);
                    }
                    else {
                        over.updateContentList(Constants.MENU_ITEMS_NO_NOTE, null);
                    }
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    over.showAtLocation(v, location[0], location[1]);
                }
            }
        });

        TextView rowPageNumber = ((TextView) rowView.findViewById(R.id.hl_cnp_note_item_pageno));
        // Shows the localized page label, a space and the page number string as stored, for
        // example the label followed by " 12".
        rowPageNumber.setText(mContext.getResources().getString(
                R.string.hl_note_page_number)+ " " + pageNumber);
    }
    
    /**
     * Inflated without attaching to the parent, since the ListView adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.hl_cnp_notes_listitem, parent, false);
        
        return rowView;
    }
    
    /**
     * Returns the input unchanged when it parses as a color after prefix conversion, and otherwise
     * a fixed default; a null input throws inside the try and also gets the default.
     */
    private String usableColorString(String color) {
        String result = null;
        try{
            // A string without "#" is taken to carry a two-character prefix, which is dropped:
            // "0xFF112233" is checked as "#FF112233".
            String fullcolor = color.startsWith("#") ? color : "#" + color.substring(2);
            result = color;
            Color.parseColor(fullcolor);
        }catch(Exception e) {
            Log.e(TAG, "Can't parse original color string: " + color + ". Use default green color.");
            // The default is written in the same prefixed form, so bindView's conversion handles
            // it like a stored value.
            result = "0xA6E0A4";
        }
        return result;
    }
    
    /**
     * Overload for changes that keep the annotation, sending false as the remove flag.
     */
    final void sendBroadcastHLUpdated(String ean, UGCAnnotation annotation) {
        sendBroadcastHLUpdated(ean, annotation, false);
    }

    /**
     * Sends the EAN, the remove flag and the annotation as extras, then marks the activity as
     * needing sync when the current product is in the locker; the cast requires the adapter's
     * context to be a HighlightsAndNotesActivity.
     */
    final void sendBroadcastHLUpdated(String ean, UGCAnnotation annotation, boolean isRemoveAnnotation) {
        Intent hlIntent = new Intent("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED");
        hlIntent.putExtra("ean", ean);
        hlIntent.putExtra("com.bn.nook.highlightnotes.extra.REMOVE_ANNOTATION", isRemoveAnnotation);
        hlIntent.putExtra("extra_ugc_annotation", annotation);
        AndroidUtils.sendBroadcastForO(mContext, hlIntent);
        HighlightsAndNotesActivity hAndNotesActivity = (HighlightsAndNotesActivity)mContext;
        Product product = hAndNotesActivity.getCurrentProduct();
        if (product != null && product.isInLocker()) {
            // Mark the book as needing a sync
            hAndNotesActivity.setNeedsSync(true);
        }
    }
    
    /**
     * Only the start location is passed to the reader; the end location is just logged.
     */
    final void launchReader(Product product, String rmsdkStartLoc, String rmsdkEndLoc) {
        if (product == null) {
            Log.v(TAG, "Product object is null - returning");
            return;
        }

        Log.d(TAG, "launchReader: rmsdkStartLoc = " + rmsdkStartLoc 
                + ", rmsdkEndLoc = " + rmsdkEndLoc);

        // Books the user cannot open get an alert whose OK button only closes it.
        if (product.isUserOpenable(mContext)) {
            ReaderUtils.launchReaderAtLocation(mContext, product, rmsdkStartLoc, null, null);
        } else {
            // Display an error when the book cannot be opened.
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setMessage(mContext.getResources().getString(R.string.hl_error_cannot_open_book));
            alert.setPositiveButton(mContext.getResources().getString(android.R.string.ok), null);
            alert.show();
        }
    }

}
