/*
 * Static helpers that the reader activity calls to build list item data for annotations, bookmarks
 * and looked-up words, to pull text out of the reader engine, to read and write layout and
 * navigation preferences, and to react to book-open failure statuses. The list builders read the
 * UGCTasks singleton and ask the engine returned by ReaderActivity.getReaderEngine() for printed
 * page names when Book.getInstance() reports a real PDF, so a book and an engine must already be
 * set up. Besides the log tag, the class keeps two static fields, a cached date formatter and a
 * 24-hour flag, which getTimeStringFromDB reads and resetDateFormatter refreshes. Unsaved note
 * text is kept in a private file that starts with the current product ID and is read back only
 * when that ID matches.
 */
package com.bn.nook.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import app.display.DebugFlags.NavigationMode;
import app.display.DebugFlags.ReaderType;
import com.bn.nook.reader.exceptions.ExceptionCannotOpenBook;
import com.bn.nook.reader.lib.cnp.model.CNPBookmarksItemData;
import com.bn.nook.reader.lib.cnp.model.CNPLookupWordsItemData;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.Constants.BookDNA;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.model.UserPreferences;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.bn.nook.reader.ugc.UGCBookmark;
import com.bn.nook.reader.ugc.UGCTasks;
import com.bn.nook.reader.lib.ui.highlight.AddEditNoteActivity;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

	/**
	 * Log tag for every message this class writes; it is the simple class name.
	 */
	private static String TAG = Helper.class.getSimpleName();
	
	/**
	 * Chooses the 24-hour time style in getTimeStringFromDB; it stays false until
	 * resetDateFormatter has read the system setting at least once.
	 */
	static boolean sIs24HourFormat;

	/**
	 * Date part of timestamps shown in lists; created lazily by getTimeStringFromDB and replaced
	 * by resetDateFormatter when the system date format or the 24-hour setting changes.
	 */
	static DateFormat sDateFormatter = null;
	
	
	/**
	 * Receives the outcome of the dialog built by showEditNotePopup; each method gets the same
	 * annotation object the popup was opened with.
	 */
	public interface EditNoteCallback {
        /**
         * Called from the Cancel button after the soft keyboard is hidden, before the dialog is
         * dismissed.
         */
        public void onCancel(UGCAnnotation ugcAnnotation);

        /**
         * Called only after the user confirms in the second remove dialog, which exists only for
         * annotations that already have a note.
         */
        public void onRemove(UGCAnnotation annotation);

        /**
         * Called after the typed text has been stored in the annotation with setNote and
         * setHasNote; an empty text clears the has-note flag.
         */
        public void onSave(UGCAnnotation annotation);

        /**
         * Called whenever the editor dialog is dismissed, so it also fires after Cancel, Save and
         * the Delete button that swaps to the remove confirmation.
         */
        public void onDismiss(UGCAnnotation annotation);

    }
	
	 /**
	  * Builds one CNPNotesItemData per annotation in UGCTasks.getInstance(); the ugcTasks argument
	  * is not consulted. Null notes, highlight text and timestamps become empty strings, and
	  * timestamps are trimmed. A null annotation collection yields an empty list.
	  */
	 public static ArrayList<CNPNotesItemData> getAnnotationsList(UGCTasks ugcTasks) {
	       ArrayList<CNPNotesItemData> notesListItemContent = new ArrayList<CNPNotesItemData>();
	        int index = 0;
	        // Each check and the loop call getAnnotations() again on the singleton instead of
	        // holding one reference.
	        if (UGCTasks.getInstance().getAnnotations() != null) {
	            if (UGCTasks.getInstance().getAnnotations().size() != 0) {
	                // Page labels come from the stored page number; for a real PDF the engine's
	                // printed page name is used instead, looked up at zero-based index page minus
	                // one.
	                for (UGCAnnotation an : UGCTasks.getInstance().getAnnotations()) {
	                    String noteContent = an.getNote();
	                    if (noteContent == null) noteContent = "";
	                    String highlightContent = an.getHighlightText();
	                    if (highlightContent == null) highlightContent = "";

	                    String pageNumber = "";
	                    // Any failure here, such as a non-numeric stored page number or an engine
	                    // error, is caught so the item is still added with an empty page label.
	                    try {
	                        if (Book.getInstance().isReallyPDF()) {
	                            // Stored page "12" is parsed, 11 is passed to the engine, and
	                            // whatever name it reports for that page, such as a roman numeral,
	                            // becomes the label.
	                            pageNumber = ReaderActivity.getReaderEngine().getPageName(Integer.parseInt(an.getPageNumber()) - 1);
	                        } else {
	                            pageNumber = an.getPageNumber();
	                        }
	                    } catch (Exception ex) {
	                        // page number stays empty if it can't be resolved
	                    }

	                    // Items are added in the order the singleton returns the annotations, with
	                    // the color string passed through unchanged.
	                    notesListItemContent.add(new CNPNotesItemData(
	                            pageNumber,
	                            an.getTimestampString() == null ? "" : an.getTimestampString().trim(),
	                            highlightContent,
	                            noteContent,
	                            an.getColor()));

	                }
	            } else {
	                notesListItemContent.removeAll(UGCTasks.getInstance().getAnnotations());
	            }
	        }
	        return notesListItemContent;
	    }
	 
	    /**
	     * Converts each DictionaryLookup held by UGCTasks into a CNPLookupWordsItemData with a
	     * sequential index starting at 0, the term, a page label, a formatted time and a context
	     * excerpt. A null collection yields an empty list.
	     */
	    public static ArrayList<CNPLookupWordsItemData> getLookupWordsList() {
	        if (Constants.DBG) Log.d(TAG, "getLookupWordsList");
	        ArrayList<CNPLookupWordsItemData> lookupWordsListItemContent = new ArrayList<CNPLookupWordsItemData>();
	        int index = 0;

	        // Unlike the annotation list, this loop has no try block, so a failure from the
	        // engine's page-name lookup propagates to the caller.
	        if(UGCTasks.getInstance().getLookupWords() != null) {
	            if (UGCTasks.getInstance().getLookupWords().size() > 0) {
	                for(DictionaryLookup wordObj : UGCTasks.getInstance().getLookupWords()) {
	                    String lastupdated ="";
	                    String wordContext = wordObj.getWordContext();
	                    // A time of 0 or less leaves the time text empty instead of calling
	                    // getTimeStringFromDB, which would return null for 0.
	                    if(wordObj.getTime() > 0) lastupdated = getTimeStringFromDB(wordObj.getTime());
	                    if (wordContext == null) wordContext = "";
	                    String highlightContent = wordContext;
	                    // The context is cut to its first 500 characters, so a 1200-character
	                    // context shows 500 characters followed by "...".
	                    if (highlightContent.length() > 500) {
	                        highlightContent = highlightContent.substring(0,500);
	                    }
	                    // The ellipsis is added to every non-empty excerpt, even one shorter than
	                    // the limit, while an empty context stays empty.
	                    if (highlightContent.length() > 0) {
	                        highlightContent = highlightContent + "...";
	                    }
	                    String pageNumber;
	                    // Lookup page numbers are ints, so PDF labels use the engine name at index
	                    // page minus one and other books show the number itself.
	                    if (Book.getInstance().isReallyPDF()) {
	                        pageNumber = ReaderActivity.getReaderEngine().getPageName(wordObj.getPageNumber()-1);
	                    } else {
	                        pageNumber = Integer.toString(wordObj.getPageNumber());
	                    }
	                    // index counts only the items added here, so indices run 0, 1, 2 in list
	                    // order.
	                    lookupWordsListItemContent.add(new CNPLookupWordsItemData(index++, wordObj.getTerm(),
	                            pageNumber,lastupdated,
	                            highlightContent));
	                }
	            } else {
	                lookupWordsListItemContent.clear();
	            }
	        }
	        return lookupWordsListItemContent;
	    }
	    /**
	     * Returns null when the bookmark collection is null and otherwise a list of
	     * CNPBookmarksItemData built from ugcTasks. The method holds the Helper class lock and
	     * then the UGCTasks singleton lock, the same object isCurrentPageBookmarked locks, while
	     * it walks the collection.
	     */
	    public static synchronized ArrayList<CNPBookmarksItemData> getBookmarksList(UGCTasks ugcTasks) {
	            ArrayList<CNPBookmarksItemData> bookmarksListItemContent = new ArrayList<CNPBookmarksItemData>();
	            int index = 0;

	            // Callers must tell a null result, meaning no collection, from an empty list,
	            // meaning no usable bookmarks.
	            if(ugcTasks.getBookmarks() == null ){
	                return null;
	            } else {
	                // Lock order is class first, then UGCTasks singleton; other code that takes
	                // both must use the same order to avoid a deadlock.
	                synchronized (UGCTasks.getInstance()){
	                if(ugcTasks.getBookmarks().size() != 0){
	                    for(UGCBookmark bkmkObj : ugcTasks.getBookmarks()) {
	                        String bookmarkContent = bkmkObj.getSnippet();
	                        if (bookmarkContent == null) bookmarkContent = "";
	                        else {
	                            // Runs of two or more whitespace characters between word
	                            // characters collapse to one space, so "end   of" becomes "end
	                            // of".
	                            bookmarkContent = bookmarkContent.trim().replaceAll("\\b\\s{2,}\\b"," ");
	                        }
	                        bookmarkContent.trim();
	                        // Snippets longer than five characters get a trailing "..."; shorter
	                        // ones are shown as they are.
	                        if (bookmarkContent.length() > 5) {
	                            bookmarkContent = bookmarkContent + "...";
	                        }
	                        // pg stays -1 when the page number cannot be parsed, and that keeps
	                        // the bookmark out of the list below.
	                        int pg = -1;
	                        String pageNumber = null;
	                        try {
	                            // Only NumberFormatException is caught, so a null page number,
	                            // which makes parseInt throw that exception, is skipped, while an
	                            // engine failure still propagates.
	                            pg = Integer.parseInt(bkmkObj.getPageNumber());
	                            if (Book.getInstance().isReallyPDF()) {
	                                pageNumber = ReaderActivity.getReaderEngine().getPageName(Integer.parseInt(bkmkObj.getPageNumber())-1);
	                            } else {
	                                pageNumber = bkmkObj.getPageNumber();
	                            }
	                        } catch (NumberFormatException ex) {
	                            if (Constants.DBG) Log.v(TAG, ex.getMessage());
	                        }

	                        // Bookmarks on page 0 or a negative page are dropped, and index
	                        // advances only for bookmarks that are kept.
	                        if (pg > 0) {
	                            bookmarksListItemContent.add(new CNPBookmarksItemData(index++,
	                                    pageNumber,
	                                    bookmarkContent,
	                                    bkmkObj.getTimestampString()));
	                        } 
	                    }
	                } else {
	                    bookmarksListItemContent.removeAll(ugcTasks.getBookmarks());
	                }

	            }
	        }
	            return bookmarksListItemContent;
	        }
	    /**
	     * Takes the text of the current screen from the engine and turns it into a bookmark
	     * snippet of at most 100 characters; a null result becomes an empty string.
	     */
	    public static String getBookmarkSnippet() {
	    	

	        String snippet = null;

	        // The screen start and end locations are read at the time of the call, so the snippet
	        // matches whatever page is showing now.
	        snippet = ReaderActivity.getReaderEngine().getText(ReaderActivity.getReaderEngine().getScreenStart() , ReaderActivity.getReaderEngine().getScreenEnd());

	        // Whitespace is collapsed before the cut, so the 100 characters count the collapsed
	        // text.
	        if(snippet != null) {
	            snippet = snippet.replaceAll("\\b\\s{2,}\\b", " ");
	            // Only text longer than 100 characters is trimmed after the cut; shorter text
	            // keeps any edge whitespace.
	            if(snippet.length() > 100) {
	                snippet = snippet.substring(0,100).trim();
	            }
	        } else {
	            snippet = "";
	        }

	        return snippet;
	    }
	  
	    /**
	     * Draws bmp2 at (left, top) over bmp1 and returns bmp1, so the change is made in place.
	     * When tileCanvas is given it is used as is, and bmp2 lands on whatever bitmap that canvas
	     * draws into.
	     */
	    public static Bitmap getCompositeBitmap(Bitmap bmp1, Bitmap bmp2, Canvas tileCanvas, int left, int top) {

	        // If either bitmap is missing or recycled nothing is drawn and bmp1 is returned
	        // unchanged, which may be null.
	        if (bmp1 == null || bmp1.isRecycled() || bmp2 == null || bmp2.isRecycled()) {
	            return bmp1;
	        }

	        Canvas canvas;
	        // Making a Canvas on bmp1 requires bmp1 to be mutable; a reused tileCanvas avoids
	        // building a new canvas on each call.
	        canvas = (tileCanvas == null) ? new Canvas(bmp1) : tileCanvas;
	        canvas.drawBitmap(bmp2, left, top, null);

	        return bmp1;
	    }
	    /**
	     * Asks the engine to set a pass hash from the user's login and card data and returns the
	     * engine's hash only when that step reports status 0. It returns null when the inputs do
	     * not allow an attempt or the engine reports another status.
	     */
	    public static String getDrmHashFromUserCreds(boolean isPDF, boolean isEncrypted, String login, String creditCard) {
	        // Only the presence of the login and card values is logged, never the values.
	        Log.d(TAG, "getDrmHashFromUserCreds: isPDF = " + isPDF + ", isEncrypted = " + isEncrypted
	                + ", hasUserName = " + (login != null) + ", hasCC = " + (creditCard != null));

	        String hash = null;
	        int hashStat = -1;
	        // An unencrypted PDF needs only the card value and passes a null login; every other
	        // case needs both values.
	        if (isPDF && !isEncrypted && creditCard != null) {
	            hashStat = ReaderActivity.getReaderEngine().setPassHash(null, creditCard);
	            Log.d(TAG, "getDrmHashFromUserCreds: hashStat = " + hashStat);
	        } else {
	            // With a missing login or card value no engine call is made, hashStat stays -1 and
	            // the method returns null.
	            if (login != null && creditCard != null) {
	                hashStat = ReaderActivity.getReaderEngine().setPassHash(login, creditCard);
	            }
	        }

	        // Only status 0 from setPassHash leads to reading the hash; any other status leaves
	        // the result null.
	        if (hashStat == 0) {
	            Log.d(TAG, "getDrmHashFromUserCreds hashStat zero");
	            hash = ReaderActivity.getReaderEngine().getHash();
	        }

	        return hash;
	    }

	    /**
	     * hBox holds the start point in [0], [1] and the end point in [2], [3]. Runs of two or
	     * more whitespace characters between word characters become one space, so "foo   bar"
	     * becomes "foo bar".
	     */
	    public static String getHighlightedText(double[] hBox) {

	    	// Both points go through getSelectionLocation to become engine locations, and the text
	    	// between them is read; a null result is returned as null.
	    	String selection = ReaderActivity.getReaderEngine().getText(ReaderActivity.getReaderEngine().getSelectionLocation(hBox[0], hBox[1]),
	                ReaderActivity.getReaderEngine().getSelectionLocation(hBox[2], hBox[3]));

	        if (selection != null) {
	            selection = selection.replaceAll("\\b\\s{2,}\\b", " ");
	        }
	        return selection;
	    }

	    /**
	     * Same selection lookup as getHighlightedText, cleaned for sharing: edges trimmed, tabs
	     * turned into spaces, long line-break runs shortened and space runs collapsed. Null or
	     * empty text is returned unchanged.
	     */
	    public static String getHighlightedTextForSharing(double[] hBox) {
	    	
	    	String selection = ReaderActivity.getReaderEngine().getText(ReaderActivity.getReaderEngine().getSelectionLocation(hBox[0], hBox[1]),
	                ReaderActivity.getReaderEngine().getSelectionLocation(hBox[2], hBox[3]));
	        // Every step below runs only on non-empty text, so a null selection never reaches
	        // trim().
	        if (!TextUtils.isEmpty(selection)) {
	            selection = selection.trim();
	            selection = selection.replace("\t", " ");
	            // A run of three or more line-break characters becomes two copies of its last
	            // character, so "\n\n\n\n" becomes "\n\n" and a shared paragraph break survives.
	            selection = selection.replaceAll("(\\n|\\r){3,}", "$1$1");
	            // Only space characters are collapsed here; tabs were already turned into spaces
	            // one step earlier, so they are included.
	            selection = selection.replaceAll("[ ]{2,}", " ");
	        }
	        return selection;
	    }
	    /**
	     * Stores the two-page mode index for the profile under the "twopage" key;
	     * getTwoPageModeIndex and getTwoPageMode read it back.
	     */
	    public static void setTwoPageMode(Context context, int ix, long currentProfileId) {
	        Preferences.put(context, "twopage", ix, currentProfileId, null);
	    }
	    /**
	     * Reads the stored "twopage" value for the profile as an int. Missing values default to
	     * "2" on a phone and "0" elsewhere.
	     */
	    public static int getTwoPageModeIndex(Context context, long currentProfileId ){

	        // The value is read as a string because older saves kept a boolean under the same key.
	        String prefs = Preferences.getString(context, "twopage", DeviceUtils.isPhone(context) ? "2" : "0", currentProfileId, null);
	        // An old boolean value is rewritten once as an index: "true" becomes "1" and "false"
	        // becomes "2", and the new string is saved so later reads skip this step.
	        if(prefs.equalsIgnoreCase("true") || prefs.equalsIgnoreCase("false")){
	            //old variable, convert to new one
	            if(prefs.equalsIgnoreCase("true")) prefs="1";
	            else
	            if(prefs.equalsIgnoreCase("false")) prefs="2";
	            Preferences.put(context, "twopage", prefs, currentProfileId, null);
	        }
	        // Any other non-numeric stored string makes parseInt throw NumberFormatException.
	        int ix = Integer.parseInt(prefs);
	        return ix;
	    }
	    /**
	     * Decides whether two pages show side by side. Index 1 means on only in landscape, index 2
	     * means off, and any other index is automatic. In automatic mode PDFs follow orientation,
	     * while other books need landscape and a small enough font.
	     */
	    public static boolean getTwoPageMode(ReaderActivity context, double fontSize, long currentProfileId) {
	        boolean isEnabled = true;
	        boolean value = false;

	        int idx = getTwoPageModeIndex(context, currentProfileId);

	        // With index 1 the result simply follows the orientation; isEnabled carries the same
	        // value.
	        if (idx == 1) {
	            isEnabled = context.isLandscape() ? true : false;
	            value = isEnabled;
	        } else if (idx == 2) {
	            value = false;
	        } else {
	            // isPDF() is used here rather than isReallyPDF(), so any book the model reports as
	            // PDF switches only on orientation.
	            if (Book.getInstance().isPDF()) {
	                value = context.isLandscape() ? true : false;
	            } else {
	                // The one-column resource flag sets how strict the font check is in the
	                // expression below.
	                final boolean isOneColumn = context.getResources().getBoolean(
	                        R.bool.reader_general_one_column);
	                int currentFontIndex = ReaderCommonUIUtils.getFontIndexFromSize(fontSize);
	                // When the one-column flag is true, only font indices 0 to 2 allow two pages;
	                // when it is false, all but the last font index allow two pages. With ten
	                // sizes in the map the limit is index 8. Portrait always gives false.
	                value = (context.isLandscape() && ((isOneColumn && currentFontIndex <= 2) ||
	                        (!isOneColumn && currentFontIndex <= ReaderCommonUIUtils.FONTSIZE_MAP.size() - 2))) ? true
	                        : false;
	            }
	        }
	        return value;

	    }
	    /**
	     * Writes the navigation mode as two booleans in the shared "_preferences" file: curl mode
	     * sets the curl flag, slide mode sets the slide flag, and tap mode clears both.
	     */
	    public static void setEPUBNavigationMode(Context context, NavigationMode navigationMode) {
	        // MODE_MULTI_PROCESS makes reads from other processes pick up changes to this file.
	        // The same file and flags are read by the getters below.
	        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	        pref.edit().putBoolean("epub_curl_animation", (navigationMode == NavigationMode.NAVIGATION_CURL_MODE))
	                .putBoolean("epub_animation", (navigationMode == NavigationMode.NAVIGATION_SLIDE_MODE)).commit();
	    }

	    /**
	     * Turns the two stored flags back into a mode. Without feature 25 it is always tap mode.
	     * Otherwise slide wins over curl, and curl defaults to on when nothing has been stored.
	     */
	    public static NavigationMode getEPUBNavigationMode(Context ctx) {
	        NavigationMode mode;
	        // The feature check comes first, so stored flags are ignored entirely when the feature
	        // is absent.
	        if (!NookApplication.hasFeature(25)) {
	            mode = NavigationMode.NAVIGATION_TAP_MODE;
	        } else {
	            SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	            boolean isCurl = false;
	            boolean isSlide = false;
	            // In appliance mode the curl flag is never read, so only slide or tap can result.
	            if (EpdUtils.isApplianceMode()) {
	                isSlide = pref.getBoolean("epub_animation", false);
	            } else {
	                isCurl = pref.getBoolean("epub_curl_animation", true);
	                isSlide = pref.getBoolean("epub_animation", false);
	            }
	            // Both flags set gives slide mode, because slide is checked first.
	            if (isSlide) {
	                mode = NavigationMode.NAVIGATION_SLIDE_MODE;
	            } else if (isCurl) {
	                mode = NavigationMode.NAVIGATION_CURL_MODE;
	            } else {
	                mode = NavigationMode.NAVIGATION_TAP_MODE;
	            }
	        }
	        return mode;
	    }

	    /**
	     * Like getEPUBNavigationMode but without the feature check, and in appliance mode no flag
	     * is read at all, so the result is tap mode.
	     */
	    public static NavigationMode getDRPNavigationMode(Context ctx) {
	        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	        boolean isCurl = false;
	        boolean isSlide = false;
	        // Outside appliance mode curl defaults to true, so a fresh install returns curl mode.
	        if (!EpdUtils.isApplianceMode()) {
	            isCurl = pref.getBoolean("epub_curl_animation", true);
	            isSlide = pref.getBoolean("epub_animation", false);
	        }
	        if (isSlide) {
	            return NavigationMode.NAVIGATION_SLIDE_MODE;
	        } else if (isCurl) {
	            return NavigationMode.NAVIGATION_CURL_MODE;
	        } else {
	            return NavigationMode.NAVIGATION_TAP_MODE;
	        }
	    }
	    /**
	     * Stores the orientation mode for the profile under "orientation"; getReaderOrientation
	     * reads it with 0 as the default.
	     */
	    public static void setReaderOrientation(Context ctx, int mode, long currentProfileId) {
	        Preferences.put(ctx, "orientation", mode, currentProfileId, null);
	    }

	    /**
	     * Returns 0 when no orientation was saved for this profile.
	     */
	    public static int getReaderOrientation(Context ctx, long currentProfileId) {
	        return Preferences.getInt(ctx, "orientation", 0, currentProfileId, null);
	    }

	    /**
	     * Reads the accessibility flag from the shared "_preferences" file; it is false when
	     * unset.
	     */
	    public static boolean isAccessibilityEnabled(Context ctx) {
	        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	        return pref.getBoolean("pref_accessibility", false);
	    }

	    /**
	     * Picks the page-turn mode by reader type. Books use tap mode when accessibility is on,
	     * slide mode when a stored int flag equals 1, and otherwise the EPUB setting. Newspapers
	     * use the DRP setting, and every other type uses slide mode.
	     */
	    public static NavigationMode getNavigationMode(Context ctx, ReaderType readterType) {
	        if (Constants.DBG)
	            Log.v(TAG, "getNavigationMode " + readterType);
	        NavigationMode mode;
	        // readterType is compared by identity with the enum constants; a null value falls
	        // through to slide mode.
	        if (readterType == ReaderType.READER_TYPE_RMSDK_BOOK) {
	            if (isAccessibilityEnabled(ctx)) {
	                if (Constants.DBG) Log.d(TAG, "getNavigationMode tap mode");
	                mode = NavigationMode.NAVIGATION_TAP_MODE;
	            } else {
	                SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	                // A value of -1 means nothing was stored; only the value 1 forces slide mode.
	                int request = pref.getInt("com.bn.intent.action.BOOK_OPENED_EVENT", -1);
	                if (request == 1) { // slide mode
	                    mode = NavigationMode.NAVIGATION_SLIDE_MODE;
	                } else {
	                    mode = Helper.getEPUBNavigationMode(ctx);
	                }
	            }

	        } else if (readterType == ReaderType.READER_TYPE_RMSDK_NEWSPAPER) {
	            // Newspapers ignore the accessibility flag and the stored int flag.
	            mode = Helper.getDRPNavigationMode(ctx);
	        } else {
	            mode = NavigationMode.NAVIGATION_SLIDE_MODE;
	        }
	        return mode;
	    }
	    /**
	     * Returns how far the printed page names of a real PDF are shifted from physical page
	     * numbers, measured at one page in the middle. It returns 0 for other books, for an empty
	     * name, or when the name is not a number.
	     */
	    public static int getPageOffset(Book book) {
	        String pageString = null;
	        int pageOffset = 0;
	        int numBookPages = 1;

	        if (book.isReallyPDF()) {
	            numBookPages = book.getTotalPageCount();
	            // The probe is the middle page, so a 200-page PDF probes page 100 and a one-page
	            // PDF probes page 1.
	            int probingPage = numBookPages == 1 ? 1 : numBookPages / 2;
	            pageString = ReaderActivity.getReaderEngine().getPageName(probingPage - 1);
	            if (!TextUtils.isEmpty(pageString)) {
	                try {
	                    pageString = pageString.trim();
	                    // If page 100 is named "90", the offset is 100 - 90 = 10, and physical
	                    // page minus offset gives the printed number on pages with the same shift.
	                    pageOffset = (probingPage - Integer.parseInt(pageString));
	                } catch (NumberFormatException e) {
	                    if (Constants.DBG) {
	                        Log.d(TAG, "getPageName", e);
	                    } else {
	                        Log.d(TAG, "getPageName: " + e.toString());
	                    }
	                }
	            }
	        }
	        return pageOffset;
	    }
		public static String getSideloadedPath(String sideLoadedPath) {
			// Only a prefix match counts, and replaceFirst changes just the first match.
			if (sideLoadedPath.startsWith("file:///mnt")) {
				sideLoadedPath = sideLoadedPath.replaceFirst("file:///mnt",
						"file://");
			}
			return sideLoadedPath;
		}
		
		/**
		 * Loads the slide-in animation from the application context each time, so every caller
		 * gets its own Animation instance.
		 */
		public static Animation getSlideIn() {
			return AnimationUtils.loadAnimation(
					ReaderApplication.getContext(), R.anim.anim_slide_down_in);		
		}
		
		public static Animation getSlideOut() {
			return AnimationUtils.loadAnimation(
					ReaderApplication.getContext(), R.anim.anim_slide_down_out);	
		}

		/**
		 * Gives callers the resource ID of the cancel button in the credentials layout so they do
		 * not need the library R class.
		 */
		public static int getUserCredentialsCancelButtonID() {
			return R.id.user_credentials_button_cancel;	
		}

		public static int getUserCredentialsUnlockButtonID() {
			return R.id.user_credentials_button_unlock;	
		}
		
		/**
		 * Starts the library screen with an action intent from the application context; failures,
		 * such as no activity for the action, are only logged when debugging.
		 */
		public static void goBackToLibrary() {
			try {
				Intent mAppLaunchIntent = new Intent("com.encore.intent.action.library");
		        // NEW_TASK is required because the application context is not an activity;
		        // CLEAR_TOP and BROUGHT_TO_FRONT bring back an existing library instance instead
		        // of stacking a new one.
		        mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		        mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        ReaderApplication.getContext().startActivity(mAppLaunchIntent);
			} catch (Exception e) {
				if (Constants.DBG) Log.v(TAG, e.getMessage());
			}
		}
		
		/**
		 * Writes diagnostics for a failed open at error level: the status, the book's product ID
		 * and file, the number of rows at the CC hash content URI, and whether the salt file
		 * exists.
		 */
		private static void printBookInfo(int status, Book book) {
			// A null cursor is logged as "null" for the count, and the cursor is closed only when
			// present.
			Cursor c = ReaderApplication.getContext().getContentResolver().query(com.bn.nook.core.Constants.CCHASH_EPUB_CONTENT_URI, null, null, null, null);
			Log.e(TAG, "printBookInfo: status = " + status);
			Log.e(TAG, "printBookInfo: Book info: ean = " + book.getProductID() + 
					", path = " + book.getFile() + 
					", CCHash count = " + (c != null ? c.getCount() : null) +
					", salt file existance? " + new File(NookApplication.getRMSDKSaltFilePath() + ".devicesalt").exists());
			if (c != null)
				c.close();
		}

		/**
		 * Shows the redownload error. When the user dismisses it, the book is removed from the
		 * device and a download is offered. The reader activity finishes either way.
		 */
		private static void showRedownloadDialog(final ReaderActivity activity,
				final Book book) {
			activity.dialogShowForError(activity.getResources().getString(
			        R.string.error_redownload_book),
			        new DialogInterface.OnDismissListener() {

			            @Override
			            public void onDismiss(DialogInterface dialog) {
			                // The product is rebuilt from the product ID; if the factory returns
			                // null, only the fetch broadcast is sent before the activity finishes.
			                ProductInterface p;
			                String ean = book.getProductID();
			                p = ReaderApplication.getCoreContext().getProductFactory().createProductFromEan(ean);
			                Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT").putExtra("com.lorvoro.lib.library.action.delete.product.ean", ean);

			                if (Constants.DBG)
			                    Log.d(TAG, "showRedownloadDialog: Removing book " + ean + " from device, p = " + p);
			                // The fetch broadcast is sent before the removal, whether or not a
			                // product was found.
			                activity.sendBroadcast(new Intent("com.bn.nook.intent.action.fetch.cchash"));
			                // Removal, the delete broadcast carrying the product ID, and the
			                // download prompt happen in that order.
			                if (p != null) {
			                    Products.removeFromDevice(activity, (Product)p);
			                    activity.sendBroadcast(intent);
			                    Products.triggerDownloadWithUserConfirm(activity, ean, (Product)p);
			                }
			                // Finishing here ends the reader even when no product could be built.
			                activity.finish();
			            }
			        });
		}
		
		/**
		 * Routes the status carried by ExceptionCannotOpenBook to a response: a redownload offer,
		 * a plain error dialog, a credentials prompt, a connection screen, a loan update, or
		 * activation. Statuses not listed here are ignored without any message.
		 */
		public static void handleBookOpenException(final ReaderActivity activity,
				final Book book, ExceptionCannotOpenBook e) {
			if (Constants.DBG)
				Log.e(TAG, "handleBookOpenException", e);

			// The status is read once and compared against fixed values; the cases below handle
			// each value.
			final int status = e.getStatus();
			switch (status) {
			// These two statuses log book details, then offer a redownload for store books;
			// sideloaded books only get the generic cannot-open error, since they cannot be
			// downloaded again.
			case -999:
			case 6:

				// Logging happens before any dialog so the diagnostics exist even if the activity
				// finishes from the dialog.
				printBookInfo(status, book);

				// Show Dialog to issue redownload
				if (book.getBookDNA() != BookDNA.SIDELOADED_BOOK) {
					showRedownloadDialog(activity, book);
				} else {
					activity.dialogShowForError(ReaderApplication.getContext().getResources()
							.getString(R.string.error_cannot_open_book));
				}
				break;

			// For these three statuses store books are offered a redownload. Sideloaded books with
			// -777 go to the credentials checker, and other sideloaded books get an error that
			// finishes the activity.
			case -777:
			case -666:
			case 5:
				printBookInfo(status, book);

				if (book.getBookDNA() != BookDNA.SIDELOADED_BOOK) {
					showRedownloadDialog(activity, book);
				} else if (status == -777) {
					// If a credential check was already pending, an unlock-failed notice is shown
					// first; its button resets the pending state. The credentials prompt is then
					// shown either way.
					if (activity.getCredChecker().waitingForAuth()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.error_open_book_title);
						builder.setMessage(R.string.error_unlock_failed);
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.getCredChecker().resetWaitingForAuth();
							}
						});
						builder.show();
					}
					// onShow runs for every sideloaded -777, whether or not the notice was built.
					activity.getCredChecker().onShow(status);
				} else {
					// Show AlertDialog that the book cannot be opened due to encrypted source.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.error_open_book_title);
					builder.setMessage(R.string.error_decrypted_cannot_be_opened);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
					builder.show();
				}

				break;
			// The log names this case OPEN_STATUS_LENDING_NOT_ON_RECORD. Without a connection the
			// connect screen opens and nothing else happens.
			case -444:
			    Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LENDING_NOT_ON_RECORD");
			    // break inside this if leaves the switch, so no attempt is counted while offline.
			    if (!SystemUtils.isConnected(activity)) {
			        CommonLaunchUtils.launchGetConnected(activity, "Reader");
			        break;	
			    }
			    boolean showError = false;
			    // Once the attempt limit is reached the counter is reset and the error shows,
			    // which lets the next open start over.
			    if (ReaderActivity.getAdeActivation().reachedMaxAttempts(1)) {
			            ReaderActivity.getAdeActivation().onReset();
			            showError = true;
			    } else {
			        // A failed loan update shows the error. A successful one counts an attempt
			        // with onError(1) and shows nothing, so repeated successful updates that still
			        // fail to open reach the limit.
			        boolean result = ReaderActivity.getAdeActivation().onLoanUpdate(activity, ReaderActivity.getNativeReaderApi().getLastErrorMessage());
			        showError = !result;
	                Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LENDING_NOT_ON_RECORD, showError = " + showError);
	                if (!showError)
	                	ReaderActivity.getAdeActivation().onError(1);
	            }
	            if (showError) 
	            	activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_lending_not_on_record));
				break;
			// An expired lending period only gets an error dialog; no retry is attempted.
			case -555:
				activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_lending_period_expired));
				break;
			// The log names this case OPEN_STATUS_LOAN_TOKEN_NOT_FOUND. It follows the same
			// connect check and attempt counter as -444, using counter 1.
			case -888:
			    Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LOAN_TOKEN_NOT_FOUND");
                if (!SystemUtils.isConnected(activity)) {
                    CommonLaunchUtils.launchGetConnected(activity, "Reader");
                    break;
                }
                // At the limit the error is shown and the counter reset, so the next open gets a
                // fresh set of attempts.
                if (ReaderActivity.getAdeActivation().reachedMaxAttempts(1)) {
                    activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_loan_token_update_failed));
                    ReaderActivity.getAdeActivation().onReset();
                } else {
                    // A failed loan update counts an attempt and shows the error. Success
                    // resets the count.
                    boolean result = ReaderActivity.getAdeActivation().onLoanUpdate(activity, ReaderActivity.getNativeReaderApi().getLastErrorMessage());
                    Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LOAN_TOKEN_NOT_FOUND, result = " + result);
                    if (!result) {
                        ReaderActivity.getAdeActivation().onError(1);
                        activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_loan_token_update_failed));   
                    } else {
                    	ReaderActivity.getAdeActivation().onReset();
                    }
                }
                break;
			// Activation status: without feature 22 the content is reported as unsupported.
			// Otherwise counter 0 tracks activation attempts, and below the limit an attempt is
			// counted and the activation UI is shown.
			case -222:
				// The feature check comes first, so the attempt counter is left untouched on
				// devices without the feature.
				if (!NookApplication.hasFeature(22)) {
					activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_content_not_supported));
				} else if (ReaderActivity.getAdeActivation().reachedMaxAttempts(0)) {
					activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_user_not_activated));
                    ReaderActivity.getAdeActivation().onReset();
                } else {
                	ReaderActivity.getAdeActivation().onError(0);
                	ReaderActivity.getAdeActivation().onShow();
				}
				break;
			case -333:
				activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_book_limited_to_single_device));
				break;
			// These statuses log diagnostics and show the generic cannot-open error with no
			// further action.
			case -10:
			case -1:	
				printBookInfo(status, book);
				activity.dialogShowForError(ReaderApplication.getContext().getResources().getString(R.string.error_cannot_open_book));
				break;
			default:
				break;
			}
		}
		/**
		 * Initializes RMSDK for the first time
		 */
	    public static void initRMSDKForFirstTime(int bgcolor, int textColor, int lineSpacing) {
	        if (Constants.DBG)
	            Log.d(TAG, "initRMSDKForFirstTime: bgcolor = " + bgcolor + ", textColor = " + textColor + ", lineSpacing = " + lineSpacing);
	        // The engine receives the background color, font color and line height in that order;
	        // the values are passed through without conversion.
	        ReaderActivity.getReaderEngine().setBackgroundColor(bgcolor);
	        ReaderActivity.getReaderEngine().setFontColor(textColor);
	        ReaderActivity.getReaderEngine().setLineHeight((lineSpacing));
	    }
	    /**
	     * Returns true when any bookmark's page number string equals the current page as text,
	     * ignoring case. Bookmarks with a null page number are skipped, and a null vector returns
	     * false.
	     */
	    public static boolean isCurrentPageBookmarked(Vector<UGCBookmark> bookmarks, int currentPageNumber) {
	    	// Holds the UGCTasks singleton lock, the same lock getBookmarksList takes, so the
	    	// vector is not walked while that method walks the same collection.
	    	synchronized (UGCTasks.getInstance()) {
	    	if (bookmarks != null) {
		        for (UGCBookmark bookmark : bookmarks) {
		            // Matching is by string, so a stored "07" does not match page 7.
		            if (bookmark.getPageNumber()!=null&&bookmark.getPageNumber().equalsIgnoreCase(String.valueOf(currentPageNumber))) {
		                return true;
		            }
		        }
	    	}
	        return false;
	    	}
	    }


	    public static boolean isEmailValid(final String email) {
	        boolean isValid = false;
	        // The last part must be letters only and directly follow the final dot.
	        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

	        CharSequence inputStr = email;
	        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(inputStr);
	        if (matcher.matches()) {
	            isValid = true;
	        }
	        return isValid;
	    }
	    
	    /**
	     * Hit test for a touch at (x, y) against the box from (x1, y1) to (x2, y2). Boxes smaller
	     * than a minimum size are grown around their centre, and the grown box is then clamped to
	     * the reading area.
	     */
	    public static boolean isInBox(float x, float y, double x1, double y1, double x2, double y2, double fontSize, int CURRENT_READING_WIDTH, int CURRENT_READING_HEIGHT, boolean isPDF) {
	    	// For a PDF an exact hit returns at once; a miss, and every non-PDF call, goes on to
	    	// the enlarged test.
	    	if (isPDF && x >= x1 && y >=y1 && x < x2 && y < y2) 	return true;

	        //Increase the size of the bounding box to make highlighting easier
	        double newx1 = x1;
	        double newy1 = y1;
	        double newx2 = x2;
	        double newy2 = y2;
	        // Width and height are measured before any change, so each axis is grown separately.
	        double wd = x2-x1;
	        double ht = y2-y1;

	        // The minimum size is 50, raised to fontSize / 72 * 169 when that is larger: 12 gives
	        // about 28, so 50 stays, and 24 gives about 56.
	        double reqdSize = 50;
	        // Only this derived value depends on the font size; the clamping below uses fixed edge
	        // bands.
	        double lineHeight = fontSize / 72 * 169;
	        if (lineHeight > reqdSize) reqdSize = lineHeight;
	        // A 100 by 20 box at y 200 to 220 with a minimum of 50 grows by 15 on each side
	        // vertically to 185 to 235, and its width stays as it is.
	        if (ht < reqdSize) {
	            newy1 = newy1 - ((reqdSize - ht)/2);
	            newy2 = newy2 + ((reqdSize - ht)/2);
	        }
	        if (wd < reqdSize) {
	            newx1 = newx1 - ((reqdSize - wd)/2);
	            newx2 = newx2 + ((reqdSize - wd)/2);
	        }
	        // A left edge within 60 of the origin snaps to 0, and a right edge within 60 of the
	        // reading width snaps to that width. Top and bottom are clamped to the area.
	        if (newx1 <= 60) newx1 = 0;
	        if (newy1 < 0)	newy1 = 0;
	        if (newx2 >= CURRENT_READING_WIDTH - 60)	newx2 = CURRENT_READING_WIDTH;
	        if ((newy2 > CURRENT_READING_HEIGHT))	newy2 = CURRENT_READING_HEIGHT;

	        // The right and bottom edges are exclusive, so a touch exactly on x2 or y2 misses.
	        if (x >= newx1 && y >=newy1 && x < newx2 && y < newy2)	return true;
	        else 	return false;
	    }
	    /**
	     * A product counts as shareable only when its ID is non-empty and every character is a
	     * digit.
	     */
	    public static boolean isShareable(String currentProductID) {
			if(!TextUtils.isEmpty(currentProductID) && TextUtils.isDigitsOnly(currentProductID)){
		        return true;
		    }
		    return false;
		}
	    /**
	     * Keeps at most five recently opened image files on disk, with their paths listed in a log
	     * file. The engine is asked to dump an image until the target file appears. A path that is
	     * already listed moves to the end, and a new path beyond the limit deletes the oldest
	     * file. The updated list is written back at the end.
	     */
	    public static void manageImageFiles(String filePath) {
			boolean needToOpenImage = true;
			int currentPosition = -1;
			List<String> oldFilePaths = null;
			int maxRetry = 6;
			// With no log file yet, the image is dumped if missing and the list starts with this
			// single path.
			if (!
					IOUtils.doesFileExist(ReaderCommonUIUtils.sImageLaunchLogFilePath)) {
				if (Constants.DBG) {
					Log.d(TAG,"dumping image file: "+filePath);
				}

				File f = new File(filePath);
				// Missing parent directories are created first so the engine has somewhere to
				// write the file.
				if (f!=null&&!f.exists()){
					File dir = f.getParentFile();
					if(dir!=null&&!dir.exists()){
						dir.mkdirs();						
					}

					// Up to six dump attempts run back to back, stopping as soon as the file
					// exists; the loop has no delay between attempts.
					for (int i = 0;i<maxRetry;i++){
						ReaderActivity.getReaderEngine().dumpImageFile();
						if (f!=null&&
								f.exists()) {
							break;
						}
						if (Constants.DBG) {
							Log.d(TAG,"image files: "+filePath+" not found trying again");
						}
					}
				}

				// The new list holds only the current path, so files dumped before the log existed
				// are no longer tracked.
				oldFilePaths = new ArrayList<String>();
				oldFilePaths.add(filePath);
			}
			else{

				// An IOException while reading or updating the list is logged only when debugging;
				// the write below still runs.
				try {
					// The file is read in order, oldest first, so index 0 is the first to be
					// dropped.
					oldFilePaths = IOUtils.readLines(ReaderCommonUIUtils.sImageLaunchLogFilePath);
					// Matching ignores case, and if a path is listed more than once, the last
					// match's position is kept.
					for (
							int i = 0; i < oldFilePaths.size(); i++) {
						if (oldFilePaths.get(i).equalsIgnoreCase(filePath)) {
							needToOpenImage = false;
							currentPosition = i;


						}
					}
					// With [a, b, c, d, e] listed and new path f, a is removed from the list and
					// deleted from disk, giving [b, c, d, e, f].
					if (needToOpenImage) {
						//add new file path and remove older files if there are more than5 size
						if (oldFilePaths.size() >= 5) {
							// The oldest path is taken before removal so its file can be deleted
							// after the list is updated.
							String oldMediaPath = oldFilePaths.get(0);
							oldFilePaths.remove(0);
							oldFilePaths.add(filePath);

							if (Constants.DBG) {
								Log.d(TAG,"deleting image files: "+oldMediaPath);
							}
							IOUtils.deleteFile(oldMediaPath);
						} else {
							oldFilePaths.add(filePath);

						}

						if (Constants.DBG) {
							Log.d(TAG,"dumping image files: "+filePath);
						}

						// Unlike the first branch, this one does not create parent directories
						// before dumping.
						File f = new File(filePath);
						if (f!=null&&!f.exists()) {
							for (int i = 0;i<maxRetry;i++){
								ReaderActivity.getReaderEngine().dumpImageFile();
								if (f!=null&&
										f.exists()) {
									break;
								}
								if (Constants.DBG) {
									Log.d(TAG,"image files: "+filePath+" not found trying again2");
								}
							}
						}
					}
					else {
						// Moving a known path to the end marks it as the most recent, so [a, b, c]
						// opening a gives [b, c, a] and nothing is deleted.
						oldFilePaths.remove(currentPosition);
						oldFilePaths.add(filePath);	
					}
				} catch (IOException e) {
					if (Constants.DBG)
						Log.d(TAG,e.getMessage());
				}
			}
			// The list file is rewritten on every call, including the first one, with write
			// failures only logged.
			try {

				IOUtils.writeToEbibList(ReaderCommonUIUtils.sImageLaunchLogFilePath,false, oldFilePaths);
			} catch (Exception e) {
				if(Constants.DBG)Log.d(TAG,e.getMessage());
			}
		}
		/**
		 * Removes the view from its parent on the activity's UI thread, because view hierarchy
		 * changes must happen there. A null view or one without a parent is left alone.
		 */
		public static void removeFromParent(Activity activity, final View v) {
		    	
		    	// The removal is posted, or run at once if already on the UI thread, so the view
		    	// may still be attached when this method returns.
		    	activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (v!=null) {
							ViewGroup vParent=(ViewGroup)v.getParent();
							if (vParent!=null){
								vParent.removeView(v);
							}
						}	
					}
				});		  
		    }
		/**
		 * Broadcasts a sync request with a book-closed reason, only for locker and sideloaded
		 * books; other book types send nothing.
		 */
		public static void sendIntentToSyncUserData(BookDNA bookDNA) {

			// The category extra is the fixed value -2, sent as given.
			if (bookDNA == BookDNA.LOCKER_BOOK || bookDNA == BookDNA.SIDELOADED_BOOK) {
				if (Constants.DBG) Log.d(TAG, "sendIntentToSyncUserData: sending ACTION_BN_DO_SYNC");
				Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
				intent.putExtra("com.bn.intent.extra.do.sync.category", -2);
				intent.putExtra("com.bn.intent.extra.do.sync.reason.bookclosed", true);
				ReaderApplication.getContext().sendBroadcast(intent);
			}
		}
		/**
		 * Opens the full-screen image viewer for the file at path, passing the start rectangle (x,
		 * y, width, height), which the viewer can use to animate from that spot.
		 */
		public static final void startFullScreenImageActivity(String path,
		    float x, float y, float from_width, float from_height) {
		    	if (Constants.DBG) Log.d(TAG, "startFullScreenImageActivity " + path);
		   
		        final Intent imageIntent = new Intent();
		        imageIntent.putExtra("current_video_filepath", path);
		        imageIntent.putExtra("x", x);
		        imageIntent.putExtra("y", y);
		        imageIntent.putExtra("from_width", from_width);
		        imageIntent.putExtra("from_height", from_height);
		        // An implicit action intent started from the application context, so NEW_TASK is
		        // required.
		        imageIntent.setAction("com.encore.intent.action.fullscreenimage");
		        imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ReaderApplication.getContext().startActivity(imageIntent);
		    }
			/**
			 * Formats an epoch-millisecond time as the system date followed by a space and the
			 * time, in 24-hour style when sIs24HourFormat is set. An input of 0 returns null.
			 */
			public static String getTimeStringFromDB(long lastupdated) {
				// Callers that pass 0 get null rather than an empty string; getLookupWordsList
				// avoids this by checking first.
				if (lastupdated == 0) {
					return null;
				}
				Calendar calendarNow = Calendar.getInstance();
				calendarNow.setTimeInMillis(lastupdated);
				String formattedDateTime = "";

				// Created here only when resetDateFormatter has not set one yet, using the
				// application context's date format.
				if (sDateFormatter == null) {
					sDateFormatter = android.text.format.DateFormat.getDateFormat(ReaderApplication.getContext());
				}

				String formattedTime;
				// The time style comes from the cached flag, not a fresh system read, so a changed
				// setting shows only after resetDateFormatter runs.
				if (sIs24HourFormat) {
					formattedTime = DateUtils.formatDateTime(ReaderApplication
							.getContext(), lastupdated,
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
				} else {
					formattedTime = DateUtils.formatDateTime(ReaderApplication
							.getContext(), lastupdated,
							DateUtils.FORMAT_SHOW_TIME);

				}
				// The Calendar carries the same millisecond value, so date and time describe the
				// same moment.
				String formattedDate = sDateFormatter.format(calendarNow.getTime());
				formattedDateTime = formattedDate + " " + formattedTime;
				
				return formattedDateTime;

			}
		    /**
		     * Reads the current system date format and 24-hour setting. If either differs from the
		     * cached values, it stores the new ones and asks UGCTasks to refresh annotations so
		     * their timestamps are reformatted.
		     */
		    public static void resetDateFormatter() {
		        DateFormat tempDateFormatter = android.text.format.DateFormat.getDateFormat(ReaderApplication.getContext());
		        boolean tempIs24HourFormat = android.text.format.DateFormat.is24HourFormat(ReaderApplication.getContext());

		        boolean changed = false;
		        // Only the 24-hour flag is compared here; the date format is compared in the
		        // condition below.
		        if (sIs24HourFormat != tempIs24HourFormat) {
		            changed = true;
		        }
		        if (changed) {
		            sIs24HourFormat = tempIs24HourFormat;
		        }
		        // When no formatter is cached yet and the flag is unchanged, nothing is replaced
		        // or refreshed, and getTimeStringFromDB creates the formatter later.
		        if (changed || (sDateFormatter != null && tempDateFormatter != null && !sDateFormatter.equals(tempDateFormatter))) {
		            sDateFormatter = tempDateFormatter;
		            UGCTasks.getInstance().refreshAnnotationsForDateFormatChange();
		        }
		    }
		    /**
		     * Uses the application context, so it can be called without an activity at hand.
		     */
		    public static boolean isStatusBarShown() {
		        return getShowStatusbarMode(ReaderApplication.getContext());
		    }

			/**
			 * Reads the status bar flag from the shared "_preferences" file; it is false when
			 * unset.
			 */
			public static boolean getShowStatusbarMode(Context ctx) {
				SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
				return pref.getBoolean("pref_show_statusbar", false);
			}


			/**
			 * Trims the text, appends "..." and also prepends "..." unless the first character is
			 * upper case, so "middle of text" becomes "...middle of text..." and "Start here"
			 * becomes "Start here...".
			 */
			public static String getStartEndEllipsize(String str) {
				str = str.trim() + "...";

				// The check runs after the append, so it always has at least one character to look
				// at.
				if (!Character.isUpperCase(str.charAt(0))) {
					str = "..." + str;
				}
				return str;
			}
			/**
			 * Passes the stored font weight key to the key-based overload.
			 */
			public static void setFontWeight(Resources res, UserPreferences preferences) {
		        setFontWeight(res,preferences.getFontWeight());
		    }

		    /**
		     * Finds the weight key in the font_weights string array and sends the value at the
		     * same position in font_weight_values to the engine, divided by 100. A key that is not
		     * found uses position 0.
		     */
		    public static void setFontWeight(Resources res, String weightKey) {
		        int fontWeightPos = 0;
		        int fontWeightValueList[] = res.getIntArray(R.array.font_weight_values);
		        String fontweightKeyList[] = res.getStringArray(R.array.font_weights);

		        // The two arrays are matched by position, so they must have the same order and
		        // length.
		        for (int i = 0; i < fontweightKeyList.length; i++) {
		            if (weightKey.equals(fontweightKeyList[i])) {
		                fontWeightPos = i;
		                break;
		            }
		        }
		        // A stored value of 150 reaches the engine as 1.5.
		        ReaderActivity.getReaderEngine().setFontWeight((double)fontWeightValueList[fontWeightPos] / 100);
		    }
		    /**
		     * Uses the margin size saved in the activity's user preferences.
		     */
		    public static void setNativeMargins(ReaderActivity activity) {
				setNativeMargins(activity,activity.getUserPreferences().getMarginSize());

		        
		       
		    }
		    /**
		     * Sizes 1 to 3 take margins from the table, with two of the four values scaled in
		     * single-column landscape. Any other size uses the periodical or regular default and
		     * records the size as the periodical margin setting. The chosen size is saved in both
		     * cases.
		     */
		    public static void setNativeMargins(ReaderActivity activity, int ms) {
		    	
			       if (Constants.DBG) Log.d(TAG,"setNativeMargins: " + ms);
			       float margins[] = null;
			       final UserPreferences preferences = activity.getUserPreferences();
			       int productType = Book.getInstance().getProductType();
			        // Any value outside 1 to 3, including 0 and negatives, goes to the default
			        // branch.
			        switch (ms) {
			            case 1:
			            case 2:
			            case 3:
			                margins = ReaderCommonUIUtils.getMargins(ms);
			                // The scale applies only in landscape when two-page mode is off, so
			                // two-page landscape keeps the table values.
			                if (activity.isLandscape() && !activity.is2pageModeOn()) {
			                    // one column in landscape: scale the side margins
			                    TypedValue tv = new TypedValue();
			                    ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_one_column_scale_factor, tv, true);
			                    Log.i(TAG, "one column in landscape, adjust side margin: " + tv.getFloat());
			                    // Entries 1 and 3 of the array are multiplied by the dimen's float
			                    // factor; entries 0 and 2 stay as in the table.
			                    margins[1] *= tv.getFloat();
			                    margins[3] *= tv.getFloat();
			                }

			                break;
			            default:
			                // Product types 2 and 3 are treated as periodicals, per the comment
			                // below, and use the periodical default size.
			                if (productType == 3 || productType == 2) {
			                    //if current book is periodical then margine size set with default periodical
			                    // margin size value.
			                    margins = ReaderCommonUIUtils.getMargins(ReaderCommonUIUtils.getPeriodicalDefaultMarginSize());
			                } else {
			                    margins = ReaderCommonUIUtils.getMargins(ReaderCommonUIUtils.getDefaultMarginSize());
			                }
			                // Only the default branch records ms as the periodical margin size.
			                preferences.setCurrentPeriodicalMarginSize(ms);
			                break;
			        }
			  
			       // The engine takes the four values in array order; the array must have four
			       // entries.
			       ReaderActivity.getReaderEngine().setMargins(margins[0], margins[1], margins[2], margins[3]);
			        preferences.setMarginSize(ms);
			    }
		    public static void setJustification(String alignment) {
		        ReaderActivity.getReaderEngine().setJustified(alignment);
		    }
		    /**
		     * Opening the private file with MODE_PRIVATE truncates it to zero bytes, which
		     * discards any saved annotation. Failures are only logged.
		     */
		    public static void clearUnsavedAnnotation(Activity context) {
		    	try{
			    	// The stream is closed at once because only the truncation is needed.
			    	final FileOutputStream fos = context.openFileOutput("unsavednote", Context.MODE_PRIVATE);
			    	fos.close();
		    	} catch (Exception ex) {
		    		Log.w(TAG, "clearUnsavedAnnotation exception: " +ex); 
		    		
		    	}
		    	
		    }
		    /**
		     * Saves an annotation being edited to the private "unsavednote" file. The layout is
		     * the current book's product ID bytes followed by the annotation's marshalled Parcel,
		     * and readUnsavedAnnotation expects exactly that. Any failure is only logged.
		     */
		    public static void writeUnsavedAnnotation(Activity context, UGCAnnotation an) {
		    	try{
			    	final FileOutputStream fos = context.openFileOutput("unsavednote", Context.MODE_PRIVATE);
			    	
			    	// The Parcel is recycled in finally so it goes back to the pool even if
			    	// writing the annotation fails.
			    	final Parcel p = Parcel.obtain();
			    	final byte[] data;
			    	try {
			    		an.writeToParcel(p, 0);
			    		data = p.marshall();
			    	} finally {
			    		p.recycle();
			    	}
			    	// The product ID comes first so a later read for another book can reject the
			    	// file without unmarshalling it.
			    	fos.write(Book.getInstance().getProductID().getBytes());
			    	fos.write(data);
			    	fos.flush();
			    	fos.close();
			        
		    	} catch (Exception ex) {
		    		Log.w(TAG, "writeUnsavedAnnotation exception: " +ex); 
		    		
		    	}

		    }

		    /**
		     * Reads the file written by writeUnsavedAnnotation. If the leading bytes match the
		     * current book's product ID, the rest is unmarshalled into a UGCAnnotation. A
		     * different ID returns null, and so does any failure, such as a missing file.
		     */
		    public static UGCAnnotation readUnsavedAnnotation(Activity context) {
		    	UGCAnnotation an = null;
		    	final Parcel parcel = Parcel.obtain();
		    	try{
			    	final FileInputStream fis= context.openFileInput("unsavednote");
			    	
			    	
			    	// The buffer is sized to the whole file, and only the part after the ID is
			    	// filled and used.
			    	byte array[] = new byte[(int) fis.getChannel().size()];
			    	byte arrayEan[] = new byte[Book.getInstance().getProductID().length()];
			    	// The prefix length is the ID's character count, which matches the written
			    	// bytes when every character encodes as one byte.
			    	fis.read(arrayEan, 0, Book.getInstance().getProductID().length());
			    	
			    	String ean = new String(arrayEan);
			    	// A file saved for another book is left in place and simply not used.
			    	if(!Book.getInstance().getProductID().equals(ean)) {
			    		fis.close();
			    		return null;
			    	}
			    	// With a 13-byte ID and a 113-byte file, 100 bytes of Parcel data are read
			    	// into the start of the buffer.
			    	fis.read(array, 0, array.length - arrayEan.length);
			    	
			        fis.close();

			        // Data position is reset to 0 after unmarshalling so CREATOR reads from the
			        // first field.
			        parcel.unmarshall(array, 0, array.length - arrayEan.length);
			        parcel.setDataPosition(0);

			        an = UGCAnnotation.CREATOR.createFromParcel(parcel );
		    	} catch (Exception ex) {
		    		Log.w(TAG, "readUnsavedAnnotation exception: " +ex); 
		    		
		    	} finally {
		    		parcel.recycle();
		    	}
		    	return an;
		 	

		    }
		    	/**
		    	 * Opens AddEditNoteActivity for an annotation with a flag extra telling whether
		    	 * the note is new or existing, plus the book's product ID, its DNA value and the
		    	 * annotation converted by ReaderHelper.toNoteScreen. A null annotation only logs a
		    	 * warning.
		    	 */
		    	public static void showEditNoteActivity(Context context, String currentBookEan, int currentBookDNA, UGCAnnotation an) {
		            if (an == null) {
		                Log.w(TAG, "showEditNoteActivity: null UGCAnnotation!");
		                return;
		            }
		    		
		    		Intent noteIntent = new Intent(context, AddEditNoteActivity.class);
		    		if (Constants.DBG) Log.d(TAG, "showEditNoteActivity: " + an);
		    		// Only the key carries meaning: an empty or null note sends the new-note key,
		    		// and any other note sends the view-note key, each with an empty value.
		    		noteIntent.putExtra(TextUtils.isEmpty(an.getNote()) ? "extra_new_note" : "extra_view_note", "");
		    		// The extras are chained on the same intent before it is started.
		    		noteIntent.putExtra("ean", currentBookEan)
		    		.putExtra("extra_bookdna", currentBookDNA)
		    		.putExtra("extra_ugc_annotation", ReaderHelper.toNoteScreen(an));
		    		context.startActivity(noteIntent);
		    		
		    	}
		    		/**
		    		 * Builds and shows a non-cancelable dialog to add or edit the note of an
		    		 * annotation. A second dialog confirms removal. Results go to the callback,
		    		 * and the shown dialog is returned, or null when the annotation is null.
		    		 */
		    		public static AlertDialog showEditNotePopup(final Activity activity,
		    		        final UGCAnnotation an, final EditNoteCallback callback) {
		    		    if (an == null) {
		    		        Log.w(TAG, "showAddNotePopup: null UGCAnnotation!");
		    		        return null;
		    		    }
		    		    if (Constants.DBG) Log.d(TAG, "showAddNotePopup: " + an);
		    		    // The layout is inflated without a parent because the dialog supplies its
		    		    // own.
		    		    final LinearLayout noteFragment = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.add_note_dialog_layout, null);
		    		        final AlertDialog editnotePopup= new com.lorvoro.app.AlertDialog.Builder(activity)
		    		        .setView(noteFragment)
		    		        .setCancelable(false).create();;

		    		        // Created for every annotation but filled and shown only when the
		    		        // annotation already has a note.
		    		        final AlertDialog removePopup = new com.lorvoro.app.AlertDialog.Builder(activity).create();
		    		        final TextView noteTitle = (TextView) noteFragment.findViewById(R.id.add_note_title);
		    		        final TextView countText = (TextView) noteFragment.findViewById(R.id.add_note_char_count);
		    		        final EditText noteText = (EditText) noteFragment.findViewById(R.id.add_note_edit_text);
		    		        final int noteMaxLength = activity.getResources().getInteger( R.integer.note_max_length);
		    		        // hasNote checks the note text, while an.hasNote() is the stored flag;
		    		        // the edit title and delete option need both.
		    		        boolean hasNote = (an.getNote() != null && !an.getNote().isEmpty());

		    		        noteFragment.findViewById(R.id.add_note_root_layout).setTag(an);

		    		        String bkgColorHex;
		    		        // A missing color or one not eight characters long uses the default
		    		        // highlight color "#A6E0A4".
		    		        if (TextUtils.isEmpty(an.getColor()) || (! TextUtils.isEmpty(an.getColor()) && an.getColor().length() != 8)) {
		    		            // old highlight can be null
		    		            bkgColorHex = "#" + "0xA6E0A4".substring(2);
		    		        } else {
		    		            // A value like "0xFFAA00" loses its first two characters and
		    		            // becomes "#FFAA00"; a value starting with "#" is used as given.
		    		            if (an.getColor().startsWith("#"))
		    		                bkgColorHex = an.getColor();
		    		            else
		    		                bkgColorHex = "#" + an.getColor().substring(2); // remove "0x"
		    		        }

		    		        // If either the text or the flag says there is no note, the dialog is
		    		        // titled for adding and no remove dialog is prepared.
		    		        if (!hasNote || !an.hasNote()) {
		    		            editnotePopup.setTitle(R.string.note_dialog_header_lable_addnote);
		    		        } else {
		    		            editnotePopup.setTitle(R.string.note_dialog_header_lable_editnote);
		    		            removePopup.setTitle(R.string.remove_note_popup_title);
		    		            removePopup.setMessage(activity.getString(R.string.remove_note_popup_confirmation_text));
		    		            // Cancel in the remove dialog returns to the editor by showing it
		    		            // again.
		    		            removePopup.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_label),
		    		                    new DialogInterface.OnClickListener() {
		    		                public void onClick(DialogInterface dialog, int which) {
		    		                    dialog.dismiss();
		    		                    editnotePopup.show();
		    		                }
		    		            });
		    		            // Confirming removal reports onRemove, then closes the
		    		            // confirmation; the editor was already dismissed by its Delete
		    		            // button.
		    		            removePopup.setButton(
		    		            		AlertDialog.BUTTON_POSITIVE, 
		    		                    activity.getString(R.string.note_dialog_delete_lable), 
		    		                    new DialogInterface.OnClickListener() {
		    		                public void onClick(DialogInterface dialog, int which) {
		    		                    callback.onRemove(an);
		    		                    dialog.dismiss();
		    		                }
		    		            });
		    		        }

		    		        //cancel button at addnewnote and editNote dialogs
		    		        editnotePopup.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(
		    		                R.string.cancel_label),
		    		                new DialogInterface.OnClickListener() {
		    		                    // Cancel hides the keyboard first, while the edit field
		    		                    // still has a window token, then reports onCancel and
		    		                    // dismisses the dialog.
		    		                    public void onClick(DialogInterface dialog,
		    		                            int which) {

		    		                        final InputMethodManager imm = (InputMethodManager) activity
		    		                                .getSystemService(Context.INPUT_METHOD_SERVICE);
		    		                        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
		    		                        callback.onCancel(an);
		    		                        dialog.dismiss();
		    		                    }
		    		                }
		    		        );
		    		        // addnewnote dialog save button editNoteDialog save button
		    		        editnotePopup.setButton(AlertDialog.BUTTON_POSITIVE,
		    		                activity.getResources().getString(R.string.btn_save),
		    		                new DialogInterface.OnClickListener() {
		    		                    // Save stores the typed text in the annotation, sets the
		    		                    // has-note flag from whether the text is empty, reports
		    		                    // onSave and dismisses the dialog.
		    		                    public void onClick(final DialogInterface dialog,
		    		                            int which) {

		    		                        final String noteContent = noteText.getText().toString();
		    		                        final InputMethodManager imm = (InputMethodManager) activity
		    		                                .getSystemService(Context.INPUT_METHOD_SERVICE);
		    		                        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);

		    		                        // The flag is set before the text, so the callback
		    		                        // sees both fields updated.
		    		                        an.setHasNote(!TextUtils.isEmpty(noteContent));
		    		                        an.setNote(noteContent);
		    		                        callback.onSave(an);
		    		                        dialog.dismiss();
		    		                    }
		    		                });
		    		        // Each dismissal of the editor calls onDismiss, including the one
		    		        // before the remove dialog appears.
		    		        editnotePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    		            @Override
		    		            public void onDismiss(DialogInterface dialog) {
		    		                callback.onDismiss(an);
		    		            }
		    		        });

		    		        //show delete button if note has already existed
		    		        if (hasNote && an.hasNote()) {
		    		            //delete button at EditNoteDialog
		    		            editnotePopup.setButton(AlertDialog.BUTTON_NEUTRAL,
		    		                    activity.getString(R.string.note_dialog_delete_lable), new DialogInterface.OnClickListener() {
		    		                        public void onClick(DialogInterface dialog, int which) {
		    		                            final InputMethodManager imm = (InputMethodManager) activity
		    		                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
		    		                            imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
		    		                            dialog.dismiss();
		    		                            removePopup.show();
		    		                        }
		    		                    });
		    		        }
		    		        noteTitle.setText(an.getHighlightText());
		    		        noteTitle.setBackgroundColor(Color.parseColor(bkgColorHex));

		    		        // initially as the dialog pops up, set the character limit to max allowed
		    		        countText.setText(String.valueOf(noteMaxLength));
		    		        // Watches the edit field to show how many characters remain, to enable
		    		        // Save only while there is text, and to copy non-empty text into the
		    		        // annotation as it changes.
		    		        noteText.addTextChangedListener(new TextWatcher() {
		    		            public void afterTextChanged(Editable s) {
		    		            }
		    		            public void beforeTextChanged(CharSequence s, int start, int count,
		    		                    int after) {
		    		            }

		    		            // With a limit of 500 and 120 characters typed, the counter shows
		    		            // 380.
		    		            public void onTextChanged(CharSequence s, int start, int before,
		    		                    int count) {
		    		                Button positiveButton = editnotePopup
		    		                        .getButton(AlertDialog.BUTTON_POSITIVE);

		    		                // s already holds the text after the change, so its length is
		    		                // the new total.
		    		                int inputLength = s.length();
		    		                int validLength = noteMaxLength - inputLength;
		    		                countText.setText(String.valueOf(validLength));
		    		                // Clearing the field disables Save but leaves the last
		    		                // non-empty text in the annotation, because only non-empty
		    		                // text is copied.
		    		                if (inputLength > 0) {
		    		                    if (!positiveButton.isEnabled()) positiveButton.setEnabled(true);
		    		                    // always write the annotation content
		    		    				an.setNote(noteText.getText().toString());
		    		                } else {
		    		                    if (positiveButton.isEnabled()) positiveButton.setEnabled(false);
		    		                }
		    		            }
		    		        });

		    		        // The dialog must be shown first because its buttons are created only
		    		        // then; getButton would return null before this call.
		    		        editnotePopup.show();
		    		        // the save button must be disabled by default
		    		        editnotePopup.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    		        // Filling in an existing note fires the watcher, which enables Save
		    		        // again and updates the counter. The explicit count set below gives
		    		        // the same number.
		    		        if (hasNote) {
		    		            noteText.setText(an.getNote());
		    		            
		    		            // The cursor goes to the end of the existing note so typing
		    		            // continues it.
		    		            noteText.setSelection(an.getNote().length());
		    		            countText.setText(String.valueOf(noteMaxLength - an.getNote().length()));
		    		        }
		    		    

		    		return editnotePopup;
		    	}
		    		/**
		    		 * Creates a note marker for an annotation, placed at the first bounding box
		    		 * the engine reports for the annotation's range. It returns null when the
		    		 * engine has no boxes, such as when the text is not on screen.
		    		 */
		    		public static Note getNoteIcon(ReaderActivity activity, UGCAnnotation an) {
		    	        if (Constants.DBG) Log.d(TAG, "getNoteIcon: " + an);
		    	        // The array holds coordinates in groups starting with x then y; only the
		    	        // first two values are used.
		    	        double[] boxes = ReaderActivity.getReaderEngine().getBoundingBoxes(an.getStartLocation(), an.getEndLocation());
		    	        if (boxes == null) {
		    	            return null;
		    	        }
		    	        // The y position is truncated to an int before the marker offset is set.
		    	        int yPos = (int)boxes[1];
		    	        final Note img = new Note(activity);
		    	        if (Constants.DBG)
		    	            Log.d(TAG, "getNoteIcon: index = " + an.getIndex() + ", position = (" + boxes[0] + ", " + boxes[1] + ")");
		    	        img.setPadding(0, 0, 0, 0);
		    	        img.setImageResource(R.drawable.note_icon_nav);
		    	        img.setId(an.getIndex());
		    	        img.setAnnotation(an);
		    	        img.measure(0, 0);
		    	        img.setXOffset((int) boxes[0]);
		    	        // In two-page landscape the engine's x is relative to one page, so markers
		    	        // on the right-hand page are moved by half the viewport width.
		    	        if (ReaderActivity.getReaderEngine().getIsInLandscape2P()) {
		    	            // The page number is the engine's position for the annotation's start
		    	            // location, truncated to an int.
		    	            int pageNumber = (int) ReaderActivity.getReaderEngine().getPagePosition(an.getStartLocation());
		    	            // (page - 1) % 2 is non-zero for even pages, so page 4 goes right and
		    	            // page 3 stays left.
		    	            if (((pageNumber - 1) % 2) != 0) {
		    	                // right page
		    	                img.setXOffset(img.getXOffset() + activity.getViewportWidth() / 2);
		    	            } 
		    	        }
		    	        // The marker sits 15 units above the top of the first box.
		    	        img.setYOffset(yPos - 15);
		    	        return img;
		    	    }

		    		


	
	 


}
