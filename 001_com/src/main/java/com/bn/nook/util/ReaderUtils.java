/*
 * Opens a library or sideloaded product in the matching viewer. A MIME type is worked out from the
 * launcher type, filename patterns, magazine or folio directories, or the file extension.
 * doLaunchReader2 then takes one branch per type: epib (open-history cache, config.xml and engine
 * unlock), AMV and WW magazines (with a dialog while extraction runs), DRP, PDF, newspaper, ePub
 * and ePub3, and office or media files that go to an implicit VIEW intent. Static fields carry
 * state between calls: the book path and unlock flags used by loadBook, the extract dialog, the
 * saved keys, the book-type-changed flag, and two handlers. The main handler runs on the main
 * looper and the other on a "ReaderUtils-BG" thread. Lookups that may block run on the background
 * handler, which posts the actual launch back to the main handler.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.lorvoro.app.lib.R;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.MultiWindowHost;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.ContentConsumedReport;
import com.lorvoro.usage.MediaDrmIdDescription;
import com.lorvoro.view.SafeToast;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.lorvoro.lib.nookinterfaces.PdiState;

import com.bn.nook.model.PurchaseDownloadInstallManager;

import config.SyncAction;

import config.AppConfig;

import com.bn.nook.model.sideloaded.SideLoadingUtils;

import com.bn.nook.model.profile.Entitlements;

import app.reader.ui.ReaderLauncher;

import errors.OpenException;

import com.lorvoro.library.common.dao.LibraryDao;

import com.lorvoro.lib.epdcommon.EpdUtils;

import app.settings.SettingsHelper;

/**
 * Declared abstract with only static members, so it is used without instances. The static block
 * fills the three lookup maps and starts the background thread the first time the class is
 * touched.
 */
public abstract class ReaderUtils {

    /** Draws the search hit marker onto a page, at the given place. */
    public static void drawSearchMarker(android.graphics.Bitmap page, android.graphics.Bitmap marker, android.graphics.Canvas canvas, int left, int top) {
        canvas.drawBitmap(marker, left, top, null);
    }
    public static final String readerPackageName = SyncAction.READER_PACKAGE;
    public static final String mainPackageName = SyncAction.MAIN_PACKAGE;
    /**
     * The three aliases below chain back to mainPackageName. WW reader, ADE fulfillment and
     * newspaper intents therefore all target the main package, and changing one alias also changes
     * the aliases defined from it.
     */
    public static final String wwReaderPackageName = mainPackageName;
    public static final String adePackageName = wwReaderPackageName;
    public static final String newspaperPackageName = adePackageName;
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, and matches() must cover the whole path. A "-" or "_"
     * must sit right before the marker, and the path must end in ".epub". Example:
     * "/sdcard/Cook_DRP_v2.epub" matches here, while "/sdcard/Cook_drp.epub.bak" and
     * "/sdcard/Cookdrp.epub" do not.
     */
    private static final Pattern drpPattern = Pattern.compile(".+[-_]drp.*\\.epub", 2);
    private static final Pattern cdrpPattern = Pattern.compile(".+[-_]cdrp.*\\.epub", 2);
    private static final Pattern kepub3Pattern = Pattern.compile(".+[-_]kepub3.*\\.epub", 2);
    private static final Pattern newspaperPattern = Pattern.compile(".+[-_]enhsNP.*\\.epub", 2);
    public static final Pattern epibPattern = Pattern.compile(".+[-_]epib.*\\.epub", 2);
    /**
     * Extension keys are stored lower-case, and getMimeType lower-cases the extension before the
     * lookup, so "PDF" and "pdf" resolve alike.
     */
    private static final HashMap mimeTypesByExtension = new HashMap(10);
    /**
     * Consulted first by resolveMimeType, before any path-based detection. Two launcher names map
     * to each of the ofip and amv types.
     */
    private static final HashMap launcherMimeTypes = new HashMap(10);
    /**
     * Maps engine error names to numeric codes for getErrorCode. Names not listed give -1 there.
     */
    private static final HashMap errorCodes = new HashMap(10);
    /**
     * Dialog shown while an AMV launch runs in its AsyncTask. Set through setExtractDialog and
     * cleared by cleanUpExtractDialog.
     */
    private static AlertDialog extractDialog = null;
    private static ExtractDialogFragment extractDialogFragment = null;
    /**
     * Bound to the main looper so toasts, dialogs and activity starts happen on the UI thread,
     * even when the work that led to them ran on backgroundHandler.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in the static block from a HandlerThread. Every post to it runs one at a time, in
     * posting order, off the main thread.
     */
    private static Handler backgroundHandler;
    /**
     * Cap on the epib open history. When a sixth distinct book is opened, the oldest entry is
     * dropped and its extracted directory is deleted.
     */
    private static int maxOpenHistory = 5;
    private static String fallbackHash = null;
    /**
     * Book that openCurrentBook hands to the reader engine. loadBook sets it before any open
     * attempt, and isEncryptedBook reads it as a zip file.
     */
    private static String currentBookPath = null;
    private static boolean isProtected = false;
    /**
     * Set true by openCurrentBook or unlockContent after an open returns 0. isBookReady reports
     * this flag.
     */
    private static boolean contentUnlocked = false;
    /**
     * Set by the update*BookType methods and by the ePub3 path. When true at intent time, the
     * reader start is posted with a 300 ms delay, and the flag is cleared right after.
     */
    private static boolean bookTypeChanged = false;
    /**
     * Set for amv, ofip, epib and newspaper launches. The last-accessed update for non-sideloaded
     * products only runs when it is true.
     */
    private static boolean specialLaunchPending = false;
    private static String savedKeyA;
    private static String savedKeyB;
    /**
     * Null until isGrayscaleEpd or refreshForceColorSetting first reads the setting. After that it
     * holds the cached boolean.
     */
    private static Boolean forceColorEpdCache = null;

