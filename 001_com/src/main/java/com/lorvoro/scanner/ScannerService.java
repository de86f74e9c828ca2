/*
 * Keeps a provider table of sideloaded documents in step with the files on shared storage, and
 * also handles sample, guide, ACSM, download-time and unmount requests. Requests arrive as intents
 * through onStartCommand, through the binder's startCommand, or as MediaStore change
 * notifications. Each one becomes a message on one background HandlerThread, so scans, deletes and
 * extractions run one at a time in arrival order. A full scan ensures the default folders exist,
 * then scanStorage lists each folder through MediaStore or, with SAF enabled, copies documents
 * from stored tree URIs into a local folder, inserts rows for new supported files via scanFile,
 * and drops rows whose files are gone. Fields such as sideloadedPaths, pendingFiles, existingEans
 * and sideloadProcessed are filled during a scan and read at its end, so those steps must keep
 * their order.
 */
package com.lorvoro.scanner;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDiskIOException;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ContentUtil;
import com.bn.nook.util.ContentUtil.ContentType;
import com.bn.nook.util.ImageSizeUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ThumbnailUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.lorvoro.util.ADEException;
import com.lorvoro.util.IOUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.settings.SettingsHelper;

import sideload.SideloadManager;

/**
 * This service keeps the sideloaded content records in step with the files on storage.
 * - Populate info of sideloaded files found in the sideload folders to database
 * - Delete records of content whose files no longer exist
 * 
 * It also listens to some actions to update its internal states and action accordingly:
 * - Provision is done
 * - Guide or sample content download is done (treated as sideloaded)
 * - Storage is unmounted
 * 
 * Tasks are listed in the following order:
 * - Task 1: Content observer detects MEDIA_EXTERNAL uri changes, or a scan is requested.
 * 	<p/> a. Query sideloaded content that is already in DB and remove those with files not existing.
 * 	<p/> b. Query media provider of MEDIA_EXTERNAL and insert supported files to local DB if they don't already exist.
 * - Task 2: Provision is done(device is activated).
 * 	<p/> a. Delete samples and their records.
 * - Task 3: Storage is unmounted.
 * 	<p/> a. Reset local file paths of products on that storage.
 * - Task 4: Guide cover generation is requested.
 * 	<p/> a. Refresh the records of the default sideloaded items.
 * 
 */

public class ScannerService extends Service {
	
	/**
		Observes media changes and schedules a scan
	*/
	class MediaChangeObserver extends ContentObserver{
        /**
         * The handler given here is the one the ContentResolver delivers onChange calls on; onBind
         * passes a new Handler bound to the thread that called onBind.
         */
        public MediaChangeObserver(Handler handler) {
            super(handler);
        }
        
