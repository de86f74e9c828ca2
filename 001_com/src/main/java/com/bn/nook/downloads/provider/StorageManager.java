package com.bn.nook.downloads.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.bn.nook.Downloads;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps track of storage used by downloads. Responsible for
 * allocating space for new files, and for making sure everything
 * stays within the storage constraints. Knows where to put files,
 * and may clean up old ones if space got tight.
 */
class StorageManager {

    private static StorageManager sSingleton = null;

    /** The Context of the application using the StorageManager */
    private final Context mContext;

    /** The path to the external storage (SD card) */
    private final File mExternalStorageDir;

    /** The path to the download cache partition */
    private final File mSystemCacheDir;

    /** Current Bn path where we store downloads*/
    private final File mBNDownloadDir;

    /** Current Bn path for data partition*/
    private final File mBNDataDataDir;

    /** The number of files we've downloaded since last pruning the file system for orphaned files */
    private int mNumDownloadsSoFar = 0;

    /** Singleton constructor */
    static synchronized StorageManager getInstance(Context context) {
        // Only the first context passed is kept. Later calls ignore their argument.
        if (sSingleton == null) {
            sSingleton = new StorageManager(context);
        }
        return sSingleton;
    }

    /**
     * The thread that runs the database and file system cleanup.
     */
    private Thread mCleanupThread = null;

    /**
     * The constructor for the Storage Manager
     * @param context The Context of the application owning the Storage Manager
     */
    private StorageManager(Context context) {
        mContext = context;

        mExternalStorageDir = Environment.getExternalStorageDirectory();
        mSystemCacheDir = Environment.getDownloadCacheDirectory();
        mBNDataDataDir = Environment.getDataDirectory();
        mBNDownloadDir = context.getFilesDir();
        mBnExternalSDCard = Helpers.getExternalSDCardPath(context);
        startThreadToCleanupDatabaseAndPurgeFileSystem();
    }
    
    private File mBnExternalSDCard;

    /**
     * Call this method after a download is complete to increment the number we download
     * Since the last time we ran the cleanup code.
     */
    synchronized void incrementNumDownloadsSoFar() {
        mNumDownloadsSoFar++;
        // run the cleanup every 250 downloads
        if ((mNumDownloadsSoFar % 250) == 0) {
            startThreadToCleanupDatabaseAndPurgeFileSystem();
        }
    }
    
    /**
     *
     * This method starts a new thread that performs database cleanup to trim the number of
     * rows in the table, and it also runs the maintenance code to prune excess files
     * from the filesystem.
     *
     */
    private synchronized void startThreadToCleanupDatabaseAndPurgeFileSystem() {
        // Runs under the manager lock, so at most one cleanup thread is started at a time. A
        // request made while one runs is dropped, not queued.
        if (mCleanupThread != null && mCleanupThread.isAlive()) {

            // cleanup thread is already running. do nothing.
            return;
        }

        // no cleanup thread is running. start a new one.
        mCleanupThread = new Thread() {
            // Files are pruned against the rows present now. Files of rows trimmed afterwards are
            // left for a later cleanup run.
            @Override public void run() {
                // remove any spurious files in the file system
                removeSpuriousFiles();
                // trim the # rows in the database.
                trimDatabase();
            }
        };
        mCleanupThread.start();
    }

