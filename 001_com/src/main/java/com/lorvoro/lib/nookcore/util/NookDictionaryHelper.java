/*
 * Finds a book's dictionary database on disk and answers word, inflection and CSS queries against
 * it. getDictionaryPath prefers the per-EAN dictionary.db under the app's main files path.
 * Otherwise it falls back to getPre40DictionaryPath, which first moves an old external Databases
 * folder to a second external location and then searches that location. queryDatabase only opens
 * paths that isInDictionaryFolder accepts, keeps one read-only SQLiteDatabase open in a static
 * field across calls, and reopens it when a different file is asked for. closeDatabase releases
 * it, and both methods are synchronized on the class because they share that field.
 */
package com.lorvoro.lib.nookcore.util;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class NookDictionaryHelper {
    private static final String TAG = NookDictionaryHelper.class.getSimpleName();

    /**
     * The one cached open database, or null when nothing is open. Only the synchronized
     * queryDatabase and closeDatabase touch it.
     */
    private static SQLiteDatabase sDB = null;
    private static final UriMatcher sUriMatcher;

    public static boolean doesDBExist(String path) {
        return new File(path).exists();
    }
    static {
        // match returns -1 for any URI that fits none of the three paths, and that lands in the
        // default branch of queryDatabase.
        sUriMatcher = new UriMatcher(-1);
        // Codes 1, 2 and 3 select the words, inflections and CSS metadata queries in
        // queryDatabase.
        sUriMatcher.addURI("com.lorvoro.app.lib.providers.dictionary.lookup", "efigs_words/", 1);
        sUriMatcher.addURI("com.lorvoro.app.lib.providers.dictionary.lookup", "efigs_inflections/", 2);
        sUriMatcher.addURI("com.lorvoro.app.lib.providers.dictionary.lookup", "nook_metadata/", 3);
    }

    public static String getPre40DictionaryPath(final String ean) {
        String path1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                com.bn.os.Environment.getNookDirectory() + "/Databases/";
        String path2 = Environment.getExternalStorageDirectory().getAbsolutePath()+
                "/Android/data/bn.ereader/files/Databases";

        // Move the dictionary folder from the 1st file system location to the 2nd.
        File file1 = new File(path1);
        File file2 = new File(path2);
        // Moves the whole old folder, not single files, so after the first successful call only
        // path2 is searched.
        if (file1.exists()) {
            file1.renameTo(file2);
        }

        String path = "";

        if (file2.exists() && file2.isDirectory()) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("dictionary_" + ean);
                }
            };

            File[] files = file2.listFiles(filter);
            if (files != null) {
                // Each existing match overwrites path, so when several files start with
                // dictionary_ plus the EAN, the last one in listFiles order wins. With no match,
                // or when path2 is missing, the result stays the empty string.
                for (File file : files) {
                    if (file.exists()) {
                        path = file.getAbsolutePath();
                    }
                }
            }
        }

        return path;
    }

    public static String getDictionaryPath(String ean) {
        String dictionaryPath = NookApplication.getMainFilePath() +
                com.bn.os.Environment.DIRECTORY_DICTIONARY + ean + "/dictionary.db";
        File f = new File(dictionaryPath);
        // Example: for EAN 123 the first choice is main path + dictionary directory +
        // 123/dictionary.db. Only when that file is absent is the old external location searched,
        // and that search may yield an empty string.
        if (!f.exists()) {
            return getPre40DictionaryPath(ean);
        } else {
            return dictionaryPath;
        }
    }

    public static File getDictionaryFile(String ean) {
        return new File(getDictionaryPath(ean));
    }

    private static boolean isInDictionaryFolder(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        // The two allowed roots are the main dictionary directory (the parent of a dictionary.db
        // placed straight in it) and the external Databases folder that getPre40DictionaryPath
        // searches.
        File[] bases = new File[] {
                new File(NookApplication.getMainFilePath() +
                        com.bn.os.Environment.DIRECTORY_DICTIONARY + "dictionary.db").getParentFile(),
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Android/data/bn.ereader/files/Databases")
        };
        try {
            // Canonical paths resolve .. segments and symbolic links, so a path such as
            // root/../other is compared by where it really points.
            String target = new File(path).getCanonicalPath();
            for (File base : bases) {
                if (base == null) {
                    continue;
                }
                String basePath = base.getCanonicalPath();
                // The trailing separator keeps a sibling such as .../Databases2/x.db from passing
                // as being inside .../Databases.
                if (!basePath.endsWith(File.separator)) {
                    basePath += File.separator;
                }
                if (target.startsWith(basePath)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller refuses it.
            Log.w(TAG, "Unable to resolve " + path, e);
        }
        return false;
    }

    public static synchronized Cursor queryDatabase(Uri uri, final String searchTerm) {
    	
        // get the dictionary path
        String strDatabase = uri.getQueryParameter("dbName");
        // The file to open comes from the dbName query parameter. A missing, empty or outside path
        // returns null before anything is opened.
        if (!isInDictionaryFolder(strDatabase)) {
            Log.w(TAG, "Not a dictionary database: " + strDatabase);
            return null;
        }

        // if a different DB than what is currently opened then close it and reset the sDB instance var to null
        if(sDB != null && !sDB.getPath().equals(strDatabase)){
        	Log.d(TAG, "Close current SQLiteDatabase due to database request is changed...");
        	sDB.close();
        	sDB = null;
        }
        
        if (sDB == null) {
        	Log.d(TAG, "Opening: " + strDatabase);
            try {
                // Opened read-only. If the open fails, the method returns null and leaves sDB
                // null, so the next call tries again.
                sDB = SQLiteDatabase.openDatabase(strDatabase, null, SQLiteDatabase.OPEN_READONLY);
            } catch(SQLiteException e) {
                Log.w(TAG, "Unable to open " + strDatabase, e);
                return null;
            }
        }

        Cursor c;
        switch (sUriMatcher.match(uri)) {
            case 1:
                String[] terms_arguments = new String[] {searchTerm};

                c = sDB.rawQuery("select tblWords._id, tblWords.term, tblWords.description from tblWords" +
                        " where tblWords.term = ?", terms_arguments);
                break;
            case 2:
                // check if there is an inflection table
                String querystr = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = \"";
                querystr += "tblInflections";
                querystr += "\"";
                c = sDB.rawQuery(querystr, null);
                // When tblInflections is absent, the empty result of this sqlite_master check is
                // returned as it is, so callers get a cursor with no rows rather than null.
                if(c != null && c.getCount() > 0){
                    c.close();

                    querystr = "SELECT tblInflections._id, tblInflections.term, tblInflections.description" +
                            " FROM tblInflections" +
                            " WHERE tblInflections.term=?";
                    c = sDB.rawQuery(querystr, new String[]{searchTerm});
                }else {
                    // there's no inflections table
                    Log.d(TAG, "Inflections table not found for " + strDatabase);
                }
                break;
            case 3:
                // get the CSS string to manipulate the UI a little
                c = sDB.rawQuery("select value" +
                        " from nook_metadata where nook_metadata.name=\"css\" ", null);
                break;
            default:
                // An unmatched URI throws only after the database has already been opened and
                // cached.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // return the final cursor
        return c;
    }

    public static synchronized void closeDatabase() {
        Log.d(TAG,"closeDatabase: sDB = "+sDB);
        // After this, the next queryDatabase call opens its database afresh.
        if ((sDB != null)) {
            if (sDB.isOpen()) {
                sDB.close();
            }
            sDB = null;
        }
    }
}