        /**
         * Forwards to the two-argument overload with a null Uri, so both callbacks share the same
         * scheduling logic below.
         */
        @Override
        public void onChange(boolean selfChange) {
            // Invoke onChange() in next step.
            Log.d(TAG, "onChange: " + selfChange);
            onChange(selfChange, null);
        }
        
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: selfChange = " + selfChange + ", uri = " + (uri != null ? Uri.decode(uri.toString()) : null));
            // Any burst of change notifications within the 1000 ms delay collapses into one queued
            // msgContentObserver, because nothing is posted while one is already pending.
            // `handler` is the service's worker handler from onCreate, not the observer's own
            // handler. Volume paths are re-read before the scan is queued, so a card inserted or
            // removed since the last scan is seen.
            if (!handler.hasMessages(msgContentObserver)) {
                resolveSecondaryStorage();
            	handler.sendEmptyMessageDelayed(msgContentObserver, 1000);
            }
        }
    }
	
	private static final String TAG = "ScannerService";
	
	/**
	 * Together with the next two constants, these are the three actions onStartCommand maps to
	 * msgScan. That message only schedules msgContentObserver, which does the actual scan.
	 */
	private static final String SCAN_STORAGE_ACTION = "com.bn.nook.intent.action.init.sync";
	private static final String FORCE_SCAN_ACTION = "com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT";
	private static final String PLUGIN_SCAN_ACTION = "android.intent.action.MEDIA_SCANNER_FINISHED";
	private static final String SCAN_SIDELOAD_FILE_ACTION = "com.bn.nook.intent.SCAN_SIDELOAD_FILE";

	/**
	 * Routed to msgScanFile along with the sample-download action. The downloaded file path and
	 * EAN are read from the intent extras there.
	 */
	private static final String GUIDE_DOWNLOAD_COMPLETED = "com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED";
    /**
     * MediaStore Files table of the external volume. scanContents queries it for every path under
     * a folder, and getParentId and insertDirectory use it to look up and add directory rows.
     */
    private static final Uri mediaFilesUri = MediaStore.Files.getContentUri("external");
    /**
     * Registered in onBind with notifyForDescendants true, so a change to any Uri below this one
     * reaches MediaChangeObserver.
     */
    private static final Uri externalMediaUri = Uri.parse("content://media/external");
    /**
     * Resolved once when the class loads. It is the base of the default folders, of the first
     * scanStorage call and of the guide refresh, and resolveSecondaryStorage uses it to skip the
     * primary volume.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set only by resolveSecondaryStorage, which strips a trailing slash. It may stay null or
     * empty when no removable volume is found, and every user checks TextUtils.isEmpty before
     * building paths from it.
     */
    private static String secondaryStoragePath = null;
    /**
     * Volume roots returned by StorageManager.getVolumePaths. A root's index in this array picks
     * the storage_id in storageIdFor, and getParentId treats a root as parent id 0. It is null
     * before the first resolve, after a failed resolve and after onDestroy.
     */
    private static String[] storagePaths = null;
    
    
    /**
     * Removing every slash leaves the bare folder name, so callers build paths as base + "/" +
     * name without doubled separators.
     */
    private static String digitalEditionsFolder = "/Digital Editions/".replace("/", "");
    
    
    /**
     * Obtained in onCreate before the first resolveSecondaryStorage call, which invokes
     * getVolumePaths on it by reflection.
     */
    StorageManager storageManager;

    // Observer of content data changes in providers
    private MediaChangeObserver contentObserver = null;
    
    // Handler to handle controlled tasks 
    private Handler handler;

    // Message types
    private final int msgScan = 1; // Task 1, scan request
    private final int msgScanFile = 2; // scan a single downloaded or sideloaded file
    private final int msgDeleteFile = 3; // a sample was deleted
    private final int msgProvisioned = 4; // Task 2
    private final int msgGuideCover = 5; // Task 4
    private final int msgAdeAcsmExtract = 6; // ACSM extraction request
    private final int msgUpdateDownloadTime = 7; // update file download time of locker items
    /**
     * This is the only message that runs scanAndBroadcast. msgScan, msgProvisioned, the observer
     * and the provisioning branch in onStartCommand all post it with a delay behind a hasMessages
     * check, so at most one is queued at a time.
     */
    private final int msgContentObserver = 8; // Invoked after msgScan for task 1
    private final int msgMediaUnmounted = 9; // Task 3
    
    // Provisioning states(if EPD)
    private boolean provisionPending;
	
    // Whether new sideloaded content was copied in this scan
	private boolean sideloadProcessed = false;
	
	/**
	 * Maps a path to Pair(ean, cover) for rows removed by deletePendingRows. removePendingFiles
	 * later deletes their thumbnails and covers, and scanStorage clears the map before each pass.
	 */
	private HashMap pendingFiles = new HashMap();// Map<path, PAIR(ean, cover)>;
	/**
	 * EANs of rows whose file still exists, filled by scanContents and deletePendingRows.
	 * removePendingFiles leaves the images of a pending path alone when its EAN is in this set.
	 * For example, a pending "/a/x.epub" with EAN E1 keeps its cover if E1 was recorded here.
	 */
	private HashSet existingEans = new HashSet();// Set<ean>;
	//Sideload file paths used for deleting unused files and folders while updating sideloaded content in subdirectories
    private ArrayList sideloadedPaths;

	/**
	 * Resolves the ACSM file at fname into its extracted result file and records it in the docs
	 * table. An empty result or a missing file raises ADEException, which the catch at the bottom
	 * turns into a broadcast with an ERROR extra. Otherwise publisher and thumbnail come from the
	 * ACSM's existing row, or from parsing the ACSM. The extracted file's own metadata is then
	 * inserted with those values filling its gaps. If no row was created, the existing row for the
	 * result is updated instead. Last, the ACSM row is hidden and linked to the result's EAN.
	 */
	private void extractAcsm(String fname) {
		try {
			String result = SideLoadingUtils.extractFromACSM(fname);
			Log.d(TAG, "extractACSMFile target: " + fname + ", result: " + result);
			if(TextUtils.isEmpty(result)){
				throw new ADEException("E_RESULT_FILE_NOT_EXIST");
			}
			Uri uri = Uri.parse(result);
			File file = new File(uri.getPath());
			// Check path
			if(!file.exists()){
				throw new ADEException("E_RESULT_FILE_NOT_EXIST");
			}
			// Check if metadata has already existed in the docs 
			ContentResolver cr = getContentResolver();
			Uri docsUri = SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI;
			// Looks up the docs row of the ACSM itself. When one exists, its publisher and
			// thumb_image become the fallback values for the extracted book.
			Cursor docsCursor = cr.query(docsUri, 
					new String[] { "publisher", "thumb_image" },
					"_data =? ", 
					new String[] { fname }, 
					"");
			boolean needInsertResult = true;
			String publisher = null;
			String thumbImage = null;
			if(docsCursor != null && docsCursor.moveToFirst()){
				publisher = docsCursor.getString(docsCursor.getColumnIndex("publisher"));
				thumbImage = docsCursor.getString(docsCursor.getColumnIndex("thumb_image"));
			}else{
				// No row for the ACSM was found, so the fallback publisher and cover are read by
				// parsing the ACSM file instead.
				SideLoadedItem item = SideLoadingUtils.createFromACSM(this, docsUri, fname);
				if(item != null){
					thumbImage = item.getLocalCoverImagePath();
					publisher = item.getPublisher();
				}
			}
			// Extract and save metadata from the extracted epub file
			SideLoadedItem item = SideLoadingUtils.createFromFilePath(this, file.getAbsolutePath(), null);
			if(item != null){
				if(TextUtils.isEmpty(item.getPublisher()) && !TextUtils.isEmpty(publisher)){
					item.setPublisher(publisher);
				}
				if(TextUtils.isEmpty(item.getLocalCoverImagePath()) && !TextUtils.isEmpty(thumbImage)){
					item.setLocalCoverImagePath(thumbImage);
				}
				
				ContentValues sideloadValues = new ContentValues();
				// isNewEanUsed = 1 marks the EAN as already in the current scheme, so
				// updateExistSideloadInfo will not recompute it. date_modified is stored in
				// seconds: 12,345,678 ms gives 12,345.
				sideloadValues.put("isNewEanUsed", 1);
				sideloadValues.put("_data", file.getAbsolutePath());
				sideloadValues.put("product_type", 1500);
				sideloadValues.put("ean", item.getEan());		
				sideloadValues.put("title", item.getTitle());
				sideloadValues.put("authors", item.getAuthor());
				sideloadValues.put("publisher", item.getPublisher());
				sideloadValues.put("date_modified", System.currentTimeMillis()/1000);
				sideloadValues.put("cover_image", item.getLocalCoverImagePath());
				sideloadValues.put("thumb_image", item.getLocalCoverImagePath());
				sideloadValues.put("short_synopsis", item.getSynopsis());
				Uri resultUri = getContentResolver().insert(docsUri, sideloadValues);
				// A null Uri means the insert created no row. needInsertResult then stays true and
				// the update below writes the ACSM fallbacks onto the row already keyed by the
				// result path. It also stays true when item was null and no insert was tried.
				needInsertResult = resultUri == null;
				Log.d(TAG, "insert ACSM result in docs: " + result + ", uri: " + resultUri);
			}
			
			// Check if docs record needs to be updated
			if(needInsertResult){
				ContentValues cv = new ContentValues();
	            if(!TextUtils.isEmpty(publisher)){
	            	cv.put("publisher", publisher);
	            }
	            if(!TextUtils.isEmpty(thumbImage)){
	            	cv.put("cover_image", thumbImage);
	            	cv.put("thumb_image", thumbImage);
	            }
	            // Only non-empty fallback values go into cv. When neither publisher nor thumbnail
	            // is known, the update is skipped rather than sent with no values.
	            if(cv.size() > 0){
	            	getContentResolver().update(docsUri, 
	    					cv, 
	    					"_data =? ", 
	    					new String[] { file.getAbsolutePath() });
	            	Log.d(TAG, "update ACSM result in docs: " + result);
	            }
			}
			// Hide the ACSM record and link it to the extracted EPUB
			if(docsCursor != null){
				docsCursor.close();
				String ean;
				if(item == null){
					ean = SideLoadingUtils.getEanForItemPath(file.getAbsolutePath());
				}else{
					ean = item.getEan();
				}
				ContentValues cv = new ContentValues();
				cv.put("isHidden", 1);
				cv.put("referenced_ean", ean);
				int deleteResult = getContentResolver().update(
							PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI , 
							cv ,
							"_data =? ",
							new String[] {fname});
				
				Log.d(TAG, "update ACSM target: " + fname + ", with result ean: " + ean + ", count: " + deleteResult);
				
			}
			// Send broadcasting message upon a successful extraction
			Intent intent = new Intent("com.lorvoro.intent.ACTION_ADE_ACSM_EXTRACT_DONE");
			intent.putExtra("com.lorvoro.intent.EXTRA_ADE_ACSM_EXTRACT_TARGET", fname);
			intent.putExtra("com.lorvoro.intent.EXTRA_ADE_ACSM_EXTRACT_RESULT", file.getAbsolutePath());
			ActivityHelper.sendBroadcast(this,intent);
		}catch(ADEException e){
			Log.d(TAG, "extractACSMFile Failed. " + e.getMessage());
			// Send broadcasting message upon a failed extraction
			Intent intent = new Intent("com.lorvoro.intent.ACTION_ADE_ACSM_EXTRACT_DONE");
			intent.putExtra("com.lorvoro.intent.EXTRA_ADE_ACSM_EXTRACT_TARGET", fname);
			intent.putExtra("com.lorvoro.intent.EXTRA_ADE_ACSM_EXTRACT_ERROR", e.getMessage());
			ActivityHelper.sendBroadcast(this,intent);
		}
	}

	// Path of the hidden marker file that exists while a file is being transferred
	private String transmissionMarkerPath(String filePath){
		String markerPath;
		int location = filePath.lastIndexOf('/');
		if (location > 0){
			markerPath = filePath.substring(0, location+1) + "." + filePath.substring(location+1) + ".mynook";
		}else{
			markerPath = "." + filePath + ".mynook";
		}
		return markerPath;
	}
	
    /**
     * Returns the MediaStore _ID of the directory that holds path, inserting that directory when
     * no row exists. insertDirectory calls back into this method, so the two walk up the tree
     * until a known row or a volume root is reached. A root parent returns 0 without a query. A
     * path whose only slash is at index 0, or that has none, returns -1.
     */
    private long getParentId(String path) {
        int index = path.lastIndexOf('/');
        long id = -1;
        if (index > 0) {
            String parent = path.substring(0, index);
            
            /**
             * If parent path of the directory is same as storage path,
             * then directly return parent id as 0 without a query.
             */
            
            if(storagePaths != null) {
                // Example: with storagePaths ["/storage/X"], the path "/storage/X/Books" has
                // parent "/storage/X", so 0 is returned and no row is looked up or inserted for a
                // volume root.
                for (int i = 0; i < storagePaths.length; i++) {
                    if (parent.equals(storagePaths[i])) {
                        return 0;
                    }
                }
            }
            String[] selectionArgs = {parent};
            Uri queryUri = mediaFilesUri;
            Cursor cursor = getContentResolver().query(queryUri,
                    new String[]{Files.FileColumns._ID},
                    Files.FileColumns.DATA + "=?",
                    selectionArgs, null);
            try {
                if (cursor != null && cursor.getCount() != 0) {
                    // Duplicate rows for the same directory are only logged, and the first row's
                    // id is used.
                    if (cursor.getCount() > 1) {
                        Log.d(TAG, "getParent: more than one match for " + parent);
                    }
                    cursor.moveToFirst();
                    id = cursor.getLong(0);
                    Log.d(TAG, "getParent: queried " + parent);
                } else {
                    // No row exists yet, so the parent is inserted recursively. The result is -1
                    // if even that fails, and callers treat a negative id as failure.
                    id = insertDirectory(parent);
                    Log.d(TAG, "getParent: inserted " + parent);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return id;
    }
    
    /**
     * Packs a storagePaths index into the value written to storage_id: (index + 1) shifted left 16
     * bits, plus 1. Index 0 gives 65537 (0x10001) and index 1 gives 131073 (0x20001).
     */
    private int encodeStorageId(int storageListIndex) {
        final int ENCODED_FLAG = 1;
        int fatLevelVolumeIndex = storageListIndex + 1;
        return ((fatLevelVolumeIndex << 16) + ENCODED_FLAG);
    }

    /**
     * Picks the first volume root that is a whole-component prefix of filePath. The character
     * after the prefix must be '/' or the string must end there, so root "/storage/AB" does not
     * match "/storage/ABC/x". With no roots known or no match, the value for index 0 is used.
     */
    private int storageIdFor(String filePath) {
        String[] paths = storagePaths;
        if (paths == null) {
            return encodeStorageId(0);
        }
        for (int i = 0; i < paths.length; i++) {
            String storagePath = paths[i];
            if (filePath.startsWith(storagePath)) {
                int storagePathLength = storagePath.length();
                if (filePath.length() == storagePathLength || filePath.charAt(storagePathLength) == '/') {
                    return encodeStorageId(i);
                }
            }
        }
        return encodeStorageId(0);
    }
    
    /**
     * Adds a MediaStore Files row for a directory and returns its row id, or -1. Any row with the
     * same path is deleted first, so the insert does not leave two rows for one directory. The
     * parent id is resolved next, which may insert missing ancestors first.
     */
    private long insertDirectory(String path) {
        ContentValues values = new ContentValues();
        File file = new File(path);

        // Remove the row with the same path before inserting
        ContentResolver contentResolver = getContentResolver();
        int rowsDeleted = contentResolver.delete(mediaFilesUri, Files.FileColumns.DATA + " = ?", new String[]{path});
        long parentId = getParentId(path);
        Log.d(TAG, "insertDirectory: rows deleted: " + rowsDeleted);
        if (parentId < 0) {
            Log.d(TAG, "insertDirectory: cannot get parent ID. " + path);
            return -1;
        }
        Log.d(TAG, "insertDirectory: parentId = " + parentId + ", path = " + path);
        // The MTP association format marks the row as a directory rather than a file.
        // date_modified is written in seconds and only when the directory exists on disk.
        values.put("format", MtpConstants.FORMAT_ASSOCIATION);
        values.put(Files.FileColumns.DATA, path);
        values.put(Files.FileColumns.PARENT, parentId);
        values.put("storage_id", storageIdFor(path));
        if (file.exists()) {
            values.put(Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        }
        Uri uri = contentResolver.insert(mediaFilesUri, values);
        int rowId = -1;
        if (uri != null) {
            // The new row id is the last segment of the returned Uri, for example "123" from
            // ".../file/123". A null Uri or a non-numeric segment leaves -1.
            String rowIdString = uri.getLastPathSegment();
            Log.d(TAG, "insertDirectory: rowIdString = " + rowIdString + ", uri = " + uri);
            try {
                rowId = Integer.parseInt(rowIdString);
            } catch (NumberFormatException e) {
                Log.d(TAG, "insertedUri", e);
            }
        } else {
            Log.d(TAG, "insertDirectory: insertion failed!");
        }
        return rowId;
    }


    /**
     * Walks the top level of one document tree from a stored tree Uri. Each file is copied into
     * the local sideload root under the same name and passed to scanFile with its document Uri,
     * unless that Uri is already in sideloadedPaths, in which case it is only removed from the
     * list as seen. Two named recordings folders are mirrored by copyRecordingsFolder without
     * scanning. Every other folder is copied and scanned recursively by copySafSubfolder.
     * sideloadedPaths must already be filled by querySideloadedFiles.
     */
    private void scanSafTree(Uri mTreeUri,String storagePath){
        Log.d(TAG, "queryNonMediaFilesUsingScopeStorage Started: "+mTreeUri);
        Uri docUri;
        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, mTreeUri);
        DocumentFile[] fileArray = pickedDir.listFiles();
        Log.d(TAG, " List all files "+ Arrays.asList(fileArray.toString()));

        for (final DocumentFile documentFile : fileArray)
        {
            InputStream source = null;
            OutputStream target = null;
            if (!documentFile.isDirectory()) {
                docUri = documentFile.getUri(); //this will return the uri of the file
                Log.d(TAG, "docUri  : " + docUri); //get the uri
                try {
                    String filePath = NookApplication.getMainFilePath() + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT; //get the file path
                    File noookMediaDir = new File(filePath, documentFile.getName()); //create a destination file path
                    // Canonical containment check on the destination. A document named "../x.epub"
                    // would resolve outside the sideload root, so it is skipped and nothing is
                    // written.
                    if (!isWithin(new File(filePath), noookMediaDir)) {
                        Log.e(TAG, "Skipping document with invalid name: " + docUri);
                        continue;
                    }
                    if (!noookMediaDir.exists()) {
                            Log.d(TAG, "directory doesn't exist");
                            // Creates the destination's parent folder, which is the sideload root
                            // itself. The destination file is then created by the
                            // FileOutputStream.
                            noookMediaDir.getParentFile().mkdirs();
                    }
                    // Membership is by document Uri string, not by content. A document already
                    // recorded is not copied again here, even if it has changed since; it is only
                    // marked as seen.
                    if (!sideloadedPaths.contains(docUri.toString())) {
                        Log.d(TAG, "Copying content to destination : " + noookMediaDir.getAbsolutePath());
                        source = getContentResolver().openInputStream(docUri); //Inputstream from the content URI
                        // continue inside the try still runs the finally block, which closes
                        // nothing here because neither stream is open yet.
                        if (source == null) {
                            Log.e(TAG, "Failed to open input stream for docUri: " + docUri);
                            // Continue will proceed to the next documentFile in the loop.
                            continue; 
                        }
                        target = new BufferedOutputStream(new FileOutputStream(noookMediaDir)); //Outputstream to the file path
                        IOUtils.copy(source, target);

                        String filepath = noookMediaDir.getAbsolutePath();
                        String docuri = docUri.toString();

                        Log.d(TAG, "FilePath  : ######## " + filepath);
                        // The document Uri goes to scanFile, so the new row's _data is that Uri
                        // and not the local copy's path. That is the same string
                        // querySideloadedFiles reads back on the next scan.
                        scanFile(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, storagePath, filepath, docuri, null, false);
                        sideloadProcessed = true; //set value to true to broadcast after the scan
                    } else {
                        Log.d(TAG, "File already exists in mListOfFilePaths, removing it: " + docUri);
                        // Removing the Uri marks the document as present, so
                        // deleteStaleSideloadsNow keeps its row.
                        sideloadedPaths.remove(docUri.toString());
                    }
                } catch (IOException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                } catch (Exception e) { // Catch other potential exceptions during processing
                    Log.d(TAG, "Exception during file processing for:" + docUri, e);
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to close input stream: " + e.getMessage());
                        }
                    }
                    if (target != null) {
                        try {
                            target.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to close output stream: " + e.getMessage());
                        }
                    }
                }
            }else {
                Log.d(TAG, "Directory Name :  "+documentFile.getName() );
                // Recordings folders are copied to the matching folder under the sideload root,
                // but copyRecordingsFolder never calls scanFile, so their files get no docs rows
                // and never enter sideloadedPaths.
                if(documentFile.getName().equals("NOOK Kids Recordings")) {
                    String destinationPath = NookApplication.getMainFilePath() + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT + "/"; //get the new destination file path
                    File noookMediaDir = new File(destinationPath, documentFile.getName()); //create the destination file path
                    String filePath = noookMediaDir.getAbsolutePath();
                    copyRecordingsFolder(documentFile.getUri(), filePath); //copy folder
                }
                else if(documentFile.getName().equals("MyRecordings")) {
                    String destinationPath = NookApplication.getMainFilePath() + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT + "/"; //get the new destination file path
                    File noookMediaDir = new File(destinationPath, documentFile.getName()); //create the destination file path
                    String filePath = noookMediaDir.getAbsolutePath();
                    copyRecordingsFolder(documentFile.getUri(), filePath); //copy folder
                }
                else {
                    String filePath = NookApplication.getMainFilePath() + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT; //get the new destination file path
                    File noookMediaDir = new File(filePath, documentFile.getName()); //create the destination file path
                    // Other folders are checked for containment first. copySafSubfolder then
                    // mirrors them to a same-named folder under the sideload root and scans each
                    // copied file.
                    if (!isWithin(new File(filePath), noookMediaDir)) {
                        Log.e(TAG, "Skipping directory with invalid name: " + documentFile.getUri());
                        continue;
                    }
                    String destinationPath = noookMediaDir.getAbsolutePath();
                    copySafSubfolder(documentFile.getUri(), destinationPath,storagePath);
                }
            }

        }
        Log.d(TAG,"queryNonMediaFilesUsingScopeStorage  Completed. Is newly processed sideloaded content: " +sideloadProcessed);
        // Sent through the application context only when at least one document was copied and
        // scanned during the walk. It asks for read positions to be added for the new items.
        if(sideloadProcessed)
        {
            Log.d(TAG,"New sideloaded content processed, Send broadcast to ADD_READ_POSITION_SIDELOAD");
            Intent intent = new Intent("com.bn.nook.intent.action.do_add_read_position_for_sideloads");
            ActivityHelper.sendBroadcast(NookApplication.getContext(),intent);
        }

    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. A separator is
     * appended to the base, so base "/a/b" accepts "/a/b/c" but rejects "/a/bc" and "/a/b" itself.
     * If either path cannot be resolved, the target is rejected.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the _data of every docs row into a new sideloadedPaths list. The list is replaced once
     * the query returns, so it is empty rather than null when there are no rows. If the query
     * itself throws, the previous list is kept.
     */
    private void querySideloadedFiles(){
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, new String[]{"_data"}, null, null, null);
            sideloadedPaths = new ArrayList();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // dumpCursorToString puts the cursor back at its starting position, so the loop
                // below still begins at the first row.
                Log.d(TAG, "DumpSideloadedCursor " + DatabaseUtils.dumpCursorToString(cursor));
                do {
                    Log.d(TAG, "File Path : " + cursor.getString(0));
                    sideloadedPaths.add(cursor.getString(0));
                } while (cursor.moveToNext());
            } else if(cursor == null){
                Log.w(TAG, "querySideloadedFiles: Query returned a null cursor.");
            } else { // cursor is not null but count is 0
                Log.d(TAG, "querySideloadedFiles: Query returned an empty cursor (count is 0).");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying sideloaded files from PELDAVEX_DOCS_CONTENT_URI", e);
        } finally {
            Log.d(TAG, "querySideloadedFiles: Completed.");
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                Log.d(TAG, "querySideloadedFiles: Cursor closed.");
            }
        }
    }
    /**
     * Recursively mirrors a document subtree into destinationPath, one local folder per document
     * folder. Files use the same seen-or-copy rule as scanSafTree, and each copied file is scanned
     * with its document Uri and the given storagePath.
     */
    private void copySafSubfolder(Uri uri, String destinationPath,String storagePath){
        Log.d(TAG, "query SubFolder For Sideload Content");
        Uri docFileUri;
        DocumentFile directory = DocumentFile.fromTreeUri(this, uri);
        for (DocumentFile docFile : directory.listFiles()){
            Log.d(TAG, "docFile: "+ docFile.getName() + " docFileUri : " + docFile.getUri());
            if(docFile.isDirectory())
            {
                    Log.d(TAG, "Sub directory Name: "+docFile.getName());
                    File noookMediaDir = new File(destinationPath, docFile.getName());
                    // Each level checks the child name against its own destination folder, so a
                    // nested "../" name cannot escape the folder being built.
                    if (!isWithin(new File(destinationPath), noookMediaDir)) {
                        Log.e(TAG, "Skipping directory with invalid name: " + docFile.getUri());
                        continue;
                    }
                    String filePath = noookMediaDir.getAbsolutePath();
                    copySafSubfolder(docFile.getUri(), filePath,storagePath);
            }
            else {
                {
                    docFileUri= docFile.getUri();
                    String docUri = docFileUri.toString();
                    File noookMediaDir = new File(destinationPath, docFile.getName());
                    if (!isWithin(new File(destinationPath), noookMediaDir)) {
                        Log.e(TAG, "Skipping document with invalid name: " + docUri);
                        continue;
                    }
                    if (!noookMediaDir.exists()) {
                        Log.d(TAG, "sideload - file doesn't exist in " + noookMediaDir.getPath());
                        // mkdirs on the parent creates this level's local folder on the first file
                        // that needs it. A document folder with no files inside produces no local
                        // folder.
                        boolean mkdir = noookMediaDir.getParentFile().mkdirs();
                        Log.d(TAG, "sideload - sub-directory is created=" + mkdir + " in " + noookMediaDir.getParentFile().getPath());
                    }
                    InputStream in= null;
                    OutputStream out = null;
                    try {
                        if(!sideloadedPaths.contains(docFile.getUri().toString())) {
                            in = getContentResolver().openInputStream(docFile.getUri());
                            out = new BufferedOutputStream(new FileOutputStream(noookMediaDir));
                            IOUtils.copy(in, out);
                            if (in != null) {
                                in.close();
                            }
                            // Closing the output before scanFile flushes the buffered bytes to
                            // disk, so the metadata read sees the whole file.
                            out.close();
                            Log.d(TAG, "sideload - file copied to " + noookMediaDir.getPath());
                            scanFile(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, storagePath, noookMediaDir.getPath(), docUri, null, false);
                            sideloadProcessed = true; //set value to true to broadcast after the scan
                        }
                        else
                        {
                            // The Uri is already recorded, so it is only marked as seen for the
                            // stale-row sweep.
                            sideloadedPaths.remove(docFile.getUri().toString()); //remove the doc uri if it exists in sideloaded content list
                        }
                    }catch (IOException e)
                    {
                        Log.d(TAG, "sideload - failed to copy file to " + noookMediaDir.getPath() + ": " + e);
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to close input stream: " + e.getMessage());
                        }
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "Failed to close output stream: " + e.getMessage());
                        }
                    }

                }

            }
        }
    }


    /**
     * Recursively mirrors a recordings folder without touching the docs table. It ignores
     * sideloadedPaths and decides per file with needsCopy, which compares sizes. Because parents
     * are created only for entries being processed, an empty document folder yields no local
     * folder. An IOException stops only the current entry, and the loop goes on with the next one.
     */
    private void copyRecordingsFolder(Uri uri, String filePath){
        Uri docUri;
        DocumentFile directory = DocumentFile.fromTreeUri(this, uri);
        for (DocumentFile docFile : directory.listFiles()){
            Log.d(TAG, "docFile: "+ docFile.getName() );
            try {
                File noookMediaDir = new File(filePath, docFile.getName());
                if (!isWithin(new File(filePath), noookMediaDir)) {
                    Log.e(TAG, "Skipping document with invalid name: " + docFile.getUri());
                    continue;
                }
                if (!noookMediaDir.exists()) {
                    Log.d(TAG, "sub-directory doesn't exist");
                    boolean mkdir = noookMediaDir.getParentFile().mkdirs();
                    Log.d(TAG, "sub-directory is created : " + mkdir+ "folder name: "+noookMediaDir.getName());
                }
                if (docFile.isDirectory()) {
                    copyRecordingsFolder(docFile.getUri(),noookMediaDir.getAbsolutePath());
                } else {
                    docUri= docFile.getUri();
                    String destinationPath = noookMediaDir.getAbsolutePath();
                    Log.d(TAG,"dest filePath: "+destinationPath);
                    // A file is copied only when the local copy is missing or its length differs
                    // from the size the provider reports.
                    boolean needsCopy = needsCopy(docUri,new File(destinationPath));
                    if(needsCopy){
                        InputStream in = getContentResolver().openInputStream(docFile.getUri());
                        OutputStream out = null;
                        try {
                            out = new BufferedOutputStream(new FileOutputStream(noookMediaDir));
                            IOUtils.copy(in, out);
                        } finally {
                            try {
                                if (in != null) {
                                    in.close();
                                }
                            } finally {
                                if (out != null) {
                                    out.close();
                                }
                            }
                        }
                    }
                }
            }catch (IOException e)
            {
                Log.e(TAG, "Exception while querying subfolder", e);
            }
        }
    }
    /**
     * Rebuilds the docs rows of the two guide books at fixed paths. For each one whose metadata
     * can be read, the row keyed by its file path is deleted and a fresh row is saved against
     * externalStoragePath. A path that yields no item is skipped without any change.
     */
    private void refreshDefaultSideloads()
    {
        String sideloadFolder = SideLoadingUtils.getUserGuidePath();
        String sideload2Folder = SideLoadingUtils.getQuickStartGuidePath();
        ArrayList<String> generatedPaths = new ArrayList<String>();
        
        generatedPaths.add(sideloadFolder);
        generatedPaths.add(sideload2Folder);
        
        for(String targetPath: generatedPaths){
            SideLoadedItem item = SideLoadingUtils.createFromFilePath(getApplicationContext(), targetPath, externalStoragePath);
            if(item == null){
               continue;
            }
            deleteItemFile(item);
            SideLoadingUtils.saveSideloadedProduct(this, item,  SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, externalStoragePath, targetPath);
        }
    }
    
    private void resolveSecondaryStorage() {
        try {
            // getVolumePaths is called by reflection. Any failure, such as the method being
            // absent, is caught below and leaves storagePaths null.
            Method getStoragePathMethod = StorageManager.class.getMethod("getVolumePaths");
            storagePaths = (String[]) getStoragePathMethod.invoke(storageManager);
            if (AppConfig.DEBUG && storagePaths != null) {
                for (int i = 0; i < storagePaths.length; i++) {
                    Log.d(TAG, "resolveSecondaryStorage:mExternalStoragePaths[" + i + "] = " + storagePaths[i]);
                }
            }
            if (storagePaths == null) {
                Log.d(TAG, "resolveSecondaryStorage: No volume available");
            } 
            else if (DeviceUtils.isHardwareGentoo() || DeviceUtils.isHardwareAdelie()) {
                if (DeviceUtils.isUmsChecking()) {
                    for (String path : storagePaths) {
                        // True when the volume path is a substring of the literal. "/storage/spsd"
                        // matches, and so does any shorter prefix such as "/storage".
                        if ("/storage/spsd/".contains(path)) {
                            android.util.Log.i(TAG,"Checking UMS size....");
                            DeviceUtils.updateEpdUsbStorage();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "resolveSecondaryStorage: Cannot resolve getVolumePaths", e);
            storagePaths = null;
        }
        if (storagePaths != null) {
            // Picks the first volume that is neither the primary path nor one containing
            // "emulated", then breaks. For ["/storage/emulated/0", "/storage/ABCD"] with
            // "/storage/emulated/0" as primary, secondaryStoragePath becomes "/storage/ABCD".
            for (int i = 0; i < storagePaths.length; i++) {
                if (externalStoragePath.equals(storagePaths[i])) {
                    continue;
                }
                else if(storagePaths[i].contains("emulated")){
                    continue;
                }
                else
                {
                    secondaryStoragePath = storagePaths[i];
                }
                break;
            }
            Log.d(TAG, "resolveSecondaryStorage: sSecondaryStorage = " + secondaryStoragePath);
        }
        if (TextUtils.isEmpty(secondaryStoragePath)) {
            // Fallback when reflection found nothing usable.
            secondaryStoragePath = LaunchUtils.getSdCardPath(this);
        }
        // A trailing slash is stripped so paths built as base + "/" + folder do not contain "//".
        // "/storage/ABCD/" becomes "/storage/ABCD".
        if (!TextUtils.isEmpty(secondaryStoragePath) && secondaryStoragePath.endsWith("/")) {
            secondaryStoragePath = secondaryStoragePath.substring(0, secondaryStoragePath.length() - 1);
        }
    }
    
    /**
     * Deletes every docs row whose _data equals the item's file path. Callers run it right before
     * saving a fresh record, so the new row replaces the old one instead of sitting beside it.
     */
    private void deleteItemFile(SideLoadedItem item){
    	int deletedCount = getContentResolver().delete(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, 
    			"_data='" + item.getFilePath() + "'", 
    			null);
    	Log.d(TAG, "Deleted " + deletedCount + " files! " + item.getFilePath());
    }
    
    /**
     * Syncs one folder, scanDir under externalStoragePath, with the docs table in three steps.
     * First, unless uri is a SAF tree, the rows under the folder are loaded into dbPaths as path →
     * (ean, thumb). Second, if storage read permission is granted, the folder is walked: new files
     * are scanned, and known ones are removed from dbPaths while their EAN goes into existingEans.
     * Third, whatever is still in dbPaths goes to deletePendingRows, which drops only rows whose
     * file is gone.
     */
    private void scanContents(Uri uri, String externalStoragePath, String scanDir) {
        Cursor c = null;
        HashMap dbPaths = new HashMap(); // key: path, value: ean & cover
        // Matches the folder itself and everything below it. Storage "/r" with folder "Books"
        // gives "_data LIKE '/r/Books/%' OR _data = '/r/Books'", so the sibling "/r/BooksOld" is
        // not included.
        String caluse = Files.FileColumns.DATA + " LIKE '" + externalStoragePath + "/" + scanDir  + "/%' OR " + Files.FileColumns.DATA + " = '" + externalStoragePath + "/" + scanDir + "'";
        try {
            // A SAF tree Uri is not a docs-table Uri, so no rows are loaded. dbPaths stays empty
            // and deletePendingRows does nothing for this pass; stale SAF rows are removed by
            // deleteStaleSideloadsNow instead.
            if (uri != null && !isExternalStorageDocument(uri)) {
                c = getContentResolver().query(uri,
                        new String[]{"_data", "thumb_image", "ean"}, caluse, null, null);

                if (c != null && c.moveToFirst()) {
                    Log.d(TAG, "scanContents: data exist in database: " + uri + ", count = " + c.getCount() + ", selection = " + caluse);
                    do {
                        String path = c.getString(0);
                        String img = c.getString(1);
                        String ean = c.getString(2);
                        dbPaths.put(path, Pair.create(ean, img));
                        Log.d(TAG, "scanContents: data exist in database: path = " + path + ", img = " + img + ", ean = " + ean);
                    } while (c.moveToNext());
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "scanContents: query from media provider failed", e);
        } finally {
            if(c != null) c.close();
        }
        
        boolean canQueryMediaProvider = !ConfigFlags.isPermissionMissing(this, 
                                          "android.permission.READ_EXTERNAL_STORAGE");
        Log.d(TAG, "canQueryMediaProvider  : "+canQueryMediaProvider + " uri: "+ uri);
        // Without read permission the folder walk is skipped, but deletePendingRows still runs.
        // Rows whose files still exist survive it.
        if(canQueryMediaProvider) {
            try {
                    // Send URI if SAF is enabled
                if (ActivityHelper.isSafEnabled() && isExternalStorageDocument(uri)) {
                    scanSafTree(uri, externalStoragePath);
                } else {
                    Log.d(TAG, "scanContents: query from media provider, storagePath = " + externalStoragePath);
                    c = getContentResolver().query(mediaFilesUri,
                            new String[]{Files.FileColumns.DATA},
                            caluse, null, null);
                    if (c != null) {
                        // scan now
                        if (c.getCount() > 0) {
                            Log.d(TAG, "scanContents: query from media provider, cursor length :" + c.getCount());
                            c.moveToFirst();
                            do {
                                // The loop has no exit condition of its own. It ends only at
                                // isAfterLast, and every continue path advances the cursor first,
                                // or the same row would be handled forever.
                                if (c.isAfterLast()) {
                                    break;
                                }
                                String dataPath = c.getString(0);
                                Log.d(TAG, "scanContents: query from media provider, _dataPath :" + dataPath);
                                File file = new File(dataPath);
                                // Paths that no longer exist, directories and hidden files are
                                // skipped. File.isHidden is true for names starting with '.',
                                // which includes the transfer marker files.
                                if (!file.exists() || file.isDirectory() || file.isHidden()) {
                                    c.moveToNext();
                                    continue;
                                }
                                //skip the file that is being transmitted
                                String tempFile = transmissionMarkerPath(dataPath);
                                // A file is left for a later scan while its ".name.mynook" marker
                                // exists or while it is still empty. Once both conditions clear,
                                // the next scan inserts it.
                                if (new File(tempFile).exists() || file.length() == 0) {
                                    Log.d(TAG, "File is under transmission, skip it:" + dataPath);
                                    c.moveToNext();
                                    continue;
                                }
                                if(!dbPaths.containsKey(dataPath)) {
                                    // Only scan if data is not existed in docs table
                                    scanFileEntry(uri, externalStoragePath, dataPath, null, false);
                                } else if (file.exists() && dataPath.contains(scanDir)){
                                    // Existing record: regenerate a missing cover
                                    clearMissingCover(dbPaths, dataPath);
                                    // remove path that exist
                                    Pair pair = (Pair)dbPaths.remove(dataPath);
                                    // Keep the EAN so its thumbnail is not deleted
                                    existingEans.add(pair.first);
                                }
                                c.moveToNext();
                            } while (true);
                        }
                    } else {
                        Log.d(TAG, "scanContents: cursor is null");
                    }
                }

                } catch (Exception e) {
                   Log.e(TAG, "Exception while scanning", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        // Runs even when a query above threw, using whatever was collected by then.
        deletePendingRows(uri, dbPaths);
        }

    /**
     * Entry point for single-file requests. Passing true makes scanFile skip files still in
     * transfer, and ean is used for files in the deferred folder.
     */
    private void scanFileIfComplete(Uri uri, String storagePath, String filePath, String ean) {
    	scanFileEntry(uri, storagePath, filePath, ean, true);
    }
    
    /**
     * No document Uri is passed, so the saved row's _data is the plain file path.
     */
    private void scanFileEntry(Uri uri, String storage, String filePath, String ean, boolean updateBookProvider) {
        scanFile(uri, storage, filePath, null, ean, updateBookProvider);
    }
    
    /**
     * Turns one file into a docs row. Unsupported types return early, and so do files still in
     * transfer when updateBookProvider is true, and types whose feature flag is off. A metadata
     * builder is then picked by content type and extension: EPUB, PDF, CBZ, or ACSM when two
     * feature flags are on. For any other file, item stays null and is still handed to
     * saveSideloadedProduct. A PDF item also gets a cover image when feature 68 is present.
     */
    private void scanFile(Uri uri, String storage, String filePath, String docUri, String ean,  boolean updateBookProvider) {
        Log.d(TAG, "scanFile: path = " + filePath);
        if (!SideLoadingUtils.isNookSupported(filePath))  {
            Log.d(TAG, "unsupported file type");
            return;
        }
        if (updateBookProvider) {
            File file = new File(filePath);
            String TempFile = transmissionMarkerPath(filePath);
            if (new File(TempFile).exists() || file.length() == 0){
                Log.d(TAG, "scanFile, but file is under transmission, skip it:" + filePath);
                return;
            }
        }
        SideLoadedItem item = null;

        ContentType type = ContentUtil.getType(filePath);
        if ((type == ContentType.EPIB && !NookApplication.hasFeature(28))
                || (type == ContentType.CBZ && !NookApplication.hasFeature(0))) {
            Log.i(TAG, "Unsupported type due to the feature is not activated. Content type = " + type);
            return;
        }
        
        String extension = SideLoadingUtils.getFilenameExtensionWithDot(filePath);
        boolean isGuideContent = filePath.contains(SideLoadingUtils.DIR_GUIDE);
        // EPUB is tested first, by detected type or by extension. Guide books have their old row
        // deleted before the fresh save, files under the deferred folder are built as shop items
        // with the given EAN, and all others are read from the file.
        if (type == ContentType.EPUB || SideLoadingUtils.isMatchedExtension(extension, "epub") ) {
            if(isGuideContent){
                item = SideLoadingUtils.createFromFilePath(getApplicationContext(), filePath, externalStoragePath);
                if(item != null){
                    deleteItemFile(item); // Remove the existing record of the guide book
                }
            }else if(filePath.contains(com.bn.os.Environment.DIRECTORY_DEFERRED)){
                item = SideLoadingUtils.createFromShopItem(this, filePath, ean);   
            }else{
                // Read metadata
                item = SideLoadingUtils.createFromFilePath(getApplicationContext(), filePath, storage);
            }
            
        }else if (SideLoadingUtils.isMatchedExtension(extension, "pdf") ) {
            item = SideLoadingUtils.createEreaderItemFromPDF(filePath);
        }else if (SideLoadingUtils.isMatchedExtension(extension, "cbz") ) {
            item =  SideLoadingUtils.createFromFilePath(getApplicationContext(), filePath, storage);
        }else if( (type == ContentType.ACSM || SideLoadingUtils.isMatchedExtension(extension, "acsm")) && NookApplication.hasFeature(42) && NookApplication.hasFeature(53)){
            item = SideLoadingUtils.createFromACSM(ScannerService.this, uri, filePath);
        }
        
        // When docUri is given, it becomes the stored path. SAF copies are recorded under their
        // document Uri, which the next querySideloadedFiles call collects and the walk matches.
        SideLoadingUtils.saveSideloadedProduct(this, item, uri, storage, docUri != null ? docUri : filePath);
        
        if (item != null && item.isPDF() && NookApplication.hasFeature(68)) {
        	ImageSizeUtils.generateCover(this, item.getEan(), item.getFilePath());
        }
    }
    
    /**
     * Handles docs rows outside the folders scanContents just covered, and only when SAF is off.
     * Nothing new is inserted here; such rows are passed to deletePendingRows, which drops those
     * whose file no longer exists.
     */
    private void scanOtherContents(Uri uri, ArrayList<String> scannedFolders) {
        
        if (ActivityHelper.isSafEnabled()) {
            return;
        }
        
        Cursor c = null;
        HashMap dbPaths = new HashMap(); // key: path, value: ean & cover
        String caluse = "";
        for (int i = 0; i < scannedFolders.size(); i++) {
            if (i != 0) {
                caluse += " AND ";
            }
            // Each folder adds an exclusion for itself and its subtree, joined by AND. ["/r/A",
            // "/r/B"] gives "_data NOT LIKE '/r/A/%' AND _data <> '/r/A' AND _data NOT LIKE
            // '/r/B/%' AND _data <> '/r/B'".
            caluse += Files.FileColumns.DATA + " NOT LIKE '" + scannedFolders.get(i) + "/%' AND " + Files.FileColumns.DATA + " <> '" + scannedFolders.get(i) + "'";
        }
        try {
            c = getContentResolver().query(uri,
                    new String[]{"_data", "thumb_image", "ean"}, caluse, null, null);
            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "scanOtherContents: data exist in database: " + uri + ", count = " + c.getCount() + ", selection = " + caluse);
                do {
                    String path = c.getString(0);
                    String img = c.getString(1);
                    dbPaths.put(path, Pair.create(c.getString(2), img));
                } while (c.moveToNext());
            }
        } catch(Exception e) {
            Log.e(TAG, "scanOtherContents: query from media provider failed", e);
        } finally {
            if(c != null) c.close();
        }

        deletePendingRows(uri, dbPaths);
    }

    /**
     * One-time pass run when the requery flag is set. For each sideload row it re-reads the
     * synopsis and sets cover_image, thumb_image and short_synopsis. Rows still on the old EAN
     * scheme get a new EAN and isNewEanUsed = 1. Each update is keyed by the row's old EAN.
     */
    private void updateExistSideloadInfo() {
        //To update cover_image, short_synopsis info for existing sideloaded items
        Log.d(TAG, "updateExistSideloadInfo for version 537");
        Cursor c = LibraryDao.querySideloadTable(getContentResolver());
        if (c != null) {
            if (c.moveToFirst()) {
                int thumbIdx = c.getColumnIndex("thumb_image");
                int dataIdx = c.getColumnIndex("_data");
                int eanIdx = c.getColumnIndex("ean");
                int newEanIdx = c.getColumnIndex("isNewEanUsed");
                do {
                    String ean = c.getString(eanIdx);
                    String thumbImg = c.getString(thumbIdx);
                    String data = c.getString(dataIdx);
                    boolean isNewEanUsed = (c.getInt(newEanIdx) == 1);
                    String synopsis = extractSynopsis(data);
                    // Inside a do-while, continue jumps to the moveToNext test, so a row with no
                    // synopsis is left unchanged and the loop goes on with the next row.
                    if (TextUtils.isEmpty(synopsis)) {
                        continue;
                    }
                    // The new cover path is derived from the data path and the current thumbnail.
                    // The same value goes into both image columns.
                    String coverPath = SideLoadingUtils.getCoverPathForUpgrade(data, thumbImg);
                    ContentValues cv = new ContentValues();
                    cv.put("cover_image", coverPath);
                    cv.put("thumb_image", coverPath);
                    cv.put("short_synopsis", synopsis);
                    if (!isNewEanUsed) {
                        String newEan = SideLoadingUtils.getEanForItemPath(data);
                        if (!TextUtils.isEmpty(newEan)) {
                            cv.put("ean", newEan);
                            cv.put("isNewEanUsed", 1);
                        }
                    }
                    getContentResolver().update(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, cv, 
                            "ean='" + ean + "'", null);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Fills fileDownloadTime for product rows that have a path but a zero time, using the file's
     * last-modified time in milliseconds. File.lastModified returns 0 for a missing file, so such
     * a row keeps 0 and is selected again on the next run.
     */
    private void updateLockerItemFileDownloadTime() {
        Log.d(TAG,"updateLockerItemFileDownloadTime");
        ContentResolver resolver = getContentResolver();
        String selection = "_data NOT null"
                + " AND fileDownloadTime= 0";
        String[] projection = new String[]{
                "ean"
                ,"_data"
        };

        Cursor c = resolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        if(c != null){
            if (c.moveToFirst()){
                do{
                    String ean = c.getString(0);
                    String path = c.getString(1);
                    File itemFile = new File(path);
                    long lastModifiedTime = itemFile.lastModified();
                    ContentValues values = new ContentValues();
                    values.put("fileDownloadTime", lastModifiedTime);
                    int num_rows_affected = resolver.update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values,
                            "ean=" + ean, null);
                    // Exactly one row per EAN is expected. Any other count is only logged, and the
                    // loop continues.
                    if (num_rows_affected != 1) { 
                        Log.d(TAG, "Failed to update file download time for book:" + ean);
                    }
                }while(c.moveToNext());
            }
            c.close();
        }
    }
    
    /**
     * Broadcasts the paths of deleted records so a reader showing one of those files can close.
     * Nothing is sent for a null or empty list.
     */
    private void sendFinishReader(ArrayList<String> deletedList) {
        if (deletedList != null && !deletedList.isEmpty()) {
            Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
            intent.putStringArrayListExtra("com.bn.intent.extra.FINISH_READER_BOOK_PATH", deletedList);
            ActivityHelper.sendBroadcast(this,intent);
        }
    }
    
    /**
     * Acts only when EpdUtils.isEpdDevice() is true and the stored cover path of an existing row
     * points at a missing file. In that case the item is rebuilt from dataPath and the returned
     * item is discarded. A row with no recorded cover is left as is.
     */
    private void clearMissingCover(HashMap<String, Pair<String, String>> dbPaths, String dataPath) {
        if(!EpdUtils.isEpdDevice()){
            return;
        }
        if (dbPaths == null || dbPaths.get(dataPath) == null) {
            return;
        }
        String coverPath = dbPaths.get(dataPath).second;
        if(coverPath == null){
            return;
        }
        if(new File(coverPath).exists()){ 
            return;
        }
        SideLoadingUtils.createEreaderItemFromPDF(dataPath);
    }
    
    /**
     * Deletes the deferred samples folder on disk, then every docs row whose _data begins with
     * that folder path, then broadcasts so other components can clean up too. The trailing '%' in
     * the LIKE pattern makes the path a prefix match.
     */
    private void deleteSampleFilesNow(){
        // Delete files
        String samplePath = NookApplication.getMainFilePath() + com.bn.os.Environment.DIRECTORY_DEFERRED;
        IOUtils.deleteDirectory(new File(samplePath));
        
        // Delete records
        Uri sideloadUri = SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI;
        
        getContentResolver().delete(sideloadUri, Files.FileColumns.DATA + " LIKE '" + samplePath + "%'", null);
        
        Intent intent = new Intent("com.lorvoro.action.CLEAN_DEFERRED_SAMPLES");
        ActivityHelper.sendBroadcast(this,intent);
    }
    
    /**
     * For each row dropped during this pass, deletes its thumbnail by path and its cover file,
     * unless the row's EAN is still used by a row whose file exists. Both collections are cleared
     * afterwards, so the next scanStorage starts from empty state.
     */
    private void removePendingFiles() {
        // delete those files
        Set<String> paths = pendingFiles.keySet();
        for (Iterator<String> itr = paths.iterator(); itr.hasNext(); ) {
            String path = itr.next();
            Pair p = (Pair) pendingFiles.get(path);
            // A null pair gives a null EAN and no image. The thumbnail is still deleted unless
            // null is in existingEans.
            String ean = p == null ? null : (String)p.first;
            String img = p == null ? null : (String)p.second;
            if (!existingEans.contains(ean)) {
                ThumbnailUtils.deleteThumbnailByPath(getApplicationContext(), path);
                if (!TextUtils.isEmpty(img)) {
                    Log.d(TAG, "deleteFiles: image path = " + img + ", deleted? " + new File(img).delete());
                }
            }
        }
        pendingFiles.clear();
        existingEans.clear();
    }
    
    /**
     * Handles a deleted sample. Its row and cover are removed only once the file is really gone
     * from disk; if it still exists, only a log line is written. Apostrophes are doubled for the
     * quoted literal, so "it's.epub" becomes "it''s.epub".
     */
    private void deleteDeferredFileNow(String path, String cover) {
        String escapedPath = path.replaceAll("'", "''");
        if(!new File(path).exists()){
            getContentResolver().delete(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, 
                    "_data='" + escapedPath + "'", 
                    null);
            Log.d(TAG, "deleteDeferredFile: " + escapedPath);
            if (!TextUtils.isEmpty(cover)) {
                Log.d(TAG, "deleteDeferredFile: image path = " + cover + ", deleted? " + new File(cover).delete());
            }
        }else{
            Log.d(TAG, "deleteDeferredFile: " + escapedPath + " exists");
        }
    }
    
    /**
     * Deletes, in one statement, every row in dbPaths whose file no longer exists. It records
     * those rows in pendingFiles for image cleanup and records the EAN of each surviving row in
     * existingEans. After a delete, the sideload shelf entries are cleaned up and open readers are
     * told to close, even if the delete threw.
     */
    private void deletePendingRows(Uri uri, Map<String, Pair<String, String>> dbPaths) {
        StringBuffer whereClause = new StringBuffer(Files.FileColumns.DATA + " IN (");
        
        int count = 0;
        ArrayList<String> deletedList = new ArrayList<String>();
        for (Iterator<String> itr = dbPaths.keySet().iterator(); itr.hasNext(); ) {
            String path = itr.next();
            String escapedPath = path.replaceAll("'", "''");
            Pair<String, String> p = dbPaths.get(path);
            if(!new File(path).exists()){
                // Each missing path is quoted with apostrophes doubled and followed by ", ". For
                // "/a/x.epub" and "/a/y's.pdf" this builds "_data IN ('/a/x.epub', '/a/y''s.pdf',
                // ".
                whereClause.append("'" + escapedPath + "', ");
                pendingFiles.put(path, p); // Cover is deleted later in removePendingFiles
                deletedList.add(path);
                count++;
            } else {
                Log.d(TAG, "deleteFiles: " + escapedPath + " exists");
                existingEans.add(p.first);
            }
        }
        
        if (count > 0) {
            try {
                // Delete all files in database
                whereClause.replace(whereClause.length() - 2, whereClause.length(), ");");
                Log.d(TAG, "deleteFiles: where clause = " + whereClause.toString());
                int rows = getContentResolver().delete(uri, whereClause.toString(), null);
                
                Log.d(TAG, "deleteFiles: # files deleted = " + count + ", # raws deteled = " + rows);
                // Two missing files should remove two rows. A different count, such as duplicate
                // rows for one path or rows already gone, is only logged.
                if (rows != count) {
                    Log.e(TAG, "deleteFiles: Number of deleted in file system and database does not match! # files deleted = " + count + ", # raws deteled = " + rows);
                }
            } catch(SQLiteDiskIOException e) {
                Log.e(TAG, "deleteFiles: " + e.toString());
            }
            LibraryDao.deleteSideloadShelfItem(getApplicationContext());
            // Trigger close activity on files that are deleted
            sendFinishReader(deletedList);
        } else {
            Log.d(TAG, "deleteFiles: no file is deleted");
        }
    }
    
    /**
     * Deletes the row of each value left in sideloadedPaths. These are values the SAF walk did not
     * meet, so any row whose _data was not matched is removed. The list is cleared afterwards, so
     * the second call made per full scan, from scanStorage and then scanAndBroadcast, finds
     * nothing to do.
     */
    private void deleteStaleSideloadsNow(){
        if(sideloadedPaths != null) {
            for(String path: (ArrayList<String>) sideloadedPaths)
            {
                deleteSideloadRow(path);
            }
            sideloadedPaths.clear();
        }
    }

    /**
     * Does nothing when SAF is off. Otherwise it deletes rows whose _data equals the value
     * exactly. When a row was removed and the value is an external-storage document Uri, it also
     * deletes the local copy, but only if that copy lies inside the sideload root.
     */
    private void deleteSideloadRow(String sideloadedFilePath){
        Log.d(TAG,"deleteSideloadedFilesFromDB  :  "+sideloadedFilePath);
        if(!ActivityHelper.isSafEnabled()){
            Log.d(TAG,"Return since SAF is  not enable");
            return;
        }
        int deletedSideloadRows = getContentResolver().delete(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, 
                "_data=?", 
                new String[] { sideloadedFilePath });
        // If deleted from db then delete from folder also
        if(deletedSideloadRows>0){
            Log.d(TAG,"Deleted rows :  "+deletedSideloadRows);
            String fileName;
            if(isExternalStorageDocument(Uri.parse(sideloadedFilePath))){
                // A tree document Uri has the path segments tree, tree id, document, document id,
                // so segment 3 is the document id. The derived name is only logged.
                fileName =IOUtils.getFileName(Uri.parse(sideloadedFilePath).getPathSegments().get(3));
                        Log.d(TAG,"FileName: "+fileName);
                        String filePath = NookApplication.getMainFilePath() + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT;
                        File file = new File(Product.getSideloadedCopyPath(sideloadedFilePath));
                        if (isWithin(new File(filePath), file)) {
                            IOUtils.deleteFile(file);
                        }
                }

        }
    }

    /**
     * Decides whether a provider document must be copied over destinationFile. It returns true
     * when the destination is missing and false when the provider query returns null. Otherwise it
     * compares the reported OpenableColumns.SIZE with the local length: 5000 against 4096 means
     * copy, 5000 against 5000 means skip. An unknown size, from an empty cursor or a missing
     * column, counts as no copy.
     */
    private boolean needsCopy(Uri docUri, File destinationFile)
    {
        boolean needsCopy = true ;
        Cursor cursor=null;
        Log.d(TAG,"doesNeedToCopyToTargetLocation --> docUri :" + docUri);
        if(!destinationFile.exists())
        {
            Log.d(TAG,"target file doesn't exists");
            return true;
        }
        cursor = getContentResolver().query(docUri, null, null, null, null);
        Log.d(TAG,"print Cursor : "+ DatabaseUtils.dumpCursorToString(cursor));
        if(cursor == null)
        {
            needsCopy = false;
            return needsCopy;
        }
        int sizeIndex = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.SIZE) : -1;
        long originalFileSize = -1;
        if (sizeIndex >= 0) {
            originalFileSize = cursor.getLong(sizeIndex);
        }
        cursor.close();
        long fileSize = destinationFile.length();
        Log.d(TAG,"originalFileSize : "+originalFileSize);
        Log.d(TAG,"targetFileSize   : " + fileSize);
        if(originalFileSize == -1 || originalFileSize == fileSize)
        {
            needsCopy = false;
        }
        return needsCopy;
    }
    /**
     * Creates the default sideload folders under the primary volume and, when sdcardPath is
     * non-empty, under that path too. On the primary volume it also creates the
     * digitalEditionsFolder when feature 42 is present, and on both it creates the image folder.
     * Errors on the card side are caught and logged, so they do not stop a scan.
     */
    private void ensureDefaultDirsNow(String sdcardPath) {
        boolean isDirCreated = false;
        
        for (int i = 0; i < com.bn.os.Environment.SIDELOAD_NOOK_DIRECTORIES.length; i++) {
            boolean isSubDirCreated = ensureDir(externalStoragePath + "/" + com.bn.os.Environment.SIDELOAD_NOOK_DIRECTORIES[i]);
            // The flag becomes true once any folder exists or was created, because ensureDir also
            // returns true for folders already present. It is only logged.
            if (isDirCreated || isSubDirCreated) {
                isDirCreated = true;
            }
        }
        if (NookApplication.hasFeature(42)) {
            ensureDir(externalStoragePath + "/" + digitalEditionsFolder);
        }
        // Ensure Nook folder as well
        ensureDir(SideLoadingUtils.getImagePath(getApplicationContext(), externalStoragePath));
        Log.d(TAG, "ensureDefaultDirs: " + externalStoragePath + ", isDirCreated = " + isDirCreated);
        if(!TextUtils.isEmpty(sdcardPath))
        {
            boolean isSDCardDirCreated = false;
            try {
                for (int i = 0; i < com.bn.os.Environment.SIDELOAD_NOOK_DIRECTORIES.length; i++) {
                    boolean isSubDirCreated = ensureDir(sdcardPath + "/" + com.bn.os.Environment.SIDELOAD_NOOK_DIRECTORIES[i]);
                    if (isSDCardDirCreated || isSubDirCreated) {
                        isSDCardDirCreated = true;
                    }
                }
                // Ensure Nook folder as well
                ensureDir(SideLoadingUtils.getImagePath(getApplicationContext(), sdcardPath));
            } catch (Exception e) {
                Log.d(TAG, "ensureDefaultDirs", e);
            }

            Log.d(TAG, "ensureDefaultDirs: " + sdcardPath + ", isDirCreated = " + isSDCardDirCreated);
        }
    }

    /**
     * Returns true when the folder already exists or mkdirs created it. Only newly created folders
     * are added to MediaStore through insertDirectory, so later MediaStore queries can list them.
     */
    private boolean ensureDir(String dir) {
        boolean ret = false;

        File theDir = new File(dir);

        if (!theDir.exists()) {
            try {
                ret = theDir.mkdirs();
                Log.d(TAG, "ensureDir: path = " + dir + ", ret = " + ret);
                if (ret) {
                    insertDirectory(dir);
                }
            } catch (Exception e) {
                ActivityHelper.setFailed(false);
                Log.e(TAG, "failed to create dir : " + dir + "; error : " + e.getMessage());
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * On first bind, registers the observer for everything under the external media Uri and for
     * external video. The returned binder's startCommand feeds the same onStartCommand path used
     * for started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (contentObserver == null) {
            Log.d(TAG, "onBind: new create observer!");
            contentObserver = new MediaChangeObserver(new Handler());
            getContentResolver().registerContentObserver(externalMediaUri, true, contentObserver);
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
        return binder;
    }

    /**
     * The StorageManager must be set before resolveSecondaryStorage, which calls it by reflection.
     * Folder names are initialised before anything can scan. provisionPending is computed before
     * the handler exists, so no message can run ahead of that check. The force-scan flag is
     * consumed once: the scan is queued if the flag is set, and the flag is deleted either way.
     */
    @Override
    public void onCreate() {
    
        Log.d(TAG, "onCreate");
        storageManager = (StorageManager) this.getSystemService(Context.STORAGE_SERVICE);
        resolveSecondaryStorage();
        com.bn.os.Environment.initNookDirectoryNames();
        
        // Will not scan until provision is completed for EPD devices
        provisionPending = EpdUtils.isEpdDevice() && !ConfigFlags.isDeviceProvisioned(getApplicationContext());
        
        HandlerThread thread = new HandlerThread("ScannerServiceHandler");
        thread.start();
        // create a send handler
        handler = new Handler(thread.getLooper()) {

            // Runs one-shot jobs gated by flags, deleting each flag after use; the shelf flag is
            // deleted even when the device is not provisioned, so that job is dropped there. With
            // SAF on, it loads recorded paths before scanning. It then ensures default folders and
            // scans primary storage. The secondary path is scanned only without SAF, because the
            // SAF pass already walks the card's stored tree. It broadcasts completion and finally
            // sweeps stale SAF rows.
            private void scanAndBroadcast()  {
                Log.d(TAG,"scanAndBroadcast");
                if (ConfigFlags.hasRequerySideloadFlag()) {
                    updateExistSideloadInfo();
                    ConfigFlags.deleteRequerySideloadFlag();
                }
                if(ConfigFlags.hasManageShelfFlag()) {
                    if(ConfigFlags.isDeviceProvisioned(getApplicationContext())) { // Will execute only if device is activated 
                        LibraryDao.manageShelfInfo(getApplicationContext());
                    }
                    ConfigFlags.deleteManageShelfFlag();
                }
                if(ConfigFlags.hasInsertSideloadedFlag()){
                    SideloadManager.getDefaultInstance().enqueueRefresh();
                    ConfigFlags.deleteInsertSideloadedFlag();
                }
                if(ConfigFlags.hasFixChildSideloadedFlag()) {
                    ConfigFlags.deleteFixChildSideloadedFlag();
                }

                if(ActivityHelper.isSafEnabled()){
                querySideloadedFiles();
                }
                Intent intent = new Intent("com.bn.nook.intent.SCAN_SIDELOAD_CONTENT_DONE");
                
                // Ensure the default folders exist
                ensureDefaultDirsNow(secondaryStoragePath);

                // With SAF on, this one call walks both stored trees, primary and card, because
                // scanStorage reads the preference Uris rather than its argument.
                scanStorage(externalStoragePath);
                if (!ActivityHelper.isSafEnabled()) {
                    scanStorage(secondaryStoragePath);
                }

                intent.setData(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI);

                ActivityHelper.sendBroadcast(ScannerService.this,intent);
                
                if(ActivityHelper.isSafEnabled()){
                    deleteStaleSideloadsNow();
                }
            }
            
            // Handles every task serially on the worker thread. The return statements in some
            // cases end handling just as break does, since nothing follows the switch.
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case msgScan:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_SCAN");
                    // With feature 49 present, the scan is dropped while the master storage is not
                    // mounted. If the mount check throws, the error is logged and the scan is
                    // still scheduled.
                    if (NookApplication.hasFeature(49)) {
                        try {
                            if (!EpdUtils.isMasterStorageMounted()) {
                                break;
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "MSG_HANDLE_SCAN", e);
                        } catch (IOException e) {
                            Log.e(TAG, "MSG_HANDLE_SCAN", e);
                        }
                    }
                    // Task 1: Prepare to populate media files
                    if (!handler.hasMessages(msgContentObserver)) {
                        handler.sendEmptyMessageDelayed(msgContentObserver, 1000);
                    }
                    break;
                    
                case msgScanFile:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_SCAN_FILE");
                    if (msg.obj == null) {
                        return;
                    }
                    Intent intent = (Intent) msg.obj;
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    if (action.equals(GUIDE_DOWNLOAD_COMPLETED)
                            || action.equals("com.bn.nook.intent.SAMPLE_DOWNLOAD_COMPLETED")) {
                        String filePath = intent.getStringExtra("com.bn.nook.intent.FILE_PATH");
                        if (!TextUtils.isEmpty(filePath)) {
                            String ean = intent.getStringExtra("com.bn.nook.download.downloaded_ean");
                            // A downloaded sample's EAN is recorded as deferred before its file is
                            // scanned. Guide downloads skip that step.
                            if (action.equals("com.bn.nook.intent.SAMPLE_DOWNLOAD_COMPLETED")) {
                                ConfigFlags.addDeferredSampleEan(ScannerService.this, ean);
                            }
                            if (!TextUtils.isEmpty(filePath)) {
                                scanFileIfComplete(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, externalStoragePath, filePath, ean);
                            }
                        }
                    } else if (action.equals(SCAN_SIDELOAD_FILE_ACTION)) {
                        Uri uri = intent.getData();
                        if (uri != null && uri.getScheme().equals("file")) {
                            String dataPath = uri.getPath();
                            // The storage root is chosen by prefix. A path under the primary
                            // volume uses it, and any other path uses the secondary path, which
                            // may be null.
                            String targetSdCardPath = dataPath.startsWith(externalStoragePath) ? externalStoragePath : secondaryStoragePath;
                            // To support sdcard
                            Uri sideloadUri = SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI;
                            if (!TextUtils.isEmpty(dataPath)) {
                                scanFileIfComplete(sideloadUri, targetSdCardPath, dataPath, null);
                            }
                        }
                    }
                    break;

                case msgDeleteFile:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_DELETE_FILE");
                    if (msg.obj == null) {
                        return;
                    }
                    intent = (Intent) msg.obj;
                    String path = intent.getStringExtra("com.bn.nook.intent.FILE_PATH");
                    if (!TextUtils.isEmpty(path)) {
                        String img = intent.getStringExtra("com.bn.nook.intent.SAMPLE_COVER_PATH");
                        deleteDeferredFileNow(path, img);
                    }
                    break;
                    
                case msgProvisioned:
                    // Task 2
                    Log.d(TAG, "handleMessage: MSG_HANDLE_PROVISIONED");
                    // Samples and their rows are removed first, then a full scan is scheduled to
                    // pick up the rest of storage.
                    deleteSampleFilesNow();
                    if (!handler.hasMessages(msgContentObserver)) {
                        handler.sendEmptyMessageDelayed(msgContentObserver, 1000);
                    }
                    break;
                    
                case msgGuideCover:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_GENERATE_GUIDE_COVER");
                    refreshDefaultSideloads();
                    break;
                    
                case msgAdeAcsmExtract:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_ADE_ACSM_EXTRACT");
                    if (msg.obj == null) {
                        return;
                    }
                    intent = (Intent) msg.obj;
                    path = intent.getStringExtra("com.lorvoro.intent.EXTRA_ADE_ACSM_EXTRACT_TARGET");
                    if(!TextUtils.isEmpty(path)){
                        extractAcsm(path);
                    }
                    break;

                case msgUpdateDownloadTime:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_UPDATE_FILE_DOWNLOAD_TIME");
                    updateLockerItemFileDownloadTime();
                    break;

                case msgContentObserver:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_CONTENT_OBSERVER");
                    // Do not update database if device is still provisioning
                    if(provisionPending){
                        Log.d(TAG, "MSG_HANDLE_CONTENT_OBSERVER skipped!");
                        return;
                    }

                    scanAndBroadcast();
                    break;

                case msgMediaUnmounted:
                    Log.d(TAG, "handleMessage: MSG_HANDLE_MEDIA_UNMOUNTED");
                    Intent mountIntent = (Intent) msg.obj;
                    // When the intent carries no data Uri, onMediaUnmounted uses its broader
                    // "%storage%" pattern.
                    Uri uri = mountIntent.getData();
                    onMediaUnmounted(uri);
                    break;

                default: 
                    break;
                }
            }

        };

        if(ConfigFlags.hasForceScanFlag()){
            Log.i(TAG,"force scan needed");
            handler.sendEmptyMessage(msgScan);
        }
        ConfigFlags.deleteForceScanFlag();

        // Ask for read positions of the sideloaded books that are not added to the reader position table yet
        Intent intent = new Intent("com.bn.nook.intent.action.do_add_read_position_for_sideloads");
        ActivityHelper.sendBroadcast(NookApplication.getContext(),intent);

    }

    /**
     * storagePaths is reset, so storageIdFor and getParentId fall back to their defaults until the
     * next resolve. Quitting the looper discards any messages still queued, so pending scans are
     * dropped.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");  
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        storagePaths = null;
        handler.getLooper().quit();
        super.onDestroy();
    }
    
    /**
     * Maps each action to a worker message and always returns START_STICKY. A null intent, as
     * after a sticky restart, does nothing. While provisioning is pending, every action but
     * PROVISIONED is dropped. PROVISIONED clears the flag, schedules a scan after 3000 ms, and
     * then also reaches its own branch below. That branch queues msgProvisioned, whose scan
     * request merges with the one already queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        if (intent == null) {
            return START_STICKY;
        }
        
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand " + action);
        if (provisionPending) {
            if ("com.lorvoro.action.PROVISIONED".equalsIgnoreCase(action)) {
                provisionPending = false;
                if(EpdUtils.isEpdDevice() && !handler.hasMessages(msgContentObserver)){
                    handler.sendEmptyMessageDelayed(msgContentObserver, 3000);
                }
            } else {
                return START_STICKY;
            }
        } 
        
        if (PLUGIN_SCAN_ACTION.equals(action) || SCAN_STORAGE_ACTION.equals(action) ||
                FORCE_SCAN_ACTION.equals(action)) {
            // Repeated scan requests merge while one msgScan is still queued.
            if (!handler.hasMessages(msgScan)) {
                // Task 1: Scanning
                handler.sendEmptyMessage(msgScan);
            }
        } else if (GUIDE_DOWNLOAD_COMPLETED.equals(action) 
                || "com.bn.nook.intent.SAMPLE_DOWNLOAD_COMPLETED".equals(action)
                || SCAN_SIDELOAD_FILE_ACTION.equals(action) ) {
            // Per-file requests carry their intent and are not merged, so every file named is
            // processed.
            Message message = handler.obtainMessage(msgScanFile, intent);
            handler.sendMessage(message);
        } else if ("com.bn.nook.intent.SAMPLE_DELETED".equalsIgnoreCase(action)){
            // Delete the record and cover of a removed sample
            Message message = handler.obtainMessage(msgDeleteFile, intent); 
            handler.sendMessage(message);
        } else if ("com.lorvoro.action.PROVISIONED".equalsIgnoreCase(action)) {
            // Task 2: Delete sample
             if (!handler.hasMessages(msgProvisioned)) {
                handler.sendEmptyMessage(msgProvisioned);
            }
        } else if("com.bn.nook.intent.GUIDE_GENERATE_GUIDE_COVER".equalsIgnoreCase(action)) {
            // Task 4: Refresh the default sideloaded items
            if (!handler.hasMessages(msgGuideCover)) {
                handler.sendEmptyMessage(msgGuideCover);
            }
        } else if ("com.lorvoro.intent.ACTION_ADE_ACSM_EXTRACT".equalsIgnoreCase(action)) {
            // ACSM extraction is requested
            Message message = handler.obtainMessage(msgAdeAcsmExtract, intent);
            handler.sendMessage(message);
        } else if ("com.bn.nook.intent.UPDATE_FILE_DOWNLOAD_TIME".equalsIgnoreCase(action)) {
            // Update file download time of locker items
            if (!handler.hasMessages(msgUpdateDownloadTime)) {
                handler.sendEmptyMessage(msgUpdateDownloadTime);
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equalsIgnoreCase(action)) {
            // Handle unmount of sdcard and scoped storage
            if (!handler.hasMessages(msgMediaUnmounted)) {
                Message message = handler.obtainMessage(msgMediaUnmounted, intent);
                handler.sendMessage(message);
            }
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equalsIgnoreCase(action)) {
            // On this broadcast, handling is triggered for any changed package whose name contains
            // "adaptivestoragesupport". Several matches still queue only one msgMediaUnmounted.
            String[] list = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if(list != null) {
                for (String pn : list) {
                    if (pn.contains("adaptivestoragesupport")) {
                        if (!handler.hasMessages(msgMediaUnmounted)) {
                            Message msg = handler.obtainMessage(msgMediaUnmounted, intent);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }
        
        return START_STICKY;
    }
    
    /**
     * Runs one deletion-and-insert round for a volume. It stops early when storage is empty or
     * internal free space is below 0x400000 bytes. Without SAF, it scans the root sideload folder
     * and the Downloads folder on primary storage, the digitalEditionsFolder on the secondary or
     * primary volume, and the root folder of storage, then sweeps rows outside those folders. With
     * SAF, it scans the stored tree Uris instead. Image cleanup for deleted rows happens last.
     */
    protected void scanStorage(String storage) {
        if (TextUtils.isEmpty(storage)) {
            Log.d(TAG, "scanContents: extStorage path is empty");
            return;
        }
        File internalFile = getApplicationContext().getFilesDir(); // Internal storage
        if (internalFile != null) {
            // Don't scan if less than 4MB, 4194304
            long internalAvailableSpace = DeviceUtils.getAvailableSpace(internalFile.getAbsolutePath());
            Log.d(TAG, "scanContents(" + storage + "): availableSpace = " + internalAvailableSpace);
            if(internalAvailableSpace < 0x400000){
                Log.d(TAG, "Sideload function is disabled because of available space is less than 4MB in internal storage...");
                return;
            }
        }
        ArrayList<String> scannedFolders = new ArrayList<String>();
        // Pending deletions and surviving EANs belong to this round only, so removePendingFiles at
        // the end judges images using this round's results alone.
        existingEans.clear();
        pendingFiles.clear();
        if (!ActivityHelper.isSafEnabled()) {
            
            Uri sideloadUri = SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI;
            String basePath = externalStoragePath;
            scanContents(sideloadUri, basePath, com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
            scanContents(sideloadUri, basePath, Environment.DIRECTORY_DOWNLOADS);
            scannedFolders.add(basePath + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
            scannedFolders.add(basePath + "/" + Environment.DIRECTORY_DOWNLOADS);
            
            if(NookApplication.hasFeature(42)){
                // The digitalEditionsFolder is taken from the secondary volume when one is known,
                // and from primary storage otherwise.
                if(!TextUtils.isEmpty(secondaryStoragePath)){
                    basePath = secondaryStoragePath;
                }
                scanContents(sideloadUri, basePath, digitalEditionsFolder);
                scannedFolders.add(basePath + "/" + digitalEditionsFolder);
            }
            // When storage is the primary path, this repeats the first root-folder scan. That
            // second pass finds the rows the first one inserted and adds nothing.
            if (!TextUtils.isEmpty(storage)){
                scanContents(sideloadUri, storage, com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
                scannedFolders.add(storage + "/" + com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
            }

            scanOtherContents(sideloadUri, scannedFolders);
        }else{
            // Check folders from preference for scope storage
            String folderUriString = SettingsHelper.getString(getApplicationContext(), "contentUriNookFolder", "");
            Log.d(TAG,"URI from pref: " +folderUriString);
            if(!TextUtils.isEmpty(folderUriString)){
                storage = externalStoragePath;
                scanContents(Uri.parse(folderUriString), storage, com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
            }
            String sdcardFolderUriString = SettingsHelper.getString(getApplicationContext(), "contentUriNookFolderSDCard", "");
            Log.d(TAG,"SD Card URI from pref: " +sdcardFolderUriString);
            if(!TextUtils.isEmpty(sdcardFolderUriString)){
                storage = secondaryStoragePath;
                scanContents(Uri.parse(sdcardFolderUriString), storage, com.bn.os.Environment.SIDELOAD_DIRECTORY_NOOK_ROOT);
            }
            
            // Remove records whose documents were not found in this scan
            deleteStaleSideloadsNow();
        }
        removePendingFiles();
    }

    /**
     * True only for Uris whose authority is the platform's external-storage documents provider. A
     * Uri with no authority gives false.
     */
    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    /**
     * Clears _data in product rows stored on an unmounted volume, without deleting them. For uri
     * path "/storage/ABCD" the selection is "_data LIKE '%/storage/ABCD%' OR _data LIKE
     * '%mnt/expand%'", and a null uri uses '%storage%'. Rows with a null path are then skipped by
     * updateLockerItemFileDownloadTime, whose selection requires _data NOT null.
     */
    private void onMediaUnmounted(Uri uri){
        Uri bookProviderUri = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI;
        Log.d(TAG, " Unmount received for sdcard with path "+(uri!=null? uri.getPath():
                " Unknown") );
        // Update DB to delete records that were saved in LocalFilePath
        String query = "_data"+
                " LIKE '"+(uri!=null? "%" + uri.getPath()+ "%":"%storage%")+"'" +
                " OR " + "_data" + " LIKE '%mnt/expand%'";

        ContentValues values = new ContentValues();
        values.put("_data", (String) null);
        int product_raws = getContentResolver().update(bookProviderUri, values, query, null);
        Log.d(TAG, " Reset local file path for "+product_raws+" products");
    }
    /**
     * Reads a book's description. A PDF goes through the reader engine in a fixed order: init
     * platform, open, read the "DC.description" metadata, close, clean up. Any other file is
     * parsed as an EPUB. The result is "" when no item can be built, and callers test it with
     * TextUtils.isEmpty, so null and "" are treated alike.
     */
    public static String extractSynopsis(String path) {
        String synopsis = "";
        if(SideLoadingUtils.isMatchedExtension(SideLoadingUtils.getFilenameExtensionWithDot(path), "pdf")){
            NookApplication.getReaderEngine().doInitPlatform();
            NookApplication.getReaderEngine().openPDF(path);
            synopsis = NookApplication.getReaderEngine().getMetaData(
                    "DC.description");
            NookApplication.getReaderEngine().closePDF();
            NookApplication.getReaderEngine().cleanupRmsdkPlatform();
        }else{
            SideLoadedItem item = SideLoadingUtils.createSideloadedItemFromEpub(path);
            if(item != null){
                synopsis = item.getSynopsis();
            }
        }
        return synopsis;
    }
    
    /**
     * Binder for bound clients. startCommand calls onStartCommand with flags and startId 0, so
     * bound requests follow the same action routing and end up on the worker handler.
     */
    private final IScannerService.Stub binder = new IScannerService.Stub() {
        
        @Override
        public void startCommand(Intent intent) {
            onStartCommand(intent, 0, 0);
        }
    };
}