    /**
     * Checks whether the filesystem a) is available at all and b) the destination
     * the caller is requesting is available or not.
     * @param destination the destination relative to which storage space is checked
     * @param path a path on the destination relative to which space should be checked.
     * @param length the length of the file that's about to be downloaded.
     * @throws StopRequestException if the filesystem is not available or
     * the destination is unreachable, or if there's not enough space for
     * the length requested
     */
    /* package */ void verifySpace(int destination, String path, long length,String idToUpdate,String productType)
        throws StopRequestException {
    	
    	Log.d("NookDownloadManager","in verifySpace, destination: " + destination +
                ", path: " + path + ", length: " + length);
        File dir = null;
        if (path == null) {
            throw new IllegalArgumentException("path can't be null");
        }
        switch (destination) {
        	case 12:
	            dir = mBNDataDataDir;
	            break;
        	case 13:
        		// The SD card path is read again on each call so a card mounted after construction
        		// is used.
        		mBnExternalSDCard = Helpers.getExternalSDCardPath(mContext);
        		dir = mBnExternalSDCard;
	            Log.d("NookDownloadManager","External storage Path found DESTINATION_EXTERNAL_SD" + dir.getAbsolutePath());
	            break;
            case 10:
            case 11:
            case 14:
                dir = mBNDownloadDir;
                break;
        	case 0:
	            dir = mExternalStorageDir;
	            break;
        	case 5:
        		dir = mSystemCacheDir;
        		break;
			default:
	            // An unknown destination is a programming error, so it throws
	            // IllegalStateException rather than StopRequestException.
	            dir = null;
	            break;
        }
        if (dir == null) {
            throw new IllegalStateException("invalid combination of destination: " + destination +
                    ", path: " + path);
        }

        findSpace(dir, path, length, destination, idToUpdate,productType);
    }

    /**
     * Finds enough space to hold "size" bytes at the directory pointed to by "root",
     * freeing up space if necessary.
     * @param root the directory to look for free space in
     * @param size the needed free space, in bytes
     * @throws StopRequestException if the request is unsatisfiable
     */
    private synchronized void findSpace(File root, String path, long size, int destination,String idToUpdate,String productType)
        throws StopRequestException {
        // A length of 0 skips every check, including the mount check, and reports nothing to the
        // media provider.
        if (size == 0) {
            return;
        }

        // This runs before any space check, so the size is reported even when the download is then
        // refused.
        updateMediaProviderWithSizeIfProduct(size,idToUpdate,productType);
        // is external storage available?
	      if (destination == 0 &&
	              !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	          // Only destination 0 checks the mount state. The request stops with status 199.
	          throw new StopRequestException(
	                  199, "external media not mounted",
	                  root.getAbsolutePath() + "/" + path);
	      }

        long availableBytes = getAvailableBytes(root,destination);
        
        // sparse OTA feature: keep its reserved space out of the available bytes
        if(NookApplication.hasFeature(69)){
            long spaceReservedForSparse;
            spaceReservedForSparse = DeviceUtils.getReservedSparseSize();
            // This can make availableBytes negative. The signed comparisons below then refuse any
            // nonzero size.
            availableBytes -= spaceReservedForSparse;
            Log.d("NookDownloadManager","spaceReservedForSparse :" + spaceReservedForSparse );
        }
        // All internal destinations (0, 12, 10, 11, 14) are measured on the data partition, and
        // the bytes that unfinished downloads still need are held back. For example, with 500 MB
        // free and 300 MB pending, 190 MB is left after the 10 MB floor, so a 200 MB file is
        // refused.
        if (destination == 0 ||
                destination == 12 ||
                destination == 10 ||
                destination == 11 ||
                destination == 14) {
        	long spaceHijacked = getBNSpaceLeftBytesForDownloads(mContext);
        	Log.d("NookDownloadManager","spaceHijacked :" + spaceHijacked );
        	Log.d("NookDownloadManager","Availablespace :" + availableBytes );
        	Log.d("NookDownloadManager","ContentLength :" + size );
        	// keep 10 MB free besides the space pending downloads still need
        	if((availableBytes - spaceHijacked - 10485760L) < size)
        	{
        		 throw new StopRequestException(
                         499, "not enough free space in the filesystem rooted at: " +
                         root + " can't download",
                         root.getAbsolutePath() + "/" + path);
        	}
        }
        else if (availableBytes < 10485760L) {

        		discardOTAFiles(destination,10485760L);
                removeSpuriousFiles();//remove consumed extratypefiles
                // Re-measured after purging so the 10 MB floor is judged on the freed space.
                availableBytes = getAvailableBytes(root,destination);
                if (availableBytes < 10485760L) {
                    // A low cache partition is logged, not refused. The final size check below
                    // still applies.
                    if (root.equals(mSystemCacheDir)) {
                        // it's not an error for this request to be allowed, but it's not
                        // a good idea either. log it.
                    	Log.d("NookDownloadManager","System cache dir ('/cache') is running low on space." +
                                "space available (in bytes): " + availableBytes);
                    } else {
                        throw new StopRequestException(
                                499, "space in the filesystem rooted " +
                                "at: " + root + " is below " + 10 + "% availability. " +
                                "stopping this download.",
                                root.getAbsolutePath() + "/" + path);
                    }
                }
        }

        // This applies to every branch. For internal destinations it repeats the stricter check
        // above without the reserve.
        if (availableBytes < size) {
            throw new StopRequestException(
                    499, "not enough free space in the filesystem rooted at: " +
                    root + " and unable to free any more",
                    root.getAbsolutePath() + "/" + path);
        }
    }

