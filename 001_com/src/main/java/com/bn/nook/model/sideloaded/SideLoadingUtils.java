/*
 * Turns files placed on the device (EPUB, CBZ, PDF, ACSM, WVM video and other files) into
 * SideLoadedItem records and saves them as rows in a content provider. Metadata comes from the OPF
 * package document inside the ZIP container, from the reader engine for PDFs, or from the ACSM
 * XML. A SHA-256 hex string becomes each item's ean, and cover thumbnails are written as PNG
 * files. Content arriving through a Uri or path is first copied under COPY_PATH, and callers must
 * then call saveSideloadedProduct to store it. Saves are queued in the shared static sOperations
 * list and flushed by ApplyBatchTask on the single sTimer thread; each flush inserts the batch,
 * grants profile entitlements, requests a refresh and broadcasts that the scan is done.
 */
package com.bn.nook.model.sideloaded;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.profile.Entitlements;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ContentUtil;
import com.bn.nook.util.ThumbnailUtils;
import com.bn.os.Environment;
import com.lorvoro.cloudcall.Downloader;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.lorvoro.util.ADEException;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import sideload.SideloadManager;

public class SideLoadingUtils
{
    public static String               TAG                 = "SideLoadingUtils";
    /**
     * Default table for the duplicate lookup in copyToSideLoadedItem. It is also the data Uri of
     * the broadcast sent after every batch flush.
     */
    public static final Uri            PELDAVEX_DOCS_CONTENT_URI = PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI;
    /**
     * Any save path containing this fragment takes its authors from the publisher and flushes the
     * queue at once. The guide paths are also built by appending a file name to it.
     */
    public static final String         DIR_GUIDE           = Environment.DIRECTORY_ESSENTIALS;

    /**
     * Ends with a slash so a file name can be appended directly. The ".temp/" staging folder for
     * Uri copies sits inside it, so isInNookCopy also matches files in that folder.
     */
    public static final String         COPY_PATH           = android.os.Environment.getExternalStorageDirectory()
                                                                   .getAbsolutePath()
                                                                   + "/" + Environment.getNookDirectory() + "/copy/";

    /**
     * Starts and ends with a slash, so it is placed between a base directory and a file name
     * without adding separators.
     */
    public static String               PATH_IMAGES         = "/.docThumbImages/";
    /**
     * Appended to an ean or file hash to name a cover file. It carries no dot, although the file
     * is written in PNG format.
     */
    public static String               THUMBNAIL_FILE_SUFFIX = "_thumb_png";

    /**
     * Comma-joined profile ids set by updateProfileIdList and read by the five-argument
     * saveSideloadedProduct. It stays null until set, and becomes null again when an empty or null
     * list is passed. It is not synchronized.
     */
    private static String                mProfileIDList = null;
    /**
     * Lowercase digits, so every hash string built from them is lowercase hex, for example 0xAB
     * becomes "ab".
     */
    final private static char[] HEX =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Pending inserts shared by every caller of addInQueue. All reads and writes synchronize on
     * this list, both when queuing and when ApplyBatchTask takes a snapshot.
     */
    private static ArrayList<ContentProviderOperation> sOperations = new ArrayList<ContentProviderOperation>();
    
    /**
     * One background thread runs every flush task one after another. A task that throws out of run
     * would stop this Timer, and later schedule calls on it would then fail.
     */
    private static Timer sTimer = new Timer();
    
    /**
     * Joins the ids with a trailing comma each and then cuts the last character. For example [3,
     * 17] gives "3,17," and then "3,17". Null or empty input gives null, so the profileIdList
     * column is stored as null.
     */
    static private String createProfileIDListString(List<Long> profileIDs) {
        if (null==profileIDs || profileIDs.size()<=0) return null;
        StringBuilder profileIDListBuilder = new StringBuilder();
        for (Long profileID:profileIDs) {
            String profileIDString = Long.toString(profileID);
            profileIDListBuilder.append(profileIDString+",");
        }
        
        String profileIDList = profileIDListBuilder.substring(0, profileIDListBuilder.length()-1);
        
        return profileIDList;
    }
    
    /**
     * Builds an item for a file that exists. ACSM files go to createFromACSM when features 55 and
     * 67 are both on, and that path skips the title, ean and cover steps below. PDFs go to the
     * reader engine, and everything else, CBZ included, goes to the OPF parser. The result is then
     * given a fallback title and ean, and for non-PDF items a cover file when context and
     * packageName are given. The method returns null for an empty path, a missing file, or a file
     * the parser rejects.
     */
    public static SideLoadedItem createFromFilePath(Context context, String filePath, String packageName)
    {
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists())
        {
            // createFromACSM also returns null when a row with the same file hash and path already
            // exists in the docs table.
            if (NookApplication.hasFeature(55)
                    && NookApplication.hasFeature(67) && isFileExtension(filePath, "acsm"))
            {
                return createFromACSM(context, PELDAVEX_DOCS_CONTENT_URI, filePath);
            }
            
            // Any extension other than pdf, including cbz, goes through
            // createSideloadedItemFromEpub. A CBZ without an OPF comes back as an item with only
            // its path set.
            final boolean isPdf = isFileExtension(filePath, "pdf");
            SideLoadedItem item = isPdf ? createEreaderItemFromPDF(filePath) : createSideloadedItemFromEpub(filePath);
            if (item == null) return null;
            
            // The fallback title is the last path segment up to its last dot. For example
            // "/sdcard/Books/My.Book.epub" gives "My.Book". If the only dot is in a directory
            // name, such as "/dir.v2/file", the dot comes before the last slash, so "Unknown
            // Document" is kept.
            if (TextUtils.isEmpty(item.getTitle()))
            {
                String title = "Unknown Document";
                int index = filePath.lastIndexOf(".");
                int lastSlashIndex = filePath.lastIndexOf("/");
                if (index > 0 && lastSlashIndex < index)
                {
                    title = filePath.substring(lastSlashIndex + 1, index);
                    Log.i(TAG, "Generated title = " + title);
                }
                item.setTitle(title);
            }
    
            // An EPUB's ean is set only when its OPF unique identifier matches an identifier
            // element. Otherwise the ean falls back to the SHA-256 of the whole file content.
            String ean = item.getEan();
            if (TextUtils.isEmpty(ean))
            {
                ean = generateHashValueFromFile(filePath);
                item.setEan(ean);
            }
            
            // getEanForItemPath passes null context and packageName, so it skips all image work.
            // packageName is used as the leading directory of the image folder built by
            // getImagePath.
            if (!isPdf && context != null && packageName != null) {
                // The cover file is the image folder plus the ean plus THUMBNAIL_FILE_SUFFIX. An
                // existing file with this name is reused by getCoverImageEPub.
                String fullImage = getImagePath(context, packageName) + ean + SideLoadingUtils.THUMBNAIL_FILE_SUFFIX;
                
                final String coverImageFilepath;
                // isDrp is also true for any .cbz file. Those files use the entry path the parser
                // stored as the item's cover, such as "OPS/cover.jpg", or otherwise the first
                // image entry in name order.
                if (isDrp(filePath)) {
                	coverImageFilepath = getCoverImageDrp(filePath, fullImage, item.getLocalCoverImagePath());
                } else {
                	coverImageFilepath = getCoverImageEPub(filePath, fullImage);
                }
                
                // When extraction gives nothing, any cover path the parser stored stays on the
                // item, for example a path relative to the archive.
                if (!TextUtils.isEmpty(coverImageFilepath)) {
                    item.setLocalCoverImagePath(coverImageFilepath);
                }
            }
            
            return item;
        }

