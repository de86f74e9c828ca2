/*
 * Supplies the reader screen with shared helpers, held in one lazily created instance. It turns
 * the annotations, dictionary lookups and bookmarks held by UGCTasks into list-item data, and
 * reads and writes reader preferences such as two-page mode, navigation mode, orientation and
 * margins. It draws the book title onto page bitmaps and maps book-open failure statuses to
 * dialogs, redownloads or activation prompts. It also animates and toggles the bookmark ribbon,
 * shows the add/edit note dialog and debounces action bar show/hide through a Handler. Most
 * methods reach the current activity and the native reader engine through ReaderApplication's
 * static accessors. The instance keeps a cached title bitmap, a date formatter, an animator and
 * visibility flags between calls.
 */
package com.bn.nook.reader.lib.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.model.preferences.Preferences;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.cnp.model.CNPBookmarksItemData;
import com.bn.nook.reader.lib.cnp.model.CNPLookupWordsItemData;
import com.bn.nook.reader.lib.cnp.model.CNPNotesItemData;
import com.bn.nook.reader.lib.credchecker.CredChecker;
import com.bn.nook.reader.lib.exceptions.ExceptionCannotOpenBook;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.bn.nook.reader.lib.ugc.UGCBookmark;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.reader.lib.ui.highlight.AddEditNoteActivity;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.ReaderUtils;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.styleutils.NookStyle;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is shared through getInstance; its fields hold UI state that outlives single calls,
 * so callers should not construct it directly.
 */
@SuppressWarnings("deprecation")
public class Helper {
	/**
	 * Lazily created by getInstance and cleared by destroy; the field is read and written without
	 * any locking.
	 */
	private static Helper sInstance = null;
	
	/**
	 * A single animator, reused for every bookmark slide so that only one slide runs at a time;
	 * its target values are reset before each start.
	 */
	private ValueAnimator mSlideValueAnimator = ValueAnimator.ofInt();
	/**
	 * True from animation start to end or cancel; while set, setBookmarkEmpty and
	 * setBookmarkSelected leave the icon unchanged.
	 */
	private boolean boormarkIsAnimating = false;
	/**
	 * Refetched from the factory on each animation request; the update listener moves this view,
	 * while the start listener moves the view passed by the caller.
	 */
	private ImageView mBookmarkImage;
	/**
	 * Cached title strip, reused while its size matches the current curl width and top margin;
	 * freed by clearTitleBitmap or when rebuilt at a new size.
	 */
	private Bitmap mTitleBitmap;
	/**
	 * Created on first use in getTimeStringFromDB and replaced by resetDateFormatter when the
	 * system date format changes.
	 */
	private DateFormat mDateFormatter;
	/**
	 * Starts false, so times use the 12-hour form until resetDateFormatter reads the system
	 * setting.
	 */
	private boolean mIs24HourFormat;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that first calls getInstance, and its messages run on that thread.
	 */
	private ActionBarHandler mActionBarHandler = new ActionBarHandler();
	
	private static int sCount = 0;
	/**
	 * Last value passed to onSystemUiVisibilityChanged.
	 */
	private int mSysUiVisibility = 0;// CHECKSTYLE IGNORE THIS LINE
	
	/**
	 * Drops only the static reference; the next getInstance builds a new instance with an empty
	 * title cache, a new animator and a new handler.
	 */
	public void destroy() {
		sInstance = null;
	}

	/**
	 * Creates the instance on the first call and returns the same one after that until destroy is
	 * called.
	 */
	public static Helper getInstance() {
		// TODO: Hold lock on static context to avoid multi-threading
		if (sInstance == null) {
			sInstance = new Helper(); // NOPMD
		}
		return sInstance;
	}
	
	/**
	 * Composites the title strip onto a landscape page bitmap, in place.
	 */
	public void addTitleBitmapForLandscape(int pageIndex, BitWrapper bw){
		// Taken together, the condition holds only for odd page indexes in landscape when bw is
		// null or its screen does not start a chapter. For example, index 3 on a non-chapter page
		// gets the title, while index 2 never does.
		if (((pageIndex % 2 == 0) ||
				(bw == null) ||
				!Book.getInstance().isChapterStartPage(bw.getScreenStart()))
				&& pageIndex % 2 != 0
				&& ReaderApplication.getActivity().isLandscape()) {
			Bitmap b = Helper.getInstance().getTitleBitmap();
			if (b != null) {
				// The page bitmap must exist and not be recycled, because getCompositeBitmap draws
				// into it directly; the same bitmap object is then set back on bw.
				if (bw != null && bw.getBitmap() != null && !bw.getBitmap().isRecycled()) {
					b = Helper.getInstance().getCompositeBitmap(bw.getBitmap(), b, 0, 0);
					bw.setBitmap(b);
				}
			}
		}
	}
	
	/**
	 * Portrait counterpart: adds the title to any page that does not start a chapter, but only
	 * when the activity is not using a two-up layout.
	 */
	public void addTitleBitmapForPortrait(BitWrapper bw){
		if ((bw == null || !Book.getInstance().isChapterStartPage(bw.getScreenStart())) 
				&& !ReaderApplication.getActivity().use2Up()) {
			Bitmap b = Helper.getInstance().getTitleBitmap();
			if (b != null) {
				if (bw != null && bw.getBitmap() != null && !bw.getBitmap().isRecycled()) {
					b = Helper.getInstance().getCompositeBitmap(bw.getBitmap(), b, 0, 0);
					bw.setBitmap(b);
				}
			}
		}
	}

	/**
	 * Frees the cached title bitmap's pixels at once; the next getTitleBitmap call builds a new
	 * one.
	 */
	public void clearTitleBitmap() {
		if (mTitleBitmap != null) {
			mTitleBitmap.recycle();
			mTitleBitmap = null;
		}
	}

	public int getAdeFulfillmentOKButtonID() {
		return R.id.ade_fulfillment_button_ok;
	}

	/**
	 * Builds one notes row per annotation held by the UGCTasks singleton, with the note and
	 * highlight text turned to empty strings when null. An annotation list that is null or empty
	 * yields an empty result.
	 */
	public ArrayList<CNPNotesItemData> getAnnotationsList(UGCTasks uGCTasks) {
		int index = 0;
		ArrayList<CNPNotesItemData> notesListItemContent = new ArrayList<CNPNotesItemData>();
		if (UGCTasks.getInstance().getAnnotations() != null) {
			if (UGCTasks.getInstance().getAnnotations().size() != 0) {
				for (UGCAnnotation an : UGCTasks.getInstance().getAnnotations()) {
					String noteContent;
					String nc = an.getNote();
					if (nc == null) {
						noteContent = "";
					} else {
						noteContent = nc;
					}
					String highlightContent;
					String hc = an.getHighlightText();
					if (hc == null) {
						highlightContent = "";
					} else {
						highlightContent = hc;
					}
					String pageNumber = ""; //$NON-NLS-1$
					try {
						// For PDFs the stored page number is 1-based while getPageName takes a
						// 0-based index, hence the minus one. A number that does not parse, or any
						// engine error, leaves the page label empty and the row is still added.
						if (Book.getInstance().isPDF()) {
							pageNumber =
									ReaderApplication.getReaderEngineInterface().getPageName(
											Integer.parseInt(an.getPageNumber()) - 1);
						} else {
							pageNumber = an.getPageNumber();
						}
					} catch (Exception e) {
						// ignored
					}

					// A null timestamp becomes an empty string; other timestamps are trimmed.
					notesListItemContent.add(new CNPNotesItemData(pageNumber,
							an.getTimestampString() == null ? "" : an.getTimestampString().trim(),
							highlightContent, noteContent, an.getColor()));
				}
			} else {
				notesListItemContent.removeAll(UGCTasks.getInstance().getAnnotations());
			}
		}
		return notesListItemContent;
	}