    private void updateMediaProviderWithSizeIfProduct(long size, String idToUpdate, String productType) {
		if(idToUpdate != null && Constants.sProductTypes.contains(productType))
		{
			// The uid is the text before the first dot, so "abc.epub" gives "abc". Ids without a
			// dot are not reported.
			int dotIndex = idToUpdate.indexOf('.');
			if(dotIndex != -1)
			{
				String uid = idToUpdate.substring(0, dotIndex);
				Helpers.updateMediaProviderWithSize(mContext,uid, size);
			}
		}
	}

	/**
     * Return available bytes at given root path.
     *
     * @param root Root path to check available bytes.
     * @return Number of available bytes.
     */
    private long getAvailableBytes(File root,int destination) {
        // For these destinations the data directory is measured, whatever root was passed. This
        // includes destination 0.
        if (destination == 0 ||
                destination == 12 ||
                destination == 10 ||
                destination == 11 ||
                destination == 14) {
            return DeviceUtils.getAvailableSpace(Environment.getDataDirectory().getPath());
        }
		return DeviceUtils.getAvailableSpace(root.getPath());
    }

    /**
     * Returns the directory for the given destination, creating it if needed.
     */
    File locateDestinationDirectory(int destination, String path) throws StopRequestException {
        switch (destination) {
            case 0:
            {
                // Only one level is created here, so the parent of the default subdirectory must
                // already exist.
                File dir = new File(mExternalStorageDir.getPath() + Constants.DEFAULT_DL_SUBDIR);
                if (!dir.isDirectory() && !dir.mkdir()) {
                    throw new StopRequestException(492,
                            "unable to create external downloads directory " + dir.getPath());
                }
                return dir;
            }
            case 5:
                return mSystemCacheDir;
            case 10:
            case 11:
            case 14:
            {
                // path is appended directly to the files directory path, so it must start with a
                // separator. For example, "/books" gives ".../files/books".
                File dir = new File(mBNDownloadDir.getPath() + path);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new StopRequestException(492,
                            "unable to create external downloads directory " + dir.getPath());
                }
                return dir;
            }
            case 12:
            {
                File dir = new File(mBNDataDataDir.getPath() + path);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new StopRequestException(492,
                            "unable to create external downloads directory " + dir.getPath());
                }
                return dir;
            }
            case 13:
            {
                mBnExternalSDCard = Helpers.getExternalSDCardPath(mContext);
                File dir = new File(mBnExternalSDCard.getPath());
                // For the SD card a failed mkdirs is only logged, and the directory is returned
                // anyway.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    Log.d("NookDownloadManager","SD card state :" + Environment.getExternalStorageState());
                }
                return dir;
            }
            default:
                throw new IllegalStateException("unexpected value for destination: " + destination);
        }
    }

    /**
     * Deletes successfully downloaded OTA files from the cache partition. This also deletes
     * the matching database entries. Files are deleted in LRU order until
     * the total freed byte size reaches targetBytes
     */
    private long discardOTAFiles(int target, long targetBytes) 
    {
    	
    	Log.d("NookDownloadManager","discardOTAFiles: destination = " + target + ", targetBytes = " + targetBytes);
    	long totalFreed = 0;
    	// Only the cache partition (5) is purged. Every other target frees nothing and never
    	// queries.
    	if(target == 5)
    	{
    		// we just need to free OTA files
    	}else
    	{
    		return 0;
    	}
    	
        // get the list of all files in the cache partition with the given target
    	String[] args;
        String where;
        where = "( status = '200' AND destination = ? )";
        args = new String[] { String.valueOf(target)};
        
        Cursor cursor;
        cursor = mContext.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null, where,
                args, "lastmod");
        if (cursor == null) {
            return 0;
        }
        try {
            int dataIndex = cursor.getColumnIndex("_data");
            int idIndex = cursor.getColumnIndex("_id");
            // Rows come oldest first by lastmod. The file whose size crosses targetBytes is still
            // deleted, so more than the target can be freed.
            while (cursor.moveToNext() && totalFreed < targetBytes) {
                File path = new File(cursor.getString(dataIndex));
                Log.d("NookDownloadManager","purging " + path.getAbsolutePath() + " for " + path.length() + " bytes");
                // The length is read before the delete. A missing file adds 0.
                totalFreed += path.length();
                path.delete();

                // delete it from the database
                long id = cursor.getLong(idIndex);
                // The row is removed whether or not the file delete above succeeded.
                mContext.getContentResolver()
                        .delete(ContentUris.withAppendedId(
                                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id), null, null);
            }
        } finally {
            cursor.close();
        }
        Log.d("NookDownloadManager","Purged files, freed " + totalFreed + " for " + targetBytes + " requested");
        return totalFreed;
    }

    /**
     * Removes spurious files (files w/no corresponding database entry)
     * in the system cache directory, after removing extra type files.
     */
    private void removeSpuriousFiles() {

    	Log.d("NookDownloadManager","in removeSpuriousFiles");
        // This runs first and works on the downloads directory and zip rows, not the cache
        // directory.
        removeExtraTypeFiles();
        // all files listed in the system cache directory
        final File[] files = mSystemCacheDir.listFiles();
        if (files == null) {
            return;
        }
        // Copied into an ArrayList because the list from Arrays.asList cannot remove elements.
        List<File> systemFiles = new ArrayList<File>(Arrays.asList(files));

        String where = "_data" +
                " LIKE '%" + mSystemCacheDir.getPath() + "%'";
        Cursor cursor = mContext.getContentResolver().query(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[] { "_data" },
                where, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path)) {
                	Log.d("NookDownloadManager","in removeSpuriousFiles, preserving file " + path);
                    // Matching is by File equality on the path string, so the stored _data must
                    // have the same form as the paths listFiles returns, or the file is treated as
                    // spurious.
                    systemFiles.remove(new File(path));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only top-level entries of the cache directory are considered. File.delete does not
        // remove a non-empty directory.
        for (File file : systemFiles) {
            // don't delete the lost+found dir, since it won't recreate it on reboot.
            if (file.getName().equals("lost+found")
        			||file.getName().equalsIgnoreCase("recovery")//top level dir
        			||file.getName().contains("ota_update")) {//ota update half dir
                continue;
            }

            Log.d("NookDownloadManager","deleting spurious file " + file.getAbsolutePath());
            file.delete();
        }
    }
    
    /* Deletes the temporary apk files in the download directory, and the files of
     * notified zip downloads that are older than one day.
     * */
    
    private synchronized  void removeExtraTypeFiles() {
    	Log.d("NookDownloadManager","remove extra type files");
    	File[] apkFiles = mBNDownloadDir.listFiles(new FilenameFilter() {
    		@Override
            public boolean accept(File dir, String name) {
                // The extension match ignores case.
                return (name.toLowerCase().endsWith(".apk"));
            }});
    	
    	for (File apk: apkFiles) {
    		apk.delete();
    		Log.d("NookDownloadManager","Delete temp apk file:" + apk.getPath());
    	}
    	Cursor cursor		=	null;
		String []selectionArgs	=	{"1","application/zip"};
		String []cols		=	{"_data","lastmod"};
		cursor = mContext.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, 
				cols,
                "is_notified =? AND mimetype = ?", 
				selectionArgs,
				null);

		if(cursor != null)
		{
			Long currentTime = System.currentTimeMillis();
			while(cursor.moveToNext())
			{
				try
				{
					String path = cursor.getString(0);
					Long lastModifiedTime = cursor.getLong(1);
					Log.d("NookDownloadManager","Check extra type file:" + path);
					// older than one day
					if((currentTime - lastModifiedTime) > 86400000L)
					{
						File file = new File(path);

						if(file.exists())
						{
							file.delete();
							Log.d("NookDownloadManager","Delete download extra type file:" + path);
						}
					}
				}
				catch(Exception e)
				{
					Log.d("NookDownloadManager","Got exception:" + e.getMessage());
				}
			}
			cursor.close();
		}
    }

    /**
     * Drops old rows from the database to prevent it from growing too large
     */
    private void trimDatabase() {
    	Log.d("NookDownloadManager","in trimDatabase");
        Cursor cursor = null;
        try {
            // remove everything beyond 1000 finished records.
            cursor = mContext.getContentResolver().query(
                    Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                    new String[] { "_id" },
                    "status" +
                    " >= '200'", null,
                    "lastmod");
            if (cursor == null) {
            	Log.d("NookDownloadManager","null cursor in trimDatabase");
                return;
            }
            if (cursor.moveToFirst()) {
                // Rows are oldest first, so the oldest excess go. For example, 1250 finished rows
                // delete 250. With 1000 or fewer the loop does not run.
                int numDelete = cursor.getCount() - 1000;
                int columnId = cursor.getColumnIndexOrThrow("_id");
                while (numDelete > 0) {
                    Uri downloadUri = ContentUris.withAppendedId(
                            Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, cursor.getLong(columnId));
                    mContext.getContentResolver().delete(downloadUri, null, null);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    numDelete--;
                }
            }
        } catch (SQLiteException e) {
        	Log.d("NookDownloadManager","trimDatabase failed with exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Count the remaining total bytes that BN downloads keep but not downloaded yet.
     * @return The remaining total bytes from all the BN downloads.
     */
    private static long getBNSpaceLeftBytesForDownloads(Context context){
    	 long spaceOccupied = 0L;
    	 String[] columns = new String[] { "total_bytes", "current_bytes", "destination"};
    	 String selection = "(status >= ?) AND (status < ?)";
    	 Cursor c = context.getContentResolver().query(Downloads.Impl.CONTENT_URI, columns, selection, SELECTION_ARGS, null);

		 if(c != null && c.moveToFirst()){
			 while(!c.isAfterLast()){
				 String totalBytesStr = c.getString(0);
				 String currentBytesStr= c.getString(1);
				 int dest = c.getInt(2);

    			 // Pending SD card downloads (13) are not counted, since only internal space is
    			 // checked against this total. A row with total 50 MB and current 20 MB adds 30
    			 // MB. Empty strings count as 0.
    			 if(dest != 13) // ONLY internal...
    				 spaceOccupied += ((TextUtils.isEmpty(totalBytesStr)? 0:Long.parseLong(totalBytesStr))
    						 - (TextUtils.isEmpty(currentBytesStr)? 0:Long.parseLong(currentBytesStr)));
			 	 c.moveToNext();
			 }
		 }
		 if(c!=null) c.close();
    	 
    	 Log.d("NookDownloadManager","space Occupied before return :"+spaceOccupied);
    	 return spaceOccupied;
     }
    
    /**
     * Status bounds for running downloads: from 100 inclusive to 199 exclusive.
     */
    private static final String [] SELECTION_ARGS = {"100","199"};
}