        return null;
    }

    /**
     * Looks up a shop product whose sampleean equals the given ean. If one is found, the item is
     * marked as a sample and takes the product's _id as its ean, instead of the ean passed in.
     * Without a matching row, the item carries only its file path. Any exception, for example a
     * malformed thumbnail URL, makes the result null, and the cursor is closed either way.
     */
    public static SideLoadedItem createFromShopItem(Context context, String filePath, String ean)
    {
        SideLoadedItem item = new SideLoadedItem(filePath);
        Cursor c = context.getContentResolver().query(ShopItems.Products.CONTENT_URI,
                new String[]
                {"_id", "author", "publisher", "title", "imgthumburl"}, "sampleean=?", new String[]
                {ean}, null);
        try
        {
            if (c != null && c.moveToFirst())
            {
                item.setIsSample(true);
                item.setEan(c.getString(c.getColumnIndex("_id")));
                item.setAuthor(c.getString(c.getColumnIndex("author")));
                item.setPublisher(c.getString(c.getColumnIndex("publisher")));
                item.setTitle(c.getString(c.getColumnIndex("title")));
                // The cover file is named by the SHA-256 of the sample file, not by the ean.
                String sha = generateHashValueFromFile(filePath);
                // Drops the last character of DIRECTORY_DEFERRED before appending PATH_IMAGES,
                // which itself begins with a slash.
                String localThumbnail = NookApplication.getMainFilePath()
                        + Environment.DIRECTORY_DEFERRED.substring(0, Environment.DIRECTORY_DEFERRED.length() - 1)
                        + PATH_IMAGES + sha
                        + THUMBNAIL_FILE_SUFFIX;

                // The path is set before the download starts. Both callbacks below are empty, so
                // the item points at this file whether or not the download succeeds.
                item.setLocalCoverImagePath(localThumbnail);
                Downloader.ToFile coverImageDownloader = new Downloader.ToFile(TAG, new URL(
                        c.getString(c.getColumnIndex("imgthumburl"))), new File(localThumbnail))
                {

                    @Override
                    protected void main_resolutionException(Exception e)
                    {
                    }

                    @Override
                    protected void main_resolutionSuccess(File data)
                    {
                    }
                };
                coverImageDownloader.execute();

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to createFromShopItem: " + e.getMessage());
            item = null;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return item;
    }

    /**
     * Opens the PDF in the reader engine and reads its identifier and DC metadata. It renders the
     * first page as a thumbnail and then releases the engine before filling in the item. The ean
     * is the SHA-256 of the lowercased identifier followed by the file's base name, so the same
     * PDF under another name gets a different ean. It returns null if the file is missing or no
     * hash can be made.
     */
    public static SideLoadedItem createEreaderItemFromPDF(String filePath)
    {
        Log.i(TAG, "createEreaderItemFromPDF processing : " + filePath);
        
        if (TextUtils.isEmpty(filePath) || !(new File(filePath).exists())) {
            return null;
        }

        SideLoadedItem item = new SideLoadedItem(filePath);
        
        NookApplication.getReaderEngine().doInitPlatform();
        NookApplication.getReaderEngine().setMonochrome(EpdUtils.isApplianceMode());
        NookApplication.getReaderEngine().openPDF(filePath);

        // Use the PDF identifier, if present, as a prefix of the hashed key.
        String identifier = NookApplication.getReaderEngine().getMetaData("PDF.Identifier");

        String identifierString = "";
        if (!TextUtils.isEmpty(identifier)) {
            // If the identifier is wrapped in angle brackets, only the text inside the first pair
            // is used. For example "<ABC12><XY>" gives "abc12" after lowercasing. A value without
            // brackets is used whole.
            int begIndex = identifier.indexOf('<');
            int endIndex = identifier.indexOf('>');
            if (begIndex>=0 && endIndex>0) {
                identifierString = identifier.substring(begIndex+1, endIndex);
            } else {
                identifierString = identifier;
            }
            identifierString = identifierString.toLowerCase();
        }
        
        // Exclude the directory path in generating the hash code. We don't want the variance
        // of the full path to impact the hash code.
        String hashTmp = identifierString;
        
        // For example identifier "abc" and path "/sdcard/x/report.pdf" hash the string
        // "abcreport.pdf". A path without a slash is used whole.
        int begIndex = filePath.lastIndexOf('/');
        if (begIndex>=0) {
            hashTmp += filePath.substring(begIndex+1);
        } else {
            hashTmp += filePath;
        }
        String ean = generateHashValueFromString(hashTmp);
        // The engine is closed and cleaned up before this early return, so every doInitPlatform
        // call has its matching cleanup.
        if (TextUtils.isEmpty(ean)) {
            NookApplication.getReaderEngine().closePDF();
            NookApplication.getReaderEngine().cleanupRmsdkPlatform();
            return null;
        }
        Log.i(TAG, "\tGenerated SHA2 hash ean=" + ean);
        
        item.setEan(ean);
        
        // The doInitPlatform and openPDF above are matched by closePDF and cleanupRmsdkPlatform
        // below, and getSynopsisFromFilePath follows the same order.

		NookApplication.getReaderEngine().setThumbnailInterface(message -> {});

        String title = NookApplication.getReaderEngine().getMetaData("DC.title");
        String synopsis = NookApplication.getReaderEngine().getMetaData("DC.description");
        String author = NookApplication.getReaderEngine().getMetaData("DC.creator");
        
        // Thumbnails for this file go into a subfolder named by the target name. It is created on
        // demand, and the result of mkdirs is not checked.
        String rootThumbnailFolder = ThumbnailUtils.getThumbnailFolderName(NookApplication.getMainContext());
        String targetName = ThumbnailUtils.extractTargetName(filePath);
        String thumbDirectory = rootThumbnailFolder + targetName + "/";
        File tmpDirectory = new File(thumbDirectory);
        if (!tmpDirectory.exists()) {
            tmpDirectory.mkdirs();
        }
        
        // Requests one thumbnail starting at page index 0, at 192 by 273. The "_0.png" suffix used
        // on success refers to that index.
        int startindex = 0;
        int thumbnailCount = 1;
        double bitMapWidth = 192.0;
        double bitMapHeight = 273.0;
        int errorMsg = NookApplication.getReaderEngine().createThumbnails(filePath, targetName, thumbDirectory, 
                        bitMapWidth , bitMapHeight, startindex, thumbnailCount);
        
        // A return value of 0 counts as success. Any other value leaves the item without a cover
        // path.
        if (errorMsg == 0)
        {
            String thumbnailImagePath = ThumbnailUtils.generateThumbnailPrefix(NookApplication.getContext(), filePath) + "_0.png";
            item.setLocalCoverImagePath(thumbnailImagePath);
        }
        else
        {
            Log.w(TAG, "createEreaderItemFromPDF: Create thumbnail failed!");
        }
        // All metadata was read before this call. The PDF is closed and the engine cleaned up on
        // both thumbnail outcomes.
        NookApplication.getReaderEngine().closePDF();
        NookApplication.getReaderEngine().cleanupRmsdkPlatform();
        
        item.setSynopsis(synopsis);
        item.setIsPDF(true);
        
        // An empty or missing creator is stored as an empty string, not as null.
        if (TextUtils.isEmpty(author))
        {
            author = "";
        }
        item.setAuthor(author);
        
        // Unlike createFromFilePath, there is no "Unknown" default here. A path whose last segment
        // has no dot keeps a null or empty title, which createFromFilePath then replaces.
        if (TextUtils.isEmpty(title))
        {
            int index = filePath.lastIndexOf(".");
            int lastSlashIndex = filePath.lastIndexOf("/");
            if (index > 0 && lastSlashIndex < index)
            {
                title = filePath.substring(lastSlashIndex + 1, index);
            }
        }
        item.setTitle(title);

        return item;
    }

    /**
     * Used for files of any other type. The ean is the SHA-256 of the whole file, and no other
     * metadata is read.
     */
    public static SideLoadedItem createEreaderItemFromUnknown(String filePath)
    {
        if (TextUtils.isEmpty(filePath) || !(new File(filePath).exists())) { return null; }

        SideLoadedItem item = null;

        String ean = generateHashValueFromFile(filePath);
        if (TextUtils.isEmpty(ean)) { return null; }

        item = new SideLoadedItem(filePath);
        item.setEan(ean);

        // This title keeps the extension, unlike the other fallbacks. For example "/x/notes.txt"
        // gives "notes.txt".
        String title = "Unknown title";
        int index = filePath.lastIndexOf(".");
        int lastSlashIndex = filePath.lastIndexOf("/");
        if (index > 0 && lastSlashIndex < index)
        {
            title = filePath.substring(lastSlashIndex + 1);
            Log.i(TAG, "\tGenerated title=" + title);
        }
        item.setTitle(title);

        return item;
    }

    /**
     * The ean is the SHA-256 of the ACSM file's bytes. If uri already has a row with that ean and
     * this exact path, the method returns null, so a saved ACSM is not built again.
     */
    public static SideLoadedItem createFromACSM(Context context, Uri uri, String filePath)
    {

        String ean = generateHashValueFromFile(filePath);
        if (TextUtils.isEmpty(ean)) { return null; }
        
        int existing = getSideloadingProductType(context,  uri, ean, filePath); 
        if ( existing >= 0 ) {
            return null;
        }
        
        SideLoadedItem item = createSideloadedItemFromACSM(filePath);
        if (item == null) { return null; }

        item.setEan(ean);
        item.setIsACSM(true);

        return item;
    }

    // Returns the fulfilled file path, or throws an ADEException with the DRM error code.
    public static String extractFromACSM(String filePath) throws ADEException
    {
        // Asks the engine for its active users and tries fulfillment for each in order. The first
        // success returns the resulting DRM file path. With no active users the error is
        // E_ACT_NOT_READY. Otherwise it is the first space-separated word of the engine's DRM
        // error message, for example "E_ABC detail" becomes "E_ABC". The engine is cleaned up on
        // every exit path.
        String authUserNameArray[] = new String[10];//at most 10 registered ADE users
        String authUserIdArray[] = new String[10];
        NookApplication.getReaderEngine().doInitPlatform();
        // No active user means the account is not activated.
        int count = NookApplication.getReaderEngine().getActiveAdobeUsers(authUserNameArray, authUserIdArray);
        String errMsg = null;
        if(count <= 0)
        {
            errMsg = "E_ACT_NOT_READY";
        }
        else
        {
            for (int i = 0; i < count; i++)
            {
                Log.d(TAG, "createFromACSM: Fulfill content by the user: " + authUserNameArray[i]);
                if(NookApplication.getReaderEngine().fulfillContent(authUserNameArray[i],filePath))
                {
                    String drmPath = NookApplication.getReaderEngine().getDRMFilePath();
                    NookApplication.getReaderEngine().cleanupRmsdkPlatform();
                    return drmPath;
                }
            }
        }
        if(errMsg == null)
        {
            errMsg = NookApplication.getReaderEngine().getDRMErrorMessage();
            String[] msgTokens = errMsg.split(" ");
            errMsg = msgTokens[0];
        }
        NookApplication.getReaderEngine().cleanupRmsdkPlatform();
        throw new ADEException(errMsg);
    }

    /**
     * Streams the file through SHA-256 in 32 KiB chunks and returns 64 lowercase hex characters.
     * An empty file still yields a 32-byte digest, so the result is non-null. A missing or
     * unreadable file returns null.
     */
    public static String generateHashValueFromFile(String filePath)
    {
        Log.d(TAG, "generateHashValueFromFile path = " + filePath);
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fis, 1024 * 32);
            try
            {
                byte[] buf = new byte[1024 * 32];
                int nread;
                while ((nread = bis.read(buf)) != -1)
                    md.update(buf, 0, nread);
            }
            finally
            {
                bis.close();
            }
            byte[] sha256 = md.digest();
            
            return byteArrayToHexString(sha256);

        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "generateHashValueFromFile " + e.getMessage());
        }
        return null;
    }

    /**
     * Hashes the key's bytes in the platform default charset, so a non-ASCII key depends on that
     * charset. An empty or null key returns null without hashing.
     */
    public static String generateHashValueFromString(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        
        Log.d(TAG, "generateHashValueFromString " + key);
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] data = key.getBytes();
            
            messageDigest.update(data,0,data.length);
            byte[] sha256 = messageDigest.digest();
            
            return byteArrayToHexString(sha256);
            
        }catch (Exception e)
        {
            Log.e(TAG, "generateHashValueFromString " + e.getMessage());
        }
                
        return null;
    }
    
    /**
     * Writes two hex digits per byte, high nibble first. Masking before the unsigned shift avoids
     * sign extension: byte -1 (0xFF) becomes "ff", and 0x0A becomes "0a". Null or empty input
     * returns null.
     */
    private static String byteArrayToHexString(byte[] b)
    {  
        if (b == null || b.length <= 0)
        {
            return null;
        }
        
        StringBuilder sb = new StringBuilder(b.length * 2);  

        for (byte v : b) {
            sb.append(HEX[(v & 0xF0) >>> 4]);
            sb.append(HEX[v & 0x0F]);
        }

       return sb.toString();
    } 

    /**
     * Returns everything from the last dot, dot included. For example "a/b.tar.gz" gives ".gz". A
     * dot in a directory name with none after it, as in "dir.v2/file", gives ".v2/file". No dot at
     * all, or empty input, gives "".
     */
    public static String getFilenameExtensionWithDot(String filename)
    {
        if (TextUtils.isEmpty(filename))
        {
            return "";
        }
        int index = filename.lastIndexOf(".");
        if (index < 0)
        {
            return "";
        }
        return filename.substring(index);
    }

    /**
     * The comparison ignores case, so ".EPUB" matches "epub". An empty first argument never
     * matches.
     */
    public static boolean isMatchedExtension(String filenameExtensionWithDot, String extension)
    {
        // The parameter extension is specified without the "."
        return !TextUtils.isEmpty(filenameExtensionWithDot) && filenameExtensionWithDot.equalsIgnoreCase("." + extension);
    }

    static boolean isFileExtension(String filename, String extension)
    {
        return isMatchedExtension(getFilenameExtensionWithDot(filename), extension);
    }

    /**
     * Returns the text after the last slash only when that slash is past index 0. For example
     * "/a/book.epub" gives "book.epub", while "book.epub" and "/book.epub" both give "".
     */
    public static String generateTitleFromFilename(String filename)
    {
        if (TextUtils.isEmpty(filename))
        {
            return "";
        }

        String title = "";
        int index = filename.lastIndexOf("/");
        if (index > 0)
        {
            title = filename.substring(index + 1);
        }
        return title;
    }

    /**
     * Checks the extension against a fixed list, case-insensitively. The acsm extension counts
     * only while features 55 and 67 are both enabled.
     */
    public static boolean isNookSupported(String filename)
    {
        final String filenameExtensionWithDot = getFilenameExtensionWithDot(filename);
        return isMatchedExtension(filenameExtensionWithDot, "epub") || isMatchedExtension(filenameExtensionWithDot, "pdf")
                || isMatchedExtension(filenameExtensionWithDot, "cbz")
                || isMatchedExtension(filenameExtensionWithDot, "vpub")
                || isMatchedExtension(filenameExtensionWithDot, "wvm")
                || (NookApplication.hasFeature(55) && NookApplication.hasFeature(67)
                        && isMatchedExtension(filenameExtensionWithDot, "acsm"));
    }
    
    // Returns a SideLoadedItem if the file can be decoded by Nook for display.
    public static SideLoadedItem createSideLoadedItem(Context context, String filePath, String packageName)
    {
        // Content type comes from ContentUtil before any extension test. EPIB content needs
        // feature 39 and CBZ needs feature 1, otherwise the method returns null. After that it
        // dispatches by extension. An ACSM here is parsed directly, with no hashed ean and no
        // duplicate check, unlike the route through createFromFilePath.
        final ContentUtil.ContentType contentType = ContentUtil.getType(filePath);
        
        // Block out if feature is not enabled.
        if ((contentType == ContentUtil.ContentType.EPIB && !NookApplication.hasFeature(39))
                || (contentType == ContentUtil.ContentType.CBZ && !NookApplication.hasFeature(1))) {
            Log.i(TAG, "Unsupported type due to the feature is not activated. Content type = " + contentType);
            return null;
        }
        
        final String filenameExtensionWithDot = getFilenameExtensionWithDot(filePath);
        
        if (isMatchedExtension(filenameExtensionWithDot, "epub")
                || isMatchedExtension(filenameExtensionWithDot, "cbz")) {
            return createFromFilePath(context, filePath, packageName);
        } else if (isMatchedExtension(filenameExtensionWithDot, "pdf")) {
            return createEreaderItemFromPDF(filePath);
        } else if (NookApplication.hasFeature(55)
                && NookApplication.hasFeature(67))
        {
            return isMatchedExtension(filenameExtensionWithDot, "acsm") ? createSideloadedItemFromACSM(filePath) : null;
        } else {
            // Unsupported type: no SideLoadedItem is built.
            return null; 
        }
    }
    
    // Returns a pair of {name, type} in String
    private static Pair<String,String> getDisplayNameFromUri(Context context, Uri uri) {
        // Uses the DISPLAY_NAME of the first row and strips anything up to the last slash. It
        // splits at the last dot only when the dot is past index 0. For example "Book.v2.epub"
        // gives ("Book.v2", ".epub"), while ".hidden" gives (".hidden", null). A missing name, or
        // one ending in a slash, gives null.
        String filename = null;
        String filetype = null; // includes "."
        
        Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        try {
            if (null!=c && c.moveToFirst()) {
                filename = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            if (null!=c) {
                c.close();
            }
        }
        
        if (!TextUtils.isEmpty(filename)) {
            filename = filename.substring(filename.lastIndexOf("/") + 1);
            if (TextUtils.isEmpty(filename)) {
                return null;
            }
            int index = filename.lastIndexOf(".");
            if (index > 0)
            {
                filetype = filename.substring(index, filename.length());
                filename = filename.substring(0, index);
            }
            
            return Pair.create(filename, filetype);
        }
        
        return null;
    }
    
    /**
     * The pattern yields local time as eight date digits, a dash and six time digits. It suffixes
     * copies whose name is already taken, so the suffix is unique only to the second.
     */
    private static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        return sdf.format(new Date());
    }
    
    /**
     * Any side loading through intent will be copied to
     * {@link SideLoadingUtils#COPY_PATH} Caller must invoke
     * {@literal SideLoadingUtils#saveSideloadedProduct()} to add it in database
     */
    public static SideLoadedItem copyToSideLoadedItem(Context context, Uri uri, String packageName)
    {
        // Stages the Uri content in COPY_PATH/.temp/ under its display name, which builds an item
        // and its hash. If the docs table already has a product_type 1500 row with that ean, the
        // staged copy is deleted and the existing file is used. Otherwise the staged file is moved
        // into COPY_PATH, and the item is rebuilt from its final path. The result is not saved;
        // the caller still has to call saveSideloadedProduct.
        Pair<String,String> nameWithExt = getDisplayNameFromUri(context, uri);
        if (null==nameWithExt) {
            return null;
        }
        
        // Staging keeps a partial or duplicate copy out of COPY_PATH itself. mkdirs has no effect
        // when the folder already exists.
        String TEMPORARY_COPY_PATH = COPY_PATH + ".temp/";
        {
            File tempFileDir = new File(TEMPORARY_COPY_PATH);
            tempFileDir.mkdirs();
        }
        
        String tmpFilePath = TEMPORARY_COPY_PATH + nameWithExt.first + nameWithExt.second;
        
        try
        {
            // openInputStream throws FileNotFoundException for an unreadable Uri, which is logged
            // below and gives null. The stream is closed by the overload.
            SideLoadedItem tempItem = copyToSideLoadedItem(context, context.getContentResolver().openInputStream(uri), tmpFilePath, packageName);

            if (tempItem != null) { // Successful copying.
                // The duplicate lookup only considers rows whose product_type is 1500.
                String path = getSideloadingProductPath(context, PELDAVEX_DOCS_CONTENT_URI, tempItem.getEan(), 1500);
                if (!TextUtils.isEmpty(path)) { // Duplicate Found
                    new File(tmpFilePath).delete();
                    return createFromFilePath(context, path, packageName);
                }
                
                // If "Book.epub" already exists, the copy becomes "Book_" plus the getCurrentTime
                // stamp plus ".epub".
                File newFile = new File(COPY_PATH + nameWithExt.first + nameWithExt.second);
                if (newFile.exists()) {
                    // rename dumped file
                    newFile = new File(COPY_PATH + nameWithExt.first + "_" + getCurrentTime() + nameWithExt.second);
                }
                
                new File(tmpFilePath).renameTo(newFile);
                String filename = newFile.getAbsolutePath();
                
                return createFromFilePath(context, filename, packageName);
            }
            
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "copyToSideLoadedItem: From uri: " + uri + ", " + e);
        }
        
        return null;
    }
    
    /**
     * Copies the file at path into COPY_PATH under its last path segment, using
     * generateTitleFromFilename. There is no duplicate lookup or renaming here, and
     * FileOutputStream truncates any existing file with that name.
     */
    public static SideLoadedItem copyToSideLoadedItem(Context context, String path, String packageName)
    {
        try
        {
            File file = new File(path);
            InputStream in = new FileInputStream(file);
            String filename = generateTitleFromFilename(path);
            return copyToSideLoadedItem(context, in, COPY_PATH + filename, packageName);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "copyToSideLoadedItem: From path: " + path + ", " + e);
        }
        
        return null;
    }
    
    public static boolean isInDownloads(String filePath) {
        // Case-sensitive prefix test against the external storage Download folder. It is false for
        // null.
        return filePath!=null && filePath.startsWith(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + android.os.Environment.DIRECTORY_DOWNLOADS);
    }
    
    public static boolean isInNookCopy(String filePath) {
        // The prefix ends with a slash, so only files inside the copy folder and its .temp
        // subfolder match.
        return filePath!=null && filePath.startsWith(COPY_PATH);
    }
    
    // Copies the stream to destination and builds an item from the copy.
    public static SideLoadedItem copyToSideLoadedItem(Context context, InputStream in, String destination, String packageName)
    {
        // Uses mkdir, not mkdirs, so this only creates the copy folder itself when its parent
        // exists. On any exception during the copy, path stays null and createFromFilePath returns
        // null for the empty path. Both streams are closed in the finally block, and out is
        // flushed first.
        new File(SideLoadingUtils.COPY_PATH).mkdir();
        
        OutputStream out = null;
        String path = null;
        int bufferSize = 8192;
        int size = 0;
        byte[] buf = new byte[bufferSize]; 
        
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            out = new BufferedOutputStream(new FileOutputStream(destination));
            // read returns -1 at end of stream, and would return 0 only for an empty buffer, so
            // the loop stops at end of input.
            while ((size = in.read(buf)) > 0)
            {
                messageDigest.update(buf,0,size);
                out.write(buf, 0, size);
            }
            
            path = destination;
            
        }
        catch (Exception e)
        {
            // Copy failed; path stays null.
        }
        finally {
            try {
                if (in != null)
                {
                    in.close();
                }

                if (out != null)
                {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "copyDataFromUri", e);
            }
        }
        
        return createFromFilePath(context, path, packageName);
    }
    
    /**
     * Stores the given profile ids instead of the shared mProfileIDList. An empty or null list is
     * stored as a null profileIdList.
     */
    public static void saveSideloadedProductWithProfile(Context context, SideLoadedItem item, Uri saveToUri, String mainFilePath, String path, List<Long> profileIDs)
    {
        //compose the profileID list String
        String profileIDListString = createProfileIDListString(profileIDs); 
        Log.d(TAG, "saveSideloadedProductWithProfile " + profileIDListString);
        saveSideloadedProduct(context, item, saveToUri, mainFilePath, path, profileIDListString);
    }
    
    public static void updateProfileIdList(List<Long> profileIDs) {
    	 // The stored list is used by every later five-argument saveSideloadedProduct call until
    	 // it is set again.
    	 mProfileIDList = createProfileIDListString(profileIDs);
    }
    
    public static void saveSideloadedProduct(Context context, SideLoadedItem item, Uri saveToUri, String mainFilePath, String path)
    {
        saveSideloadedProduct(context, item, saveToUri, mainFilePath, path, mProfileIDList);
    }
    
    /**
     * Builds one row and queues it for the next flush. With an item, it skips files already saved
     * at this path with this ean. Otherwise it picks product_type from the path and copies the
     * item fields. Without an item, a .wvm file becomes a video row, an .epub is dropped, and any
     * other file is hashed and titled from its name. Files outside the checked folders are dropped
     * in the video and unknown-file branches, but are still saved with an item.
     */
    public static void saveSideloadedProduct(Context context, SideLoadedItem item, Uri saveToUri, String mainFilePath, String path, String profileIDListString)
    {
        // sTimer is set in its static initializer; it is recreated here only if it is null.
        if (sTimer == null) sTimer = new Timer();
        final ContentValues valuesMagazine = new ContentValues();
        // Every row this method queues carries isNewEanUsed = 1.
        valuesMagazine.put("isNewEanUsed", 1);

        if (item != null)
        {
            // don't insert if we already have this ean and path
            if (getSideloadingProductType(context,  saveToUri, item.getEan(), path) >= 0 ) {
                return;
            }

            if(D.D){
	            Log.d(TAG, "path : " + path);
	            Log.d(TAG, "Item FilePath: " + item.getFilePath());
	            Log.d(TAG, "Item ImagePath: " + item.getLocalCoverImagePath());
	            Log.d(TAG, "Item Author: " + item.getAuthor());
	            Log.d(TAG, "Item Publisher: " + item.getPublisher());
	            Log.d(TAG, "Item Ean: " + item.getEan());
	            Log.d(TAG, "Item Title: " + item.getTitle());
            }

            valuesMagazine.put("_data", path);
            valuesMagazine.put("profileIdList", profileIDListString);

            if (item.isACSM())
            {
                // Tests run in order and the first match wins. An ACSM item takes 1800 wherever
                // its file is. Folder prefixes are compared case-insensitively, so different
                // casing of mainFilePath still matches.
                valuesMagazine.put("product_type", 1800);
            }
            else if ((startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_BOOKS + "/")) ||
            		(path.contains(Environment.DIRECTORY_DEFERRED)))
            {
                // Paths under the books folder, and any path containing DIRECTORY_DEFERRED, are
                // type 1.
                valuesMagazine.put("product_type", 1); 
            }    
            else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MAGAZINES + "/"))
            {
                valuesMagazine.put("product_type", 2);
            }
            else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_NEWSPAPERS + "/"))
            {
                valuesMagazine.put("product_type", 3);
            }
            else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYDOCUMENTS + "/"))
            {
                valuesMagazine.put("product_type", 1500);
            }
            else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYFILES + "/"))
            {
                valuesMagazine.put("product_type", 1500);
            }
            else if (contains(path, "Quick_Start.epub") || contains(path, "User_Guide.epub"))
            {
                // The guide files match only when no folder test above matched, and only then is
                // date_added forced to 0.
                valuesMagazine.put("product_type", 1);
                valuesMagazine.put("date_added", 0);
            }
            else if (isInDownloads(path) || isInNookCopy(path)) {
                // Files in the Download folder or the copy folder are 4097 for PDF items and 4096
                // for others.
                if (item.isPDF()) {
                    valuesMagazine.put("product_type", 4097); 
                }
                else {
                    valuesMagazine.put("product_type", 4096);
                }
            }
            else if(contains(path, Environment.SIDELOAD_DIRECTORY_NOOK_ROOT)) { // folder name which does not match any of the folders above
                
                // Paths that contain the root folder name but none of the subfolders above fall
                // through to 1500.
                valuesMagazine.put("product_type", 1500);
            }
            else // file is not within the /NOOK directory
            {
                Log.d(TAG, "scanFile: \"" + path + "\" is not located in NOOK directory");
                // Unlike the video and unknown-file branches, an item outside the folder still
                // gets a row, as type 1500.
                valuesMagazine.put("product_type", 1500);
            }
                
            valuesMagazine.put("ean", item.getEan());
            valuesMagazine.put("title", item.getTitle());
            // Paths containing DIR_GUIDE store the publisher in the authors column.
            if (contains(path, DIR_GUIDE))
            {
                valuesMagazine.put("authors", item.getPublisher());
            }
            else
            {
                valuesMagazine.put("authors", item.getAuthor());
            }
            
            valuesMagazine.put("publisher", item.getPublisher());
            
            // Uses the current time in seconds, not the file's modification time, which the other
            // two branches store.
            valuesMagazine.put("date_modified",
                    System.currentTimeMillis() / 1000);
            
            // The same local path fills both cover_image and thumb_image.
            valuesMagazine.put("cover_image",
                    item.getLocalCoverImagePath());
            
            valuesMagazine.put("thumb_image",
                    item.getLocalCoverImagePath());
            
            valuesMagazine.put(
                    "short_synopsis",
                    item.getSynopsis());

            try
            {

                // launcher_type "epub3" is set only when the item has a version, is fixed layout,
                // and feature 70 is enabled.
                if(!TextUtils.isEmpty(item.getVersion()) && item.isFixedLayout() && NookApplication.hasFeature(70)) {
                    Log.d(TAG, "saveSideloadedProduct: Add launcher type " + "epub3" + " to file " + path);
                    valuesMagazine.put("launcher_type", "epub3");
                }    
            }catch(NumberFormatException e){
                Log.e(TAG, "saveSideloadedProduct: " + e.toString());
            }
            
            if (contains(path, DIR_GUIDE))
            {
                // Guide rows are flushed at once; all other rows wait for the delayed or
                // size-triggered flush.
                addInQueue(context, saveToUri, valuesMagazine, true);
            }
            else
            {
                addInQueue(context, saveToUri, valuesMagazine, false);
            }
        }
        else if (isFileExtension(path, "wvm")) {
            // Every exit of this branch calls release on the video item, both before the early
            // return and before queuing. The video item's own product type applies only under the
            // videos folder. Documents, files or any root-folder path give 1500, and files outside
            // the root folder are not saved. No ean or authors are stored for videos.
            Log.d(TAG,"video item detected");
            WVMVideoItem videoItem = new WVMVideoItem(path, context);
            valuesMagazine.put("_data", videoItem.getFilePath());
            
            if(startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_VIDEOS + "/"))
            {
                valuesMagazine.put("product_type", videoItem.getProductType());
            }
            else if ((startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYDOCUMENTS + "/")) || (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYFILES + "/")))
            {
                valuesMagazine.put("product_type", 1500);
            }
            else if(contains(path, Environment.SIDELOAD_DIRECTORY_NOOK_ROOT)) {
                valuesMagazine.put("product_type", 1500);
            }
            else // file is not within the /NOOK directory
            {
                Log.d(TAG, "scanFile: \"" + path + "\" is not located in NOOK directory");
                videoItem.release();
                return;
            }
            
            valuesMagazine.put("title", videoItem.getTitle());
            
            // lastModified returns 0 for a file that does not exist, which stores 0.
            valuesMagazine.put("date_modified",
                    new File(path).lastModified() / 1000);
            
            valuesMagazine.put("assetID",
                    videoItem.getAssetID());
            
            videoItem.release();
            addInQueue(context, saveToUri, valuesMagazine, false);
        }
        else if(isFileExtension(path, "epub")){
            // An ePub without an item is not saved.
        }
        else
        {
            // The hash covers the whole file, and the title keeps the extension. This item never
            // gets a publisher, so the authors column below is stored as null.
            item = SideLoadingUtils.createEreaderItemFromUnknown(path);

            if (item != null && item.getTitle() != null && item.getTitle().length() > 0)
            {
                valuesMagazine.put("_data", path);
                if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_BOOKS + "/"))
                {
                    valuesMagazine.put("product_type",
                            1);
                }
                else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MAGAZINES + "/"))
                {
                    valuesMagazine.put("product_type", 
                            2);
                }
                else if (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_NEWSPAPERS + "/"))
                {
                    valuesMagazine.put("product_type", 
                            3);
                }
                else if ((startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYDOCUMENTS + "/")) || (startsWithIgnoreCase(path, mainFilePath + "/" + Environment.SIDELOAD_DIRECTORY_MYFILES + "/")))
                {
                    valuesMagazine.put("product_type", 1500);
                }
                else if(contains(path, Environment.SIDELOAD_DIRECTORY_NOOK_ROOT)) {
                    valuesMagazine.put("product_type", 1500);
                    // Only this root-folder case sets a generic binary mime_type.
                    valuesMagazine.put("mime_type", "application/octet-stream");
                }
                else // file is not within the /NOOK directory
                {
                    Log.d(TAG, "scanFile: '" + path + "' is not located in NOOK directory");
                    return;
                }
                
                valuesMagazine.put("ean", item.getEan());
                valuesMagazine.put("title", item.getTitle());
                valuesMagazine.put("authors", item.getPublisher());
                
                valuesMagazine.put("date_modified", (new File(path)).lastModified() / 1000);
                addInQueue(context, saveToUri, valuesMagazine, false);
            }
            else
            {
                Log.d(TAG, "scanFile: File might not exist. path = " + path);
                // Nothing is queued, but a flush still runs in 5 s, so pending rows are applied
                // and the done broadcast still goes out.
                sTimer.schedule(new ApplyBatchTask(context), 5000);
            }
        }
    }
    
    /**
     * Each call appends one insert and schedules its own flush task. The delay is 0 when the row
     * is marked immediate or 32 or more inserts are pending, and 5000 ms otherwise. Tasks
     * scheduled by earlier calls still run. The first one to run takes every pending insert, and
     * later ones find an empty list and only send the broadcast.
     */
    static private void addInQueue(Context context, Uri uri, ContentValues contents, boolean immediate)
    {
        synchronized (sOperations)
        {
            sOperations.add(ContentProviderOperation.newInsert(uri).withValues(contents).build());
            if (immediate || sOperations.size() >= 32)
            {
                sTimer.schedule(new ApplyBatchTask(context), 0);
            } else {
                sTimer.schedule(new ApplyBatchTask(context), 5000);
            }
        }
    }
    
    /**
     * A one-shot flush of sOperations. The context it holds provides the content resolver and
     * sends the broadcast.
     */
    static class ApplyBatchTask extends TimerTask
    {
        private Context mContext;
        public ApplyBatchTask(Context context)
        {
            mContext = context;
        }

        protected Context getContext()
        {
            return mContext;
        }

        @Override
        public void run()
        {
            // The snapshot and removal happen under the lock, and applyBatch runs outside it.
            // Callers of addInQueue are therefore not blocked during the provider call.
            ArrayList<ContentProviderOperation> copy;
            synchronized (sOperations)
            {
                copy = new ArrayList<ContentProviderOperation>(sOperations);
                sOperations.removeAll(copy);
            }
            try
            {
                Log.d(TAG, "applyBatch sOperations size = " + copy.size() + ", remains = " + sOperations.size());
                // The whole snapshot goes to the provider as one batch. If it throws
                // RemoteException or OperationApplicationException, the error is logged. The
                // inserts were already removed from sOperations, so they are not queued again.
                getContext().getContentResolver().applyBatch("com.lorvoro.app.lib.providers.nookdata", copy);
                // the titles filed join the libraries of the account's profiles (by their paths, as
                // the library lists sideloaded titles); profiles that may not see them lose them again
                if (!copy.isEmpty()) {
                    try {
                        Entitlements.insertSideloadedEntitlementsForProfile(getContext().getContentResolver(),
                                Profile.getProfileIds(getContext()).toArray(new Long[0]));
                    } catch (RuntimeException e) {
                        // a database that has gone fails them; thrown, it would end sTimer, and every later flush
                        Log.e(TAG, "ApplyBatchTask: " + e);
                    }
                    // A refresh is requested only when this run actually sent inserts.
                    SideloadManager.getDefaultInstance().enqueueRefresh();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "ApplyBatchTask: " + e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "ApplyBatchTask: " + e);
            } finally {
                // Clearing the snapshot drops its references once the batch is done.
                copy.clear();
            }
            // Sent after every run, including empty and failed ones, with the docs Uri as data.
            Intent batchfinish = new Intent("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE");
            batchfinish.setData(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI);
            AndroidUtils.sendBroadcastForO(getContext(), batchfinish);
            Log.d(TAG, "applyBatch done");
        }
    };
    
    /**
     * Returns the product_type of the first row whose ean and _data both equal the arguments, or
     * -1 when there is none. Callers use a result of 0 or more as an existence test. The
     * assertions come first, but an empty isbn or path still returns -1 without a query.
     */
    public static int getSideloadingProductType(Context context, Uri saveToUri, String isbn, String path)
    {
        AndroidUtils.assertion(!TextUtils.isEmpty(isbn));
        AndroidUtils.assertion(!TextUtils.isEmpty(path));
        
        
        int mediaType = -1;
        
        if(!TextUtils.isEmpty(isbn) && !TextUtils.isEmpty(path)){
            Cursor productCursor = context
                    .getContentResolver()
                    .query(saveToUri, new String[] { "product_type" },
                            "ean=? AND _data =? ",
                            new String[] { isbn, path }, "");
            
            if (productCursor != null)
            {
                if (productCursor.moveToFirst())
                {
                    mediaType = productCursor.getInt(0);
                }
                productCursor.close();
            }
        }
        
        return mediaType;
    }
    
    /**
     * Returns the _data of the first row with this ean and product_type, or null. The type is
     * passed as its decimal string, for example 1500 becomes "1500".
     */
    public static String getSideloadingProductPath(Context context, Uri saveToUri, String isbn, int mediaType)
    {
        AndroidUtils.assertion(!TextUtils.isEmpty(isbn));
        
        if (TextUtils.isEmpty(isbn)) return null;
        String path = null;
        
        Cursor productCursor = context
                .getContentResolver()
                .query(saveToUri, new String[] { "_data" },
                        "ean=? AND product_type=?",
                        new String[] {
                                isbn, "" + mediaType
                                }, "");
        
        if (productCursor != null)
        {
            if (productCursor.moveToFirst())
            {
                path = productCursor.getString(0);
            }
            productCursor.close();
        }
        
        return path;
    }

    /**
     * Parses the first OPF found in the ZIP with a pull parser. The package tag supplies the
     * unique-identifier id and the version. Metadata supplies the title, author, date, synopsis,
     * publisher, sold-by, fixed-layout flags and the ean. The manifest supplies a cover path. The
     * method returns when the manifest closes. Without an OPF, a .cbz yields an item holding only
     * its path and any other file gives null. Any parse error also gives null.
     */
    public static SideLoadedItem createSideloadedItemFromEpub(String filePath)
    {
        Log.d(TAG,"createEreaderItemFromEpub: " + filePath);
        SideLoadedItem item = new SideLoadedItem(filePath);
        String opfInfo = getOPFFileContents(filePath);
        String filenameExtensionWithDot = getFilenameExtensionWithDot(filePath);

        if (TextUtils.isEmpty(opfInfo)) {
            
            
            if(isMatchedExtension(filenameExtensionWithDot, "cbz")){
                return item;
            } else {
                // no opf file, then no way to verify the content is valid or not, so we skip this file.
                Log.d(TAG, "File may be corrupted or not completely copied");
                return null;
            }
        }

        String uniqueIdString = null;
        boolean isMetadataSection = false;
        boolean isManifestSection = false;

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // The OPF text is turned back into bytes in the default charset. Passing a null
            // encoding lets the parser detect the encoding itself.
            byte[] buff = opfInfo.getBytes();
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(buff);
            xpp.setInput(bais, null);
            String tagName = null;
            String attrName = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_TAG:
                    tagName = xpp.getName();
                    // After reading the package attributes, the parser moves one extra event
                    // forward before the later checks run.
                    if (tagName != null && tagName.equalsIgnoreCase("package"))
                    {
                        Map<String, String> attributes = getAttributes(xpp);
                        if (attributes != null)
                        {
                            uniqueIdString = attributes.get("unique-identifier");
                            item.setVersion(attributes.get("version"));
                        }
                        eventType = xpp.next();
                    }
                    // The metadata and manifest flags are set only after these checks, so the
                    // opening tag of either section is not examined as content. The metadata flag
                    // is never cleared.
                    if (isMetadataSection && tagName != null)
                    {
                        if (tagName.equalsIgnoreCase("identifier"))
                        {
                            Map<String, String> attributes = getAttributes(xpp);
                            if (null != attributes)
                            {
                                attrName = attributes.get("id");
                                // equalsIgnoreCase(null) is false, so without a package
                                // unique-identifier no identifier sets the ean.
                                if (attrName != null && attrName.equalsIgnoreCase(uniqueIdString))
                                {
                                    String textValue = xpp.nextText();
                                    if (!TextUtils.isEmpty(textValue))
                                    {
                                        String filename = filePath;
                                        
                                        {
							                int index = filePath.lastIndexOf('/');
											if (index>=0) {
											    filename = filePath.substring(index+1);
                                            }
                                        }
                                        // For example identifier text "urn:x:1" in
                                        // "/sdcard/NOOK/book.epub" hashes "urn:x:1book.epub". The
                                        // base name is included, so renaming the file changes the
                                        // ean.
                                        item.setEan(generateHashValueFromString(textValue+filename));
                                    }
                                }
                            }
                        }
                        else if (tagName.equalsIgnoreCase("title"))
                        {
                            // For an empty title element the next event is its end tag, whose
                            // getText is null. The base name of the path is then used. When there
                            // are several titles, the last one wins.
                            eventType = xpp.next();
                            String title = xpp.getText();
                            if(TextUtils.isEmpty(title)){
                                
									String filename = filePath;
									{
										int index = filePath.lastIndexOf('/');
										if (index>=0) {
										    filename = filePath.substring(index+1);
										}
									}
                                    
			    					title = filename;
                            }
                            item.setTitle(title);
                            
                        }
                        else if (tagName.equalsIgnoreCase("date"))
                        {
                            eventType = xpp.next();
                            String date = xpp.getText();
                            Date publishedDate = null;

                            if (date != null)
                            {
                                // A value longer than four characters is parsed as yyyy-MM-dd
                                // after trimming, and SimpleDateFormat ignores any text after that
                                // prefix. Shorter values are parsed as a bare year. A parse
                                // failure still stores a null date.
                                if (date.length() > 4)
                                {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    try
                                    {
                                        publishedDate = sdf.parse(date.trim());
                                    }
                                    catch (ParseException e)
                                    {
                                        Log.e(TAG, "createSideloadedItemFromEpub: From yyyy-MM-dd, " + e);
                                    }
                                }
                                else
                                {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                                    try
                                    {
                                        publishedDate = sdf.parse(date);
                                    }
                                    catch (ParseException e)
                                    {
                                        Log.e(TAG, "createSideloadedItemFromEpub: From yyyy, " + e);
                                    }
                                }

                                item.setPublishedDate(publishedDate);
                            }
                        }
                        else if (tagName.equalsIgnoreCase("creator"))
                        {
                            // An empty creator becomes "Unknown". When there are several creator
                            // elements, the last one overwrites the rest.
                            eventType = xpp.next();
                            String creator = xpp.getText();
                            if (TextUtils.isEmpty(creator))
                            {
                                creator = "Unknown";
                            }
                            item.setAuthor(creator);
                        }
                        else if (tagName.equalsIgnoreCase("description"))
                        {
                            eventType = xpp.next();
                            String txt = xpp.getText();
                            item.setSynopsis(txt);
                        }
                        else if (tagName.equalsIgnoreCase("publisher"))
                        {
                            eventType = xpp.next();
                            String txt = xpp.getText();
                            item.setPublisher(txt);
                        }
                        else if (tagName.equalsIgnoreCase("soldBy"))
                        {
                            eventType = xpp.next();
                            String txt = xpp.getText();
                            item.setSoldBy(txt);
                        }
                        else if(tagName.equalsIgnoreCase("meta")){
                            // A rendition:layout property whose text is pre-paginated marks the
                            // item fixed layout. So does the name/content form below when its
                            // content holds the checked marker. Neither form ever sets it back to
                            // false.
                            Map<String, String> attributes = getAttributes(xpp);
                            if(attributes != null){
                                String value = attributes.get("property");
                                if("rendition:layout".equalsIgnoreCase(value)) {
                                    String fixedLayout = xpp.nextText();
                                    if("pre-paginated".equalsIgnoreCase(fixedLayout)) {
                                        item.setFixedLayout(true);
                                    }
                                }else {
                                    value = attributes.get("name");
                                    if("BNContentKind".equalsIgnoreCase(value)) {
                                        value = attributes.get("content");
                                        if(!TextUtils.isEmpty(value) && value.contains("interactiveDRX")) {
                                            item.setFixedLayout(true);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (isManifestSection && tagName != null)
                    {
                        if (tagName.equalsIgnoreCase("item"))
                        {
                            Map<String, String> attributes = getAttributes(xpp);
                            if (attributes != null)
                            {
                                attrName = attributes.get("id");

                                // The first manifest item whose id is "cover" or "cover.jpg",
                                // ignoring case, sets the cover to "OPS/" plus its href. Clearing
                                // the manifest flag then ignores the remaining items.
                                if (attrName != null
                                        && (attrName.equalsIgnoreCase("cover") || attrName.equalsIgnoreCase("cover.jpg")))
                                {
                                    String value = attributes.get("href");
                                    item.setLocalCoverImagePath("OPS/" + value);
                                    isManifestSection = false;
                                }
                            }
                        }
                    }

                    if (tagName != null && tagName.equalsIgnoreCase("metadata"))
                    {
                        isMetadataSection = true;
                    }

                    if (tagName != null && tagName.equalsIgnoreCase("manifest"))
                    {
                        isManifestSection = true;
                    }
                    break;
                
                case XmlPullParser.END_TAG:
                {
                    tagName = xpp.getName();
                    // Returning at the end of the manifest skips the rest of the document. The
                    // display-options check is made here and again at the end, for an OPF that
                    // never closes a manifest.
                    if(tagName != null && tagName.equalsIgnoreCase("manifest"))
                    {                        
                        if(isIBooksFixLayout(filePath)) {
                            item.setFixedLayout(true);
                        }
                        return item;
                    }
                    break;
                }
                default:
                    break;
                }

                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e(TAG, "createSideloadedItemFromEpub: " + e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(TAG, "createSideloadedItemFromEpub: " + e);
            return null;
        }
        catch (Throwable e)
        {
            Log.e(TAG, "createSideloadedItemFromEpub: " + e);
            return null;
        }
        
        if(isIBooksFixLayout(filePath)) {
            item.setFixedLayout(true);
        }

        return item;
    }
    

    /**
     * Reads the ACSM file as text and parses the title, creator, publisher and thumbnailURL inside
     * its metadata element. Each tag is accepted with or without a dc: prefix. Parse errors on a
     * single event are logged inside the loop. The item is returned when metadata closes, or after
     * the document ends or parsing fails, holding whatever was read so far. An empty file gives
     * null.
     */
    public static SideLoadedItem createSideloadedItemFromACSM(String path)
    {
        Log.d(TAG, "createSideloadedItemFromACSM : " + path);
        String xml = readFromFile(path);
        if (TextUtils.isEmpty(xml)) { return null; }

        SideLoadedItem item = new SideLoadedItem(path);
        boolean isMetaData = false;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            byte[] buff = xml.getBytes();
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(buff);
            xpp.setInput(bais, null);
            String tagName = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                try
                {
                    switch (eventType)
                    {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();

                        if (tagName != null)
                        {
                            if (isMetaData)
                            {
                                if (tagName.equalsIgnoreCase("title") || tagName.equalsIgnoreCase("dc:title"))
                                {
                                    eventType = xpp.next();
                                    String title = xpp.getText();
                                    if (TextUtils.isEmpty(title))
                                    {
                                        int index = path.lastIndexOf('/');
                                        if (index >= 0)
                                        {
                                            // The fallback keeps the extension, for example
                                            // "/x/a.acsm" gives "a.acsm".
                                            title = path.substring(index + 1);
                                        }
                                        else
                                        {
                                            title = path;
                                        }
                                    }
                                    item.setTitle(title);
                                }
                                else if (tagName.equalsIgnoreCase("creator") || tagName.equalsIgnoreCase("dc:creator"))
                                {
                                    eventType = xpp.next();
                                    String creator = xpp.getText();
                                    if (TextUtils.isEmpty(creator))
                                    {
                                        creator = "Unknown";
                                    }
                                    item.setAuthor(creator);
                                }
                                else if (tagName.equalsIgnoreCase("publisher") || tagName.equalsIgnoreCase("dc:publisher"))
                                {
                                    eventType = xpp.next();
                                    item.setPublisher(xpp.getText());
                                }
                                else if (tagName.equalsIgnoreCase("thumbnailURL"))
                                {
                                    eventType = xpp.next();
                                    // The thumbnailURL text is stored as the cover path exactly as
                                    // written, not as a downloaded file.
                                    item.setLocalCoverImagePath(xpp.getText());
                                }
                            }
                            else if (tagName.equalsIgnoreCase("metadata"))
                            {
                                isMetaData = true;
                            }

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (isMetaData)
                        {
                            tagName = xpp.getName();
                            // The end of metadata returns at once; tags after it are never read.
                            if (tagName != null && tagName.equalsIgnoreCase("metadata")) { return item; }
                        }
                        break;
                    default:
                        break;
                    }

                    eventType = xpp.next();
                }
                catch (XmlPullParserException e)
                {
                    Log.e(TAG, e.getMessage());
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage());
        }

        return item;
    }

    public static boolean isIBooksFixLayout(String filePath){
        
        // True only when the display-options option named fixed-layout has the text "true",
        // ignoring case. A missing entry or option gives false.
        String fixLayout = getAttributeFromiBooksDisplayOptions(filePath, "fixed-layout");
        if("true".equalsIgnoreCase(fixLayout)) {
            return true;
        }
        return false;
    }

    public static boolean isIBooksSpecifiedFonts(String filePath)
    {
        // The display-options entry is checked first. When it gives nothing, the OPF metadata
        // property is used instead.
        String display = getAttributeFromiBooksDisplayOptions(filePath, "specified-fonts");
        Log.d(TAG, "isIBooksSpecifiedFonts: " + display);

        if (TextUtils.isEmpty(display))
        {
            display = getAttributeFromMetaData(filePath, "ibooks:specified-fonts");
            Log.d(TAG, "isIBooksSpecifiedFonts: Value from opf: " + display);
        }

        return "true".equalsIgnoreCase(display);
    }
    
    public static String getEPubVersion(String filePath) {
        // Returns the version attribute of the first package tag. It gives null when there is no
        // OPF, no package tag, or a parse failure.
        String opf = getOPFFileContents(filePath);
        if (TextUtils.isEmpty(opf)) {
            return null;
        }
        
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            
            byte[] buff = opf.getBytes();
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(buff);
            xpp.setInput(bais, null);
            String tagName = null;
        
            int eventType = xpp.getEventType();
        
            while (eventType != XmlPullParser.END_DOCUMENT) {
                
                try
                {
                    // The version is an attribute of the <package> tag.
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xpp.getName();
                        if (tagName != null && tagName.equalsIgnoreCase("package")) {
                            Map<String, String> attributes = getAttributes(xpp);
                            if (attributes != null) {
                                String version = attributes.get("version");
                                return version;
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        tagName = xpp.getName();
                        // When we reach the end of the package tag, stop.
                        if (tagName != null && tagName.equalsIgnoreCase("package")) {
                            break;
                        }
                    }
                    eventType = xpp.next();
                }
                catch (XmlPullParserException e)
                {
                    Log.e(TAG, "getEPubVersion: " + e.toString());
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getEPubVersion: " + e.toString());
                }
            }
            
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getEPubVersion: " + e.toString());
        }
        
        return null;
    }

    private static String getAttributeFromMetaData(String filePath, String key)
    {
        // Returns the text of the first meta inside metadata whose property attribute equals key,
        // ignoring case. Scanning stops when metadata closes, and null means no match.
        String opf = getOPFFileContents(filePath);
        if (TextUtils.isEmpty(opf)) { return null; }

        boolean isMetaData = false;

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            byte[] buff = opf.getBytes();
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(buff);
            xpp.setInput(bais, null);
            String tagName = null;

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                try
                {
                    // Looks for a <meta> tag in <metadata> whose property matches the key.
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        tagName = xpp.getName();
                        if (tagName != null && tagName.equalsIgnoreCase("package"))
                        {
                            // As in the ePub parser, the parser moves one extra event forward
                            // after the package tag.
                            eventType = xpp.next();
                        }

                        if (isMetaData && tagName != null)
                        {
                            if (tagName.equalsIgnoreCase("meta"))
                            {
                                Map<String, String> attributes = getAttributes(xpp);
                                if (attributes != null)
                                {

                                    String value = attributes.get("property");
                                    if (key.equalsIgnoreCase(value))
                                    {
                                        value = xpp.nextText();
                                        return value;
                                    }
                                }
                            }
                        }

                        if (tagName != null && tagName.equalsIgnoreCase("metadata"))
                        {
                            isMetaData = true;
                        }
                    }
                    else if (eventType == XmlPullParser.END_TAG)
                    {
                        tagName = xpp.getName();
                        if (tagName != null && tagName.equalsIgnoreCase("metadata"))
                        {
                            break;
                        }
                    }
                    eventType = xpp.next();
                }
                catch (XmlPullParserException e)
                {
                    Log.e(TAG, "getAttributeFromMetaData: " + e.toString());
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getAttributeFromMetaData: " + e.toString());
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getAttributeFromMetaData: " + e.toString());
        }
        return null;
    }

    /**
     * Used for iBooks (apple) specific settings.
     */
    private static String getAttributeFromiBooksDisplayOptions(String fileName, String attribute)
    {
        // Reads the named display-options entry from the archive and scans every event for an
        // option tag. It returns the text of the first option whose name attribute equals the
        // requested one, ignoring case. getName is null for text events, so those are skipped. An
        // empty attribute, a missing entry or no match gives null.
        if (TextUtils.isEmpty(attribute))
        {
            Log.e(TAG, "getAttributeFromiBooksDisplayOptions: Empty attribute!");
            return null;
        }

        String opf = getFileContent(fileName, "META-INF/com.apple.ibooks.display-options.xml");
        if (TextUtils.isEmpty(opf)) { return null; }

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            byte[] buff = opf.getBytes();
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(buff);
            xpp.setInput(bais, null);
            String tagName = null;

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                try
                {
                    tagName = xpp.getName();
                    if (!TextUtils.isEmpty(tagName) && tagName.equalsIgnoreCase("option"))
                    {
                        Map<String, String> attributes = getAttributes(xpp);
                        if (attributes != null)
                        {
                            String value = attributes.get("name");
                            if (attribute.equalsIgnoreCase(value))
                            {
                                value = xpp.nextText();
                                return value;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "getAttributeFromiBooksDisplayOptions: " + e.toString());
                }

            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAttributeFromiBooksDisplayOptions: " + e.toString());
        }
        return null;
    }

    public static String getFileContent(String filePath, String fileName){
        // Decodes the named entry in 2048-byte chunks, each chunk turned into a String separately
        // with the default charset. A missing or blank path returns null. A ZIP that lacks the
        // entry returns "". Any exception returns null, and the stream and ZIP are closed in
        // finally.
        StringBuilder result = new StringBuilder();
        ZipFile zipFile = null;
        BufferedInputStream inputStream = null;

        try
        {
            if (filePath == null || filePath.trim().length() == 0) return null;
            File file = new File(filePath);
            if (!file.exists()) return null;

            zipFile = new ZipFile(filePath);
            ZipEntry entry = zipFile.getEntry(fileName);

            if (null != entry)
            {
                inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                byte[] buffer = new byte[2048];
                for (;;)
                {
                    int result_int = inputStream.read(buffer, 0, buffer.length);
                    if (result_int == -1) break;
                    String temp = new String(buffer, 0, result_int);
                    result.append(temp);
                }
            }
            return result.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getFileContent: " + e);
            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getFileContent: " + e);
                }
            }
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getFileContent: " + e);
                }
            }
        }
        
    }

    public static String getOPFFileContents(String p)
    {
        // Reads the first entry, in ZIP order, whose name contains ".opf", collecting all its
        // bytes before one decode. A missing or blank path gives null, and so does any exception,
        // since retval is then never set. A ZIP without such an entry gives "".
        StringBuilder result = new StringBuilder();
        String retval = null;
        ZipFile zipFile = null;
        InputStream inputStream = null;

        try
        {
            if (p == null || p.trim().length() == 0) return null;
            File file = new File(p);
            if (!file.exists()) return null;

            zipFile = new ZipFile(p);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = e.nextElement();
                String filename = entry.getName();
                if (filename.contains(".opf"))
                {
                    inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    for (;;)
                    {
                        int result_int = inputStream.read(buffer, 0, buffer.length);
                        if (result_int == -1) break;
                        bytes.write(buffer, 0, result_int);
                    }
                    result.append(new String(bytes.toByteArray()));
                    break;
                }
            }
            retval = result.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getOPFFileContents: " +  e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getOPFFileContents: Error when closing InputStream, " + e);
                }
            }
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getOPFFileContents: Error when closing ZipFile, " + e);
                }
            }
        }
        return retval;
    }

    private static Map<String, String> getAttributes(XmlPullParser xpp)
    {
        // getAttributeCount returns -1 when the current event is not a start tag, so that case
        // gives null. Keys are the attribute names as the parser reports them, and a repeated name
        // keeps the last value.
        int attributeCount = xpp.getAttributeCount();
        if (attributeCount == -1) return null;
        Map<String, String> attributes = new HashMap<String, String>(attributeCount);

        for (int i = 0; i < attributeCount; ++i)
        {
            attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }

        return attributes;
    }

    /**
     * Extracts the cover image of an ePub into coverImgFile and returns its path.
     */
    public static String getCoverImageEPub(String epubpath, String coverImgFile)
    {
        // cover images are scaled towards 200x300
        final int targetWidth = 200, targetHeight = 300;

        // An existing file at coverImgFile is returned unread. Otherwise the cover href comes from
        // a manifest image item whose id contains "cover". If none is found, the meta named cover
        // gives an id, which is searched for in the manifest. The first ZIP entry whose name
        // contains the href is decoded twice and saved as PNG. If decoding fails, getADECoverPath
        // is returned when feature 55 is on, and otherwise null.
        File file = new File(coverImgFile);
        if (file.exists())
        {
            return coverImgFile; // Reuse an existing cover image.
        }

        String opfInfo = getOPFFileContents(epubpath);
        // getOPFFileContents gives null for a missing file or a read error. An empty string goes
        // on to the manifest parser, which returns null for it.
        if(opfInfo == null) {
            return null;
        }
        
        String coverName = parseCoverImageFromManifest(opfInfo,
        		"(cover\\.jpg)|(Cover\\.jpg)|"
        		+ "(cvi_r1\\.jpg)|(cvi\\.r1\\.jpg)|"
        		+ "(MSRCover\\.jpg)|(fc_fmt\\.jpg)|"
        		+ "(_cov\\.jpg)|"
        		
        		+ "(cover\\.jpeg)|(Cover\\.jpeg)|"
        		+ "(cvi_r1\\.jpeg)|(cvi\\.r1\\.jpeg)|"
        		+ "(MSRCover\\.jpeg)|(fc_fmt\\.jpeg)|"
        		+ "(_cov\\.jpeg)|"
        		
        		+ "(cover\\.png)|(Cover\\.png)|"
        		+ "(cvi_r1\\.png)|(cvi\\.r1\\.png)|"
        		+ "(MSRCover\\.png)|(fc_fmt\\.png)|"
        		+ "(_cov\\.png)"
                ,"cover");
        
        if (coverName == null) {
            // get cover image name from meta data if it could not be retrieved from the manifest
            coverName = parseCoverImageFromMeta(opfInfo);
            if(coverName != null) {
                // The meta value is used as the id keyword, so the manifest item whose id contains
                // it is chosen. The regex argument is the same list as in the first search.
                coverName = parseCoverImageFromManifest(opfInfo,
                		 "(cover\\.jpg)|(Cover\\.jpg)|"
                		 + "(cvi_r1\\.jpg)|(cvi\\.r1\\.jpg)|"
                		 + "(MSRCover\\.jpg)|(fc_fmt\\.jpg)|"
                		 + "(_cov\\.jpg)|"

                		 + "(cover\\.jpeg)|(Cover\\.jpeg)|"
                		 + "(cvi_r1\\.jpeg)|(cvi\\.r1\\.jpeg)|"
                		 + "(MSRCover\\.jpeg)|(fc_fmt\\.jpeg)|"
                		 + "(_cov\\.jpeg)|"

                		 + "(cover\\.png)|(Cover\\.png)|"
                		 + "(cvi_r1\\.png)|(cvi\\.r1\\.png)|"
                		 + "(MSRCover\\.png)|(fc_fmt\\.png)|"
                		 + "(_cov\\.png)", coverName);
            }
        }
        
        if (coverName == null) {
            return null;
        }

        ZipFile zipFile = null;
        InputStream inputStream = null;
        ZipEntry cover = null;
        FileOutputStream fos = null;
        try
        {
            if (epubpath == null || epubpath.trim().length() == 0 || !new File(epubpath).exists())
                return null;
            zipFile = new ZipFile(epubpath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                cover = e.nextElement();
                // Matches by containment, so href "images/cover.jpg" finds entry
                // "OEBPS/images/cover.jpg". If nothing matches, the loop ends holding the last
                // entry, hence the check below.
                if(cover.getName().contains(coverName)) {
                    break;
                }
            }
            if (cover == null || !cover.getName().contains(coverName)) {
                return null;
            }
            inputStream =  zipFile.getInputStream(cover);
            
            // First pass. Calculate dimensions.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode reads just the image size. It consumes the stream, so a new
            // stream is opened for the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            
            // Scale it down towards the target size.
            int ratio = getSampleRate(opts.outWidth, opts.outHeight, targetWidth, targetHeight);
            
            // Second pass. decode with inSampleSize.
            inputStream = zipFile.getInputStream(cover);

            // The sample size from getSampleRate shrinks the decoded bitmap by a power of two,
            // keeping it no smaller than about 200 by 300 when the source is larger.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = ratio;
            
            Bitmap coverImage = BitmapFactory.decodeStream(inputStream, null, opts);

            if (coverImage != null)
            {
                fos = new FileOutputStream(coverImgFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                coverImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                
                // Frees the bitmap's pixel memory at once, since the file now holds the image.
                coverImage.recycle();
                
            } else if(NookApplication.hasFeature(55)) {
                // encrypted
                return getADECoverPath(epubpath, coverName);
            } else {
                return null;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to extract cover image  " + ex.getMessage());
            return null;
        }
        finally
        {
            IOUtils.close(inputStream);
            IOUtils.close(fos);
            IOUtils.close(zipFile);
        }
        
        return coverImgFile;
    }
    
    private static String parseCoverImageFromManifest(String content, String regexPattern, String keyword)
    {
        if (TextUtils.isEmpty(content)) { return null; }

        String coverImgHref = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            byte[] buff = content.getBytes();
            List<Pair<String, String>> linkAndProperties = new ArrayList<Pair<String, String>>();
            xpp.setInput(new ByteArrayInputStream(buff), null);
            
            String pid = null;
            String bookLink = null;
            String mediaType = null;
            String properties = null;
            boolean isInManifestTag = false;
            for (int nextType = xpp.getEventType(); nextType != XmlPullParser.END_DOCUMENT; nextType = xpp.next())
            {
                if (nextType == XmlPullParser.START_TAG)
                {
                    String tagName = xpp.getName();
                    if (isInManifestTag)
                    {
                        if (tagName != null && tagName.equalsIgnoreCase("item"))
                        {
                            // Attributes are read with a null namespace, matching the unprefixed
                            // attributes of a manifest item.
                            pid = xpp.getAttributeValue(null, "id");
                            bookLink = xpp.getAttributeValue(null, "href");
                            mediaType = xpp.getAttributeValue(null, "media-type");
                            properties = xpp.getAttributeValue(null, "properties");
                            
                            if (regexPattern!=null && bookLink!=null) {
                                Pattern.compile(regexPattern).matcher(bookLink).find();
                            }

                            // Collect all image candidates; the "cover-image" property decides among several.
                            if (pid != null && pid.contains(keyword) && mediaType != null && mediaType.contains("image"))
                            {
                                Log.d(TAG,"parseCoverImageFromManifest: href = " + bookLink + ", properties = " + properties  );
                                linkAndProperties.add(Pair.create(bookLink, properties));
                            }
                        }
                    }

                    if (tagName != null && tagName.equalsIgnoreCase("manifest"))
                    {
                        isInManifestTag = true;
                    }
                }
                else if (nextType == XmlPullParser.END_TAG)
                {
                    String tagName = xpp.getName();
                    if (tagName != null && tagName.equalsIgnoreCase("manifest"))
                    {
                        break;
                    }
                }
            }
            if (linkAndProperties.size() > 1) {
                for (Pair<String, String> pair : linkAndProperties) {
                    if (!TextUtils.isEmpty(pair.second) && pair.second.equalsIgnoreCase("cover-image")) {
                        coverImgHref = pair.first;
                        break;
                    }
                }
                
                if (TextUtils.isEmpty(coverImgHref)) {
                    coverImgHref = linkAndProperties.get(0).first;
                }
            } else if (linkAndProperties.size() == 1) {
                coverImgHref = linkAndProperties.get(0).first;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "parseCoverImageFromManifest " + e.getMessage());
        }
        return coverImgHref;
    }
    
    private static String parseCoverImageFromMeta(String content)
    {
        if (TextUtils.isEmpty(content)) { return null; }

        String coverImgHref = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            
            byte[] buff = content.getBytes();
            xpp.setInput(new ByteArrayInputStream(buff), null);
            
            String metaName = null;
            String metaPath = null;

            boolean isInMetaTag = false;
            for (int nextType = xpp.getEventType(); nextType != XmlPullParser.END_DOCUMENT; nextType = xpp.next())
            {
                if (nextType == XmlPullParser.START_TAG)
                {
                    String tagName = xpp.getName();
                    if (isInMetaTag)
                    {
                        if (tagName != null && tagName.equalsIgnoreCase("meta"))
                        {
                            metaName = xpp.getAttributeValue(null, "name");
                            metaPath = xpp.getAttributeValue(null, "content");
                            
                            if (metaName != null && metaName.contains("cover")) {
                                return metaPath;
                            }
                        }
                    }

                    if (tagName != null && tagName.equalsIgnoreCase("metadata"))
                    {
                        isInMetaTag = true;
                    }
                }
                else if (nextType == XmlPullParser.END_TAG)
                {
                    String tagName = xpp.getName();
                    if (tagName != null && tagName.equalsIgnoreCase("metadata"))
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "parseCoverImageFromMeta " + e.getMessage());
        }
        return coverImgHref;
    }
    
    private static String getCoverImageDrp(String epubpath , String coverImgFile, String coverPath)
    {
        // Works only for DRP archives or .cbz files that have no META-INF/encryption.xml. The
        // named coverPath entry is used when given. Otherwise the first jpg, png or gif entry in
        // name order is used. The image is decoded twice and written as PNG to coverImgFile, and
        // its path is returned. Any other outcome gives null.
        final int targetWidth = 200, targetHeight = 300;
        
        Bitmap bm = null;
        FileOutputStream fileout = null;
        InputStream inputStream = null;
        ZipFile zipFile = null;

        final String ERROR_TAG = "getCoverImageDrp ";

        if (epubpath == null) return null;
        if (!isDrp(epubpath) && !isCbz(epubpath)) return null;
        if (isEncrypted(epubpath)) {
            return null;
        }
        
        try {
            zipFile = new ZipFile(epubpath);
        }
        catch (ZipException e)
        {
            Log.e(TAG, ERROR_TAG + "ZipException while initializing ZipFile: " + epubpath + ", " + e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(TAG, " " + ERROR_TAG + "IOException while initializing ZipFile: " + epubpath + ", " + e);
            return null;
        }
        
        ZipEntry cover = null;
        if (!TextUtils.isEmpty(coverPath)) {
            // getEntry needs the exact entry name. A stored cover path that does not exist gives
            // no cover, and the image scan below is not tried.
            cover = zipFile.getEntry(coverPath);
        } else {
            // TreeMap orders names as strings, so "a.png" comes before "p10.jpg", which comes
            // before "p2.jpg". The first key is the chosen cover.
            Map<String, ZipEntry> map = new TreeMap<String, ZipEntry>();

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                
                final String extension;
                if (TextUtils.isEmpty(entry.getName())) {
                    extension = null;
                } else {
                    extension = IOUtils.getFileExtension(entry.getName());
                }
                
                if (extension!=null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif"))) {
                    map.put(entry.getName(), entry);
                }
            }
            
            final List<String> keys = new ArrayList<String>(map.keySet());
            if (keys.size()>0) {
                cover = map.get(keys.get(0));
            }
        } 
        
        if (cover != null) {
            try {
                inputStream = zipFile.getInputStream(cover);
                
                // First pass. Calculate dimensions.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Same two-pass decode as in getCoverImageEPub: first the bounds, then a fresh
                // stream for the sampled decode.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, opts);

                // Scale it down towards the target size.
                int ratio = getSampleRate(opts.outWidth, opts.outHeight, targetWidth, targetHeight);

                // Second pass. decode with inSampleSize.
                inputStream = zipFile.getInputStream(cover);

                opts = new BitmapFactory.Options();
                opts.inSampleSize = ratio;

                bm = BitmapFactory.decodeStream(inputStream, null, opts);

                if (bm != null)
                {
                    fileout = new FileOutputStream(coverImgFile);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fileout);
                    fileout.close();
                    bm.recycle();
                    return coverImgFile;
                }
            }
            catch (IOException e1)
            {
                Log.e(TAG, "failed to extract content cover: " + epubpath);
            }
            finally
            {
                IOUtils.close(inputStream);
                IOUtils.close(zipFile);
            }
        }

        IOUtils.close(zipFile);
        return null;
    }

    private static boolean isDrp(String filePath)
    {
        if (TextUtils.isEmpty(filePath)) { return false; }
        if (isCbz(filePath)) { return true; }

        try
        {
            ZipFile zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            boolean isDRP = false;
            while (e.hasMoreElements())
            {
                ZipEntry ze = e.nextElement();
                String name = ze.getName();
                if (name.compareTo("OPS/replicaMap.xml") == 0)
                {
                    isDRP = true;
                    break;
                }
            }
            zipFile.close();
            return isDRP;
        }
        catch (Exception e)
        {       
        }

        return false;
    }

    private static boolean isEncrypted(String path) {
        // True when the ZIP has a META-INF/encryption.xml entry. A file that cannot be opened
        // gives false, and the ZIP is closed in finally.
        ZipFile zipFile = null;
        try {
            try {
                zipFile = new ZipFile(path);
            } catch (IOException e) {
                Log.e(TAG, "isEncrypted: " + e);
                return false;
            }
            
            return zipFile.getEntry("META-INF/encryption.xml")!=null;
        } finally {
            if (zipFile!=null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "isEncrypted: In close(). " + e);
                }
            }
        }
    }
    
    private static boolean isCbz(String filePath)
    {
        // Takes the extension from the last dot only when that dot is past index 0, so ".cbz" on
        // its own is false. The comparison ignores case.
        if (TextUtils.isEmpty(filePath)) return false;

        String extension = null;
        int index = filePath.lastIndexOf(".");
        if (index > 0)
        {
            extension = filePath.substring(index);
        }
        return !TextUtils.isEmpty(extension) && extension.equalsIgnoreCase(".cbz");
    }
    
    public static String getImagePath(Context context, String mainFilePath)
    {
        // The folder is mainFilePath plus the app's Android/data/<package>/files path plus
        // PATH_IMAGES, created on demand. The path is returned even if mkdirs fails.
        String imagePath = mainFilePath + "/Android/data/" + context.getPackageName() + "/files" + PATH_IMAGES;
        File file = new File(imagePath);
        if ((!file.exists()) && (!file.mkdirs()))
        {
            Log.e(TAG,"failed to create " + file + " folder");
        }
        return imagePath;
    }

    public static String getUserGuidePath()
    {
        // DIR_GUIDE and the file name are appended without adding a separator.
        return NookApplication.getMainFilePath() + DIR_GUIDE + "User_Guide.epub";
    }

    public static String getQuickStartGuidePath()
    {
        return NookApplication.getMainFilePath() + DIR_GUIDE + "Quick_Start.epub";
    }
    
    /**
     * Case-insensitive startsWith; false if either argument is null.
     */
    static public boolean startsWithIgnoreCase(String base, String pattern) {
        // Both strings are lowercased with the default locale before comparing.
        if (null==base || null==pattern) return false;
        return base.toLowerCase().startsWith(pattern.toLowerCase());
    }

    static public boolean contains(String base, String pattern) {
        // Null-safe, case-sensitive substring test; either argument null gives false.
        return (null!=base && null!=pattern && base.contains(pattern));
    }

    static public String getEanForItemPath(String itemPath) {
        // An ACSM is hashed directly, the same way createFromACSM sets its ean. Any other file is
        // fully built with no context, so cover extraction is skipped. A PDF still runs the reader
        // engine, including thumbnail creation.
        if (isFileExtension(itemPath, "acsm")) {
            return generateHashValueFromFile(itemPath);
        } else {
            final SideLoadedItem item = createFromFilePath(null, itemPath, null);
            if(item != null){
                return item.getEan();
            }
        }
        return null;
    }
    
    static public String getSynopsisFromFilePath(String itemPath) {
        final String synopsis;
        // A PDF is opened in the engine only for DC.description, with the same init, open, close
        // and cleanup order as createEreaderItemFromPDF. Other files are parsed as EPUB, and a
        // rejected file gives null.
        if(isFileExtension(itemPath, "pdf")) {
            NookApplication.getReaderEngine().doInitPlatform();
            NookApplication.getReaderEngine().openPDF( itemPath);
            synopsis = NookApplication.getReaderEngine().getMetaData("DC.description");
            NookApplication.getReaderEngine().closePDF();
            NookApplication.getReaderEngine().cleanupRmsdkPlatform();
        } else {
            SideLoadedItem item = createSideloadedItemFromEpub(itemPath);
            synopsis = item!=null ? item.getSynopsis() : null;
        }
        return synopsis;
    }
    
    public static String getCoverPathForUpgrade(String epubPath, String coverPath) {
        // Re-extracts the cover only when feature 55 is on, the cover path is set and not inside
        // the app's code path, and the file is not DRP. getCoverImageEPub returns an existing file
        // unchanged. Otherwise the path passed in is returned.
        if(NookApplication.hasFeature(55) && !TextUtils.isEmpty(coverPath) && !coverPath.contains(NookApplication.getMainContext().getPackageCodePath()) && !isDrp(epubPath)) 
        {
            return getCoverImageEPub(epubPath, coverPath);
        }
        return coverPath;
    }
    
    private static String getADECoverPath(String filePath, String coverFile){
        // For example "/a/book.epub" with cover "images/cover.jpg" gives the salt folder plus
        // "book.epub_cover.jpg". With feature 55 off, the result is null.
        if(NookApplication.hasFeature(55)) {
            return NookApplication.getRMSDKSaltFilePath() + 
                filePath.substring(filePath.lastIndexOf("/") + 1) + 
                "_" 
                + coverFile.substring(coverFile.lastIndexOf("/") + 1);
        }
        return null;
    }
    
    private static String readFromFile(String filePath){
        // Adds a newline after every line, the last one included. On any failure it returns what
        // was read so far, so a missing file gives "".
        StringBuilder sb = new StringBuilder();
        try {
            File file = new File(filePath);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        } catch (final FileNotFoundException e) {
            Log.e(TAG,"File not found: " + e.toString());
        } catch (final IOException e) {
            Log.e(TAG,"Can not read file: " + e.toString());
        } catch (final Exception e) {
            Log.e(TAG,"Exception: " + e.toString());
        }
        return sb.toString();
    }

    private static int getSampleRate(int w, int h, int targetW, int targetH) {
        // Halves the width up to 10 times and doubles the factor while the result stays at or
        // above the target. The height is handled the same way, and the smaller factor is
        // returned. For example 1600x2400 toward 200x300 gives 8 for both, and decodes to 200x300.
        // For 1000x900, the width gives 4 but the height gives 2, so 2 is used. The result is a
        // power of two from 1 to 1024.
        int inSampleSize = 1;
        int limit = 10;

        for(int i=0;i<limit;i++) {
            w >>= 1;
            if(w < targetW){
                break;
            }
            inSampleSize <<= 1;
        }
        
        int inSampleSize2 = 1;
        
        for(int i=0;i<limit;i++){
            h >>= 1;
            if(h < targetH) {
                break;
            }
            inSampleSize2 <<= 1;
        }
        
        return inSampleSize < inSampleSize2 ? inSampleSize : inSampleSize2;
    }
}