    static {
        mimeTypesByExtension.put("epub", "application/epub");
        mimeTypesByExtension.put("cbz", "application/cbz");
        mimeTypesByExtension.put("vpub", "application/vpub");
        mimeTypesByExtension.put("pdf", "application/pdf");
        mimeTypesByExtension.put("acsm", "application/vnd.adobe.adept+xml");
        mimeTypesByExtension.put("doc", "application/msword");
        mimeTypesByExtension.put("xls", "application/vnd.ms-excel");
        mimeTypesByExtension.put("ppt", "application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("pps", "application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypesByExtension.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypesByExtension.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypesByExtension.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        mimeTypesByExtension.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
        mimeTypesByExtension.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        mimeTypesByExtension.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        mimeTypesByExtension.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
        mimeTypesByExtension.put("dot", "application/msword");
        mimeTypesByExtension.put("xlt", "application/vnd.ms-excel");
        mimeTypesByExtension.put("pot", "application/vnd.ms-powerpoint");
        mimeTypesByExtension.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        mimeTypesByExtension.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        mimeTypesByExtension.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        mimeTypesByExtension.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");
        mimeTypesByExtension.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        mimeTypesByExtension.put("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
        mimeTypesByExtension.put("txt", "text/plain");
        mimeTypesByExtension.put("log", "text/plain");
        mimeTypesByExtension.put("rtf", "application/rtf");
        mimeTypesByExtension.put("eml", "message/rfc822");
        mimeTypesByExtension.put("csv", "text/csv");
        mimeTypesByExtension.put("htm", "text/html");
        mimeTypesByExtension.put("html", "text/html");
        mimeTypesByExtension.put("xhtml", "application/xhtml+xml");
        mimeTypesByExtension.put("jpg", "image/jpeg");
        mimeTypesByExtension.put("jpeg", "image/jpeg");
        mimeTypesByExtension.put("png", "image/png");
        mimeTypesByExtension.put("gif", "image/gif");
        mimeTypesByExtension.put("bmp", "image/bmp");
        mimeTypesByExtension.put("mid", "audio/mid");
        mimeTypesByExtension.put("midi", "audio/mid");
        mimeTypesByExtension.put("mp3", "audio/mpeg");
        mimeTypesByExtension.put("m4a", "audio/mp4");
        mimeTypesByExtension.put("wav", "audio/x-wav");
        mimeTypesByExtension.put("aac", "audio/x-aac");
        mimeTypesByExtension.put("amr", "audio/amr");
        mimeTypesByExtension.put("mp4", "video/mp4");
        mimeTypesByExtension.put("m4v", "video/mp4");
        mimeTypesByExtension.put("3gp", "video/3gpp");
        mimeTypesByExtension.put("3g2", "video/3gpp2");
        mimeTypesByExtension.put("ogg", "application/ogg");
        mimeTypesByExtension.put("zip", "application/zip");
        mimeTypesByExtension.put("wvm", "video/wvm");
        // Replaces the "cbz" value put earlier. HashMap keeps the last put for a key, so the entry
        // is whatever getCbzMimeType returns.
        mimeTypesByExtension.put("cbz", getCbzMimeType());
        // "epub3" maps to application/epub+zip. doLaunchReader2 handles that type only in its
        // final branch, through ReaderLauncher when fixed-layout ePub3 is enabled.
        launcherMimeTypes.put("drp", "application/drp");
        launcherMimeTypes.put("cbz", "application/cbz");
        launcherMimeTypes.put("epib", "application/epib");
        launcherMimeTypes.put("epub", "application/epub");
        launcherMimeTypes.put("vpub", "application/vpub");
        launcherMimeTypes.put("bnwws", "application/ofip");
        launcherMimeTypes.put("ofip", "application/ofip");
        launcherMimeTypes.put("afs", "application/amv");
        launcherMimeTypes.put("folio", "application/amv");
        launcherMimeTypes.put("epub3", "application/epub+zip");
        // Codes fall in the ranges 1000–1019 and 2019–2092, plus 8000. A lookup needs the exact
        // name, including its E_, W_ or F_ prefix.
        errorCodes.put("E_ADEPT_CORE_BAD_PRIVATE_LICENSE_KEY", Integer.valueOf(1000));
        errorCodes.put("E_ADEPT_CORE_PASSHASH_NOT_FOUND", Integer.valueOf(1001));
        errorCodes.put("E_ADEPT_NO_VALID_LICENSE", Integer.valueOf(1002));
        errorCodes.put("E_ADEPT_CORE_USER_NOT_ACTIVATED", Integer.valueOf(1003));
        errorCodes.put("E_AUTH_ADOBEID_COMMUNICATIONS", Integer.valueOf(1004));
        errorCodes.put("E_LIC_RESOURCE_UNKNOWN", Integer.valueOf(1005));
        errorCodes.put("E_ACT_TOO_MANY_ACTIVATIONS", Integer.valueOf(1006));
        errorCodes.put("E_AUTH_FAILED", Integer.valueOf(1007));
        errorCodes.put("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER", Integer.valueOf(1008));
        errorCodes.put("W_PKG_PAGEMAP_UNREADABLE", Integer.valueOf(1009));
        errorCodes.put("E_ACT_NOT_READY", Integer.valueOf(1010));
        errorCodes.put("W_ADEPT_CORE_WRONG_DEVICE", Integer.valueOf(1011));
        errorCodes.put("E_ADEPT_REQUEST_EXPIRED", Integer.valueOf(1012));
        errorCodes.put("W_ADEPT_CORE_EXPIRED", Integer.valueOf(1013));
        errorCodes.put("E_ADEPT_CORE_ACTIVATION_TOKEN_EXPIRED", Integer.valueOf(1014));
        errorCodes.put("F_PDF_T3_DOC_EXCEPTION", Integer.valueOf(1015));
        errorCodes.put("E_LIC_CONNECTION_PROBLEM", Integer.valueOf(1016));
        errorCodes.put("E_ADEPT_DOCUMENT_OPEN_ERROR", Integer.valueOf(1017));
        errorCodes.put("E_ADEPT_NETWORK_TIMEOUT_ERROR", Integer.valueOf(1018));
        errorCodes.put("E_STREAM_ERROR", Integer.valueOf(1019));
        errorCodes.put("E_ADEPT_CORE_NO_LICENSE", Integer.valueOf(2019));
        errorCodes.put("E_LICENSE_NOT_AVAILABLE", Integer.valueOf(2020));
        errorCodes.put("E_ADEPT_UNKNOWN_ERROR", Integer.valueOf(2021));
        errorCodes.put("F_PKG_DOC_OPEN_FAILED", Integer.valueOf(2022));
        errorCodes.put("E_ADEPT_NETWORK", Integer.valueOf(2023));
        errorCodes.put("E_AUTH_BAD_DEVICE_KEY_OR_PKCS12", Integer.valueOf(2024));
        errorCodes.put("E_ADEPT_NO_FULFILLMENT_RESULT", Integer.valueOf(2025));
        errorCodes.put("E_LIC_USER_UNKNOWN", Integer.valueOf(2026));
        errorCodes.put("E_ADEPT_DOCUMENT_TOO_SHORT", Integer.valueOf(2027));
        errorCodes.put("E_ADEPT_DOCUMENT_TYPE_UNKNOWN", Integer.valueOf(2028));
        errorCodes.put("E_ADEPT_CORE_KEY_SCRAMBLE", Integer.valueOf(2029));
        errorCodes.put("E_ADEPT_BAD_PARTITION", Integer.valueOf(2030));
        errorCodes.put("E_ADEPT_BAD_USER_CREDENTIALS", Integer.valueOf(2031));
        errorCodes.put("E_ADEPT_CONTENT_LICENSE", Integer.valueOf(2032));
        errorCodes.put("E_ADEPT_CONTENT_RESOURCE", Integer.valueOf(2033));
        errorCodes.put("E_ADEPT_CONTENT_VERSION", Integer.valueOf(2034));
        errorCodes.put("E_ADEPT_CORE_ACTIVATION_TOKEN_SIGNATURE", Integer.valueOf(2035));
        errorCodes.put("E_ADEPT_CORE_BAD_EDEN_GUID", Integer.valueOf(2036));
        errorCodes.put("E_ADEPT_CORE_BAD_LICENSE_CERTIFICATE", Integer.valueOf(2037));
        errorCodes.put("E_ADEPT_CORE_DECRYPT_LICENSE_KEY", Integer.valueOf(2038));
        errorCodes.put("E_ADEPT_CORE_DEVICE_NOT_ACTIVATED", Integer.valueOf(2039));
        errorCodes.put("E_ADEPT_CORE_ENC_MISMATCH", Integer.valueOf(2040));
        errorCodes.put("E_ADEPT_CORE_INVALID_ENCRYPTED_KEY", Integer.valueOf(2041));
        errorCodes.put("E_ADEPT_CORE_INVALID_PUBLIC_LICENSE_KEY", Integer.valueOf(2042));
        errorCodes.put("E_ADEPT_CORE_KEY_INFO_INVALID", Integer.valueOf(2043));
        errorCodes.put("E_ADEPT_CORE_KEY_MISMATCH", Integer.valueOf(2044));
        errorCodes.put("E_ADEPT_CORE_LICENSE_SIGNATURE", Integer.valueOf(2045));
        errorCodes.put("E_ADEPT_CORE_LOAN_CERT_MISSING", Integer.valueOf(2046));
        errorCodes.put("E_ADEPT_CORE_LOAN_SIGNATURE", Integer.valueOf(2047));
        errorCodes.put("E_ADEPT_CORE_LOCKBOX_DECRYPT", Integer.valueOf(2048));
        errorCodes.put("E_ADEPT_CORE_LOCKBOX_DESCRAMBLING_FAILED", Integer.valueOf(2049));
        errorCodes.put("E_ADEPT_CORE_MISSING_LICENSE_CERTIFICATE", Integer.valueOf(2050));
        errorCodes.put("E_ADEPT_CORE_NO_DEVICES", Integer.valueOf(2051));
        errorCodes.put("E_ADEPT_CORE_NO_LICENSE_URL", Integer.valueOf(2052));
        errorCodes.put("E_ADEPT_CORE_NO_LOCKBOX", Integer.valueOf(2053));
        errorCodes.put("E_ADEPT_CORE_OPERATOR_MISMATCH", Integer.valueOf(2054));
        errorCodes.put("E_ADEPT_CORE_PART_ACCESS_DENIED", Integer.valueOf(2055));
        errorCodes.put("E_ADEPT_CRYPT_HANDLER_FAILED", Integer.valueOf(2056));
        errorCodes.put("E_ADEPT_DOCUMENT_CREATE_ERROR", Integer.valueOf(2057));
        errorCodes.put("E_ADEPT_DOCUMENT_EMPTY", Integer.valueOf(2058));
        errorCodes.put("E_ADEPT_INCOMPATIBLE_WORKFLOWS", Integer.valueOf(2059));
        errorCodes.put("E_ADEPT_INTERNAL", Integer.valueOf(2060));
        errorCodes.put("E_ADEPT_INVALID_FULFILLMENT_ITEM", Integer.valueOf(2061));
        errorCodes.put("E_ADEPT_IO_NON_SEQUENTAL", Integer.valueOf(2062));
        errorCodes.put("E_ADEPT_IO_NULL_STREAM", Integer.valueOf(2063));
        errorCodes.put("E_ADEPT_MALFORMED_RESPONSE", Integer.valueOf(2064));
        errorCodes.put("E_ADEPT_NO_ANONYMOUS_USER", Integer.valueOf(2065));
        errorCodes.put("E_ADEPT_NO_DECRYPT_INFO", Integer.valueOf(2066));
        errorCodes.put("E_ADEPT_NO_OPERATOR_URL", Integer.valueOf(2067));
        errorCodes.put("E_ADEPT_NO_PARTITION", Integer.valueOf(2068));
        errorCodes.put("E_ADEPT_NO_TOKEN", Integer.valueOf(2069));
        errorCodes.put("E_ADEPT_NOT_ACTIVATED", Integer.valueOf(2070));
        errorCodes.put("E_ADEPT_NOT_READY", Integer.valueOf(2071));
        errorCodes.put("E_ADEPT_PASSHASH_CANCELLED", Integer.valueOf(2072));
        errorCodes.put("E_ADEPT_USER_NOT_ACTIVATED", Integer.valueOf(2073));
        errorCodes.put("E_ADEPT_XML_SYNTAX", Integer.valueOf(2074));
        errorCodes.put("F_ADEPT_RIGHTS_XML_PARSE_ERROR", Integer.valueOf(2075));
        errorCodes.put("E_LICENSE_INJECTION_UNKNOWN", Integer.valueOf(2076));
        errorCodes.put("E_LICENSE_INJECTION_DOCUMENT_SERIALIZATION", Integer.valueOf(2077));
        errorCodes.put("E_LICENSE_INJECTION_BAD_LOADING_STATE", Integer.valueOf(2078));
        errorCodes.put("E_IO_ZIP_INFLATE_ERRNO", Integer.valueOf(2079));
        errorCodes.put("E_IO_ZIP_INFLATE_STREAM_ERROR", Integer.valueOf(2080));
        errorCodes.put("E_IO_ZIP_INFLATE_DATA_ERROR", Integer.valueOf(2081));
        errorCodes.put("E_IO_ZIP_INFLATE_BUF_ERROR", Integer.valueOf(2082));
        errorCodes.put("E_ADEPT_CORE_INVALID_LICENSES_NODE", Integer.valueOf(2083));
        errorCodes.put("E_PKG_NO_SUBDOCS", Integer.valueOf(2084));
        errorCodes.put("E_EMBED_EMPTY_STREAM", Integer.valueOf(2085));
        errorCodes.put("E_PDF_APS_SECURITY_HANDLER", Integer.valueOf(2086));
        errorCodes.put("E_PDFHOST_CHECK_REQUIRED_FONTS_FAILED", Integer.valueOf(2087));
        errorCodes.put("E_PDFHOST_DOCUMENT_LOADS_FAILED", Integer.valueOf(2088));
        errorCodes.put("E_PDFHOST_INITIALIZE_DOCUMENT_FAILED", Integer.valueOf(2089));
        errorCodes.put("E_PDFHOST_INITIALIZE_RENDERER_FAILED", Integer.valueOf(2090));
        errorCodes.put("W_ADEPT_CORE_NO_LOAN_TOKENS_FOUND", Integer.valueOf(2091));
        errorCodes.put("W_ADEPT_CORE_LOAN_TOKEN_NOT_FOUND", Integer.valueOf(2092));
        errorCodes.put("E_PKG_BAD_REF", Integer.valueOf(8000));
        // The thread is started here and this class never quits it. It serves every
        // backgroundHandler post for the life of the process.
        HandlerThread backgroundThread = new HandlerThread("ReaderUtils-BG");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Dismisses the shared extract dialog only if an Activity context is still alive, since a
     * finishing or destroyed activity no longer has a window for it. Non-Activity contexts dismiss
     * unconditionally. The reference is cleared either way so the next launch can set a fresh
     * dialog. With no dialog set, nothing happens.
     */
    private static void cleanUpExtractDialog(Context context) {
        Log.d("ReaderUtils", "cleanUpExtractDialog");
        AlertDialog dialogBuilder = extractDialog;
        if (dialogBuilder != null) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    extractDialog.dismiss();
                }
            } else {
                dialogBuilder.dismiss();
            }
            extractDialog = null;
        }
    }

    /**
     * Turns an open result into control flow. 0 returns normally, -777 and -666 are rethrown with
     * that same code, and any other nonzero value becomes OpenException(-1) through
     * throwBookLoadError.
     */
    private static void loadBookOrFail(Context context) {
        int errorCode = openCurrentBook(context);
        if (errorCode == -777 || errorCode == -666) {
            throw new OpenException(errorCode);
        }
        if (errorCode != 0) {
            throwBookLoadError(context);
        }
    }

