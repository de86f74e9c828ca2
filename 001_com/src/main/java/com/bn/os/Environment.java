package com.bn.os;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Resolves the sideload folder names under external storage. The SIDELOAD_* fields stay null until
 * initNookDirectoryNames() runs.
 */
public class Environment {

  private static final String TAG = "Environment";

  /**
   * Fallback root name, used when no entry named exactly "Nook" is found.
   */
  private static String DIRECTORY_NOOK = "NOOK";
  
  // The directory under the Nook root that books may be saved to
  public static String DIRECTORY_BOOKS = "Books";

  // The directory under the Nook root that newspapers may be saved to
  public static String DIRECTORY_NEWSPAPERS = "Newspapers";

  // The directory under the Nook root that magazines may be saved to
  public static String DIRECTORY_MAGAZINES = "Magazines";

  // The directory under the Nook root that users can store general files
  public static String DIRECTORY_MYFILES = "My Files";

  public static String DIRECTORY_MYDOCUMENTS = "MyDocuments";
  
  public static String DIRECTORY_VIDEOS = "Videos";
  
  // The folder under the Nook root that carry materials downloaded from Cloud
  public static String DIRECTORY_CLOUD = "/cloud_assets/";
  
  // The folder under the DIRECTORY_CLOUD that carry all the essentials materials
  public static String DIRECTORY_ESSENTIALS = "/essentials/";

  public static String DIRECTORY_DEFERRED = "/deferredSignIn/";

  public static String DIRECTORY_DICTIONARY = DIRECTORY_CLOUD + "Dictionary/";
  
  public static String SIDELOAD_DIRECTORY_BOOKS = null;

  public static String SIDELOAD_DIRECTORY_MAGAZINES = null;

  public static String SIDELOAD_DIRECTORY_NEWSPAPERS = null;

  public static String SIDELOAD_DIRECTORY_MYFILES = null;
  
  public static String SIDELOAD_DIRECTORY_MYDOCUMENTS = null;
  
  public static String SIDELOAD_DIRECTORY_VIDEOS = null;

  public static String SIDELOAD_DIRECTORY_NOOK_ROOT = null;

  public static String[] SIDELOAD_NOOK_DIRECTORIES = null;
  
  public static String getNookDirectory() {
 	 // listFiles() returns null when the path is not a readable directory, so that case is handled
 	 // below along with an empty result.
 	 File externalStorage = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
      File[] files = externalStorage.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
              // Exact, case-sensitive match. A folder named "nook" is not accepted.
              return (filename.equals("Nook"));
          }
      });
      if (files==null) {
      	return DIRECTORY_NOOK;
      }
      if (files.length==0) {
      	return DIRECTORY_NOOK;
      }
      // The result is a name relative to external storage, not an absolute path.
      return "Nook";
 }
 
  /**
   * Must run before any SIDELOAD_* value is read. Example: with a "Nook" folder present,
   * SIDELOAD_DIRECTORY_BOOKS becomes "Nook/Books".
   */
  public static void initNookDirectoryNames() {
     
	SIDELOAD_DIRECTORY_NOOK_ROOT = getNookDirectory();

    SIDELOAD_DIRECTORY_BOOKS = SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_BOOKS;

    SIDELOAD_DIRECTORY_MAGAZINES = SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_MAGAZINES;

    SIDELOAD_DIRECTORY_NEWSPAPERS = SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_NEWSPAPERS;

    SIDELOAD_DIRECTORY_MYFILES = SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_MYFILES;
    
    SIDELOAD_DIRECTORY_MYDOCUMENTS= SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_MYDOCUMENTS;

    SIDELOAD_DIRECTORY_VIDEOS= SIDELOAD_DIRECTORY_NOOK_ROOT + "/" + DIRECTORY_VIDEOS;

    // Holds only the root, so the loop below logs a single entry.
    SIDELOAD_NOOK_DIRECTORIES = new String[]{SIDELOAD_DIRECTORY_NOOK_ROOT};
    
    if (D.D) {
      for (int i=0; i<SIDELOAD_NOOK_DIRECTORIES.length; ++i) {
        Log.d(TAG, "sNookDirectories[" + i + "] = " + SIDELOAD_NOOK_DIRECTORIES[i]);
      }
    }

  }

}