	/**
	 * Gets a list of dictionary lookups
	 *
	 * @return a list of {@link CNPLookupWordsItemData}
	 */
	public ArrayList<CNPLookupWordsItemData> getLookupWordsList() {

		// Builds one row per dictionary lookup, numbering rows from 0 in list order. A null lookup
		// list gives an empty result.
		final ArrayList<CNPLookupWordsItemData> lookupWordsListItemContent =
			new ArrayList<CNPLookupWordsItemData>();
		if (UGCTasks.getInstance().getLookupWords() != null) {
			int index = 0;
			if (UGCTasks.getInstance().getLookupWords().size() > 0) {
				for (final DictionaryLookup lookup : UGCTasks.getInstance().getLookupWords()) {
					final String wordContext = lookup.getWordContext();

					// time could be unset for historical data
					final String timestamp;
					// Lookups with a time of zero or less get an empty timestamp rather than the
					// null that getTimeStringFromDB would return for zero.
					if (lookup.getTime() > 0) {
						timestamp = getTimeStringFromDB(lookup.getTime());
					} else {
						timestamp = "";
					}

					// The word context can be very long; trim it before adding it to the list.
					String highlightContent = (wordContext == null ? "" : wordContext);
					// An 800-character context is cut to 500 and then gets "...", for 503
					// characters. Any non-empty context gets the suffix, even if it was not cut,
					// while an empty one stays empty.
					if (highlightContent.length() > 500) {
						highlightContent = highlightContent.substring(0, 500);
					}
					if (highlightContent.length() > 0) {
						highlightContent += "...";
					}

					String pageNumber = ""; //$NON-NLS-1$
					// Lookup page numbers are ints; for PDFs they are 1-based and mapped to the
					// engine's page label, otherwise they are shown as decimal text.
					if (Book.getInstance().isPDF()) {
						pageNumber =
								ReaderApplication.getReaderEngineInterface().getPageName(
										lookup.getPageNumber() - 1);
					} else {
						pageNumber = Integer.toString(lookup.getPageNumber());
					}

					lookupWordsListItemContent.add(new CNPLookupWordsItemData(//
							index++,//
							lookup.getTerm(),//
							pageNumber,//
							timestamp,//
							highlightContent//
							));
				}
			} else {
				lookupWordsListItemContent.clear();
			}
		}
		return lookupWordsListItemContent;
	}

	/**
	 * Synchronized on the instance, and reads bookmarks from the UGCTasks it is given. It returns
	 * null when that instance has no bookmark list, and an empty list when the list is empty.
	 */
	public synchronized ArrayList<CNPBookmarksItemData> getBookmarksList(UGCTasks uGCTasks) {
		int index = 0;
		ArrayList<CNPBookmarksItemData> bookmarksListItemContent = new ArrayList<CNPBookmarksItemData>();
		if (uGCTasks.getBookmarks() != null) {
			if (uGCTasks.getBookmarks().size() != 0) {
				for (UGCBookmark b : uGCTasks.getBookmarks()) {
					String bookmarkContent = b.getSnippet();
					if (bookmarkContent == null) {
						bookmarkContent = "";
					} else {
						// Collapses runs of two or more whitespace characters that sit between
						// word characters. For example, "end   of" becomes "end of", but "end.
						// Next" keeps both spaces because "." is not a word character.
						bookmarkContent = bookmarkContent.trim().replaceAll("\\b\\s{2,}\\b", " ");//$NON-NLS-1$//$NON-NLS-2$
					}
					bookmarkContent = bookmarkContent.trim();
					// Snippets longer than five characters get "..." appended; shorter ones are
					// shown as they are.
					if (bookmarkContent.length() > 5) {
						bookmarkContent += "..."; //$NON-NLS-1$
					}
					int pg = -1;
					String pageNumber = null;
					try {
						pg = Integer.parseInt(b.getPageNumber());
						if (Book.getInstance().isPDF()) {
							pageNumber =
									ReaderApplication.getReaderEngineInterface().getPageName(
											Integer.parseInt(b.getPageNumber()) - 1);
						} else {
							pageNumber = b.getPageNumber();
						}
					} catch (NumberFormatException e) {
						// ignored
					}

					// Bookmarks whose page number does not parse keep pg at -1 and are skipped, as
					// are pages of zero or below; index only advances for added rows, so row
					// numbers stay contiguous.
					if (pg > 0) {
						bookmarksListItemContent.add(new CNPBookmarksItemData(index++, pageNumber,
								bookmarkContent, b.getTimestampString()));
					}
				}
			} else {
				bookmarksListItemContent.removeAll(uGCTasks.getBookmarks());
			}
		} else {
			// Callers must handle a null result here, unlike the notes and lookup lists.
			bookmarksListItemContent = null;
		}
		return bookmarksListItemContent;
	}

	/**
	 * Takes the engine's text for the visible screen range, collapses inner whitespace runs and
	 * keeps at most the first 100 characters. A null text gives an empty snippet.
	 */
	public String getBookmarkSnippet() {
		String snippet = ReaderApplication.getReaderEngineInterface().getText(
				ReaderApplication.getReaderEngineInterface().getScreenStart(),
				ReaderApplication.getReaderEngineInterface().getScreenEnd());
		if (snippet != null) {
			snippet = snippet.replaceAll("\\b\\s{2,}\\b", " "); //$NON-NLS-1$ //$NON-NLS-2$
			// The cut is made before trimming, so a snippet whose 100th character is a space can
			// end up shorter than 100.
			if (snippet.length() > 100) //$NON-NLS-1$
			{
				snippet = snippet.substring(0, 100).trim(); //$NON-NLS-1$
			}
		} else {
			snippet = ""; //$NON-NLS-1$
		}
		return snippet;
	}

	/**
	 * Draws bmp2 onto bmp1 at (x, y) and returns bmp1 itself, not a copy. Canvas requires bmp1 to
	 * be mutable. A null or recycled bmp2 leaves bmp1 unchanged, and a null bmp1 is returned as
	 * null.
	 */
	public Bitmap getCompositeBitmap(Bitmap bmp1, Bitmap bmp2, int x, int y) {
		if (bmp1 != null) {
			Canvas canvas = new Canvas(bmp1);
			if (bmp2 != null && !bmp2.isRecycled()) {
				canvas.drawBitmap(bmp2, x, y, null);
			}
		}
		return bmp1;
	}

	/**
	 * Passes the user credentials to the engine and returns its hash, or null when no credentials
	 * were usable or the engine reported a non-zero status.
	 */
	public String getDrmHashFromUserCreds(boolean isPDF, boolean isEncrypted, String userName,
			String creditCardNumber) {
		String s = null;

		int hashStat = -1;
		// Unencrypted PDFs need only the second credential and send a null user name; every other
		// case needs both values, or hashStat stays -1.
		if (isPDF && !isEncrypted && creditCardNumber != null) {
			hashStat = ReaderApplication.getReaderEngineInterface().setPassHash(null, creditCardNumber);
		} else if ((userName != null) && (creditCardNumber != null)) {
			hashStat =
					ReaderApplication.getReaderEngineInterface().setPassHash(userName, creditCardNumber);
		}
		// Only a status of 0 counts as success; any other value, including the initial -1, returns
		// null.
		if (hashStat == 0) {
			s = ReaderApplication.getReaderEngineInterface().getHash();
		}
		return s;
	}

