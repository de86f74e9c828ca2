/*
 * Handles downloaded content archives: it writes a license entry into an ePub ZIP, unzips content
 * including nested folio archives, checks for a news map entry, pulls an APK out of an archive,
 * and installs a license into the reader engine. Unzipping runs unzipContent into extractZip,
 * which calls checkEntryInside and mkdirs for each entry and deletes the archive it read.
 * Licensing runs setRMSDKLicense, which wraps the engine calls in doInitPlatform and
 * cleanupRmsdkPlatform and falls back to resetHashLicense when setLicense reports failure. The
 * methods keep no state between calls and work only on their arguments and the files those name.
 */
package com.bn.nook.downloads.admin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utility {
    private static final String TAG = "Utility";

    /**
     *
     * @param existingZip
     * @param licenseBytes
     * @param ean used to name the temporary modified ZIP
     * @return the path of new (temporary) modified ZIP
     *
     * This function is used to append "META-INF/rights.xml" into given ZIP file.
     * The existing ZIP is deleted afterwards.
     */
    public static String appendLicenseToZip(String existingZip, byte[] licenseBytes, String ean) throws IOException {
        Log.d(TAG, "appendLicenseToZip: existingZip: '" + existingZip + "'");
        Log.d(TAG, "appendLicenseToZip: licenseBytes.length = " + licenseBytes.length);
        String retVal = null;

        // The temp ZIP goes in the same directory as the source, e.g. "/data/x.epub" with ean
        // "9780" gives "/data/9780_<uuid>"; with no slash, lastIndexOf gives -1, the prefix is
        // empty and the name is relative.
        int indexLastSlash = existingZip.lastIndexOf("/");
        // modifiedZip = <directory of existingZip> + ean + '_' + UUID
        String modifiedZip = existingZip.substring(0, indexLastSlash+1);
        modifiedZip = modifiedZip + ean + "_";
        // The random UUID keeps repeated calls for the same EAN from writing to the same temp
        // file.
        UUID tempUUID = UUID.randomUUID();
        modifiedZip = modifiedZip + tempUUID.toString();
        Log.d(TAG, "appendLicenseToZip: Temporary path: '" + modifiedZip + "'");

        ZipFile zipFile = null;
        ZipOutputStream zos = null;
        try {
            zipFile = new ZipFile(existingZip);
            zos = new ZipOutputStream(new FileOutputStream(modifiedZip));

            ZipEntry entry = null;
            ZipEntry newEntry = null;
            // One 4 MB buffer (1024 × 4096 bytes) is reused both to read an existing rights.xml
            // and to copy every entry's data.
            byte[] bytes = new byte[1024 * 4096];
            boolean bFound = false;
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                entry = (ZipEntry) entries.nextElement();
                // Only an entry named exactly "META-INF/rights.xml" is checked; its whole text,
                // decoded as UTF-8, is compared with the new license.
                if(entry.getName().equals("META-INF/rights.xml")) {
                    // compare
                    InputStream xml_input_stream = zipFile.getInputStream(entry);

                    StringBuffer sb = new StringBuffer();
                    int len = 0;
                    while ((len = xml_input_stream.read(bytes)) != -1) {
                        final String s = new String(bytes, 0, len, Charset.forName("UTF-8"));
                        sb.append(s);
                    }

                    String oldLicenseText = sb.toString();
                    String licenseText = new String(licenseBytes, Charset.forName("UTF-8"));

                    Log.w(TAG, "appendLicenseToZip: META-INF/rights.xml exists in downloaded ePub book!");
                    // On a mismatch the old entry is skipped and bFound stays false, so the new
                    // license is appended after the loop; on a match the old entry is copied as is
                    // and no second rights.xml is written.
                    if (!licenseText.equals(oldLicenseText)) {
                        Log.w(TAG, "appendLicenseToZip: Ignore exists license in downloaded ePub...");
                        // drop the old license, the new one is appended below
                        continue;
                    } else {
                        Log.i(TAG, "appendLicenseToZip: Downloaded ePub contains proper license already...");
                        bFound = true;
                    }
                }

                // The output entry copies the source entry's name and metadata, so the rebuilt ZIP
                // keeps each entry's attributes.
                newEntry = new ZipEntry(entry);
                zos.putNextEntry(newEntry);

                // Directory entries carry no data, so only the header is written for them.
                if (!entry.isDirectory()) {
                    InputStream is = zipFile.getInputStream(entry);
                    copy(is, zos, bytes);
                }
                zos.flush();
                zos.closeEntry();
            }

            // Written last, so the license entry follows all copied entries in the new ZIP.
            if (!bFound) {
                newEntry = new ZipEntry("META-INF/rights.xml");
                Log.d(TAG, "append: " + newEntry.getName());
                zos.putNextEntry(newEntry);
                zos.write(licenseBytes);
                zos.closeEntry();
            }

            retVal = modifiedZip;
        } finally {
            // This runs even when the copy throws: the source ZIP is closed before it is deleted,
            // so the original file is removed in both cases.
            File oldFile = new File(existingZip);
            if (zipFile != null) {
                zipFile.close();
            }
            if (oldFile.exists()) {
                oldFile.delete();
            }

            // Closing the output stream writes the ZIP central directory, so the temp file is
            // complete only after this step.
            if (zos != null) {
                zos.flush();
                zos.close();
            }
        }

        // A path is returned only when the copy finished; any failure reaches the caller as an
        // IOException.
        return retVal;
    }

   /**
    * Copies with the caller's buffer, then closes the input; an error on close is only logged so
    * it cannot abort the ZIP being built.
    */
   static private void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        IOUtils.copy(in, out, buf);
        try {
            in.close();
        } catch (IOException ex) {
            Log.d(TAG, ex.toString(), ex.fillInStackTrace());
        }

    }

    public static String unzipContent(String contentPath, String destPath, String cid) {
        String unZippedPath = null;
        // extractZip returns either destPath unchanged or null, so an empty result means the
        // extraction failed.
        unZippedPath = Utility.extractZip(contentPath, destPath);
        destPath = unZippedPath;
        Log.d(TAG, "First Unzip finished, returned path: " + destPath);
        if (TextUtils.isEmpty(unZippedPath)) {
            return null;
        }

        // If the unzipped content is a single folder, use that folder as the content root
        File destination = new File(destPath);
        // If the archive held a single top-level folder, e.g. only "book/...", the content root
        // becomes destPath/book and that path is returned.
        File[] list = destination.listFiles();
        if (list != null && list.length == 1 && list[0].isDirectory()) {
            destination = list[0];
            unZippedPath = list[0].getAbsolutePath();
        }

        boolean foundFolio = false;

        // Check if the content has Folio.xml or folio, if so then try to unzip all the folios inside
        // Applicable for AMV titles only, it has two levels folio, so unzip a 2nd time to get the real content.
        File folio = new File(destination, "Folio.xml");
        // "Folio.xml" is checked first, then "folio.xml"; either one marks the content as
        // folio-based.
        if (folio.exists())
        {
            foundFolio = true;
        }
        else
        {
            folio = new File(destination, "folio.xml");
            if (folio.exists())
            {
                foundFolio = true;
            }
        }

        if(foundFolio)
        {
            Log.d(TAG, "We found Folio.xml - means this is AMV, now lets check if it requires further unzip or not...");

            // Only direct children of the content root are listed, so folio archives in subfolders
            // are not unpacked.
            File[] children = destination.listFiles(new FolioFilter());

            if (null != children)
            {
                Log.d(TAG, "Did we find any nested .folio ? Length = " + children.length);
                for (File folioFile : children)
                {
                    String filePath = folioFile.getAbsolutePath();
                    Log.d(TAG, "Found this folio file : " + filePath);
                    // The extension is cut to name the target folder, e.g. "/x/issue.folio"
                    // unpacks into "/x/issue", and extractZip then deletes the .folio file.
                    int index = filePath.lastIndexOf(".");
                    if (index != -1) {
                        String newFilePath = filePath.substring(0, index);

                        // The nested result is only logged, so a failed nested unzip does not
                        // change what this method returns.
                        String nestedUnzippedPath = Utility.extractZip(filePath, newFilePath);
                        Log.d(TAG, "Nested Folio unziped path : " + nestedUnzippedPath);
                    }
                }
            }

        }



        return unZippedPath;
    }

    private static class FolioFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String filename)
        {
            // Only the ".folio" and ".Folio" spellings are accepted; ".FOLIO" would not match.
            return (filename.endsWith(".folio")|| filename.endsWith(".Folio"));
        }
    }

    /**
     * Create the extract folder, then unzip the file into it. The zip file is deleted afterwards.
     *
     * @return path of unzipped folder.
     */
    private static String extractZip(String fileWithKey, String extractPath) {

        // A null or empty argument returns null before any folder is created or any file is
        // deleted.
        if (TextUtils.isEmpty(fileWithKey) || TextUtils.isEmpty(extractPath)) {
            return null; // file or directory will be not created if this function return null
        }

        // permissions 0775
        boolean mkDir = mkdirs(extractPath, 0775);

        if (!mkDir) {
            Log.d(TAG, "Could not create directory");
        }

        ZipInputStream zipInput = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferOutputStream = null;
        try {
            BufferedInputStream buffered = new BufferedInputStream(new FileInputStream(fileWithKey));
            zipInput = new ZipInputStream(buffered);
            ZipEntry entry = null;
            byte[] buf = new byte[8192];

            while ((entry = zipInput.getNextEntry()) != null) {

                String entryName = entry.getName();
                // Throws IOException for an entry that resolves outside extractPath; the catch
                // below then returns null, and files written for earlier entries stay on disk.
                checkEntryInside(extractPath, entryName);

                // Directory entries only create their folder and write nothing.
                if (entry.isDirectory()) {
                    Log.d(TAG, entryName + " -- is a dir");
                    mkdirs(extractPath + "/" + entryName, 0775);
                    continue;
                } else {
                    // The parent folders of a file entry are created first, because a ZIP may list
                    // a file without listing its directory.
                    int lastSlashPos = entryName.lastIndexOf("/");
                    if (lastSlashPos != -1) {
                        mkDir = mkdirs(extractPath + "/" + entryName.substring(0, lastSlashPos), 0775);
                        if (!mkDir) {
                            Log.d(TAG, "MKDIRS failed, may be directory already exists");
                        }
                    }
                }

                // An existing file at this path is overwritten.
                fileOutputStream = new FileOutputStream(extractPath + "/" + entry.getName());
                bufferOutputStream = new BufferedOutputStream(fileOutputStream, buf.length);

                IOUtils.copy(zipInput, bufferOutputStream, buf);

                bufferOutputStream.flush();

                // Block until data from this write is physically stored on the underlying storage device.
                FileDescriptor fd = fileOutputStream.getFD();
                fd.sync();

                bufferOutputStream.close();
                zipInput.closeEntry();
            }
        } catch (FileNotFoundException fe) {
            Log.d(TAG, "extractZip", fe);
            // Returning here still runs the finally block, so the archive is deleted even when
            // extraction failed.
            return null;
        } catch (IOException ex) {
            Log.d(TAG, "extractZip", ex);
            return null;
        } finally {
            try {
                if (zipInput != null) {
                    zipInput.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                // The archive is removed in every path through this method, success or failure.
                IOUtils.delete(new File(fileWithKey));
            } catch (IOException ex) {
                Log.d(TAG, "extractZip: " + ex);
            }

        }
        return extractPath;
    }

    /**
     * Canonical paths resolve ".." and links, so "/d/out" with entry "../x" becomes "/d/x" and is
     * rejected. The trailing separator keeps "/d/outside" from passing as if it were inside
     * "/d/out".
     */
    private static void checkEntryInside(String extractPath, String entryName) throws IOException {
        File base = new File(extractPath).getCanonicalFile();
        File target = new File(extractPath + "/" + entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry outside of extract folder: " + entryName);
        }
    }

    /**
     * The permissions argument is ignored; the folder gets the platform's default mode.
     */
    private static boolean mkdir(String path, int permissions) {
        // Java APIs dont allow us to change the file creation permissions,
        // so just keep it simple
        File f = new File(path);
        return f.mkdir();
    }

    /**
     * Returns false when the path already exists. Otherwise it tries a plain mkdir; if that fails
     * it builds the parent recursively and retries. For example, with /a present, "/a/b/c" fails,
     * creates "/a/b", then creates "c".
     */
    private static boolean mkdirs(String path, int permissions) {
        // Java APIs dont allow us to change the file creation permissions,
        // so just keep it simple
        File f = new File(path);
        if (f.exists()) return false;

        if (mkdir(path, permissions)) {
            return true;
        }

        String parent = f.getParent();
        if (parent == null) {
            return false;
        }

        // An existing parent also returns false here, so the method gives up whenever the first
        // mkdir failed with the parent already present.
        boolean result = mkdirs(parent, permissions);
        if (result == false) {
            return false;
        }

        return mkdir(path, permissions);
    }

    /**
     * Checks whether the zip contains newsmap.xml under OPS or OEBPS
     */
    public static boolean isEntryFound(String contentPath) throws IOException {
        boolean bFound = false;
        // The ZipFile is opened before the try, so a file that is not a ZIP throws straight to the
        // caller with nothing to close.
        ZipFile zipFile = new ZipFile(contentPath);
        try {
            // Four exact names are tried in order, OPS and OEBPS each with and without a leading
            // slash; the first hit ends the search.
            ZipEntry e = zipFile.getEntry("OPS/newsmap.xml");
            if (e == null) {
                e = zipFile.getEntry("OEBPS/newsmap.xml");
                if (e == null){
                    e = zipFile.getEntry("/OEBPS/newsmap.xml");
                    if (e == null){
                        e = zipFile.getEntry("/OPS/newsmap.xml");
                        if (e == null){
                            Log.d(TAG, "Entry OPS/newsmap.xml or OEBPS/newsmap.xml was not found");
                            bFound = false;
                        } else bFound = true;
                    } else bFound = true;
                } else bFound = true;
            } else bFound = true;
            if (bFound)
                Log.d(TAG, "Entry OPS/newsmap.xml or OEBPS/newsmap.xml was found..");
        } finally {
            zipFile.close();
        }
        return bFound;
    }

    // Broadcasts a media mounted intent for the given path.
    public static void sendMountIntent(Context context, String path) {
        Intent mountIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        // A null or empty path sends the intent with no data URI.
        if (!TextUtils.isEmpty(path))
            mountIntent.setData(Uri.parse("file://" + path));
        AndroidUtils.sendBroadcastForO(context, mountIntent);
    }

    public static PackageParser.Package getPackageInfo(String archivePath) {
        PackageParser packageParser = new PackageParser();
        File sourceFile = new File(archivePath);
        // The parser needs display metrics, so the defaults are supplied; flags 0 asks for no
        // extra parsing options.
        final DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        packageParser.setDisplayMetrics(metrics);
        try {
            // A parse failure is logged and returns null instead of throwing.
            return packageParser.parsePackage(sourceFile, 0);
        } catch (PackageParser.PackageParserException e) {
            Log.d(TAG, "getPackageInfo: " + e);
            return null;
        }
    }

    public static String getApk(Context context, String contentPath) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(contentPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only the first entry ending in ".apk" is extracted; any later APK entries are
                // ignored.
                if (entry.getName().endsWith(".apk")) {
                    return getApk(context, zip, entry);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "getApk", ex);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ex) {
                    Log.d(TAG, "getApk", ex);
                }
            }
        }

        return null;
    }

    private static String getApk(Context context, ZipFile zip, ZipEntry entry) throws FileNotFoundException, IOException {
        Random random = new Random();
        // The temp APK gets a random hex name in the app's private files folder, e.g.
        // "1a2b3c4d.apk"; a leftover file with that name is deleted first.
        File tempFile = context.getFileStreamPath(Long.toHexString(random.nextLong()) + ".apk");
        if (tempFile.exists()) {
            Log.d(TAG, "getApk: Temp file " + tempFile + " already exists!");
            tempFile.delete();
        }
        // From Android N, MODE_WORLD_READABLE throws SecurityException, so private mode is used
        // there and world-readable mode only on older releases.
        int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;
        // openFileOutput creates the file with the chosen mode and is closed at once; the data is
        // then written through a second stream, which keeps that file.
        FileOutputStream fos = context.openFileOutput(tempFile.getName(), mode);
        InputStream in = zip.getInputStream(entry);
        fos.close();

        try {
            OutputStream out = new FileOutputStream(tempFile);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
            // Returns the temp APK path; a copy failure is logged and gives null, while errors
            // before the copy propagate to the caller.
            return tempFile.getPath();
        } catch (IOException ex) {
            Log.d(TAG, "getApk", ex);
        }

        return null;
    }

    public static int setRMSDKLicense(Context context, String fileFullPath, String mimeType, String licenseText, Vector<String> ccHashes) {
        int result = 0;
        // The platform is set up before any license call and cleaned up only after both the first
        // attempt and the hash fallback are done.
        NookApplication.getReaderEngine().doInitPlatform();

        Log.d(TAG, "setRMSDKLicense: path: '" + fileFullPath + "', mimeType = " + mimeType);
        result = NookApplication.getReaderEngine().setLicense("file://" + fileFullPath, mimeType, licenseText);
        Log.d(TAG, "setRMSDKLicense: return value after setLicense(): " + result);
        if (result < 0) {
            Log.w(TAG, "setRMSDKLicense: setLicense() failed! ret = " + result + ", setHash() and try again later...");
            // if license installs failed, it means it need to setHash() again.
            result = resetHashLicense(context, "file://" + fileFullPath, mimeType, licenseText, ccHashes);
        }

        NookApplication.getReaderEngine().cleanupRmsdkPlatform();
        return result;
    }

    private static int resetHashLicense(Context context, String url, String mimeType, String licenseText, Vector<String> ccHashes) {
        // This value is returned unchanged when the hash list is null or empty.
        int result = -1102;
        // Try each crypto container hash
        if (ccHashes != null && ccHashes.size() != 0) {
            Iterator<String> it_hashList = ccHashes.iterator();
            // Every hash is tried and the loop never breaks, so later hashes still run after an
            // earlier success and the result returned comes from the last hash tried.
            while (it_hashList.hasNext()) {
                String ccHash = it_hashList.next();

                result = NookApplication.getReaderEngine().setHash(ccHash);
                Log.d(TAG, "resetHashLicense: Return value after setHash(): " + result);

                // setLicense is retried only after setHash returns 0; otherwise the setHash error
                // becomes the current result.
                if (result == 0) {
                    result = NookApplication.getReaderEngine().setLicense(url, mimeType, licenseText);
                    Log.d(TAG, "resetHashLicense: Return value after setLicense(). " + result);

                    if (result < 0) {
                        Log.w(TAG, "resetHashLicense: setLicense() failed! err = " + result);
                    }
                } else {
                    Log.w(TAG, "resetHashLicense: setHash() failed! err = " + result);
                }
            }
        } else {
            Log.w(TAG, "resetHashLicense: CC hash not found!");
        }

        return result;
    }

    /**
     * Converts from a byte array to a hex string.
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte gives two lowercase digits, and negative bytes print unsigned, so {0x0A, -1}
        // gives "0aff"; an empty array gives "".
        Formatter formatter = new Formatter();
        for (byte b : bytes)
            formatter.format("%02x", b);

        return formatter.toString();
    }
}