    /**
     * Stores the type code of the book being opened and returns the code of the previous open, or
     * -1 if none was ever stored. Mode 4 is MODE_MULTI_PROCESS, and commit writes synchronously,
     * so the old value is known before the update*BookType check. Example: after a PDF open stored
     * 1, an ePub open writes 0, gets back 1, and updateEpubBookType treats that as a type change.
     */
    private static int exchangeBookOpenedEvent(Context context, int opened) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", 4);
        int preBookOpenedEvent = prefs.getInt("com.bn.intent.action.BOOK_OPENED_EVENT", -1);
        prefs.edit().putInt("com.bn.intent.action.BOOK_OPENED_EVENT", opened).commit();
        return preBookOpenedEvent;
    }

    /**
     * Returns -1 without opening anything when platform init reports a negative value. Otherwise
     * it broadcasts FINISH_READER and has the engine open currentBookPath into an epib output
     * directory. It releases the engine after every attempt, so each call stands alone. Return 0
     * means the open succeeded, and that is the only case that sets contentUnlocked.
     */
    private static int openCurrentBook(Context context) {
        int ret = -1;
        if (NookApplication.getReaderEngine().doInitPlatform() >= 0) {
            ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.FINISH_READER"));
            // Paths containing "adaptivestoragesupport" extract under the SD card's /epib folder,
            // which is created if missing. All other paths extract under the app's main file path.
            if (isAdaptiveStoragePath(currentBookPath)) {
                String epibPath = LaunchUtils.getSdCardPath(context) + "/epib";
                File uri = new File(epibPath);
                if (!uri.exists()) {
                    try {
                        uri.mkdirs();
                    } catch (Exception e) {
                        Log.e("ReaderUtils", "failed to create dir: " + epibPath + ". error : " + e);
                    }
                }
                ret = NookApplication.getReaderEngine().openEpib(currentBookPath, epibPath + "/");
            } else {
                ret = NookApplication.getReaderEngine().openEpib(currentBookPath, NookApplication.getMainFilePath() + "/epib/");
            }
            if (ret == 0) {
                contentUnlocked = true;
            }
            NookApplication.getReaderEngine().release();
        }
        return ret;
    }

    /**
     * Builds a minimal product for a file the library does not know. An empty title falls back to
     * the file name, and the last-accessed time is now. The launcher type is left null, so
     * doLaunchReader2 derives one from the file content for sideloaded items.
     */
    private static Product createSideloadedProduct(String ean, String filePath, String formatCode, String thumbImageUri, String author, String title, long publicationDate, boolean isSideloaded, boolean isSample) {
        return new ParcelableProduct.ProductBuilder().setEan(ean).setProductEan(ean).setLocalFilePathRaw(filePath).setLauncherType(null).setFormatCode(formatCode).setThumbImageUri(thumbImageUri).setProductType(0).setAuthor(author).setTitle(TextUtils.isEmpty(title) ? IOUtils.getFileName(filePath) : title).setPublicationDate(publicationDate).setSideloaded(isSideloaded).setLockerStatus(0).setDateLastAccessed(System.currentTimeMillis()).setSample(isSample).build();
    }

    /**
     * For an unprotected book, an open is tried first, and a failure propagates as OpenException.
     * The result is then the contentUnlocked flag, which an earlier successful open or unlock may
     * already have set.
     */
    private static boolean isBookReady(Context context) {
        if (!isProtected) {
            loadBookOrFail(context);
        }
        if (!contentUnlocked) {
            return false;
        }
        return true;
    }

    // Returns 0 when the book is ready to be opened, 1 otherwise.
    private static int loadBook(Context context, String bookPath) {
        // Cleared first so the first isBookReady call always tries a plain open before any
        // encryption handling.
        isProtected = false;
        currentBookPath = bookPath;
        boolean ready = false;
        // Any failure of the plain open is swallowed here, so the code falls through to the
        // encryption check below instead of aborting.
        try {
            ready = isBookReady(context);
        } catch (Exception e) {
        }
        if (!ready) {
            try {
                boolean encrypted;
                // A book with META-INF/encryption.xml is unlocked with each account hash, and
                // unlockAllContent throws if none works. The protected flag then makes the second
                // isBookReady skip reopening and only read contentUnlocked. An unencrypted book is
                // reopened instead, and a second failure is caught below and returns 1.
                if (isEncryptedBook()) {
                    unlockAllContent(context);
                    encrypted = true;
                } else {
                    encrypted = false;
                }
                setProtectedFlag(encrypted);
                isBookReady(context);
            } catch (OpenException e) {
                Log.e("ReaderUtils", "loadBook", e);
                if (e.getErrorCode() == -11) {
                    return 1;
                }
                return 1;
            } catch (Exception e) {
                Log.e("ReaderUtils", "loadBook", e);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Prepares an epib book and starts its viewer. A history log, oldest first, tracks which books
     * already have an extracted copy. A book already in the log only has config.xml rewritten and
     * is moved to the end, with no reload. A new book gets config.xml written and a full loadBook,
     * evicting the oldest entry when the log is full. The viewer starts only when status ends at
     * 0.
     */
    private static void startEpibReader(Context context, String rawPath, String ean, ParcelableProduct product, Bundle extras) {
        int status = -1;
        // First epib ever opened: there is no log yet, so it is created holding just this path.
        if (!IOUtils.doesFileExist(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log")) {
            writeConfigFile(context, rawPath, ean);
            status = loadBook(context, rawPath);
            ArrayList epibOpenHistory = new ArrayList();
            epibOpenHistory.add(rawPath);
            writeOpenHistory(epibOpenHistory);
        } else {
            try {
                List epibOpenHistory2 = IOUtils.readLines(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log");
                boolean isNew = true;
                int idx = -1;
                // The match is case-insensitive, and the loop keeps going, so if a path appears
                // twice the later index is the one moved.
                for (int i = 0; i < epibOpenHistory2.size(); i++) {
                    if (((String) epibOpenHistory2.get(i)).equalsIgnoreCase(rawPath)) {
                        isNew = false;
                        idx = i;
                    }
                }
                if (isNew) {
                    // Example with maxOpenHistory 5: log [a,b,c,d,e], opening f drops a, appends f
                    // and deletes the directory named by toEpibDirName(a) under epib/. The log
                    // becomes [b,c,d,e,f].
                    if (epibOpenHistory2.size() >= maxOpenHistory) {
                        String pathToRemove = toEpibDirName((String) epibOpenHistory2.get(0));
                        File fileToRemove = new File(NookApplication.getMainFilePath() + "/epib/" + pathToRemove + "/");
                        epibOpenHistory2.remove(0);
                        epibOpenHistory2.add(rawPath);
                        IOUtils.deleteDirectory(fileToRemove);
                    } else {
                        epibOpenHistory2.add(rawPath);
                    }
                    writeConfigFile(context, rawPath, ean);
                    status = loadBook(context, rawPath);
                } else {
                    // Already in the history, so the extracted copy is reused: status 0 without
                    // calling loadBook. The path moves to the end as the most recent.
                    status = 0;
                    epibOpenHistory2.remove(idx);
                    epibOpenHistory2.add(rawPath);
                    writeConfigFile(context, rawPath, ean);
                }
                writeOpenHistory(epibOpenHistory2);
            } catch (IOException e) {
                Log.d("ReaderUtils", "doLaunchEPibReader: " + e.toString());
            }
        }
        // Only status 0 starts the viewer. loadBook returns 1 on any failure, and that case ends
        // here without a toast.
        if (status == 0) {
            Intent openEPibIntent = new Intent(Intent.ACTION_MAIN);
            // These three flags are FLAG_ACTIVITY_NEW_TASK, FLAG_ACTIVITY_CLEAR_TOP and
            // FLAG_ACTIVITY_SINGLE_TOP.
            openEPibIntent.addFlags(268435456);
            openEPibIntent.addFlags(67108864);
            openEPibIntent.addFlags(536870912);
            openEPibIntent.setClassName(mainPackageName, "com.lorvoro.fava.AppEntry");
            openEPibIntent.putExtras(extras);
            // The "EAN" extra carries the product's file path, not the ean argument. The data URI
            // carries the raw path the engine opened.
            openEPibIntent.putExtra("EAN", product.getFilePath());
            openEPibIntent.setData(buildFileUri(rawPath, "application/epib"));
            applyMultiWindowFlags(context, openEPibIntent);
            exitMultiWindowMode(context);
            // The component's package is checked before starting. When it is missing, a toast
            // appears after 200 ms and error 4004 is reported; otherwise consumption is reported
            // as media type 8, "EPIB".
            if (isPackageInstalled(context, openEPibIntent.getComponent().getPackageName())) {
                reportContentConsumed(product, ean, extras, 8, "EPIB");
                BookStatusUtils.recordBook(context, ean, product.isSideloaded());
                context.startActivity(openEPibIntent);
            } else {
                showLaunchErrorAndReport(context, product, context.getString(R.string.reader_utils_package_not_installed_error), 4004, 200);
            }
        }
    }

    /**
     * Rewrites the whole history file, one path per line in list order, so index 0 stays the
     * oldest. The parent directory is created first because the first write can come before any
     * logs folder exists. Write failures are only logged.
     */
    private static void writeOpenHistory(List history) {
        File logFile = new File(NookApplication.getMainFilePath() + "/epib/logs/epib_open_history.log");
        logFile.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(logFile);
            for (Object line : history) {
                writer.write(line + "\n");
            }
            writer.close();
        } catch (IOException e) {
            Log.w("ReaderUtils", "writeOpenHistory: " + e);
        }
    }

    public static Uri buildFileUri(String filePath, String mimeType) {
        return Uri.parse("file://" + filePath);
    }

    /**
     * Central launch path. Checks run in a fixed order: visibility, platform support, file
     * existence, then MIME type. One branch per type either hands off to ReaderLauncher and
     * returns, starts a dedicated viewer, or builds readerIntent. Most branches that reach the end
     * post a last-accessed update. Called on the main thread, either directly or posted from the
     * background lookups.
     */
    private static void doLaunchReader2(Context context, ParcelableProduct product, Bundle extras, boolean sampleStore) {
        Log.d("ReaderUtils", "doLaunchReader(Context, ParcelableProduct, Bundle, boolean)");
        boolean isSideloaded = product.isSideloaded();
        String filePath = product.getFilePath();
        String ean = product.getEan();
        // Store samples use the raw local path, while everything else uses the resolved local
        // path.
        String specifiedPath = sampleStore ? product.getLocalFilePathRaw() : product.getLocalFilePath();
        String title = product.getTitle();
        // Hidden products, and amv or epib products on an x86_64 primary ABI, return silently with
        // no error reported.
        if (product.isHidden()) {
            return;
        }
        if (!isProductSupported(product)) {
            return;
        }
        String launcherType = null;
        try {
            launcherType = product.getLauncherType();
        } catch (Exception e) {
            Log.e("ReaderUtils", "doLaunchReader: Exception in getting launcher type. " + e);
        }
        if (AppConfig.DEBUG) {
            Log.x("ReaderUtils", "doLaunchReader: Format Type: " + product.getFormatCode());
        }
        AnalyticsManager.getInstance().contentConsumedData.startProductOpenTimer();
        String effectiveLauncherType;
        // A sideloaded item with no launcher type gets one from the file content through
        // getLauncherTypeName. Example: a sideloaded "Cook_drp.epub" that ContentUtil reports as
        // DRP gets "drp", and launcherMimeTypes then turns that into application/drp. Store
        // products keep their own value, even null.
        if (!isSideloaded || launcherType != null) {
            effectiveLauncherType = launcherType;
        } else {
            effectiveLauncherType = getLauncherTypeName(ContentUtil.getType(specifiedPath));
        }
        // The file must exist before MIME detection, because the magazine and folio checks in
        // getMimeType probe the filesystem. A missing file reports 4002 with the title formatted
        // into the message.
        if (TextUtils.isEmpty(specifiedPath) || !new File(specifiedPath).exists()) {
            Log.w("ReaderUtils", "doLaunchReader: Invalid file path: " + specifiedPath);
            reportLaunchError(context, product, String.format(context.getString(R.string.reader_utils_missing_file_url_error), title), 4002);
            return;
        }
        String mimeType = resolveMimeType(effectiveLauncherType, specifiedPath);
        if (TextUtils.isEmpty(mimeType)) {
            Log.w("ReaderUtils", "File with unsupported MIME type: " + specifiedPath);
            reportLaunchError(context, product, String.format(context.getString(R.string.reader_utils_unsupported_mime_type_error), specifiedPath), 4001);
            return;
        }
        // Saved before branching, so it is stored even when a later branch returns early. The
        // value is the product's file path, under the default preferences.
        saveCurrentReadEan(context, filePath);
        String analytics;
        // While the download manager still reports EXTRACTING, an Activity context gets an
        // ExtractDialogFragment that polls the state and opens the magazine itself, so this call
        // returns without launching. Any earlier "extract_dialog" fragment is removed first so
        // only one is shown.
        if ("application/amv".equals(mimeType) || "application/ofip".equals(mimeType)) {
            specialLaunchPending = true;
            if (PurchaseDownloadInstallManager.getInstance().getState(product.getEan()) == PdiState.EXTRACTING && (context instanceof Activity)) {
                FragmentManager fm = ((Activity) context).getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("extract_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                extractDialogFragment = new ExtractDialogFragment();
                extractDialogFragment.configure(context, product, mimeType, sampleStore, extras);
                extractDialogFragment.show(ft, "extract_dialog");
                return;
            }
            // A failed analytics read leaves null, which wrapAnalyticsTag later turns into an
            // empty string.
            try {
                analytics = product.getAnalytics();
            } catch (Exception e2) {
                if (!isSideloaded && AppConfig.DEBUG) {
                    Log.w("ReaderUtils", "doLaunchReader: Launched AMV/WW without analytics: ", e2);
                }
                analytics = null;
            }
        } else {
            analytics = null;
        }
        if ("application/epib".equals(mimeType)) {
            specialLaunchPending = true;
            Log.x("ReaderUtils", "doLaunchReader: Launching ePib reader with " + specifiedPath);
            File f = new File(specifiedPath);
            // Rejects epib file names containing #, %, <, >, ? or /. The error code for that case
            // is 4003.
            Pattern p = Pattern.compile(".*[#%<>?\\/].*");
            boolean notSafe = p.matcher(f.getName()).matches();
            Log.d("ReaderUtils", "doLaunchReader: Launching ePib: name = " + f.getName() + ", notSafe? " + notSafe);
            if (!notSafe) {
                // Extraction, zip reading and the engine open in startEpibReader run in
                // doInBackground, off the main thread. The pre and post steps show and dismiss a
                // loading dialog only when the Activity window is active. Failures are only
                // logged.
                AsyncTask<Void, Void, Void> launchEPibTask = new AsyncTask<Void, Void, Void>() {
                    LoadingDialog dialog = null;

                    @Override
                    protected Void doInBackground(Void... params) {
                        NookApplication.extractAIR();
                        try {
                            ReaderUtils.launchEpibReader(context, specifiedPath, filePath, product, extras);
                        } catch (Exception e3) {
                            Log.e("ReaderUtils", "doLaunchReader: Error launching the ePib reader. ", e3);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (this.dialog != null && this.dialog.isShowing()) {
                            try {
                                this.dialog.dismiss();
                            } catch (Throwable th) {
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        Window window = context instanceof Activity ? ((Activity) context).getWindow() : null;
                        if (window != null && window.isActive()) {
                            Log.v("ReaderUtils", "Showing progress dialog");
                            try {
                                this.dialog = LoadingDialog.show(context, "", context.getString(R.string.reader_opening_book_dialog), true, false);
                            } catch (RuntimeException e3) {
                                CrashTracker.leaveBreadcrumb("Can't show open book dialog, exception:" + e3.getMessage());
                                Log.e("ReaderUtils", "doLaunchReader", e3);
                                this.dialog = null;
                            }
                        } else {
                            Log.w("ReaderUtils", "doLaunchReader: Not showing progress dialog because context is not an Activity, or it doesn't have a valid window!");
                        }
                    }
                };
                launchEPibTask.execute(new Void[0]);
            } else {
                reportLaunchError(context, product, context.getString(R.string.reader_utils_invalid_epib_filename_error), 4003);
            }
        } else if ("application/ofip".equals(mimeType)) {
            Log.d("ReaderUtils", "doLaunchReader: Launching WWReader with " + specifiedPath);
            // Runs on the calling thread. The empty-path check inside launchWoodWingViewer cannot
            // fire here, because specifiedPath was already checked for an existing file.
            launchWoodWingViewer(context, filePath, specifiedPath, title, product, analytics, extras);
        } else if ("application/amv".equals(mimeType)) {
            // Copied into a final local so the anonymous task can read it. The task shows a
            // non-cancelable extract dialog, extracts and launches in the background, and then
            // dismisses the dialog through cleanUpExtractDialog.
            final String amvAnalytics = analytics;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPostExecute(Void result) {
                    ReaderUtils.dismissExtractDialog(context);
                }

                @Override
                protected void onPreExecute() {
                    Window window = context instanceof Activity ? ((Activity) context).getWindow() : null;
                    if (window != null && window.isActive()) {
                        Log.d("ReaderUtils", "doLaunchReader: show extracting dialog...");
                        ReaderUtils.setExtractDialog(ReaderUtils.createExtractingDialog(context, product));
                        ReaderUtils.getExtractDialog().setCancelable(false);
                        ReaderUtils.getExtractDialog().show();
                    } else {
                        Log.x("ReaderUtils", "doLaunchReader: Not showing progress dialog because context is not an Activity, or it doesn't have a valid window!");
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    NookApplication.extractAIR();
                    try {
                        ReaderUtils.launchAdobeMagazineReader(context, filePath, specifiedPath, product, amvAnalytics, extras);
                    } catch (Exception e3) {
                        Log.e("ReaderUtils", "doLaunchReader: Error launching the AMV reader", e3);
                    }
                    return null;
                }
            }.execute(new Void[0]);
        } else if (!"application/epub+zip".equals(mimeType)) {
            Intent readerIntent = new Intent(Intent.ACTION_VIEW);
            Log.d("ReaderUtils", "doLaunchReader: Launching Reader with " + specifiedPath);
            AnalyticsManager.getInstance().contentConsumedData.startProductOpenTimer();
            // Each branch below that sets no class name leaves an implicit ACTION_VIEW intent.
            // Office, image, audio and other types resolve through the system by their data type.
            if ("video/wvm".equals(mimeType)) {
                Log.d("ReaderUtils", "doLaunchReader: Launching VODPlayer");
                readerIntent.setClassName(SyncAction.MAIN_PACKAGE, "com.lorvoro.vodplayer.app.MovieActivity");
            } else if (NookApplication.hasFeature(21) && "application/drp".equals(mimeType)) {
                Log.d("ReaderUtils", "R2ReaderUtils.getDrpEnabled(context) = " + ReaderFormatPrefs.isDrpEnabled(context));
                if (ReaderFormatPrefs.isDrpEnabled(context)) {
                    ReaderLauncher.launchReader(product, context, null, null);
                    return;
                }
                Log.d("ReaderUtils", "doLaunchReader: Launching Reader with DRP content");
                int productType = product.getProductType();
                int preBookOpenedEvent = exchangeBookOpenedEvent(context, 3);
                updateDrpBookType(context, preBookOpenedEvent);
                readerIntent.setClassName(readerPackageName, !EpdUtils.isEpdDevice() ? "com.bn.nook.drpreader.DRPReaderActivity" : "com.bn.nook.reader.activities.ReaderActivity");
                readerIntent.putExtra("product_details_type", Integer.toString(productType));
                readerIntent.putExtra("product_details_ean", filePath);
                fillBundleWithOptionalAttributes(product, readerIntent);
                AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                CrashTracker.leaveBreadcrumb("Open: " + filePath);
            } else if (!"application/epub".equals(mimeType) && (!"application/kepub".equals(mimeType) || !"epub3".equals(effectiveLauncherType))) {
                if ("application/pdf".equals(mimeType)) {
                    Log.d("ReaderUtils", "R2ReaderUtils.getPdfEnabled(context) = " + ReaderFormatPrefs.isPdfEnabled(context));
                    // With the PDF preference on, ReaderLauncher gets goto_location and goto_page
                    // from extras. Bundle.getInt gives 0 when the page key is absent. Otherwise
                    // book type 1 is recorded and ReaderActivity is used.
                    if (ReaderFormatPrefs.isPdfEnabled(context)) {
                        ReaderLauncher.launchReader(product, context, extras.getString("goto_location"), extras.getInt("goto_page"));
                        return;
                    }
                    int preBookOpenedEvent2 = exchangeBookOpenedEvent(context, 1);
                    Log.d("ReaderUtils", "doLaunchReader: Launching Reader with PDF content");
                    updatePdfBookType(context, preBookOpenedEvent2);
                    AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                    CrashTracker.leaveBreadcrumb("Open: " + filePath);
                    readerIntent.setClassName(readerPackageName, "com.bn.nook.reader.activities.ReaderActivity");
                } else if ("application/newspaper+epub".equals(mimeType) && NookApplication.hasFeature(36)
                        || "application/drp".equals(mimeType) && !NookApplication.hasFeature(21)) {
                    int preBookOpenedEvent3 = exchangeBookOpenedEvent(context, 2);
                    Log.d("ReaderUtils", "doLaunchReader: Launching Reader with newspaper content");
                    specialLaunchPending = true;
                    updateEpubBookType(context, preBookOpenedEvent3);
                    readerIntent.putExtra("EAN", filePath);
                    readerIntent.putExtra("product_details_ean", product.getFilePath());
                    if (EpdUtils.isEpdDevice()) {
                        readerIntent.setClassName(newspaperPackageName, "com.lorvoro.lib.newspaper.EpdSectionListActivity");
                    } else if (extras.getBoolean("launch_from_eob", false)) {
                        readerIntent.setClassName(newspaperPackageName, "com.bn.nook.reader.activities.ReaderActivity");
                    } else {
                        readerIntent.setClassName(newspaperPackageName, "com.lorvoro.lib.newspaper.SectionListActivity");
                    }
                }
            } else {
                // Plain ePub, or kepub with launcher "epub3", records book type 0.
                int preBookOpenedEvent4 = exchangeBookOpenedEvent(context, 0);
                Log.d("ReaderUtils", "doLaunchReader: Launching Reader with ePub content");
                updateEpubBookType(context, preBookOpenedEvent4);
                // A book whose metadata cannot be parsed gives null, and the code then treats it
                // as not fixed layout.
                SideLoadedItem item = SideLoadingUtils.createSideloadedItemFromEpub(specifiedPath);
                boolean isFixedLayout = item != null && item.isFixedLayout();
                boolean isEpub3 = false;
                String formatCode;
                // An "epub3" launcher type sets isEpub3 before getIsbn can throw. If getIsbn
                // throws later, that true value stays. Otherwise the exception path falls back to
                // the fixed-layout result, and formatCode becomes "".
                try {
                    isEpub3 = "epub3".equals(effectiveLauncherType)
                            || "epub".equals(effectiveLauncherType) && Product.isEpub3Format(product.getIsbn());
                    formatCode = product.getIsbn();
                } catch (Exception e3) {
                    Log.e("ReaderUtils", "doLaunchReader: Determine ePub3 content failed: " + e3);
                    formatCode = "";
                    if (!isEpub3) {
                        isEpub3 = isFixedLayout;
                    }
                }
                // A version string that fails to parse leaves 0.0, which sends the book down the
                // reflowable checks. Example: "3.0" parses to 3.0 and, with fixed layout, takes
                // the first branch.
                double docVersion = 0.0d;
                try {
                    docVersion = Double.parseDouble(SideLoadingUtils.getEPubVersion(specifiedPath));
                } catch (Exception e4) {
                }
                // Fixed-layout ePub 3.0 or later uses separate preferences for sideloaded and
                // store books. When the matching preference is off, the code falls through to the
                // legacy reader intent.
                if (docVersion >= 3.0d && isFixedLayout) {
                    if (isSideloaded) {
                        if (ReaderFormatPrefs.isEpub3FixedEnabled(context)) {
                            AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                            ReaderLauncher.launchReader(product, context, null, null);
                            return;
                        }
                    } else if (ReaderFormatPrefs.isEpub3FixedNookEnabled(context)) {
                        AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                        ReaderLauncher.launchReader(product, context, null, null);
                        return;
                    }
                } else {
                    String gotoLocation = extras.getString("goto_location");
                    int pageNumber = extras.getInt("goto_page");
                    if (isSideloaded) {
                        if (ReaderFormatPrefs.isEpubReflowableEnabled(context)) {
                            AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                            ReaderLauncher.launchReader(product, context, gotoLocation, pageNumber);
                            return;
                        }
                    } else if (ReaderFormatPrefs.isEpubReflowableNookEnabled(context)) {
                        AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                        ReaderLauncher.launchReader(product, context, gotoLocation, pageNumber);
                        return;
                    }
                }
                String launchInfo = "doLaunchReader: Launching Reader with ePub content. Book type changed? " + bookTypeChanged + ", book type: " + preBookOpenedEvent4 + ", launcher type: " + effectiveLauncherType + ", format code: " + formatCode;
                Log.d("ReaderUtils", launchInfo);
                CrashTracker.leaveBreadcrumb(launchInfo);
                // ePub3 on a device without feature 56 or ePub3 support shows an error dialog, and
                // only an Activity context can host it. Otherwise the EPUB3_LAUNCH broadcast goes
                // out and bookTypeChanged is set, so the reader start below is delayed.
                if (isEpub3) {
                    if (!NookApplication.hasFeature(56) && context instanceof Activity && !DeviceUtils.supportEPub3(context)) {
                        new AlertDialog.Builder(context).setTitle(context.getString(R.string.dialog_error_unsupported_title)).setMessage(context.getString(R.string.dialog_error_unsupported_message)).setPositiveButton(R.string.ok, null).setCancelable(false).create().show();
                        return;
                    }
                    Intent epub3LaunchIntent = new Intent("com.bn.intent.action.EPUB3_LAUNCH");
                    epub3LaunchIntent.putExtra("EAN", filePath);
                    ActivityHelper.sendBroadcast(context, epub3LaunchIntent);
                    bookTypeChanged = true;
                }
                AnalyticsManager.getInstance().contentConsumedData.startOpenTimer();
                CrashTracker.leaveBreadcrumb("Open: " + filePath);
                readerIntent.setClassName(readerPackageName, isEpub3 ? "com.bn.nook.reader.epub3.EPub3ReaderActivity" : "com.bn.nook.reader.activities.ReaderActivity");
            }
            // setDataAndType sets both values. Calling Intent.setData alone would clear the type.
            readerIntent.setDataAndType(buildFileUri(specifiedPath, mimeType), mimeType);
            // An acsm fulfillment file goes to the fulfillment activity, and no flags are added in
            // this branch.
            if ("application/vnd.adobe.adept+xml".equals(mimeType)) {
                readerIntent.setClassName(adePackageName, "com.bn.nook.reader.lib.adeactivation.AdeFulfillmentActivity");
            } else {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK
                // (268435456).
                if (!(context instanceof Activity)) {
                    readerIntent.addFlags(268435456);
                }
                // FLAG_ACTIVITY_CLEAR_TOP is added for every type except the listed office
                // document types and PDF. FLAG_ACTIVITY_SINGLE_TOP is added for all of them.
                if (!"application/msword".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)
                        && !"application/vnd.ms-word.document.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.ms-powerpoint".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)
                        && !"application/vnd.ms-powerpoint.presentation.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.ms-powerpoint".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.presentationml.slideshow".equals(mimeType)
                        && !"application/vnd.ms-powerpoint.slideshow.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.ms-excel".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)
                        && !"application/vnd.ms-excel.sheet.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.wordprocessingml.template".equals(mimeType)
                        && !"application/vnd.ms-word.template.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.presentationml.template".equals(mimeType)
                        && !"application/vnd.ms-powerpoint.template.macroEnabled.12".equals(mimeType)
                        && !"application/vnd.openxmlformats-officedocument.spreadsheetml.template".equals(mimeType)
                        && !"application/vnd.ms-excel.template.macroEnabled.12".equals(mimeType)
                        && !"application/pdf".equals(mimeType)) {
                    readerIntent.addFlags(67108864);
                }
                readerIntent.addFlags(536870912);
            }
            // Writes into the caller's bundle, so the marshalled product is also visible to
            // whoever passed extras in.
            extras.putByteArray("marshalledParcelableProduct", product.toBytes());
            if (context instanceof Activity) {
                readerIntent.putExtra("prevScreen", ((Activity) context).getLocalClassName());
            }
            readerIntent.putExtras(extras);
            Log.d("ReaderUtils", "doLaunchReader: Intent fired at:  " + System.currentTimeMillis() + ", path: " + specifiedPath + ", mime-type: " + mimeType + ", launcher Type: " + effectiveLauncherType + ", Book type changed? " + bookTypeChanged);
            try {
                // The start is posted 300 ms later on the main handler when a book-type-changed
                // broadcast went out during this call. The flag is cleared right after posting,
                // which does not affect the runnable. Exceptions from a delayed start surface
                // later, outside this try.
                if (bookTypeChanged) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReaderUtils.startActivityWithDelay(context, readerIntent);
                        }
                    }, 300L);
                } else {
                    Log.d("ReaderUtils", "doLaunchReader: Intent fired no delay");
                    context.startActivity(readerIntent);
                }
                bookTypeChanged = false;
            } catch (Exception e6) {
                Log.d("ReaderUtils", "doLaunchReader", e6);
            }
        } else {
            // Only application/epub+zip reaches here. With the fixed-layout ePub3 preference off,
            // nothing is started, yet the last-accessed update below still runs.
            Log.d("ReaderUtils", "R2ReaderUtils.getEpub3FixedEnabled(context) = " + ReaderFormatPrefs.isEpub3FixedEnabled(context));
            if (ReaderFormatPrefs.isEpub3FixedEnabled(context)) {
                ReaderLauncher.launchReader(product, context, null, null);
                return;
            }
        }
        // Store samples skip the update. Sideloaded items update by path. Other products update by
        // EAN only when specialLaunchPending is set. Branches that returned early above never
        // reach this step.
        if (!sampleStore) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("ReaderUtils", "doLaunchReader: Updating last accessed date for " + specifiedPath);
                        if (isSideloaded) {
                            Entitlements.updateLastAccessedDate(context.getContentResolver(), Entitlements.IdType.SIDELOAD_PATH, filePath);
                        } else if (ReaderUtils.specialLaunchPending) {
                            Entitlements.updateLastAccessedDate(context.getContentResolver(), Entitlements.IdType.EAN, ean);
                        }
                    } catch (Exception e7) {
                        Log.e("ReaderUtils", "doLaunchReader: Failed to update last accessed date for " + specifiedPath, e7);
                    }
                }
            });
        }
    }

    /**
     * Runs from the delayed main-handler post in doLaunchReader2. It starts the intent that was
     * built earlier.
     */
    private static void startActivityWithDelay(Context context, Intent intent) {
        Log.d("ReaderUtils", "doLaunchReader: Intent fired with delay");
        context.startActivity(intent);
    }

    /**
     * Reads "forceColorEpd" (default false) through the application context into the cache. Call
     * it after the setting changes, because isGrayscaleEpd otherwise keeps the first value it
     * read.
     */
    public static void refreshForceColorSetting() {
        forceColorEpdCache = SettingsHelper.getBoolean(NookApplication.getContext(), "forceColorEpd", false);
    }

    /**
     * Accepts either a Bundle or an Intent as target, and ignores other types. Each attribute has
     * its own try, so a product without an author still gets its publisher and title copied.
     */
    private static void fillBundleWithOptionalAttributes(ParcelableProduct product, Object target) {
        Bundle extras = null;
        Intent intent = null;
        if (target instanceof Bundle) {
            extras = (Bundle) target;
        } else if (target instanceof Intent) {
            intent = (Intent) target;
        }
        try {
            if (extras != null) {
                extras.putString("product_details_author", product.getAuthor());
            }
            if (intent != null) {
                intent.putExtra("product_details_author", product.getAuthor());
            }
        } catch (Exception e) {
            Log.d("ReaderUtils", "fillBundleWithOptionalAttributes: no author");
        }
        try {
            if (extras != null) {
                extras.putString("product_details_publisher", product.getPublisher());
            }
            if (intent != null) {
                intent.putExtra("product_details_publisher", product.getPublisher());
            }
        } catch (Exception e2) {
            Log.d("ReaderUtils", "fillBundleWithOptionalAttributes: no publisher");
        }
        try {
            if (extras != null) {
                extras.putString("product_details_title", product.getTitle());
            }
            if (intent != null) {
                intent.putExtra("product_details_title", product.getTitle());
            }
        } catch (Exception e3) {
            Log.d("ReaderUtils", "fillBundleWithOptionalAttributes: no title");
        }
    }

    /**
     * Always throws OpenException(-1), so callers treat a call to it as the end of their own path.
     */
    private static void throwBookLoadError(Context context) {
        OpenException exception = new OpenException(-1);
        throw exception;
    }

    public static void finishAndRemoveReader(Context context) {
        ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.FINISH_AND_REMOVE_READER"));
    }

    /**
     * commit writes synchronously, so the value is stored before the reader activity is started.
     */
    private static void saveCurrentReadEan(Context context, String filePath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_current_read_ean", filePath).commit();
    }

    public static void finishReader(Context context) {
        ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.FINISH_READER"));
    }

    /**
     * Passes false for both library flags, but reportContentConsumedDetailed replaces the library
     * flag from the product anyway whenever the product can be read.
     */
    public static void reportContentConsumed(ParcelableProduct product, String filePath, Bundle extras, int consumedMediaType, String contentLauncherTool) {
        reportContentConsumedDetailed(product, filePath, extras, consumedMediaType, contentLauncherTool, false, false);
    }

    public static String getCbzMimeType() {
        return "application/cbz";
    }

    /**
     * Builds a content-consumed report from the product and extras, resetting the shared consumed
     * data and starting a new timer first. Product reads stop at the first exception. Example: if
     * getPublisher throws, the title stays "" and the percentage stays 0. The sample flag comes
     * from the product, and isSideloaded is read outside the try, so a failure there propagates.
     */
    public static void reportContentConsumedDetailed(ParcelableProduct product, String filePath, Bundle extras, int consumedMediaType, String contentLauncherTool, boolean inBnLibrary, boolean sampled) {
        boolean currentReadKeyPressed = false;
        int pageCompletionPercent = 0;
        boolean sampleProduct = false;
        String productAuthor = "";
        String productPublisher = "";
        String productTitle = "";
        try {
            sampleProduct = product.isSample();
            productAuthor = product.getAuthor();
            productPublisher = product.getPublisher();
            productTitle = product.getTitle();
            if (product.getPageCount() > 0) {
                // Integer percentage: page 37 of 200 gives 3700 / 200 = 18. A page count of 0
                // skips the division and leaves 0.
                pageCompletionPercent = (product.getPageNumber() * 100) / product.getPageCount();
            }
            inBnLibrary = product.isInLocker();
        } catch (Exception e) {
            // attributes that could not be read keep their defaults
        }
        String prevScreen = null;
        // prevScreen stays null when extras is null, even if AnalyticsManager has a current
        // screen.
        if (extras != null) {
            if (extras.containsKey("currentRead_keyPressed")) {
                currentReadKeyPressed = extras.getBoolean("currentRead_keyPressed", false);
            }
            if (extras.containsKey("prevScreen")) {
                prevScreen = extras.getString("prevScreen");
            } else if (AnalyticsManager.sCurrentScreen != null) {
                prevScreen = AnalyticsManager.sCurrentScreen;
            }
        }
        AnalyticsManager.getInstance().contentConsumedData.clear();
        AnalyticsManager.getInstance().contentConsumedData.setStartTime();
        final ContentConsumedReport report = new ContentConsumedReport();
        report.setEan(filePath);
        report.setProductType(consumedMediaType);
        report.setIsSample(sampleProduct);
        report.setTheme("");
        report.setAuthor(productAuthor);
        report.setPublisher(productPublisher);
        report.setTitle(productTitle);
        report.setCurrentRead(currentReadKeyPressed);
        report.setPreviousScreen(prevScreen);
        report.setIsSideloaded(product.isSideloaded());
        report.setInStore(false);
        report.setFileFormatType(contentLauncherTool);
        report.setConsumedPercentage(pageCompletionPercent);
        report.setMediaDrmIdDescription(MediaDrmIdDescription.from(product));
        AnalyticsManager.reportContentConsumed(report);
    }

    /**
     * Each account string returned here is tried by unlockAllContent as a hash for the reader
     * engine.
     */
    public static Vector<String> getBookHashes(Context context) {
        return AccountHelper.getAccounts(context);
    }

    private static void setProtectedFlag(boolean flag) {
        isProtected = flag;
    }

    /**
     * Turns a book path into its extraction directory name: the text after the last '/' (char 47),
     * minus the last five characters (".epub"), with dots replaced by underscores. Example:
     * "/sdcard/My.Book-epib.epub" gives "My_Book-epib". A name shorter than five characters throws
     * StringIndexOutOfBoundsException.
     */
    private static String toEpibDirName(String fileName) {
        String ret = fileName.substring(fileName.lastIndexOf(47) + 1, fileName.length() - 5);
        return ret.replace('.', '_');
    }

    /**
     * Gives the first AppCompatTextView child of the toolbar the id tool_bar_title and stops
     * there. With no such child, nothing changes. A missing toolbar id throws
     * NullPointerException.
     */
    public static void tagToolbarTitle(Activity activity, int toolbarId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof AppCompatTextView) {
                child.setId(R.id.tool_bar_title);
                return;
            }
        }
    }

    /**
     * Precedence is the newspaper filename with feature 36, then the launcher-type map, then
     * getMimeType on the path. A null path is treated as "". Example: launcher "folio" gives
     * application/amv without touching the filesystem, and launcher "pdf" is not in the map, so
     * the extension decides.
     */
    public static String resolveMimeType(String launcherType, String filePath) {
        String mimeType = null;
        String uri = filePath == null ? "" : filePath;
        if (newspaperPattern.matcher(uri).matches() && NookApplication.hasFeature(36)) {
            return "application/newspaper+epub";
        }
        if (launcherType != null) {
            mimeType = (String) launcherMimeTypes.get(launcherType);
            Log.d("ReaderUtils", "Obtained mime type " + mimeType + " for launcher type " + launcherType);
        }
        return mimeType == null ? getMimeType(uri) : mimeType;
    }

    /**
     * apply writes asynchronously, keyed by the path. getOpenFailRetryValue reads the same file
     * and key.
     */
    public static void saveOpenFailRetryValue(@NonNull Context context, @NonNull String pathToSave, int value) {
        SharedPreferences.Editor sharedPrefEditor = getOpenFailRetryPreferences(context).edit();
        sharedPrefEditor.putInt(pathToSave, value);
        sharedPrefEditor.apply();
    }

    /**
     * Empty, null or unknown names give -1.
     */
    public static int getErrorCode(String error) {
        if (!TextUtils.isEmpty(error) && errorCodes.containsKey(error)) {
            return ((Integer) errorCodes.get(error)).intValue();
        }
        return -1;
    }

    public static void setSavedKeys(String keyA, String keyB) {
        savedKeyA = keyA;
        savedKeyB = keyB;
    }

    /**
     * Returns a new set on each call, so callers may change it freely.
     */
    public static Set<String> getImageMimeTypes() {
        Set<String> mimeTypes = new HashSet<>();
        mimeTypes.add("image/jpeg");
        mimeTypes.add("image/png");
        mimeTypes.add("image/gif");
        return mimeTypes;
    }

    /**
     * Opens the Adobe ID activation screen; the reader is not launched after it.
     */
    public static void showAdeActivationDialog(Context context) {
        launchAdeActivation(context, false);
    }

    /**
     * The flag travels as an extra, which the activation screen reads to decide whether to open
     * the reader afterwards.
     */
    public static void showAdeActivationDialog(Context context, boolean launchReader) {
        launchAdeActivation(context, launchReader);
    }

    /**
     * Opens the list of the activated Adobe IDs.
     */
    public static void showAdeActivationList(Context context) {
        Intent i = new Intent(context, com.bn.nook.reader.lib.adeactivation.AdeAccountsPreferenceActivity.class);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    /**
     * From an Activity, the result comes back to its onActivityResult under request code 1004.
     * Other contexts start it in a new task, with no result.
     */
    public static void launchAdeActivation(Context context, boolean launchReader) {
        Intent i = new Intent();
        i.setAction("com.encore.intent.action.adeactivation");
        i.putExtra("com.lorvoro.intent.extra.LAUNCH_ADE_LAUNCH_READER", launchReader);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(i, 1004);
        } else {
            i.addFlags(268435456);
            context.startActivity(i);
        }
    }

    public static String getSavedKeyA() {
        return savedKeyA;
    }

    public static void openAccountList(Context context) {
        Intent i = new Intent();
        i.setAction("com.lorvoro.intent.action.settings.LIST_ACCOUNT");
        if (!(context instanceof Activity)) {
            i.addFlags(268435456);
        }
        context.startActivity(i);
    }

    public static String getSavedKeyB() {
        return savedKeyB;
    }

    /** The key that the app saved under a book key's name, "A" or "B". */
    public static String toBookKey(String keyName) {
        // Anything but a case-insensitive "B" picks key A. Example: "b" gives savedKeyB, while
        // null or "C" gives savedKeyA.
        return "B".equalsIgnoreCase(keyName) ? savedKeyB : savedKeyA;
    }

    private static void reportLaunchError(Context context, Product product, String message, int code) {
        showLaunchErrorAndReport(context, product, message, code, 0);
    }

    /**
     * Both NEWSPAPER and EPUB give "epub", so a newspaper gets its own type only when the filename
     * pattern matches first in resolveMimeType. Other types give null, which leaves detection to
     * the path. A null type throws NullPointerException.
     */
    public static String getLauncherTypeName(ContentUtil.ContentType type) {
        if (type.equals(ContentUtil.ContentType.DRP)) {
            return "drp";
        }
        if (type.equals(ContentUtil.ContentType.NEWSPAPER) || type.equals(ContentUtil.ContentType.EPUB)) {
            return "epub";
        }
        if (type.equals(ContentUtil.ContentType.EPIB)) {
            return "epib";
        }
        return null;
    }

    /**
     * The toast is always posted, even when the product is missing or empty, so this can be called
     * from the background thread. The analytics event is sent only for a product with values.
     * Example: code 4002 reports the domain "com.bn.CommonReader.ErrorDomain #4002".
     */
    private static void showLaunchErrorAndReport(Context context, Product product, String message, int code, int postDelayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderUtils.showToast(context, message);
            }
        }, postDelayMillis > 0 ? postDelayMillis : 0L);
        if (product == null || !product.hasValues()) {
            return;
        }
        final AnalyticsManager.ErrorOccurredInfo info = new AnalyticsManager.ErrorOccurredInfo("com.bn.CommonReader.ErrorDomain #" + code, context.getString(R.string.title_e_generic), message, product.getFilePath(), MediaDrmIdDescription.from(product));
        info.setFileVersion(String.valueOf(product.getFileVersion()));
        info.setFormatType(product.getFormatCode());
        AnalyticsManager.reportErrorOccurredEvent(info);
    }

    /**
     * Filename patterns come first, so "Cook_drp.epub" is DRP and not ePub. Directory probes come
     * next: magazine.xml means ofip and Folio.xml means amv. The extension is checked last.
     * Example: "Report.PDF" gives "pdf", then application/pdf. No extension or an unknown one
     * gives null, and a null path throws in the matcher.
     */
    public static String getMimeType(String filePath) {
        Log.d("ReaderUtils", "getMimeType : " + filePath);
        if (drpPattern.matcher(filePath).matches() || cdrpPattern.matcher(filePath).matches()) {
            return "application/drp";
        }
        if (epibPattern.matcher(filePath).matches()) {
            return "application/epib";
        }
        if (kepub3Pattern.matcher(filePath).matches()) {
            return "application/kepub";
        }
        if (newspaperPattern.matcher(filePath).matches() && NookApplication.hasFeature(36)) {
            return "application/newspaper+epub";
        }
        if (isMagazinePath(filePath)) {
            return "application/ofip";
        }
        if (isAmvPath(filePath)) {
            return "application/amv";
        }
        String extension = IOUtils.getFileExtension(filePath);
        Log.d("ReaderUtils", "FileExtension: " + extension);
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            mimeType = (String) mimeTypesByExtension.get(extension.toLowerCase());
        }
        return mimeType;
    }

    private static void showToast(Context context, String text) {
        SafeToast.createFromText(context, text, 1).show();
    }

    /**
     * Treats fileName as an EAN and looks the product up in the locker so the error event can
     * carry its details.
     */
    private static void showLaunchError(Context context, String fileName, String message, int code) {
        reportLaunchErrorForEan(context, fileName, message, code, 0);
    }

    /**
     * A path never stored gives 0.
     */
    public static int getOpenFailRetryValue(@NonNull Context context, @NonNull String pathToCheck) {
        SharedPreferences sharedPreferences = getOpenFailRetryPreferences(context);
        return sharedPreferences.getInt(pathToCheck, 0);
    }

    /**
     * An empty EAN skips the locker lookup, so only the toast appears.
     */
    private static void reportLaunchErrorForEan(Context context, String ean, String message, int code, int postDelayMillis) {
        Product product = !TextUtils.isEmpty(ean) ? Products.newParcelableLockerProduct(context, ean) : null;
        showLaunchErrorAndReport(context, product, message, code, postDelayMillis);
    }

    // Reads the OPF location from META-INF/container.xml of the archive.
    private static String getOpfPath(String epibUri) {
        ZipFile zipFile;
        InputStream is = null;
        String result = null;
        File ebooks = new File(epibUri);
        try {
            // Mode 1 is ZipFile.OPEN_READ.
            zipFile = new ZipFile(ebooks, 1);
        } catch (IOException e) {
            Log.e("ReaderUtils", "getOPFPath", e);
            zipFile = null;
        }
        try {
            ZipEntry containerEntry = zipFile.getEntry("META-INF/container.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            is = zipFile.getInputStream(containerEntry);
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null);
            int eventType = parser.getEventType();
            // Event 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG. The first rootfile whose
            // full-path attribute is found wins. Example: <rootfile
            // full-path="OEBPS/content.opf"/> gives "OEBPS/content.opf". A missing entry or a
            // parse error gives null.
            while (eventType != 1) {
                if (eventType == 2 && parser.getName().equalsIgnoreCase("rootfile")) {
                    // full-path is looked up in the namespace of the tag's first attribute. If it
                    // sits in another namespace, the lookup returns null and the loop moves on to
                    // later tags.
                    String namespace = parser.getAttributeNamespace(0);
                    result = parser.getAttributeValue(namespace, "full-path");
                    if (result != null) {
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e3) {
            Log.e("ReaderUtils", "getOPFPath", e3);
        } catch (XmlPullParserException e4) {
            Log.e("ReaderUtils", "getOPFPath", e4);
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e5) {
                Log.w("ReaderUtils", "getOPFPath", e5);
            }
        }
        return result;
    }

    /**
     * The loop does not stop at the first success. Each later hash runs unlockContent again, which
     * returns after a single successful open. The fallback hash is tried only when no account hash
     * worked and it is not null.
     */
    private static void unlockAllContent(Context context) {
        boolean success = false;
        for (String hash : getBookHashes(context)) {
            try {
                unlockContent(context, hash);
                success = true;
            } catch (Exception e) {
                Log.e("ReaderUtils", "unlockContent" + e);
            }
        }
        if (!success && fallbackHash != null) {
            try {
                unlockContent(context, fallbackHash);
                success = true;
            } catch (Exception e2) {
                Log.e("ReaderUtils", "unlockContent" + e2);
            }
        }
        if (!success) {
            // loadBook returns 1 for -11, as for any other OpenException.
            throw new OpenException(-11);
        }
    }

    /**
     * Private-mode (0) preferences file holding retry counts keyed by file path.
     */
    public static SharedPreferences getOpenFailRetryPreferences(@NonNull Context context) {
        return context.getSharedPreferences("open_fail_retry_preference", 0);
    }

    /**
     * Tries a plain open first. On failure it sets the hash on the engine, skipped when the hash
     * is empty, and reopens. On the second try -777 and -666 both become OpenException(-777), and
     * other failures become -1. Any path that does not throw ends with result 0 and
     * contentUnlocked set.
     */
    private static void unlockContent(Context context, String hash) {
        int result = openCurrentBook(context);
        if (result != 0) {
            if (hash != null && hash.length() > 0) {
                Log.d("ReaderUtils", "unlockContent: status = " + NookApplication.getReaderEngine().setHash(hash));
            }
            result = openCurrentBook(context);
            if (result == -777 || result == -666) {
                throw new OpenException(-777);
            }
            if (result != 0) {
                throwBookLoadError(context);
            }
        }
        if (result == 0) {
            contentUnlocked = true;
        }
    }

    private static ParcelableProduct toParcelableProduct(Context context, Product aProduct) {
        if (aProduct instanceof ParcelableProduct) {
            if (aProduct.isSideloaded()) {
                // A sideloaded ParcelableProduct is returned as the same instance, not copied.
                return (ParcelableProduct) aProduct;
            }
        }
        // Java groups && before ||, so the product is copied straight away unless its product type
        // is 1, it is not sideloaded, and it is either a sample or has locker status 0. Only that
        // case goes on to the locker cache lookup below.
        if (aProduct.getProductType() != 1 || aProduct.isSideloaded() || !aProduct.isSample() && aProduct.getLockerStatus() != 0) {
            return ParcelableProduct.copyOf(aProduct);
        }
        String lookupEan;
        try {
            // The lookup key is the product EAN, or the file path when the EAN cannot be read.
            lookupEan = aProduct.getProductEan();
        } catch (Exception e) {
            lookupEan = aProduct.getFilePath();
        }
        Product productToCheckMinutes = LockerEanCache.getInstance().get(lookupEan);
        boolean needRefresh = productToCheckMinutes == null;
        // On a cache miss, samples are copied as they are. Other products are loaded from the
        // locker with a blocking query, and needRefresh records that.
        if (productToCheckMinutes == null) {
            if (aProduct.isSample()) {
                return ParcelableProduct.copyOf(aProduct);
            }
            productToCheckMinutes = Products.newLockerProductFromEanBlocking(context, lookupEan);
        }
        if (productToCheckMinutes == null || !productToCheckMinutes.hasValues() || TextUtils.isEmpty(productToCheckMinutes.getLocalFilePath())) {
            return ParcelableProduct.copyOf(aProduct);
        }
        // The copy is made before requery, so the returned product holds the values read before
        // the refresh.
        ParcelableProduct pProduct = ParcelableProduct.copyOf(productToCheckMinutes);
        if (needRefresh) {
            productToCheckMinutes.requery();
        }
        return pProduct;
    }

    /**
     * Writes epib/config.xml with the book's base URL, manifest name and EAN. The manifest path is
     * "epib/<dir name>/<OPF path>", split at its last '/'. Example: "/sdcard/Cook_epib.epub" with
     * OPF "OEBPS/content.opf" gives baseurl "epib/Cook_epib/OEBPS/" and manifesturl "content.opf".
     * A null OPF path becomes the text "null", giving baseurl "epib/Cook_epib/" and manifesturl
     * "null".
     */
    private static void writeConfigFile(Context context, String epibUri, String ean) {
        String configredManifestPath = "epib/" + toEpibDirName(epibUri) + "/" + getOpfPath(epibUri);
        String configXmlPath = (isAdaptiveStoragePath(epibUri) ? LaunchUtils.getSdCardPath(context) : NookApplication.getMainFilePath()) + "/epib" + "/config.xml";
        File configXml = new File(configXmlPath);
        Log.d("ReaderUtils", "writeConfigFile: path = " + epibUri + ", configFilePath = " + configXmlPath + ", opfPath = " + configredManifestPath + ", ean = " + ean);
        // The old file is deleted so createNewFile can create a fresh one. If creation returns
        // false, nothing is written.
        if (configXml.exists()) {
            configXml.delete();
        }
        try {
            boolean isCreated = configXml.createNewFile();
            if (!isCreated) {
                return;
            }
            FileWriter configXmlWriter = new FileWriter(configXml);
            configXmlWriter.write("<config>\n");
            configXmlWriter.write("    <baseurl>");
            configXmlWriter.write(configredManifestPath.substring(0, configredManifestPath.lastIndexOf(47) + 1));
            configXmlWriter.write("</baseurl>\n");
            configXmlWriter.write("    <manifesturl>");
            configXmlWriter.write(configredManifestPath.substring(configredManifestPath.lastIndexOf(47) + 1));
            configXmlWriter.write("</manifesturl>\n");
            configXmlWriter.write("    <ean>");
            // A null EAN is written as the literal text "null".
            if (ean == null) {
                ean = "null";
            }
            configXmlWriter.write(ean);
            configXmlWriter.write("</ean>\n");
            configXmlWriter.write("</config>\n");
            configXmlWriter.flush();
            configXmlWriter.close();
        } catch (IOException e) {
            Log.w("ReaderUtils", "writeConfigFile: " + e);
        }
    }

    /**
     * A substring match anywhere in the path, so any folder or file name containing the marker
     * counts.
     */
    private static boolean isAdaptiveStoragePath(String filePath) {
        return !TextUtils.isEmpty(filePath) && filePath.contains("adaptivestoragesupport");
    }

    private static boolean isFolioDirectory(File directory) {
        return directory.isDirectory() && new File(directory, "Folio.xml").exists();
    }

    /**
     * A folio is a directory holding Folio.xml. A null path or a plain file gives false.
     */
    public static boolean isAmvPath(String filePath) {
        if (filePath == null) {
            return false;
        }
        return isFolioDirectory(new File(filePath));
    }

    /**
     * True for a kepub3 filename or an ePub3 format code. A null local path makes getMimeType
     * throw.
     */
    public static boolean isKepubProduct(ParcelableProduct pProduct) {
        return "application/kepub".equals(getMimeType(pProduct.getLocalFilePath())) || Product.isEpub3Format(pProduct.getIsbn());
    }

    // True on EPD devices unless color rendering is forced.
    public static boolean isGrayscaleEpd() {
        if (!EpdUtils.isEpdDevice()) {
            return false;
        }
        // The first call loads the setting, and later calls reuse it until
        // refreshForceColorSetting runs.
        if (forceColorEpdCache == null) {
            refreshForceColorSetting();
        }
        return !forceColorEpdCache.booleanValue();
    }

    /**
     * True for DRP, epib, AMV, WW, ePub, kepub and newspaper. PDF counts only when pdfEnabled is
     * true, and every other type, or null, gives false.
     */
    public static boolean isReadableMimeType(String launcherType, String filePath, boolean pdfEnabled) {
        String mimeType = resolveMimeType(launcherType, filePath);
        if (mimeType == "application/drp" || mimeType == "application/epib" || mimeType == "application/amv" || mimeType == "application/ofip" || mimeType == "application/epub" || mimeType == "application/kepub" || mimeType == "application/newspaper+epub" || (mimeType == "application/pdf" && pdfEnabled)) {
            return true;
        }
        return false;
    }

    /**
     * Flag 1 is PackageManager.GET_ACTIVITIES. An unknown package name gives false, and the
     * not-found exception is only logged.
     */
    public static boolean isPackageInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        Log.e("ReaderUtils", "isPackageInstalled: uri = " + uri);
        boolean installed = true;
        try {
            pm.getPackageInfo(uri, 1);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ReaderUtils", "isPackageInstalled", e);
            installed = false;
        }
        return installed;
    }

    /**
     * A book counts as encrypted only when its zip holds META-INF/encryption.xml. A file that
     * cannot be read as a zip gives false.
     */
    private static boolean isEncryptedBook() {
        boolean ret = false;
        try {
            ZipFile zipFile = new ZipFile(currentBookPath);
            ZipEntry encryptEntry = zipFile.getEntry("META-INF/encryption.xml");
            if (encryptEntry != null) {
                ret = true;
            }
            zipFile.close();
        } catch (IOException e) {
            Log.e("ReaderUtils", "isProtected", e);
        }
        return ret;
    }

    /**
     * With x86_64 as the primary ABI, the format codes "amv" and "epib" are refused. An empty ABI
     * list, or any other ABI, accepts every non-null product.
     */
    public static boolean isProductSupported(Product product) {
        if (product == null) {
            return false;
        }
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis.length > 0 && TextUtils.equals(abis[0], "x86_64")) {
            String formatCode = product.getFormatCode();
            if (TextUtils.equals(formatCode, "amv") || TextUtils.equals(formatCode, "epib")) {
                return false;
            }
        }
        return true;
    }

    /**
     * An ePub counts as a type change only when the previous open stored 1 (PDF path) or 3 (DRP
     * path). Example: previous 3 broadcasts BOOK_TYPE_CHANGED_EVENT, while previous 0, 2 or -1
     * does not.
     */
    private static void updateEpubBookType(Context context, int prevBookType) {
        boolean changed = true;
        if (prevBookType != 1 && prevBookType != 3) {
            changed = false;
        }
        bookTypeChanged = changed;
        if (bookTypeChanged) {
            ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT"));
        }
    }

    /**
     * A DRP open counts as a change unless the previous open also stored 3, so the first open ever
     * (-1) broadcasts.
     */
    private static void updateDrpBookType(Context context, int prevBookType) {
        boolean changed = true;
        if (prevBookType == 3) {
            changed = false;
        }
        bookTypeChanged = changed;
        if (bookTypeChanged) {
            ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT"));
        }
    }

    /**
     * A PDF open counts as a change unless the previous open also stored 1.
     */
    private static void updatePdfBookType(Context context, int prevBookType) {
        boolean changed = true;
        if (prevBookType == 1) {
            changed = false;
        }
        bookTypeChanged = changed;
        if (bookTypeChanged) {
            ActivityHelper.sendBroadcast(context, new Intent("com.bn.intent.action.BOOK_TYPE_CHANGED_EVENT"));
        }
    }

    /**
     * A WW magazine is a directory holding magazine.xml. getMimeType checks this before the folio
     * test.
     */
    public static boolean isMagazineDirectory(File directory) {
        return directory.isDirectory() && new File(directory, "magazine.xml").exists();
    }

    public static boolean isMagazinePath(String filePath) {
        if (filePath == null) {
            return false;
        }
        return isMagazineDirectory(new File(filePath));
    }

    public static void launchReader(Context context, Product product) {
        launchReaderWithBundle(context, product, null);
    }

    /**
     * The product lookup in launchReaderByPath runs on the background thread, and the launch
     * itself is posted back to the main handler.
     */
    public static void launchReaderAsync(Context context, String ean, String filePath, Bundle extras) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ReaderUtils.launchReaderByPath(ean, context, filePath, extras);
            }
        });
    }

    static void launchEpibReader(Context context, String filePath, String ean, ParcelableProduct product, Bundle extras) {
        startEpibReader(context, filePath, ean, product, extras);
    }

    /**
     * With no EAN, the file path is looked up in the library, and an empty cursor is closed and
     * treated as not found. An unknown file becomes a sideloaded product. With an EAN, the locker
     * product is loaded, and an invalid one reports 4000 and stops. In both cases the launch is
     * posted to the main thread.
     */
    private static void launchReaderByPath(String ean, Context context, String filePath, Bundle extras) {
        Product launchProduct;
        if (TextUtils.isEmpty(ean)) {
            // A file that the library does not hold gives no cursor.
            CursorWrapper cursor = new LibraryDao(context, false).queryLibraryItemByFilePath(filePath);
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
            if (cursor == null) {
                Log.w("ReaderUtils", new RuntimeException("Launching reader for file not found in media provider db, please have this file type scanned by media scanner: " + filePath).fillInStackTrace());
                // The EAN comes from the "com.bn.intent.extra.book.ean" extra. When extras is
                // null, the empty ean argument is passed on.
                launchProduct = createSideloadedProduct(extras != null ? extras.getString("com.bn.intent.extra.book.ean") : ean, filePath, null, null, null, null, 0L, true, false);
            } else {
                launchProduct = ParcelableProduct.copyOf(Products.newLockerProductFromCursor(cursor));
                cursor.close();
            }
        } else {
            Product eanProduct = Products.newParcelableLockerProduct(context, ean);
            if (eanProduct == null || !eanProduct.hasValues()) {
                Log.w("ReaderUtils", "launchReader: Not a valid ean:" + ean);
                reportLaunchError(context, eanProduct, context.getString(R.string.reader_utils_invalid_ean_error), 4000);
                return;
            }
            launchProduct = ParcelableProduct.copyOf(eanProduct);
        }
        final Product product = launchProduct;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReaderUtils.launchReaderInternal(context, product, extras);
            }
        });
    }

    /**
     * Used by ExtractStatePoller to build the intent once extraction has finished.
     */
    static Intent buildMagazineIntent(Context context, ParcelableProduct product) {
        return buildAmvOrWoodWingIntent(context, product);
    }

    /**
     * Shared by the AMV launch task and ExtractDialogFragment.onCreateDialog.
     */
    static AlertDialog createExtractingDialog(Context context, Product product) {
        return buildExtractingDialog(context, product);
    }

    /**
     * Applies only when the context is a MultiWindowHost currently in multi-window mode. The
     * intent is then set to open full-zone.
     */
    private static void applyMultiWindowFlags(Context context, Intent intent) {
        if ((context instanceof MultiWindowHost) && ((MultiWindowHost) context).isMultiWindowMode()) {
            SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_FULL);
        }
    }

    private static void launchReaderInternal(Context context, Product aProductToOpen, Bundle aBundleToUse) {
        launchReaderWithBundle(context, aProductToOpen, aBundleToUse);
    }

    static void launchAdobeMagazineReader(Context context, String fileName, String issuePath, ParcelableProduct product, String analytics, Bundle extras) {
        launchAdobeMagazineViewer(context, fileName, issuePath, product, analytics, extras);
    }

    /**
     * Opens the library before finishing, so the reader is replaced rather than just closed.
     */
    public static void closeReader(Activity readerActivity) {
        CommonLaunchUtils.openLibrary(readerActivity, null, true);
        readerActivity.finish();
    }

    static void prepareLaunchScreen(Context context) {
        exitMultiWindowMode(context);
    }

    static void reportProductError(Context context, Product aProduct, String msgToDisplay, int aMsgCode) {
        reportLaunchError(context, aProduct, msgToDisplay, aMsgCode);
    }

    /**
     * Copies the product into a ParcelableProduct and puts its details into the bundle, which is
     * the caller's own bundle when one is given. Streamable products of type 5 or 6 return without
     * launching. A sideloaded product without an EAN uses its file path as the EAN.
     */
    public static void launchReaderWithBundle(Context context, Product aProduct, Bundle aBundle) {
        Log.d("ReaderUtils", "launchReader(Context, Product, Bundle)");
        ParcelableProduct pProduct = toParcelableProduct(context, aProduct);
        if (pProduct == null) {
            Log.e("ReaderUtils", "Product cursor closed. Refresh and launch again");
            return;
        }
        String ean = pProduct.getEan();
        if (pProduct.isSideloaded() && TextUtils.isEmpty(ean)) {
            ean = pProduct.getFilePath();
        }
        int productType = pProduct.getProductType();
        String imagePath = pProduct.getCoverImageUri();
        Bundle bundleToUse = aBundle != null ? aBundle : new Bundle();
        bundleToUse.putString("product_details_ean", ean);
        bundleToUse.putInt("product_details_type", productType);
        fillBundleWithOptionalAttributes(pProduct, bundleToUse);
        bundleToUse.putBoolean("product_details_is_purchasable", pProduct.isPurchasable());
        bundleToUse.putBoolean("product_details_is_sideloaded", pProduct.isSideloaded());
        bundleToUse.putString("product_details_thumbnail_url", imagePath);
        if (pProduct.isStreamable() && (productType == 5 || productType == 6)) {
            return;
        }
        doLaunchReader2(context, pProduct, bundleToUse, false);
    }

    /**
     * A page of -1 means no target page, and launchReaderForProduct then leaves goto_page out.
     */
    public static void launchReaderAtLocation(Context context, Product product, String contentLocator, String highlightStartLoc, String highlightEndLoc) {
        launchReaderPosted(context, product, contentLocator, highlightStartLoc, highlightEndLoc, -1);
    }

    public static void launchReaderPosted(Context context, Product product, String contentLocator, String highlightStartLoc, String highlightEndLoc, int gotoPage) {
        // The product lookup runs on the background thread; doLaunchReader2 is posted back to the
        // main thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ReaderUtils.launchReaderForProduct(product, contentLocator, gotoPage, highlightStartLoc, highlightEndLoc, context);
            }
        });
    }

    public static void launchReaderByPathAsync(Context context, String ean, String filePath) {
        launchReaderAsync(context, ean, filePath, null);
    }

    static AlertDialog getExtractDialog() {
        return extractDialog;
    }

    static void setExtractDialog(AlertDialog aExtractDialog) {
        extractDialog = aExtractDialog;
    }

    static void dismissExtractDialog(Context context) {
        cleanUpExtractDialog(context);
    }

    static Handler getMainHandler() {
        return mainHandler;
    }

    static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    /**
     * Copies the product before requery, so the launch uses the values read at call time.
     * Location, page and highlight keys are added only when set. look_up_a_word is always true.
     */
    private static void launchReaderForProduct(Product aProduct, String contentLocator, int gotoPage, String highlightStartLoc, String highlightEndLoc, Context context) {
        if (aProduct == null) {
            Log.d("ReaderUtils", "launchReader: PRODUCT IS NULL!");
            return;
        }
        ParcelableProduct pProduct = ParcelableProduct.copyOf(aProduct);
        Bundle bundle = new Bundle();
        Log.d("ReaderUtils", "launchReader: location = " + contentLocator);
        aProduct.requery();
        if (!TextUtils.isEmpty(contentLocator)) {
            bundle.putString("goto_location", contentLocator);
        }
        if (gotoPage != -1) {
            bundle.putInt("goto_page", gotoPage);
        }
        if (!TextUtils.isEmpty(highlightStartLoc)) {
            bundle.putString("highlight_loc_start", highlightStartLoc);
        }
        if (!TextUtils.isEmpty(highlightEndLoc)) {
            bundle.putString("highlight_loc_end", highlightEndLoc);
        }
        bundle.putBoolean("look_up_a_word", true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ReaderUtils.doLaunchReader2(context, pProduct, bundle, false);
            }
        });
    }

    /**
     * Builds a WW reader intent without starting it. Flags 335544320 are FLAG_ACTIVITY_NEW_TASK |
     * FLAG_ACTIVITY_CLEAR_TOP, set to replace any existing flags. An empty issue path throws
     * IllegalArgumentException.
     */
    private static Intent buildWoodWingIntent(Context context, String filePath, String mProductFullPath, String mProductTitle, String analytics) {
        if (TextUtils.isEmpty(mProductFullPath)) {
            throw new IllegalArgumentException("Issue path is null or empty");
        }
        Intent intent = new Intent();
        intent.setClassName(wwReaderPackageName, "com.lorvoro.app.wwreader.WWReaderActivity");
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.path", mProductFullPath);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.id", filePath);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.title", mProductTitle);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.analytics", wrapAnalyticsTag(analytics));
        intent.setFlags(335544320);
        applyMultiWindowFlags(context, intent);
        return intent;
    }

    private static void launchWoodWingViewer(Context context, String filePath, String mProductFullPath, String mProductTitle, ParcelableProduct product, String analytics, Bundle extras) {
        if (TextUtils.isEmpty(mProductFullPath)) {
            throw new IllegalArgumentException("Issue path is null or empty");
        }
        Intent intent = new Intent();
        intent.setClassName(wwReaderPackageName, "com.lorvoro.app.wwreader.WWReaderActivity");
        // The caller's extras go in first, so the issue extras set below win on any shared key.
        intent.putExtras(extras);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.path", mProductFullPath);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.id", filePath);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.issue.title", mProductTitle);
        intent.putExtra("com.bn.nook.intent.extra.wwreader.analytics", wrapAnalyticsTag(analytics));
        intent.addFlags(268435456);
        intent.addFlags(67108864);
        applyMultiWindowFlags(context, intent);
        exitMultiWindowMode(context);
        // A missing package shows the error immediately. Any exception during the check or the
        // start reports the same 4004 error after 200 ms.
        try {
            if (isPackageInstalled(context, intent.getComponent().getPackageName())) {
                reportContentConsumed(product, filePath, extras, 2, "WW");
                BookStatusUtils.recordBook(context, filePath, product.isSideloaded());
                context.startActivity(intent);
            } else {
                showLaunchError(context, filePath, context.getString(R.string.reader_utils_package_not_installed_error), 4004);
            }
        } catch (Exception e) {
            reportLaunchErrorForEan(context, filePath, context.getString(R.string.reader_utils_package_not_installed_error), 4004, 200);
        }
    }

    /**
     * A thumbnail that cannot be read leaves null, and the image load then shows the default
     * magazine placeholder. The dialog is built cancelable, but the AMV launch task switches that
     * off before showing it.
     */
    private static AlertDialog buildExtractingDialog(Context context, Product product) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View dialogView = inflater.inflate(R.layout.extract_dialog, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.magazine_title);
        ImageView coverImageView = (ImageView) dialogView.findViewById(R.id.cover);
        titleView.setText(product.getTitle());
        String thumb = null;
        try {
            thumb = product.getThumbImageUri();
        } catch (NoSuchElementException e) {
            Log.w("ReaderUtils", "buildExtractingDialog", e);
        }
        NookApplication.getGlideRequestManager().load(thumb).placeholder(R.drawable.bn_content_default_magazine).into(coverImageView);
        return new AlertDialog.Builder(context).setTitle("Opening Magazine").setView(dialogView).setCancelable(true).create();
    }

    private static void launchAdobeMagazineViewer(Context context, String fileName, String issuePath, ParcelableProduct product, String analytics, Bundle extras) {
        if (TextUtils.isEmpty(issuePath)) {
            throw new IllegalArgumentException("Issue path is null or empty");
        }
        // Example: analytics "x" and path "/m/issue" give
        // "<args><analytics>x</analytics><folio>/m/issue</folio></args>". That string is passed as
        // the intent data URI.
        String args = "<args>" + wrapAnalyticsTag(analytics) + "<folio>" + issuePath + "</folio></args>";
        Intent intent = new Intent();
        Log.d("ReaderUtils", "Launching AMV with " + args);
        intent.setClassName(SyncAction.VIEWER_PACKAGE, "com.lorvoro.app.air.NookViewer.AppEntry");
        intent.addFlags(268435456);
        intent.addFlags(67108864);
        intent.addFlags(536870912);
        intent.putExtras(extras);
        intent.setData(Uri.parse(args));
        applyMultiWindowFlags(context, intent);
        exitMultiWindowMode(context);
        try {
            if (isPackageInstalled(context, intent.getComponent().getPackageName())) {
                reportContentConsumed(product, fileName, extras, 2, "AMV");
                BookStatusUtils.recordBook(context, fileName, product.isSideloaded());
                context.startActivity(intent);
            } else {
                showLaunchError(context, fileName, context.getString(R.string.reader_utils_package_not_installed_error), 4004);
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("ReaderUtils", "launchAdobeMagazineViewer", e);
            }
            reportLaunchErrorForEan(context, fileName, context.getString(R.string.reader_utils_package_not_installed_error), 4004, 200);
        }
    }

    /**
     * Builds the same args as launchAdobeMagazineViewer but only adds FLAG_ACTIVITY_NEW_TASK and
     * carries no extras. An empty file name throws IllegalArgumentException.
     */
    public static Intent buildAdobeMagazineIntent(Context context, String fileName, String analytics) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("Issue path is null or empty");
        }
        String args = "<args>" + wrapAnalyticsTag(analytics) + "<folio>" + fileName + "</folio></args>";
        Intent intent = new Intent();
        Log.d("ReaderUtils", "buildAdobeMagazineIntent: Building AMV Intent with " + args);
        intent.setClassName(SyncAction.VIEWER_PACKAGE, "com.lorvoro.app.air.NookViewer.AppEntry");
        intent.addFlags(268435456);
        intent.setData(Uri.parse(args));
        applyMultiWindowFlags(context, intent);
        return intent;
    }

    // Wraps the analytics payload in an <analytics> element unless it already contains one.
    private static String wrapAnalyticsTag(String analytics) {
        if (analytics != null) {
            analytics = analytics.trim();
        }
        // Example: " <Analytics>a</Analytics> " is trimmed and kept as it is, because the contains
        // check lower-cases the text first. "a" becomes "<analytics>a</analytics>", and null or
        // blank becomes "".
        if (TextUtils.isEmpty(analytics)) {
            analytics = "";
        } else if (!analytics.toLowerCase().contains("<analytics>")) {
            analytics = "<analytics>" + analytics + "</analytics>";
        }
        return analytics;
    }

    /**
     * Returns a store-details intent when the product is not on the device. It returns the WW or
     * AMV reader intent for those two types, and null for a missing or other MIME type. A null
     * MIME type also reports 4001, and openMagazine reports any null result as 4006.
     */
    private static Intent buildAmvOrWoodWingIntent(Context context, ParcelableProduct product) {
        String fileName = product.getFilePath();
        String productFullPath = product.getLocalFilePath();
        String productTitle = product.getTitle();
        boolean isSideLoaded = product.isSideloaded();
        String launcherType = product.getLauncherType();
        if (!product.isAvailableOnDevice(context)) {
            Intent intent = new Intent("com.lorvoro.lib.shop.action.show.details");
            intent.putExtra("product_details_ean", fileName);
            intent.setFlags(335544320);
            return intent;
        }
        try {
            // Called only so a failure gets logged. The value read is not used.
            product.getIsbn();
        } catch (RuntimeException e) {
            Log.w("ReaderUtils", "buildAmvOrWoodWingReaderIntent: Unable to get format code from Product, opening magazines will be slower. User-engineers please include format code in your DB query!", e);
        }
        String mimeType = resolveMimeType(launcherType, productFullPath);
        if (mimeType == null) {
            Log.w("ReaderUtils", "buildAmvOrWoodWingReaderIntent File with unsupported MIME type: " + productFullPath);
            reportLaunchError(context, product, String.format(context.getString(R.string.reader_utils_unsupported_mime_type_error), productFullPath), 4001);
            return null;
        }
        Intent readerIntent = null;
        String analytics = null;
        if ("application/amv".equals(mimeType) || "application/ofip".equals(mimeType)) {
            try {
                analytics = product.getAnalytics();
            } catch (Exception e2) {
                if (!isSideLoaded) {
                    Log.w("ReaderUtils", "buildAmvOrWoodWingReaderIntent: Build Intent without analytics. Engineers: Please add it. Adobe/WoodWing needs it!", e2);
                }
            }
        }
        if ("application/ofip".equals(mimeType)) {
            Log.x("ReaderUtils", "buildAmvOrWoodWingReaderIntent: Building WWReader Intent with " + productFullPath);
            readerIntent = buildWoodWingIntent(context, fileName, productFullPath, productTitle, analytics);
        } else if ("application/amv".equals(mimeType)) {
            Log.x("ReaderUtils", "buildAmvOrWoodWingReaderIntent: Building Adobe Magazine Reader Intent with " + productFullPath);
            readerIntent = buildAdobeMagazineIntent(context, productFullPath, analytics);
        }
        return readerIntent;
    }

    /**
     * Passes sampleStore true, so the raw local path is opened and no last-accessed update is
     * posted. The product is not checked through toParcelableProduct.
     */
    public static void launchReaderInStore(Context context, Product aProduct) {
        ParcelableProduct pProduct = ParcelableProduct.copyOf(aProduct);
        Bundle bundle = new Bundle();
        Log.d("ReaderUtils", "launchReaderInStore: READ SECONDS: " + pProduct.getBrowsableMinutes() * 60);
        bundle.putString("product_details_ean", pProduct.getFilePath());
        bundle.putInt("product_details_type", pProduct.getProductType());
        fillBundleWithOptionalAttributes(pProduct, bundle);
        bundle.putBoolean("product_details_is_purchasable", pProduct.isPurchasable());
        bundle.putString("product_details_thumbnail_url", pProduct.getCoverImageUri());
        doLaunchReader2(context, pProduct, bundle, true);
    }

    public static void verifyIngestionHashes(Context context, Product product) {
        checkIngestionMd5(context, product);
    }

    // Compares the ingestion checksums with the downloaded ones and records a mismatch for analytics.
    public static void checkIngestionMd5(Context context, Product product) {
        // The file, license and key checksums are checked in that order. The first mismatch stores
        // its error domain in the shared consumed data and stops. An empty ingestion value is only
        // logged and the next check runs.
        if (product == null) {
            return;
        }
        String fileMd5 = product.getFileMD5(context);
        String ingestionFileMd5 = product.getFileMD5(context);
        if (TextUtils.isEmpty(ingestionFileMd5)) {
            Log.e("ReaderUtils", "Ingestion file MD5 is Empty , fileMD5 = " + fileMd5);
        } else if (!ingestionFileMd5.equals(fileMd5)) {
            Log.e("ReaderUtils", "Ingestion file MD5 and downloaded file MD5 mismatch");
            AnalyticsManager.getInstance().contentConsumedData.mErrorCode = "com.bn.Ingestion.ErrorDomain #1";
            return;
        }
        String licenseMd5 = product.getLicenseMD5(context);
        String ingestionLicenseMd5 = product.getInjectionLicenseMD5(context);
        if (TextUtils.isEmpty(ingestionLicenseMd5)) {
            Log.e("ReaderUtils", "Ingestion license MD5 is Empty , licenseMD5 = " + licenseMd5);
        } else if (!ingestionLicenseMd5.equals(licenseMd5)) {
            Log.e("ReaderUtils", "Ingestion license MD5 and downloaded license MD5 mismatch");
            AnalyticsManager.getInstance().contentConsumedData.mErrorCode = "com.bn.Ingestion.ErrorDomain #3";
            return;
        }
        String keyMd5 = product.getKeyMD5(context);
        String ingestionKeyMd5 = product.getInjectionKeyMD5(context);
        if (TextUtils.isEmpty(ingestionKeyMd5)) {
            Log.e("ReaderUtils", "Ingestion Key MD5 is Empty , keyMD5 = " + keyMd5);
        } else if (!ingestionKeyMd5.equals(keyMd5)) {
            Log.e("ReaderUtils", "Ingestion Key MD5 and downloaded Key MD5 mismatch");
            AnalyticsManager.getInstance().contentConsumedData.mErrorCode = "com.bn.Ingestion.ErrorDomain #4";
        }
    }

    /**
     * When DeviceUtils reports split-window mode, the context is cast to MultiWindowHost, and a
     * window in multi-window state is minimized before the viewer starts.
     */
    private static void exitMultiWindowMode(Context context) {
        if (DeviceUtils.isInSMultiWindow(context)) {
            MultiWindowHost host = (MultiWindowHost) context;
            if (host.isMultiWindow()) {
                host.minimizeWindow();
            }
        }
    }

    /**
     * configure must run before show, because onCreateDialog and onStart read these fields. Each
     * start posts a new ExtractStatePoller, and dismissing removes it from the background handler.
     */
    public static class ExtractDialogFragment extends DialogFragment {
        private AlertDialog dialog;
        private Context context;
        private ExtractStatePoller poller;
        private ParcelableProduct product;
        private String mimeType;
        boolean sampleStore;
        private Bundle extras;

        public void configure(Context context0, ParcelableProduct product, String mimeType, boolean sampleStore, Bundle extras) {
            this.context = context0;
            this.product = product;
            this.sampleStore = sampleStore;
            this.extras = extras;
            this.mimeType = mimeType;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            Log.x("ReaderUtils", "ExtractDialogFragment.onCancel");
            // Cancelling dismisses the fragment, which makes onDismiss stop the poller.
            dismiss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            this.dialog = ReaderUtils.createExtractingDialog(this.context, this.product);
            return this.dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Log.x("ReaderUtils", "ExtractDialogFragment.onDismiss");
            if (this.poller != null) {
                ReaderUtils.getBackgroundHandler().removeCallbacks(this.poller);
                this.poller = null;
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.x("ReaderUtils", "ExtractDialogFragment.onPause");
            // Leaving the screen ends the wait. The dismiss stops polling, and onStart posts a
            // fresh poller if the dialog is shown again.
            dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();
            Log.x("ReaderUtils", "ExtractDialogFragment.onStart");
            // A new poller is posted at once, so the first state check runs without the one-second
            // delay.
            this.poller = new ExtractStatePoller(this.context, this, this.mimeType, this.product, this.extras);
            ReaderUtils.getBackgroundHandler().post(this.poller);
        }
    }

    /**
     * Polls the download manager state for the product on the background handler. EXTRACTING
     * reposts the check every second. DOWNLOAD_SUCCEEDED or DOWNLOAD_FAILED posts the result to
     * the main thread. Any other state ends polling without action.
     */
    private static class ExtractStatePoller implements Runnable {
        private Context context;
        private DialogFragment fragment;
        private ParcelableProduct product;
        private String mimeType;
        private int retries;
        private Bundle extras;

        public ExtractStatePoller(Context context, DialogFragment fragment, String mimeType, ParcelableProduct product, Bundle extras) {
            this.context = context;
            this.fragment = fragment;
            this.product = product;
            this.mimeType = mimeType;
            this.retries = 0;
            this.extras = extras;
        }

        /**
         * The fragment is dismissed first in both cases. Only a failure reports error 4005.
         */
        private void finishExtract(boolean openMagazine) {
            this.fragment.dismiss();
            if (!openMagazine) {
                ReaderUtils.reportProductError(this.context, this.product, this.context.getString(R.string.reader_utils_open_magazine_failed_error), 4005);
            }
        }

        private void openMagazine(String filePath) {
            // The intent is built before the dialog is dismissed. The MIME type is resolved again
            // only to pick the "WW" or "AMV" consumption label.
            Intent intent = ReaderUtils.buildMagazineIntent(this.context, this.product);
            finishExtract(true);
            if (intent != null) {
                if (ReaderUtils.isPackageInstalled(this.context, intent.getComponent().getPackageName())) {
                    String resolvedMimeType = ReaderUtils.resolveMimeType(this.product.getLauncherType(), this.product.getLocalFilePath());
                    if ("application/ofip".equals(resolvedMimeType)) {
                        ReaderUtils.reportContentConsumed(this.product, filePath, this.extras, 2, "WW");
                    } else if ("application/amv".equals(resolvedMimeType)) {
                        ReaderUtils.reportContentConsumed(this.product, filePath, this.extras, 2, "AMV");
                    }
                    ReaderUtils.prepareLaunchScreen(this.context);
                    this.context.startActivity(intent);
                } else {
                    ReaderUtils.reportProductError(this.context, this.product, this.context.getString(R.string.reader_utils_package_not_installed_error), 4004);
                }
            } else {
                Log.w("ReaderUtils", "run: Null Intent!");
                ReaderUtils.reportProductError(this.context, this.product, this.context.getString(R.string.reader_utils_open_magazine_failed_error), 4006);
            }
        }

        private void onDownloadFailed() {
            finishExtract(false);
        }

        @Override
        public void run() {
            if ("application/amv".equals(this.mimeType)) {
                // For AMV, extraction is requested on every poll, each second, until the state
                // leaves EXTRACTING.
                NookApplication.extractAIR();
            }
            final String filePath = this.product.getFilePath();
            PdiState state = PurchaseDownloadInstallManager.getInstance().getState(this.product.getEan());
            Log.d("ReaderUtils", "run: state = " + state);
            if (state == PdiState.EXTRACTING) {
                ReaderUtils.getBackgroundHandler().postDelayed(this, 1000L);
            } else if (state == PdiState.DOWNLOAD_SUCCEEDED) {
                ReaderUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        openMagazine(filePath);
                    }
                });
            } else if (state == PdiState.DOWNLOAD_FAILED) {
                ReaderUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadFailed();
                    }
                });
            }
        }
    }

    /** The engine's page mode for the reader: one page or two side by side. */
    public static int getReaderMode() {
        return app.display.ReaderCommonUIUtils.getDefaultPageMode();
    }

    /**
     * Whether the reader lays its pages out in one column, by the column mode of the settings
     * (reader.state.DeviceHelper.getColumnMode): 2 always, 1 outside landscape, and automatic (0)
     * outside landscape or where the reader keeps one column (R.bool.reader_general_one_column).
     * The page's width or zoom, pageWidth, does not change the rule.
     */
    public static boolean shouldUseOneColumn(Context context, double pageWidth, int layoutMode) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (layoutMode == 2) {
            return true;
        }
        if (layoutMode == 1) {
            return !landscape;
        }
        // Any layout mode other than 1 or 2 is treated as automatic. Example: in portrait, this
        // returns true whatever R.bool.reader_general_one_column says.
        return !landscape || context.getResources().getBoolean(R.bool.reader_general_one_column);
    }
}