	public Animation getFadeIn() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_fade_in);
	}

	public Animation getFadeOut() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_fade_out);
	}

	/**
	 * hBox holds two points, (hBox[0], hBox[1]) and (hBox[2], hBox[3]), so it needs at least four
	 * entries. Each point is turned into an engine location and the text between them is returned,
	 * or null if the engine gives none.
	 */
	public String getHighlightedText(double[] hBox) {
		String selection =
				ReaderApplication.getReaderEngineInterface().getText(
						ReaderApplication.getReaderEngineInterface().getSelectionLocation(//
								hBox[0], hBox[1]),
						ReaderApplication.getReaderEngineInterface().getSelectionLocation(//
								hBox[2], hBox[3]));
		if (selection != null) {
			// Suppress the adjacent spaces for consistency
			selection = selection.replaceAll("\\b\\s{2,}\\b", " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return selection;
	}

	public static void setTwoPageMode(Context ctx, int ix, long profileId) {
		Preferences.put(ctx, "twopage", ix, profileId, null);
	}

	/**
	 * The default is "2" on phones and "0" elsewhere. The stored value must be numeric once
	 * migrated, or parseInt throws NumberFormatException.
	 */
	public static int getTwoPageModeIndex(Context ctx, long profileId) {
		String prefs =
				Preferences.getString(ctx, "twopage", DeviceUtils.isPhone(ctx) ? "2" : "0", profileId, null);
		// Older boolean values are rewritten in place: "true" becomes "1" and "false" becomes "2",
		// and the result is stored so the migration runs once per profile.
		if (prefs.equalsIgnoreCase("true") || prefs.equalsIgnoreCase("false")) {
			if (prefs.equalsIgnoreCase("true")) {
				prefs = "1";
			} else if (prefs.equalsIgnoreCase("false")) {
				prefs = "2";
			}
			Preferences.put(ctx, "twopage", prefs, profileId, null);
		}
		return Integer.parseInt(prefs);
	}

	/**
	 * Index 1 means two pages in landscape only, and index 2 means never. Any other index decides
	 * automatically: PDFs follow orientation, and other books use two pages in landscape unless
	 * the font is too large.
	 */
	public static boolean getTwoPageMode(ReaderActivityLib ctx, double fontSize, long profileId) {
		boolean twoPageMode = false;
		int idx = getTwoPageModeIndex(ctx, profileId);
		if (idx == 1) {
			twoPageMode = ctx.isLandscape();
		} else if (idx == 2) {
			twoPageMode = false;
		} else { // 0 or anything else
			if (Book.getInstance().isPDF()) {
				twoPageMode = ctx.isLandscape();
			} else {
				final boolean generalOneColumn =
						ctx.getResources().getBoolean(R.bool.reader_general_one_column);	
				int fontIndex = ReaderCommonUIConstants.getInstance().getFontIndexFromSize(fontSize);

				if (ctx.isLandscape()) {
					twoPageMode = true;
					// With the one-column resource flag set, font indexes above 2 force one page.
					// Otherwise only indexes above size minus 2 do; with 8 font sizes, only index
					// 7 turns two-page mode off.
					if ((generalOneColumn && fontIndex > 2)
							|| (!generalOneColumn && fontIndex > ReaderCommonUIConstants.FONTSIZE_MAP
									.size() - 2)) {
						twoPageMode = false;
					}
				} else {
					twoPageMode = false;
				}
			}
		}
		return twoPageMode;
	}

	/**
	 * Stores the mode as two booleans; tap mode writes false to both.
	 */
	public void setEPUBNavigationMode(Context ctx, ReaderActivityLib.NavigationMode navigationMode) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("epub_curl_animation", navigationMode == ReaderActivityLib.NavigationMode.NAVIGATION_CURL_MODE)
				.putBoolean("epub_animation", navigationMode == ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE)
				.commit();
	}

	/**
	 * Reads back the pair that setEPUBNavigationMode writes. Unset preferences default to curl on
	 * and slide off, so curl mode is returned.
	 */
	public ReaderActivityLib.NavigationMode getEPUBNavigationMode(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean curl = pref.getBoolean("epub_curl_animation", true);
		boolean slide = pref.getBoolean("epub_animation", false);
		// Slide wins over curl if both are true; tap is chosen only when both are false.
		return slide ? ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE
				: (curl ? ReaderActivityLib.NavigationMode.NAVIGATION_CURL_MODE
						: ReaderActivityLib.NavigationMode.NAVIGATION_TAP_MODE);
	}

	/**
	 * True only when the accessibility preference is on and the open content reports itself as
	 * accessible.
	 */
	public boolean isCurrentBookAccessibilityEnabled() {
		return isAccessibilityEnabled(ReaderApplication.getActivity())
				&& ReaderApplication.getActivity().isAccessibleContent();
	}

	public boolean isAccessibilityEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"pref_accessibility", false);
	}

	/**
	 * Stores the orientation as an int per profile; getReaderOrientation returns 0 when nothing
	 * was stored.
	 */
	public static void setReaderOrientation(Context ctx, int orientation, long profileId) {
		Preferences.put(ctx, "orientation", orientation, profileId, null);
	}

	public static int getReaderOrientation(Context ctx, long profileId) {
		return Preferences.getInt(
				ctx,
				"orientation",
				0, profileId, null);
	}

	/**
	 * Newspapers, and any reader type not named below, get slide mode. Books get tap mode when
	 * accessibility is on; otherwise they use the stored navigation preference.
	 */
	public ReaderActivityLib.NavigationMode getNavigationMode(Context ctx, ReaderActivityLib.ReaderType readterType) {
		ReaderActivityLib.NavigationMode mode = ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE;

		if (readterType == ReaderActivityLib.ReaderType.READER_TYPE_RMSDK_BOOK) {
			if (!isAccessibilityEnabled(ctx)) {
				try {
					// A system setting under the key from ReaderSettingsFragment forces slide mode
					// when it equals 1. If the setting is missing, the exception is swallowed and
					// the stored preference is used.
					if (Settings.System.getInt(ctx.getContentResolver(), ReaderSettingsFragment.getIsPDFKey()) == 1) {
						return ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE;
					}
				} catch (Settings.SettingNotFoundException e) {
				}
				mode = getEPUBNavigationMode(ctx);
			} else {
				mode = ReaderActivityLib.NavigationMode.NAVIGATION_TAP_MODE;
			}
		} else if (readterType == ReaderActivityLib.ReaderType.READER_TYPE_RMSDK_NEWSPAPER) {
			mode = ReaderActivityLib.NavigationMode.NAVIGATION_SLIDE_MODE;
		}

		return mode;
	}

	/**
	 * Returns the difference between a PDF page's physical number and its numeric label, or 0 for
	 * non-PDF books.
	 */
	public int getPageOffset(Book book) {
		int pageOffset = 0;

		/*
		 * For ePUB books, offset is not necessary.
		 * 
		 * In PDFs, the page label may be the physical page of the PDF file, may
		 * begin with "1" on the first content page, or may start with any
		 * number or even "i", "ii" etc.
		 * 
		 * Probe the middle page and compare its physical number with its label.
		 */
		try {
			if (book.isPDF()) {
				int numBookPages = book.getTotalPageCount();
				// Takes the middle page as the probe. For example, with 200 pages it probes index
				// 100, reading label getPageName(99); a label of "88" gives an offset of 12. A
				// non-numeric label such as "iv" is logged and leaves the offset at 0.
				int probingPageIndex = 1 == numBookPages ? 1 : numBookPages / 2;
				int probingPageNumber = Integer.parseInt(ReaderApplication.getReaderEngineInterface().getPageName(probingPageIndex - 1).trim());
				pageOffset = probingPageIndex - probingPageNumber;
			}
		} catch (NumberFormatException nfe) {
			Log.d("ReaderHelper", "getPageName: " + nfe.toString());
		}

		return pageOffset;
	}

	public String getSideloadedPath(String sideLoadedPath) {
		String toReturn = sideLoadedPath;
		if (toReturn.startsWith("file:///mnt")) {
			toReturn = toReturn.replaceFirst("file:///mnt", "file://");
		}
		return toReturn;
	}

	public Animation getSlideIn() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_slide_down_in);
	}

	public Animation getSlideOut() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_slide_down_out);
	}

	public Animation getSlideTopIn() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_slide_top_in);
	}

	public Animation getSlideTopOut() {
		return AnimationUtils.loadAnimation(ReaderApplication.getActivity(), R.anim.anim_slide_top_out);
	}

	/**
	 * Formats epoch milliseconds as the locale date, a space and then the time. A value of 0
	 * returns null.
	 */
	public String getTimeStringFromDB(long lastupdated) {
		String s;
		if (lastupdated == 0) {
			s = null;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastupdated);

			// The date formatter is created once from the current activity's locale settings and
			// reused until resetDateFormatter replaces it.
			if(mDateFormatter == null) {
				mDateFormatter = android.text.format.DateFormat.getDateFormat(ReaderApplication.getActivity());
			}

			String time;
			// The 24-hour choice comes from the cached flag, not from the system, so it only
			// changes after resetDateFormatter.
			if (mIs24HourFormat) {
				time = DateUtils.formatDateTime(ReaderApplication.getActivity(), lastupdated,
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_24HOUR);
			} else {
				time = DateUtils.formatDateTime(ReaderApplication.getActivity(), lastupdated,
						DateUtils.FORMAT_SHOW_TIME);
			}

			String date = mDateFormatter.format(calendar.getTime());
			s = date + " " + time;
		}
		return s;
	}

	/**
	 * Call this when system date or time settings may have changed. It updates the 24-hour flag
	 * and, if either the flag or the date format changed, swaps in a fresh formatter and asks
	 * UGCTasks to refresh annotations.
	 */
	public void resetDateFormatter() {
		boolean formatterChanged = false;
		final DateFormat d = android.text.format.DateFormat.getDateFormat(ReaderApplication.getActivity());

		final boolean is24HourFormat = android.text.format.DateFormat
				.is24HourFormat(ReaderApplication.getActivity());
		formatterChanged = (mIs24HourFormat != is24HourFormat ? true : false);
		if (formatterChanged) {
			mIs24HourFormat = is24HourFormat;
		}

		// If no formatter has been created yet and the 24-hour flag did not change, nothing is
		// replaced, because getTimeStringFromDB will create the formatter on first use anyway.
		if (formatterChanged || (mDateFormatter != null && d != null && !mDateFormatter.equals(d))) {
			mDateFormatter = d;
			UGCTasks.getInstance().refreshAnnotationsForDateFormatChange();
		}
	}

	/**
	 * Posts the removal to the UI thread, so it can be called from any thread; the view is
	 * detached later, not before this method returns. A null view or a view without a parent is
	 * ignored.
	 */
	public static void removeFromParent(final View v) {
		ReaderApplication.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null == v) {
					return;
				}
				ViewGroup vParent = (ViewGroup) v.getParent();
				if (null == vParent) {
					return;
				}
				vParent.removeView(v);
			}
		});
	}

	/**
	 * Returns null when the book has no title. Otherwise it renders the title, centred, into a
	 * strip as wide as the curl-mode page and as tall as the top margin (margins[0]), and caches
	 * the bitmap for later calls.
	 */
	private Bitmap getTitleBitmap() {
		String title = Book.getInstance().getTitle();
		if (TextUtils.isEmpty(title)) {
			return null;
		}

		int m = UserPreferences.getInstance().getMarginSize();
		float[] margins = ReaderCommonUIConstants.getInstance().getMargins(m);
		int kWidth = ReaderApplication.getActivity().getWidthInCurlMode();
		int kHeight = (int) margins[0];
		// The cache is keyed only on size, so a title or colour change at the same size needs
		// clearTitleBitmap first to be redrawn.
		if (mTitleBitmap != null && mTitleBitmap.getWidth() == kWidth
				&& mTitleBitmap.getHeight() == kHeight) {
			return mTitleBitmap;
		}

		// The old bitmap is recycled before a new one replaces it, so any page that still holds
		// the old strip must already have copied it.
		if (mTitleBitmap != null && !mTitleBitmap.isRecycled()) {
			mTitleBitmap.recycle();
		}
		int kLeftPadding = (int) margins[1];
		int kRightPadding = (int) margins[3];
		int kTextSize = ReaderApplication.getActivity().getResources()
				.getDimensionPixelSize(R.dimen.title_text_size);
		int color = ReaderCommonUIConstants.getInstance().getTitleFontColor(
				UserPreferences.getInstance().getBGColor());

		// The left and right margins (margins[1] and margins[3]) are subtracted to give the width
		// the title may fill.
		int availWidth = kWidth - kLeftPadding - kRightPadding;

		// Create bitmap and canvas to draw to
		mTitleBitmap = Bitmap.createBitmap(kWidth, kHeight, Bitmap.Config.ARGB_8888);
		Bitmap b = mTitleBitmap;
		Canvas c = new Canvas(b);

		Paint p = new Paint();
		Rect bounds = new Rect();
		p.setTextSize(kTextSize);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(NookStyle.createTypeface("mundo_sans", Typeface.NORMAL));

		p.getTextBounds(title, 0, title.length(), bounds);
		p.setColor(color);
		// An alpha of 161 out of 255 draws the title at about 63% opacity over the page.
		p.setAlpha(161);

		// Character widths are added up until the running total reaches availWidth, and then the
		// last three characters kept are replaced by dots. For example, with availWidth 300 and
		// 20-pixel characters, the loop stops after 15 characters, giving 12 characters followed
		// by "...".
		if (bounds.width() > availWidth) {
			StringBuilder sb = new StringBuilder(title.length());
			float[] charWidths = new float[title.length()];
			float currWidth = 0;
			p.getTextWidths(title, charWidths);
			sb.setLength(title.length());
			int index = 0;
			do {
				sb.setCharAt(index, title.charAt(index));
				currWidth += charWidths[index];
				index++;
			} while (currWidth < availWidth && index < title.length());
			// Only reached when the title is too wide; index is then the number of characters that
			// fit, and the tail is cut to that length below.
			sb.setCharAt(index - 1, '.');
			sb.setCharAt(index - 2, '.');
			sb.setCharAt(index - 3, '.');
			sb.setLength(index);
			sb.trimToSize();
			title = sb.toString();
		}

		// Draw text to bitmap
		c.drawText(title, kWidth / 2, kHeight / 2, p);
		return b;
	}

	/**
	 * Gives every tab the custom indicator background and font and turns off all-caps; each tab
	 * view must contain a TextView with the id android.R.id.title.
	 */
	public void applyCustomizedTab(TabWidget tabWidget) {

		// Apply the customized feature
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// Get the child tab view
			View view = tabWidget.getChildAt(i);
			// Get the Textview inside the view and set the font
			TextView tv = (TextView) view.findViewById(android.R.id.title);
			view.setBackgroundResource(R.drawable.bn_tab_indicator_ab);

			tv.setTypeface(NookStyle.createTypeface("mundo_sans_book", Typeface.NORMAL));
			tv.setAllCaps(false);
		}

	}

	public int getUserCredentialsCancelButtonID() {
		return R.id.user_credentials_button_cancel;
	}

	public int getUserCredentialsUnlockButtonID() {
		return R.id.user_credentials_button_unlock;
	}

	/**
	 * Sends the library intent with new-task, bring-to-front and clear-top flags; any failure to
	 * start it is swallowed.
	 */
	public void goBackToLibrary() {
		try {
			Intent mAppLaunchIntent = new Intent("com.encore.intent.action.library");
			mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			mAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ReaderApplication.getActivity().startActivity(mAppLaunchIntent);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Logs diagnostics for an open failure at error level: the status, the product id, the book
	 * file, the row count from the hash content provider (null if the query returns no cursor) and
	 * whether the salt file exists. The cursor is only used for its count and is closed
	 * afterwards.
	 */
	private void printBookInfo(final int status, final Book book) {
		final Cursor c = ReaderApplication.getActivity().getContentResolver().query(
				com.bn.nook.core.Constants.CCHASH_EPUB_CONTENT_URI, null, null, null, null);

		Log.e("ReaderHelper", "printBookInfo: status = " + status);
		Log.e(
				"ReaderHelper",
				"printBookInfo: Book info: ean = " + book.getProductID() + ", path = "
						+ book.getFile() + ", CCHash count = " + (c != null ? c.getCount() : null)
						+ ", salt file existance? "
						+ new File(NookApplication.getAdobeDigitalPath() + ".devicesalt").exists());

		if (c != null) {
			c.close();
		}
	}

	/**
	 * Shows the redownload dialog for the Book.
	 *
	 * @param book the book for which to check for Redownload.
	 */
	private void showRedownloadDialog(final Book book) {

		// The redownload steps run in the dismiss listener, so they happen after the user closes
		// the error dialog, however it is closed.
		final ReaderActivity activity = ReaderApplication.getActivity();
		activity.dialogShowForError(
				activity.getResources().getString(R.string.error_redownload_book),
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

						// Remove the book for the next download
						final String ean = book.getProductID();
						final ProductInterface p = activity.getNookCoreContext().getProductFactory().createProductFromEan(ean);
						final Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT").putExtra(
							"com.lorvoro.lib.library.action.delete.product.ean", ean);
						
						// The hash fetch broadcast is sent even when no product is found for the
						// id.
						activity.sendBroadcast(new Intent("com.bn.nook.intent.action.fetch.cchash"));
									
						// Queue up for re-download
						if(p != null) {
							Products.removeFromDevice(activity, (Product) p);
							activity.sendBroadcast(intent);
							Products.triggerDownload(activity, ean, (Product) p);
						}
		
						// The reader activity finishes in every case, whether or not a redownload
						// was queued.
						activity.finish();
					}
				});
	}

	/**
	 * Chooses a recovery for each open-failure status. Sideloaded books get an error dialog or a
	 * credential prompt, and other books get a redownload. Loan and activation failures go through
	 * the activation interface's retry counters, and the lending statuses show fixed messages.
	 */
	public void handleBookOpenException(final Book book, final ExceptionCannotOpenBook e) {
		final int status = e.getStatus();
		switch (status) {
		// For these two statuses a sideloaded book just shows the generic cannot-open message.
		case -999:
		case 6: {
			printBookInfo(status, book);
			if (book.getBookDNA() == Constants.BookDNA.SIDELOADED_BOOK) {
				ReaderApplication.getActivity().dialogShowForError(
						ReaderApplication.getActivity().getResources()
								.getString(R.string.error_cannot_open_book));
				return;
			}
			// Remove the book for the next download
			showRedownloadDialog(book);
			return;
		}
		// For these statuses a sideloaded book opens the credential checker with the status, so
		// the user can enter unlock details; other books are redownloaded.
		case -777:
		case -666:
		case 5:
			printBookInfo(status, book);
			if (book.getBookDNA() == Constants.BookDNA.SIDELOADED_BOOK) {
				CredChecker.getInstance().onShow(status);
				return;
			}
			// Remove the book for the next download
			showRedownloadDialog(book);
			return;

		// Retries the loan token update, using the engine's last error message, until
		// reachedMaxAttempts(1) is true. A success or the final error resets the counter, while a
		// failed retry records an error under the same key 1.
		case -888: {
			if (ReaderApplication.getAdeActivationInterface().reachedMaxAttempts(1)) {
				ReaderApplication.getActivity().dialogShowForError(
						ReaderApplication.getActivity().getResources()
								.getString(R.string.error_loan_token_update_failed));
				// Reset the retry count as we have finished all retry attempts
				// for token update
				ReaderApplication.getAdeActivationInterface().onReset();
			} else {
				// Try again
				final boolean loanUpdateResult =
						ReaderApplication.getAdeActivationInterface().onLoanUpdate(ReaderApplication.getActivity(), ReaderActivity.getNativeReaderApi().getLastErrorMessage());
				if (loanUpdateResult) {
					// Success
					ReaderApplication.getAdeActivationInterface().onReset();
				} else {
					// Failure
					ReaderApplication.getAdeActivationInterface().onError(1);
				}
			}
			return;
		}
		// These lending statuses show a fixed message and do nothing else.
		case -555:
			ReaderApplication.getActivity().dialogShowForError(
					ReaderApplication.getActivity().getResources()
							.getString(R.string.error_lending_period_expired));
			return;

		case -444:
			ReaderApplication.getActivity().dialogShowForError(
					ReaderApplication.getActivity().getResources()
							.getString(R.string.error_lending_not_on_record));
			return;

		case -333:
			ReaderApplication.getActivity().dialogShowForError(
					ReaderApplication.getActivity().getResources()
							.getString(R.string.error_book_limited_to_single_device));
			return;

		// Needs the feature flag first; without it the content is reported as unsupported.
		// Otherwise the user is sent to activation until reachedMaxAttempts(0) is true, after
		// which the error is shown and the counter is reset.
		case -222: {
			if (!NookApplication.hasFeature(4194304)) {
				ReaderApplication.getActivity().dialogShowForError(
						ReaderApplication.getActivity().getResources()
								.getString(R.string.error_content_not_supported));
				return;
			}
			if (ReaderApplication.getAdeActivationInterface().reachedMaxAttempts(0)) {
				ReaderApplication.getActivity().dialogShowForError(
						ReaderApplication.getActivity().getResources()
								.getString(R.string.error_user_not_activated));
				// Reset the retry count as we have finished all retry attempts
				// for user activation
				ReaderApplication.getAdeActivationInterface().onReset();
			} else {
				// Prompt for ADE activation
				ReaderApplication.getAdeActivationInterface().onError(0);
				ReaderApplication.getAdeActivationInterface().onShow();
			}
			return;
		}
		// Statuses not listed above are ignored with no dialog.
		default:
			break;
		}
	}

	/**
	 * Sets the engine's background colour and line height.
	 */
	public void initRMSDKForFirstTime(int bgColor, int lineSpacing) {
		ReaderApplication.getReaderEngineInterface().setBackgroundColor(bgColor);
		ReaderApplication.getReaderEngineInterface().setLineHeight(lineSpacing);
	}

	/**
	 * Method to check for bookmark of current page
	 *
	 *
	 * @return true if it is bookmarked, otherwise false
	 */
	public boolean isCurrentPageBookmarked(Vector<UGCBookmark> uGCBookmarks, int currentPageNumber) {
		// Compares each bookmark's stored page text with the decimal form of the page, ignoring
		// case; page 12 matches "12" but not "012". A null vector or null page entries never
		// match.
		if (uGCBookmarks != null) {
			for (UGCBookmark b : uGCBookmarks) {
				if (b.getPageNumber() == null) {
					continue;
				}
				if (b.getPageNumber().equalsIgnoreCase(String.valueOf(currentPageNumber))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Helper method to check if the swipe across the screen is vertical or not. Detects whether the
	 * screen touch is vertical in top to bottom direction. Here (0,0) is the top left corner of the
	 * screen
	 *
	 * @param x1 coordinate of first x value
	 * @param x2 coordinate of second x value
	 * @param y1 coordinate of first y value
	 * @param y2 coordinate of second y value
	 *
	 * @return is the swipe vertical or not
	 */
	public boolean isVerticalSwipe(float x1, float x2, float y1, float y2, float velocityY) {
		float deltax = x2 - x1;
		float deltay = y2 - y1;
		// theta is the angle from vertical, so values within ±45 degrees mean |dx| ≤ |dy|. For
		// example, dx=30 and dy=100 gives about 16.7 degrees and counts as vertical. Direction is
		// not checked here. With dy=0, the float division gives ±Infinity, or NaN when dx is also
		// 0, and the result is false.
		double theta = Math.toDegrees(Math.atan(deltax / deltay));
		return (theta >= -45 && theta <= 45 && Math.abs(velocityY) > 1.0f) ? true : false;
	}

	/**
	 * Helper method to check for downward swipe.
	 *
	 * @param e1 movement 1 for swipe check
	 * @param e2 movement 2 for swipe check
	 *
	 * @return if it is a downward swipe, otherwise false
	 */
	public boolean isDownwardSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// three millimetres expressed in inches
		double threeMMInPixels =
				0.11811023622047245
						* ReaderCommonUIConstants.getInstance().getDeviceMetrics().ydpi;
		boolean withinYLimits = false;
		if (e1 != null && e2 != null) {
			float x1 = e1.getX();
			float x2 = e2.getX();
			float y1 = e1.getY();
			float y2 = e2.getY();
			// The gesture must start within 3 mm of the top and travel at least 3 mm down. At 320
			// ydpi that is about 37.8 pixels for both the start limit and the travel.
			if (y1 <= threeMMInPixels && y2 - y1 >= threeMMInPixels) {
				withinYLimits = true;
			}
			boolean isVerticalSwipe = isVerticalSwipe(x1, x2, y1, y2, velocityY);
			if (withinYLimits && isVerticalSwipe) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the email field is valid or invalid
	 *
	 * @param email The string entered by the user
	 * @return Whether the email address is valid / invalid
	 */
	public boolean isEmailValid(String email) {
		boolean isValid = false;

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
	 * Expands the coordinates for easy selection if the coordinates do not fit in the view of actual
	 * screen width and height
	 *
	 * @param x - x coordinate of touch
	 * @param y - y coordinate of touch
	 * @param x1 - Top Left x coordinate of the selection box
	 * @param y1 - Top Left y coordinate of the selection box
	 * @param x2 - Bottom right x coordinate of the selection box
	 * @param y2 - Bottom right y coordinate of the selection box
	 * @param fontSize Font size at which the coordinates were retrieved
	 * @param CURRENT_READING_WIDTH view width
	 * @param CURRENT_READING_HEIGHT view height
	 * @param isPDFBook is the current book PDF?
	 *
	 * @return Whether the coordinate is inside the bounding box of the coordinate
	 */
	public boolean isInBox(float x, float y, double x1, double y1, double x2, double y2,
			double fontSize, int CURRENT_READING_WIDTH, int CURRENT_READING_HEIGHT, boolean isPDFBook) {
		boolean checkForRegionSelect;

		// For PDFs, a touch inside the exact box counts without expanding the box
		if (!isPDFBook || (x < x1 || y < y1 || x >= x2 || y >= y2)) {
			// A working copy of the box is grown to a minimum touch size; the caller's values are
			// left unchanged.
			double newx1 = x1;
			double newy1 = y1;
			double newx2 = x2;
			double newy2 = y2;
			double wd = x2 - x1;
			double ht = y2 - y1;
			double reqdSize = 50;
			// The minimum side is 50 or the font-based height, whichever is larger; at 12 points
			// this is 12/72*169, about 28.2, so 50 is used.
			double lineHeight =  fontSize / 72.0 * 169.0;

			if (lineHeight > reqdSize) {
				reqdSize = lineHeight;
			}

			// Growth is split evenly on both sides. For example, a box from x 100 to 120 and y 200
			// to 210 at 12 points becomes x 85 to 135 and y 180 to 230.
			if (ht < reqdSize) {
				double delta = (reqdSize - ht) / 2.0;
				newy1 -= delta;
				newy2 += delta;
			}
			if (wd < reqdSize) {
				double delta = (reqdSize - wd) / 2.0;
				newx1 -= delta;
				newx2 += delta;
			}
			// Edges within 60 of the left or right side snap to that side, so touches in the side
			// margins still hit; the top and bottom are only clamped to the view.
			if (newx1 <= 60) {
				newx1 = 0;
			}
			if (newy1 < 0) {
				newy1 = 0;
			}
			if (newx2 >= CURRENT_READING_WIDTH - 60) {
				newx2 = CURRENT_READING_WIDTH;
			}
			if (newy2 > CURRENT_READING_HEIGHT) {
				newy2 = CURRENT_READING_HEIGHT;
			}

			if (x >= newx1 && y >= newy1 && x < newx2 && y < newy2) {
				checkForRegionSelect = true;
			} else {
				checkForRegionSelect = false;
			}
		} else {
			checkForRegionSelect = true;
		}
		return checkForRegionSelect;
	}


	/**
	 * Checks whether the current book is shareable
	 *
	 * @param currentProductID The EAN No of the book
	 * @return Is the book shareable or not
	 */
	public boolean isShareable(final String currentProductID) {
		// Only a non-empty id made of digits counts: "9781234567890" is shareable, while "ABC123"
		// or an empty id is not.
		boolean isShareable = true;
		if (TextUtils.isEmpty(currentProductID) || !TextUtils.isDigitsOnly(currentProductID)) {
			isShareable = false;
		}
		return isShareable;
	}

	public void killProcessing() {
		// Asks the engine to cancel its work on a new background thread and returns at once
		// without waiting; any exception from the engine is dropped.
		final Thread t = new Thread() {

			@Override
			public void run() {
				try
				{
					ReaderApplication.getReaderEngineInterface().cancelProcessing();
				} catch (Exception e) {
					// ignored
				}
			}

		};
		t.start();
	}

	/**
	 * Method to open the links in the web
	 *
	 * @param URL String containing the URL to be launched.
	 */
	public void launchBrowser(String URL) {
		// Opens the URL with any browsable view handler; if none exists, nothing happens and no
		// error reaches the caller.
		try {
			ReaderApplication.getActivity().startActivity(
					new Intent().setAction(Intent.ACTION_VIEW)
							.addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(URL)));
		} catch (ActivityNotFoundException ee) {
			// No activity can handle the link.
		}
	}
	
	/**
	 * Opens the mail client application when the user clicks on a link having a mail ID
	 *
	 * @param linkURL mail ID as link, which should be opened in mail client
	 */
	public void launchEmail(String linkURL) {
		// Opens a compose screen for the link's address with a fixed subject line; any failure to
		// start it is swallowed.
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Subject for new email");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(android.net.Uri.parse(linkURL));
		try {
			ReaderApplication.getActivity().startActivity(intent);
		} catch (Exception ee) {
			// ignored
		}
	}
	
	/**
	 * Adds the selected image path to the image launch log and deletes the oldest image if there are
	 * 5 or more images
	 *
	 * @param filePath path of the image file
	 */
	public void manageImageFiles(final String filePath) {
		// Keeps a log file of at most five image paths, oldest first. A path already in the log
		// moves to the end. A new path is appended and, once five are held, the oldest is dropped
		// and its file deleted. For example, [a,b,c,d,e] plus f becomes [b,c,d,e,f] and deletes a,
		// while reopening c gives [a,b,d,e,c].
		List<String> oldFilePaths = null;
		int n = -1;
		boolean needToOpenImage = true;
		if (!FileUtils.doesFileExist(ReaderCommonUIConstants.IMAGE_LAUNCH_LOG_FILE_PATH)) { // file not existing
			File f = new File(filePath);

			if (f != null && !f.exists()) {
				File dir = f.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				// Asks the engine to write out the image up to six times, checking after each call
				// whether the file now exists, and stops early once it does.
				for (int i = 0; i < 6; i++) {
					ReaderApplication.getReaderEngineInterface().dumpImageFile();
					if (f != null && f.exists()) {
						break;
					}
				}
			}
			oldFilePaths = new ArrayList<String>();
			oldFilePaths.add(filePath);
		} else {
			try {
				// Read Past File Info
				oldFilePaths = FileUtils.readLines(ReaderCommonUIConstants.IMAGE_LAUNCH_LOG_FILE_PATH);

				// Matching ignores case and keeps the last matching position; a path already in
				// the log is not dumped again even if its file is gone.
				for (int i = 0; i < oldFilePaths.size(); i++) {
					if (oldFilePaths.get(i).equalsIgnoreCase(filePath)) {
						needToOpenImage = false;
						n = i;
					}
				}
				if (needToOpenImage) // image is not in the log yet
				{
					// The oldest path is removed and deleted only when the log already holds five
					// or more entries, so the log never grows past five through this branch.
					if (oldFilePaths.size() >= 5) {
						String oldMediaPath = oldFilePaths.get(0);
						oldFilePaths.remove(0);
						oldFilePaths.add(filePath);
						ReaderApplication.getReaderEngineInterface().deleteImageFile(oldMediaPath);
					} else {
						oldFilePaths.add(filePath);
					}
					// Get Image if we need to retrieve it
					File f = new File(filePath);
					if (f != null && !f.exists()) {
						// Dump the image file, retrying until the file is present
						for (int i = 0; i < 6; i++)
						{
							ReaderApplication.getReaderEngineInterface().dumpImageFile();
							if (f != null && f.exists()) {
								break;
							}
						}
					}
				} else {
					// Moves the existing entry to the end so it becomes the newest.
					oldFilePaths.remove(n);
					oldFilePaths.add(filePath);
				}
			} catch (IOException e) {
				// ignored
			}
		}

		// Always rewrites the log with the updated list; write errors are swallowed.
		try {
			FileUtils.writeToEbibList(ReaderCommonUIConstants.IMAGE_LAUNCH_LOG_FILE_PATH, false,
					oldFilePaths);

		} catch (Exception ee) {
			// ignored
		}
	}
	
	/**
	 * Only locker books trigger a sync broadcast, marked with category -2 and the book-closed
	 * reason.
	 */
	public void sendIntentToSyncUserData(Constants.BookDNA bookDNA) {
		if (bookDNA == Constants.BookDNA.LOCKER_BOOK) {
			final Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
			intent.putExtra("com.bn.intent.extra.do.sync.category",
					-2);
			intent.putExtra("com.bn.intent.extra.do.sync.reason.bookclosed", true);
			ReaderApplication.getActivity().sendBroadcast(intent);
		}
	}
	/**
	 * Does nothing outside pure reading mode. Showing slides the ribbon's top margin from -100 to
	 * 0, and hiding slides it from 0 to -100.
	 */
	public void showBookmarkAnim(ImageView bookmarkImg, boolean show) {
		if (ReaderApplication.getActivity().isModePureReading()) {
			showBookmarkAnim(bookmarkImg, show ? -100:0 , show ? 0:-100, show, true);
        }
	}

	/**
	 * The view must be laid out with RelativeLayout parameters, since the cast assumes them; a
	 * null view is ignored.
	 */
	private void layoutBookmark(ImageView bookmarkImg, int topMargin){
	    if (bookmarkImg != null) {
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bookmarkImg.getLayoutParams();
	        layoutParams.topMargin = topMargin;
	        bookmarkImg.setLayoutParams(layoutParams);
	    }
	}
	
	/**
	 * Runs a 200 ms slide of the bookmark top margin between yStart and yEnd on the shared
	 * animator.
	 */
	private void showBookmarkAnim(final ImageView bookmarkImg, final int yStart, final int yEnd, final boolean show, final boolean pureReading) {
		mBookmarkImage = ReaderApplication.getFactoryIface().getBookmark();
		// A request that arrives while a slide is running is dropped, not queued.
		if (!mSlideValueAnimator.isRunning()) {
		    if(mSlideValueAnimator.getListeners() == null)
            {
                mSlideValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        layoutBookmark(mBookmarkImage, val);
                    }
                });
            }
            // Lifecycle listeners are swapped on each start so the callbacks capture this call's
            // view, end position and show flag.
            mSlideValueAnimator.removeAllListeners();
            mSlideValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    layoutBookmark(bookmarkImg, yStart);
                    if(pureReading)
                    {
                        // The icon is marked selected before the animating flag is set, because
                        // setBookmarkSelected ignores calls while the flag is true.
                        setBookmarkSelected(bookmarkImg);
                    }
                    boormarkIsAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The flag is cleared first so the icon updates below take effect.
                    boormarkIsAnimating = false;
                    layoutBookmark(mBookmarkImage, yEnd);
                    boolean bookmarked = Helper.this.isCurrentPageBookmarked(UGCTasks.getInstance().getBookmarks(),
                            Book.getInstance().getCurrentPage());
                    // After hiding, the ribbon returns to a top margin of 0 and shows the page's
                    // real bookmark state, since the toggle has already been saved by then.
                    if (!show){
                        layoutBookmark(bookmarkImg, 0);
                        if (!bookmarked){
                            setBookmarkEmpty(bookmarkImg);
                        } else {
                        	setBookmarkSelected(bookmarkImg);
                        }
					}
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled slide only clears the flag; the ribbon stays wherever the last
                    // update left it.
                    boormarkIsAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
			mSlideValueAnimator.setIntValues(yStart, yEnd);
			mSlideValueAnimator.setDuration(200);
			mSlideValueAnimator.start();
		}
	}

	/**
	 * Ignored while a slide is running, so the start and end handlers control the icon during the
	 * animation.
	 */
	public void setBookmarkEmpty(final ImageView bookmarkImg) {
        if(!boormarkIsAnimating) {
            bookmarkImg.setImageResource(R.drawable.r_bookmark_empty);
        }
	}

	public void setBookmarkImageOnResume(ImageView bmark) {
		bmark.setImageResource(R.drawable.bn_ic_bookmark_disabled);
	}

	/**
	 * Same rule as setBookmarkEmpty: no change while a slide is running.
	 */
	public void setBookmarkSelected(final ImageView bookmarkImg) {
        if(!boormarkIsAnimating) {
			bookmarkImg.setImageResource(R.drawable.bn_ic_bookmark_pressed);
        }
	}

	/**
	 * Samples always get the buy button, and the flag is saved on the book so later checks see it;
	 * the method never clears the flag.
	 */
	public boolean setBuyButton(Book book) {
		boolean showBuyButton = false;
		if (book.isShowBuyButton() || book.isSample()) {
			showBuyButton = true;
			book.setShowBuyButton(true);
		}
		return showBuyButton;
	}

	/**
	 * The image path is sent under an extra whose key names a video path; the receiving activity
	 * reads it under that key.
	 */
	public final void startFullScreenImageActivity(String path) {
		Intent imageIntent = new Intent();
		imageIntent.putExtra("current_video_filepath", path);
		imageIntent.setAction("com.encore.intent.action.fullscreenimage");
		ReaderApplication.getActivity().startActivity(imageIntent);
	}
	
	/**
	 * Stores the visibility flags from the system callback.
	 */
	public void onSystemUiVisibilityChanged(int vis) {
		mSysUiVisibility = vis;
	}
	
	/**
	 * Debounced by 100 ms: any pending show is cancelled. Repeated hide requests are each queued,
	 * so each one runs.
	 */
	public void hideActionBar(){
		mActionBarHandler.removeMessages(ActionBarHandler.MSG_SHOW_ACTION_BAR);
		mActionBarHandler.sendEmptyMessageDelayed(ActionBarHandler.MSG_HIDE_ACTION_BAR, 100);
	}
	
	/**
	 * Mirror of hideActionBar: cancels any pending hide and queues a show 100 ms later.
	 */
	public void showActionBar(){
		mActionBarHandler.removeMessages(ActionBarHandler.MSG_HIDE_ACTION_BAR);
		mActionBarHandler.sendEmptyMessageDelayed(ActionBarHandler.MSG_SHOW_ACTION_BAR, 100);
	}	
	
	/**
	 * Newspapers are skipped. For other content this restores the system UI flags and shows the
	 * action bar.
	 */
	private void doShowActionBar() {
		if (!ReaderApplication.getActivity().isNewspaper()) {
			int sysUiFlag = mSysUiVisibility;
			boolean showStatusbarMode = getShowStatusbarMode(ReaderApplication.getActivity());

			View decorView = ReaderApplication.getActivity().getWindow().getDecorView();
			// With the status-bar preference on, all system UI flags are cleared. Otherwise a
			// fixed flag value is set and the window's fullscreen flag is cleared.
			if (showStatusbarMode) {
				sysUiFlag = 0;
				decorView.setSystemUiVisibility(sysUiFlag);
			}
			else {
				sysUiFlag = 1024;
				ReaderApplication.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				decorView.setSystemUiVisibility(sysUiFlag);
			}
			// The options menu is rebuilt before the bar is shown again.
			ReaderApplication.getActivity().invalidateOptionsMenu();
	        ReaderApplication.getActivity().getSupportActionBar().show();
	        final int actionBarSize = ReaderApplication.getActivity().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
	        TypedValue tv = new TypedValue();
	        Context context = ReaderApplication.getActivity();
	        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				final int bottomMargin = TypedValue.complexToDimensionPixelSize(tv.data,
						context.getResources().getDisplayMetrics());
			}
		}
	}
	
	/**
	 * Returns early if there is no activity or factory. The system UI flags are applied for all
	 * content, but the action bar is only hidden for non-newspapers.
	 */
	public void doHideActionBar() {
		if (ReaderApplication.getActivity() == null || ReaderApplication.getFactoryIface() == null) {
			return;
		}
		// Low profile and stable layout apply whether or not the status bar stays visible.
		int sysUiFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		boolean showStatusbarMode = getShowStatusbarMode(ReaderApplication.getActivity());
		if (!showStatusbarMode) {
			sysUiFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			// Sticky immersive mode and hidden navigation are only added on KitKat and later,
			// where those flags exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				sysUiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
		}

		View decorView = ReaderApplication.getActivity().getWindow().getDecorView();
		decorView.setSystemUiVisibility(sysUiFlag);
		
		if(!ReaderApplication.getActivity().isNewspaper()) {
			if(ReaderApplication.getActivity().getSupportActionBar().isShowing()) {
				ReaderApplication.getActivity().getSupportActionBar().hide();
				TypedValue tv = new TypedValue();
				Context context = ReaderApplication.getActivity();
				final int actionBarHeight = ReaderApplication.getActivity().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
				if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
					final int bottomMargin = TypedValue.complexToDimensionPixelSize(tv.data,
							context.getResources().getDisplayMetrics());
				}
			}
		}
	}

	/**
	 * False when there is no current activity; otherwise it reads the status-bar preference, which
	 * defaults to off.
	 */
	public boolean isStatusBarShown(){
		return ReaderApplication.getActivity() != null
				? getShowStatusbarMode(ReaderApplication.getActivity()) : false;
	}

	private boolean getShowStatusbarMode(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"pref_show_statusbar",
				false);
	}

	/**
	 * Runs the delayed show and hide requests from showActionBar and hideActionBar.
	 */
	private class ActionBarHandler extends Handler {
		public static final int MSG_SHOW_ACTION_BAR = 1;
		public static final int MSG_HIDE_ACTION_BAR = 0;

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_HIDE_ACTION_BAR:
					doHideActionBar();
					break;
				case MSG_SHOW_ACTION_BAR:
					doShowActionBar();
					// The toolbar is set up again after each show.
					ReaderApplication.getActivity().setupToolbar();
					break;
			}
		}
	}
	
	/**
	 * Appends "..." and also prepends it when the text does not start with a capital, for example
	 * "quick fox" becomes "...quick fox..." while "The end" becomes "The end...". Whitespace-only
	 * text gives "......", and null text throws.
	 */
	public String getStartEndEllipsize(String text) {
        String s = text.trim() + "...";
        if (!Character.isUpperCase(s.charAt(0))) {
            s = "..." + s ;
        }
        return s;
    }
    
	public SpannableStringBuilder setHighlightUnderlineKeyword(String text, String key, final int color) {
		// Curly single quotes become straight in both strings, so they match either way. This is a
		// one-for-one swap, so indexes in text still line up with ssb.
		text = text.replace('\u2019', '\'').replace('\u2018', '\'');
		key = key.replace('\u2019', '\'').replace('\u2018', '\'');
    	SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// onClick does nothing, so the span only draws the keyword in the given colour,
		// underlined.
		ClickableSpan term = new ClickableSpan(){
	      @Override
	      public void onClick(View widget) {
	      }
	      
	      @Override
	      public void updateDrawState(TextPaint ds) {
	    	  ds.setColor(color);
	          ds.setUnderlineText(true); 
	      }
		};
		// Only the first match, ignoring case, is styled.
		int matchIndex = text.toLowerCase().indexOf(key.toLowerCase());
		// if the key isn't found, the text is left without a span
		if (matchIndex >= 0) {
			ssb.setSpan(term, matchIndex, matchIndex + key.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	    return ssb;
	}
	
	public void setNativeMargins() {
		setNativeMargins(UserPreferences.getInstance().getMarginSize());
	}

	/**
	 * Margin sizes 1 to 3 map straight to their margins. Any other value uses the product's
	 * default size and is recorded as the current periodical margin size. The four values go to
	 * the engine in array order, and ms is stored as the margin size either way.
	 */
	public void setNativeMargins(int ms) {
		final int productType = Book.getInstance().getProductType();
		float margins[];
		switch (ms) {
		case 1:
		case 2:
		case 3:
			margins = ReaderCommonUIConstants.getInstance().getMargins(ms);
			break;
		default:
			// periodicals and samples use the periodical default
			if (productType == 3
					|| productType == 2)
			{
				margins = ReaderCommonUIConstants.getInstance().getMargins(
						ReaderCommonUIConstants.getInstance().getPeriodicalDefaultMarginSize());
			} else {
				margins = ReaderCommonUIConstants.getInstance().getMargins(
						ReaderCommonUIConstants.getInstance().getDefaultMarginSize());
			}
			// This record happens only on the default branch, so selecting 1 to 3 leaves the
			// stored periodical size unchanged.
			UserPreferences.getInstance().setCurrentPeriodicalMarginSize(ms);
			break;
		}

		ReaderApplication.getReaderEngineInterface().setMargins(margins[0], margins[1], margins[2], margins[3]);
		UserPreferences.getInstance().setMarginSize(ms);
	}

	/**
	 * Justifies text while the font, converted to pixels, stays at or below 10% of the content
	 * width. For example, 12 points at 320 dpi is 53 pixels, which justifies on a 600-pixel width
	 * but aligns left on 500.
	 */
	public void setJustified(double fontSize) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    ReaderApplication.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int contentDisplayWidth = ReaderCommonUIConstants.getInstance().getContentDisplayWidth();
	    int fontSizeInPixel = (int)(fontSize * metrics.densityDpi / 72);
	    AdobeNativeInterface.setJustified((float)fontSizeInPixel / contentDisplayWidth <= 0.10f ? "justify" : "left");
	}
	
	/**
	 * Toggles the bookmark on the current page. It marks the activity dirty, clears any highlight
	 * selection and returns whether the page was bookmarked before the toggle.
	 */
	public boolean doBookmarkAction(final ImageView bookmarkView){
		boolean bookmarked = isCurrentPageBookmarked(UGCTasks.getInstance().getBookmarks(), Book.getInstance().getCurrentPage());
		ReaderApplication.getActivity().setIsDirty(true);
		ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
		if (bookmarked){
			UGCTasks.getInstance().bookmarkRemove(ReaderApplication.getReaderEngineInterface().getCurrentLocation(), Book.getInstance().getCurrentPage());
			showBookmarkAnim(bookmarkView, false);
		} else {
			UGCTasks.getInstance().bookmarkAdd(ReaderApplication.getReaderEngineInterface().getCurrentLocation(), Book.getInstance().getCurrentPage());
			showBookmarkAnim(bookmarkView, true);
		}
		
		return bookmarked;
	}

	/**
	 * Callbacks for showEditNotePopup. onDismiss runs whenever the edit dialog closes, including
	 * right after onSave or onCancel and before the remove confirmation appears.
	 */
	public interface EditNoteCallback {
		public void onDismiss(UGCAnnotation an);
		public void onCancel(UGCAnnotation an);
		public void onSave(UGCAnnotation an);
		public void onRemove(UGCAnnotation an);
	};

	/**
	 * The mode is signalled by which extra key is present, with an empty value: a new note when
	 * the annotation's note is empty, otherwise view. A null annotation is only logged.
	 */
	public static void showEditNoteActivity(Context context, String ean, int bookDNA, UGCAnnotation an) {
		if (an == null) {
			Log.w("ReaderHelper", "showEditNoteActivity: null UGCAnnotation!");
		} else {
			Intent intent = new Intent(context, AddEditNoteActivity.class);
			intent.putExtra((TextUtils.isEmpty(an.getNote()) ?
					"extra_new_note" : "extra_view_note"), "")
					.putExtra("ean", ean)
					.putExtra("extra_bookdna", bookDNA)
					.putExtra("extra_ugc_annotation", an);
			context.startActivity(intent);
		}
	}

	/**
	 * Builds and shows the add or edit dialog for an annotation's note; results are reported
	 * through the callback, and a null annotation is only logged.
	 */
	public static void showEditNotePopup(final Activity activity, final UGCAnnotation an,
			final EditNoteCallback callback) {
		if (an == null) {
			Log.w("ReaderHelper", "showAddNotePopup: null UGCAnnotation!");
			return;
		}

		LinearLayout noteFragment = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.add_note_dialog_layout, null);
		final AlertDialog editDialog =
			new AlertDialog.Builder(activity).setView(noteFragment).setCancelable(false).create();
		final AlertDialog removeDialog = new AlertDialog.Builder(activity).create();
		final TextView noteTitle = (TextView) noteFragment.findViewById(R.id.add_note_title);
		final TextView countText = (TextView) noteFragment.findViewById(R.id.add_note_char_count);
		final EditText noteText = (EditText) noteFragment.findViewById(R.id.add_note_edit_text);
		final int noteMaxLength = activity.getResources().getInteger(R.integer.note_max_length);
		final boolean hasNote = (an.getNote() != null) && !an.getNote().isEmpty();
		String bkgColor;

		// Colours must be 8 characters. A colour starting with "#" is kept as it is, and otherwise
		// the first two characters are replaced by "#", so "0xFFEE00" becomes "#FFEE00". Empty or
		// other-length values use the fallback colour.
		if (TextUtils.isEmpty(an.getColor()) == true
				|| (TextUtils.isEmpty(an.getColor()) == false && an.getColor().length() != 8)) {
			bkgColor = "0xa6e0a4";
			bkgColor = "#" + bkgColor.substring(2);
		} else {
			if (an.getColor().startsWith("#")) {
				bkgColor = an.getColor();
			} else {
				bkgColor = "#" + an.getColor().substring(2);
			}
		}

		// Existing notes get the edit title and a remove confirmation. Its cancel reopens the edit
		// dialog, and its delete reports onRemove.
		if (hasNote) {
			editDialog.setTitle(R.string.note_dialog_header_lable_editnote);

			removeDialog.setTitle(R.string.remove_note_popup_title);
			removeDialog.setMessage(activity.getString(R.string.remove_note_popup_confirmation_text));
			removeDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					activity.getString(R.string.cancel_label),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					editDialog.show();
				}
			});
			removeDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					activity.getString(R.string.note_dialog_delete_lable),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onRemove(an);
					dialog.dismiss();
				}
			});

		} else {
			editDialog.setTitle(R.string.note_dialog_header_lable_addnote);
		}
		editDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				activity.getResources().getString(R.string.cancel_label),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
				callback.onCancel(an);
				dialog.dismiss();
			}
		});
		editDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				activity.getResources().getString(R.string.btn_save),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String noteContent = noteText.getText().toString();
				InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
				an.setHasNote(!TextUtils.isEmpty(noteContent) ? true : false);
				an.setNote(noteContent);
				callback.onSave(an);
				dialog.dismiss();
			}
		});
		// Runs after the save and cancel handlers dismiss the dialog, so callers receive two
		// callbacks for those actions.
		editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismiss(an);
			}
		});
		if (hasNote) {
			// Delete hides the keyboard, closes the editor (which fires onDismiss) and then asks
			// for confirmation.
			editDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					activity.getString(R.string.note_dialog_delete_lable),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
							dialog.dismiss();
							removeDialog.show();
						}
			});
		}

		noteTitle.setText(an.getHighlightText());
		noteTitle.setBackgroundColor(Color.parseColor(bkgColor));
		// The counter shows the characters left; if the limit were 500, a 120-character note would
		// show 380.
		countText.setText(String.valueOf(noteMaxLength));
		if (hasNote) {
			noteText.setText(an.getNote());
			noteText.setSelection(an.getNote().length());
			countText.setText(String.valueOf(noteMaxLength - an.getNote().length()));
		}				
		// Updates the counter on each change and enables save only while the text is non-empty.
		// The watcher is added after the existing note is set, so that text alone does not enable
		// save.
		noteText.addTextChangedListener(new TextWatcher() {					
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				Button button = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				int inputLength = s.length();
				int validLength = noteMaxLength - inputLength;					
				countText.setText(String.valueOf(validLength));					
				if (inputLength > 0 && !button.isEnabled()) {
					button.setEnabled(true);
				} else if (inputLength <= 0 && button.isEnabled()) {
					button.setEnabled(false);
				}					
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {}
		});

		editDialog.show();
		// Save starts disabled, and the call must follow show() because the dialog's buttons do
		// not exist until it is shown.
		editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
}
