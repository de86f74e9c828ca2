/*
 * Serves the files under a static root directory through a ContentProvider registered under the
 * external storage authority, so code that walks a granted document tree reads real files from the
 * test's disk. grant sets that shared root, installs the provider with Robolectric, makes the
 * package manager report a documents provider, and returns a tree URI. grant must run before any
 * query, open or call, because each of those resolves its document ID against root. Document IDs
 * are paths relative to root, so a child's ID is its parent's ID, a slash and the file name, and
 * query either lists a folder's children or describes one document, with add filling each
 * requested column.
 */
package com.lorvoro.scanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's shared storage as the system's documents provider shows it to an app that the user
 * granted a folder: documents are the files under a folder of the test, by their relative paths;
 * it answers the queries and opens that DocumentFile makes of a granted tree.
 */
public class FolderDocumentsProvider extends ContentProvider {
    /**
     * Tree URIs built by grant and the resolve info registered there both use this authority, so
     * URIs the provider hands out route back to it.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static because Robolectric creates the provider instance itself; every instance reads the
     * same root, and each grant replaces it.
     */
    private static File root;

    /** Serves the folder and returns the tree address of one of its folders, as the folder picker gives it. */
    public static Uri grant(File storage, String folder) {
        // Set before the provider is installed, so it is in place before any query reaches the
        // instance.
        root = storage;
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        // a documents provider, as DocumentsContract.isDocumentUri asks the package manager
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = AUTHORITY;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        // For folder "NOOK" this yields a tree URI whose tree document ID is "NOOK", which every
        // later lookup resolves to root/NOOK.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // On a children URI this is the parent folder's ID; on a document URI it is the document's
        // own ID.
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        // Child listings from DocumentsContract end in a "children" segment; any other URI is
        // treated as a request for one document's row.
        if ("children".equals(uri.getLastPathSegment())) {
            // listFiles returns null when the path is not a readable directory, which the loop
            // turns into an empty cursor instead of a failure.
            File[] children = new File(root, documentId).listFiles();
            for (File child : children != null ? children : new File[0]) {
                // Parent "NOOK" and child "Book.epub" give the ID "NOOK/Book.epub", which add then
                // resolves under root.
                add(c, projection, documentId + "/" + child.getName());
            }
        } else {
            add(c, projection, documentId);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only whatever mode is asked; a missing file raises
        // FileNotFoundException from ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void add(MatrixCursor c, String[] projection, String documentId) {
        File file = new File(root, documentId);
        // The extension comes from the file name, for example "epub" from "Book.epub"; the map
        // returns null for an extension it does not know.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        MatrixCursor.RowBuilder row = c.newRow();
        // One value per projection column in the same order, so the row lines up with the cursor's
        // columns; unknown columns get null.
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID:
                    row.add(documentId);
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row.add(file.getName());
                    break;
                case Document.COLUMN_MIME_TYPE:
                    // Folders report MIME_TYPE_DIR so tree walkers descend into them; files of
                    // unknown type fall back to a generic binary type.
                    row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream");
                    break;
                case Document.COLUMN_SIZE:
                    row.add(file.length());
                    break;
                case Document.COLUMN_LAST_MODIFIED:
                    row.add(file.lastModified());
                    break;
                default:
                    row.add(null);
            }
        }
    }

    /** Deletes the document, as DocumentsContract.deleteDocument asks the provider to. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract.deleteDocument sends this method name with the document URI under
        // "uri" in the extras; the result of File.delete is not reported back.
        if ("android:deleteDocument".equals(method)) {
            new File(root, DocumentsContract.getDocumentId((Uri) extras.getParcelable("uri"))).delete();
        }
        return null;
    }

    /**
     * Only query, openFile and call serve documents; the remaining abstract methods answer null or
     * zero.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
