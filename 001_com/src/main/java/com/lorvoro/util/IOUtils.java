package com.lorvoro.util;

import android.content.Context;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Static file, stream and zip helpers. Most methods log or print failures instead of throwing; the
 * exceptions to that are noted per method.
 */
public final class IOUtils {
    final private static String TAG = "FileUtils";
    
    /**
     * Copies with a 4 KB scratch buffer. Neither stream is closed; the caller keeps ownership of
     * both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4 * 1024];
        copy(in, out, buffer);
    }

    /**
     * Reads until end of stream (-1). The buffer length sets the chunk size, and an empty buffer
     * would make read return 0 forever.
     */
    public static void copy(InputStream in, OutputStream out,
                            byte[] buffer) throws IOException {
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            // Each chunk is pushed through right away, so a buffered output stream never holds
            // more than one chunk.
            out.flush();
        }
    }

    /**
     * If deletion fails now, removal is deferred until the VM exits. A null file is ignored.
     */
    public static void delete(File file) {
        if((file != null) && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * A failing close is printed and swallowed, so this is usable inside finally blocks.
     */
    public static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as close(Closeable): null is ignored and errors are printed, not thrown.
     */
    public static void close(ZipFile zf) {
        if (null != zf) {
            try {
                zf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Helper method to get a file extension.
     * 
     * @param filePath
     * @return The file extension, without the ".". If no extension found, it returns null.
     */
    public static String getFileExtension(String filePath) {
        String extension = null;

        if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }

        int pos = filePath.lastIndexOf(".");

        // pos > 0 rejects names starting with a dot, and the length check rejects a trailing dot.
        // "a/b.tar.gz" gives "gz", while ".profile" and "name." give null.
        if (pos > 0 && pos + 1 < filePath.length()) {
            extension = filePath.substring(pos + 1);
        }

        return extension;
    }
    
    /**
     * Helper method to get a file name.
     * 
     * @param filePath
     * @return The last path segment. If null is given for filePath, an exception is thrown. 
     * If the string contains no slash, the path is returned intact.
     * If the string is just "/", null is returned. If the string ends with a slash, the segment
     * before that trailing slash is returned; otherwise everything after the final slash is returned.
     */
    public static String getFileName(String filePath) {
        String fileName = null;
        
        if (filePath == null) throw new IllegalArgumentException("File path is null");

        int posLastSlash = filePath.lastIndexOf("/");
        if (posLastSlash < 0) {
            // No slash, so the path is the name.
            fileName = filePath;
        } else {
            int filePathLen = filePath.length();
            
            // The path is only a slash.
            if (filePathLen == 1) {
                fileName = null;
            } else {
                // Index of the last character, used to tell a trailing slash from a name after the
                // slash.
                int posSecondLast = filePathLen - 1;
                if (posLastSlash < posSecondLast) {
                    // The file name is the substring following the last slash.
                    fileName = filePath.substring(posLastSlash + 1);
                } else {
                    // Trailing slash: take the segment before it.
                    int posOnly = filePathLen - 2;
                    // Search for the previous slash from just before the trailing one. "a/b/"
                    // gives "b", and "b/" has no earlier slash so it also gives "b".
                    int posEndPreviousSlash = filePath.lastIndexOf("/", posOnly);
                    if (posEndPreviousSlash >= 0) {
                        fileName = filePath.substring(posEndPreviousSlash + 1, posSecondLast);
                    } else {
                        fileName = filePath.substring(0, posSecondLast);
                    }
                }
            }
        }
        
        return fileName;
    }
    
    /**
     * Get the version in the filename.
     * 
     * @param filePath Filename such as groupname.version.zip
     * @return Version string. Everything between the first . and the last .
     * If we can't parse the version from the string, null is returned. An empty string may be returned.
     */
    public static String getFileVersion(String filePath) {
        String version = null;

        if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }

        int posFirstDot = filePath.indexOf(".");
        if (posFirstDot < 0 || posFirstDot + 1 > filePath.length()) {
            return null;
        }
        
        try {
            // Everything between the first and last dot, so "group.12.zip" gives "12" and "g.zip"
            // gives "". With no dot at all the method returns null before this.
            int posSecondDot = filePath.lastIndexOf(".");
            version = filePath.substring(posFirstDot + 1, posSecondDot);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing file version: " + e);
        }
        return version;
    }
    
    /**
     * Return the size of the content of a directory.
     * @param directory the directory.
     * @return The number of bytes in the directory or zero if the directory does not exist.
     */
    public static long sizeOfDirectory(File directory) {
        // A missing directory counts as 0 bytes, but an existing plain file is rejected.
        if (!directory.exists()) {
            Log.d(TAG, directory + " does not exist");
            return 0;
        }
    
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }
    
        long size = 0;
    
        File[] files = directory.listFiles();
        if (files == null) {  // can return null if the pathname is invalid or not a directory
            return 0;
        }
        for (File file : files) {
            // sizeOf recurses back into sizeOfDirectory for subdirectories, so the whole tree is
            // summed.
            size += sizeOf(file);
        }
        
        return size;
    }

    /**
     * Accepts files and directories alike. A missing path counts as 0.
     */
    public static long sizeOf(File file) {
        if (!file.exists()) {
            Log.d(TAG, file + " does not exist");
            return 0;
        }

        if (file.isDirectory()) {
            return sizeOfDirectory(file);
        } else {
            return file.length();
        }
    }

    public static boolean doesFileExist(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        File f = new File(filepath);
        return f.exists();
    }

    public static boolean deleteFile(final String filepath) {
    
        // A blank or missing path counts as success: there is nothing left to delete.
        if (TextUtils.isEmpty(filepath)) {
            return true;
        }
    
        File file = new File(filepath);
        if (!file.exists()) {
            return true;
        }
        
        return deleteFile(file);
    }
    
    public static boolean deleteFile(File file) {
    
        if (null == file) {
            return false;
        }
        
        // dir is deleted after its files
        if (file.isDirectory()) {
            final File[] content = file.listFiles();
            for (File f : content) {
                deleteFile(f);
            }
        }

        // Only this file's own result is returned. If a child could not be removed, the directory
        // stays non-empty, so this returns false too.
        return file.delete();
    }
    
    /**
     * Recursively delete contents of a directory including the
     * directory
     * 
     * @param dir directory to be deleted, must be non-null File reference
     */
    public static void deleteDirectory(File dir) {
        deleteDirectory(dir, true);
    }

    /**
     * Recursively delete contents of a directory
     * 
     * @param dir directory to be deleted, must be non-null File reference
     * @param deleteItself whether to include the named
     *            directory or not (true == include)
     */
    public static void deleteDirectory(File dir, boolean deleteItself) {

        // For a plain file no children are visited, but deleteItself still removes the file.
        if (dir.isDirectory()) {

            for (String child : dir.list()) {

                File f = new File(dir, child);

                if (f.isDirectory()) {
                    deleteDirectory(f);
                }

                // Subdirectories were already removed by the recursive call, so this only matters
                // for plain files. Its result is ignored.
                f.delete();
            }
        }

        if (deleteItself) {
            dir.delete();
        }
    }
    
    /**
     * Reads a file and returns the contents of each line of the file as a list.
     * @throws IOException      If the file cannot be opened or read.
     */
    
    public static List<String> readLines(String filepath) throws IOException {
        LineNumberReader lnr = null;
        try {
            lnr = new LineNumberReader(new FileReader(filepath));
            List<String> lines = new ArrayList<String>();
            String line;
            // Line terminators are stripped. An empty file yields an empty list, not null.
            while ((line = lnr.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } finally {
            if (lnr != null) lnr.close();
        }
    }
    
    /**
     * Reads the first line of the file.
     * @return                  The first line, or null if the file is empty.
     * @throws IOException      If the file cannot be opened or read.
     */
    
    public static String readLine(String filepath) throws IOException {
        LineNumberReader lnr = null;
        try {
            lnr = new LineNumberReader(new FileReader(filepath));
            // Only the first line is read. The reader is closed in finally even when reading
            // throws.
            return lnr.readLine();
        } finally {
            if (null != lnr) lnr.close();
        }
    }
    
    /**
     * Writes out a list of strings into an ebib list file. An existing file is deleted first.
     * @param filepath  full path of file to write.
     * @param append    passed to the FileWriter as its append flag.
     * @param lines     list of strings you want to write (this util adds the newlines)
     * @throws IOException
     */
    public static void writeToEbibList(String filepath, boolean append, List<String> lines) throws IOException {
        PrintWriter pw = null;
        try {
            // Because any existing file is removed first, the append flag never extends earlier
            // content.
            if (new File(filepath).exists()) {
                deleteFile(filepath);
            }
            
            pw = new PrintWriter(new FileWriter(filepath, append));
            
            // Make the file readable and writable by everyone.
            try {
                // Runs after FileWriter has created the file, so the path exists for chmod. The
                // process is not waited on and its exit status is not checked.
                Runtime.getRuntime().exec(new String[] {"chmod", "666", filepath});
            } catch (Exception e) {
                Log.e("FILEUTILS", "error executing");
            }
            
            for (String line : lines) {
                pw.println(line);
            }
        } finally {
            if (null != pw) pw.close();
        }
    }
    
    /**
     * Creates only the last path segment. It returns false when the parent is missing or the path
     * already exists.
     */
    public static boolean mkdir(String location, int mode) {
        return new File(location).mkdir();
    }
    
    /**
     * Returns false when the path already exists, so false does not always mean creation failed.
     */
    public static boolean mkdirs(String location, int mode) {
        File file = new File(location);
        
        if (file.exists()) {
            return false; 
        } else if (mkdir(location, mode)) {
            return true;
        } else {
            String parent = file.getParent();
            if (null == parent) {  // just check, if the filename is blank
                return false;
            }
            
            // Builds the missing parents first, then retries the leaf that failed above.
            return mkdirs(parent, mode) && mkdir(location, mode);
        }
    }
    
    /** 
     * Extracts a ZIP file
     * 
     * @param zipFilePath Path to the .zip file to be extracted. If requiredFile is null, the .zip file is
     * deleted afterwards.
     * @param requiredFile Name of the file to be extracted from the package. Set to null to extract all entries
     * with their original names
     * @param targetDirectory Target directory path for the extracted file
     * @return The target directory on success. Null if an argument is empty or extraction failed.
     */
    public static String extractZip(String zipFilePath, String requiredFile, String targetDirectory) {
        ZipInputStream zis = null;
        BufferedInputStream bis = null;
        BufferedOutputStream dest = null;

        if (TextUtils.isEmpty(zipFilePath) || TextUtils.isEmpty(targetDirectory)) {
            return null;
        }

        int BUFFER = 8192;
        byte data[] = new byte[BUFFER];

        // mkdirs also returns false for an existing directory, so this message can appear
        // harmlessly. Extraction continues either way.
        if (!IOUtils.mkdirs(targetDirectory, 509)) {
            Log.e(TAG, "Could not create directory");
        }

        try {
            bis = new BufferedInputStream(new FileInputStream(zipFilePath));
            zis = new ZipInputStream(bis);
            ZipEntry entry;
            // extracting zip file
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Matching is by suffix, so "b.txt" also matches "dir/sub.b.txt". Every matching
                // entry is extracted.
                if (requiredFile == null || name.endsWith(requiredFile)) {
                    Log.e(TAG, "extract " + name + " to " + targetDirectory);
                    if (requiredFile == null) {
                        // The path-escape check applies only when extracting everything. A
                        // canonical-path IOException lands in the catch below and the method
                        // returns null.
                        if (!isInsideDirectory(targetDirectory, targetDirectory + "/" + name)) {
                            Log.e(TAG, "skipping entry outside target directory: " + name);
                            continue;
                        }
                        if (entry.isDirectory()) {
                            if (IOUtils.mkdirs(targetDirectory + "/" + name, 509)) {
                                Log.d(TAG, name + " -- is a dir");
                            }
                            continue;
                        }
                        int pos = name.lastIndexOf("/");
                        if (pos != -1) {
                            // Creates parent folders for files whose directory entries are absent
                            // or come later in the archive.
                            mkdirs(targetDirectory + "/" + name.substring(0, pos), 509);
                        }
                        dest = new BufferedOutputStream(new FileOutputStream(targetDirectory + "/" + entry.getName()), data.length);
                    } else {
                        // The output is named after requiredFile, not the entry, so when several
                        // entries match, the last one overwrites the earlier ones.
                        int pos = requiredFile.lastIndexOf("/");
                        if (pos != -1) {
                            mkdirs(targetDirectory + "/" + requiredFile.substring(0, pos), 509);
                        }
                        dest = new BufferedOutputStream(new FileOutputStream(targetDirectory + "/" + requiredFile), data.length);
                    }

                    // ZipInputStream returns -1 at the end of the current entry, so only that
                    // entry's bytes are copied.
                    IOUtils.copy(zis, dest, data);
                    dest.flush();
                    dest.close();
                    zis.closeEntry();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString(), e.fillInStackTrace());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e.fillInStackTrace());
            return null;
        } finally {
            try {
                // In extract-all mode the zip file is removed even when extraction failed and null
                // is returned.
                if (requiredFile == null) {
                    // delete the zip file
                    IOUtils.delete(new File(zipFilePath));
                }
                IOUtils.close(dest);
                if (bis != null) bis.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e.fillInStackTrace());
            }
        }
        return targetDirectory;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so "t/../x" is judged by
     * where it really points.
     */
    private static boolean isInsideDirectory(String directory, String path) throws IOException {
        String base = new File(directory).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator stops "/data/out2/f" from counting as inside "/data/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Creates a zip file from the given list of files.
     */
    public static void zip(List<String> filepaths, String dest) {
        // Sources that are missing or unreadable are skipped without notice. Failures are logged,
        // never thrown.
        byte[] buf = new byte[4096];

        // Create the ZIP file
        OutputStream out = null;
        ZipOutputStream outPut = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(dest);
            outPut = new ZipOutputStream(new BufferedOutputStream(out));
            
            // Compress the files
            for (String src : filepaths) {
                File file = new File(src);
                if (file.exists() && file.canRead()) {
                    FileInputStream input = new FileInputStream(src);
                    
                    // Entries are named by the last path segment only. Two sources with the same
                    // name make putNextEntry throw a duplicate-entry ZipException, which ends the
                    // whole archive.
                    int i = src.lastIndexOf("/");
                    String filename;
                    if (i < 0) { // then the filename is raw
                        filename = src;
                    } else {
                        filename = src.substring(i + 1);
                    }
                    
                    ZipEntry entry = new ZipEntry(filename);
                    in = new BufferedInputStream(input, buf.length);

                    // Add ZIP entry to output stream.
                    outPut.putNextEntry(entry);
    
                    // Transfer bytes from the input file to the ZIP file
                    int len;
                    while ((len = in.read(buf, 0, buf.length)) != -1) {
                        outPut.write(buf, 0, len);
                    }
                    in.close();
                }
            }
        } catch (Exception e) {
            // Any failure abandons the remaining files and leaves whatever was already written at
            // dest.
            Log.e(TAG, e.toString(), e.fillInStackTrace());
        } finally {
            try {
                if (in != null) in.close();
                // Closing the ZipOutputStream finishes the archive and also closes the underlying
                // file stream.
                if (outPut != null) outPut.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e.fillInStackTrace());
            }
        }
    }
    
    /**
     * Creates a password protected zip file from the given list of files,
     * using AES-256 encryption.
     */
    public static void zipWithPassword(List<String> filepaths, String dest, String password) {
        // Missing or unreadable sources are skipped. A zip4j failure is logged, not thrown, so
        // callers cannot tell whether dest was written.
        try {
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(dest);
            ZipParameters parameters = new ZipParameters();
            
            ArrayList<File> filesToAdd = new ArrayList<File>();
            for (String src : filepaths) {
                File file = new File(src);
                if (file.exists() && file.canRead()) {
                    filesToAdd.add(file);
                }
            }
            
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
    
            // Set the encryption flag to true
            parameters.setEncryptFiles(true);
    
            // Set the encryption method to AES Zip Encryption
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
    
            // Set AES encryption strength
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

            // Set the password for encryption
            parameters.setPassword(password);

            // Once done, call zipFile.addFiles()
            zipFile.addFiles(filesToAdd, parameters);
        } catch (ZipException e) {
            Log.e(TAG, "zipWithPassword: " + e.toString());
        }
    }

    /**
     * Copy a file. The target file is overwritten if it exists
     * 
     * @param srcFile The source File object
     * @param destFile The destination File object
     * @throws IOException Thrown if unable to complete the operation successfully
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        // FileOutputStream truncates an existing destination. Errors propagate to the caller.
        byte[] buffer = new byte[8192];
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            IOUtils.copy(in, out, buffer);
        } finally {
            // If closing the input throws, the output is not closed.
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Copies a folder and everything under it; the destination folders are created
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create " + destDir);
        }
        File[] children = srcDir.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + srcDir);
        }
        for (File child : children) {
            File target = new File(destDir, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copyFile(child, target);
            }
        }
    }

    /**
     * True when the file's digest, as hex, equals checksum, ignoring case. The digest follows the
     * checksum's length: 32 hex digits is MD5, 40 SHA-1 and 64 SHA-256; a checksum of another
     * length, an empty one or an unreadable file gives false.
     */
    public static boolean verifyChecksum(File file, String checksum) {
        if (checksum == null) {
            return false;
        }
        String algorithm;
        switch (checksum.trim().length()) {
            case 32:
                algorithm = "MD5";
                break;
            case 40:
                algorithm = "SHA-1";
                break;
            case 64:
                algorithm = "SHA-256";
                break;
            default:
                return false;
        }
        String hex = digestHex(file, algorithm);
        return hex != null && hex.equalsIgnoreCase(checksum.trim());
    }

    /**
     * The MD5 digest of a file's bytes as hex, which names the file whatever its path; null when
     * the file cannot be read.
     */
    public static String getFileHash(String filepath) {
        return digestHex(new File(filepath), "MD5");
    }

    private static String digestHex(File file, String algorithm) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("IOUtils", "digest of " + file + ": " + e);
            return null;
        }
    }

    /**
     * The whole file as text
     * @throws IOException      If the file cannot be opened or read.
     */
    public static String readFile(String filepath) throws IOException {
        FileInputStream in = new FileInputStream(filepath);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes the text to the file, after what it holds when append is set
     */
    public static void writeFile(String filepath, boolean append, String content) throws IOException {
        FileWriter writer = new FileWriter(filepath, append);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * extractZip for a zip read from a stream: the stream is saved to a temporary file in the
     * target directory, which is removed afterwards
     */
    public static String extractZip(InputStream zipStream, String requiredFile, String targetDirectory) throws IOException {
        if (TextUtils.isEmpty(targetDirectory)) {
            return null;
        }
        IOUtils.mkdirs(targetDirectory, 509);
        File zipFile = File.createTempFile("extract", ".zip", new File(targetDirectory));
        try {
            FileOutputStream out = new FileOutputStream(zipFile);
            try {
                IOUtils.copy(zipStream, out);
            } finally {
                out.close();
                zipStream.close();
            }
            return extractZip(zipFile.getAbsolutePath(), requiredFile, targetDirectory);
        } finally {
            if (zipFile.exists()) {
                IOUtils.delete(zipFile);
            }
        }
    }

    /**
     * Convenience method to return the contents of a file as a stream
     * 
     * @param the_file The file to open
     * @param ignoreFailure If true, then a missing/unreadable file is reported as
     *           a null stream. If false, then missing/unreadable files are
     *           reported as a RuntimeException.
     * @return The contents of the file as an input stream
     */
    public static InputStream getFileAsStream(final File the_file,
                                              final boolean ignoreFailure) {
    
        // The caller owns and must close the returned stream. With ignoreFailure a missing file
        // yields null.
        try {
            return new FileInputStream(the_file);
        } catch (final IOException the_e) {
            if (!ignoreFailure) {
                throw new RuntimeException(the_e);
            }
        }
    
        return null;
    }

    /**
     * Failures are printed, not thrown.
     */
    public static void writePropertiesFile(Properties props, File file, 
            String comment) {
        try {
            FileOutputStream ostream = 
                    new FileOutputStream(file);
            try {
                props.store(ostream, comment);
            } finally {
                ostream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A missing or unreadable file gives an empty Properties, never null. A parse error keeps
     * whatever was loaded before it.
     */
    public static Properties loadPropertiesFile(File file) {
        InputStream istream = 
                getFileAsStream(file, true);
        Properties props = new Properties();
        if (istream != null) {
            try {
                props.load(istream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    istream.close();
                } catch (IOException e) { /* ignore */ }
            }
        }
        return props;
    }

    /**
     * Convenience method to return the contents of a file as a byte array.
     * 
     * @param context our context
     * @param the_file The file to open
     * @param ignoreFailure If true, then a missing/unreadable file is
     *           reported as a null array. If false, then missing/unreadable
     *           files are reported as a RuntimeException.
     * @return The contents of the file as a byte array.
     */
    public static byte[] getFileAsBytes(Context context, File the_file,
                                        boolean ignoreFailure) {
        // The whole file is held in memory.
        try {
            InputStream in = new FileInputStream(the_file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (IOException e) {
            if (!ignoreFailure) {
                throw new RuntimeException(e);
            }
        }
    
        return null;
    }

    /**
     * Get the version in the filename as an int. The number is parsed from the second character
     * after the first dot up to the last dot of the file name; 1 is returned if parsing fails.
     * @param filepath Path of the file
     */
    public static int getFileVersionAsInt(String filepath) {
        // Returns 1 for every failure, so a failure cannot be told apart from a real version 1.
        if (filepath == null) {
            Log.e(TAG, "Error parsing file version");
            return 1;
        }
    
        String filename = null;
    
        int posLastSlash = filepath.lastIndexOf("/");
        // A slash is required after index 0, so "g.v3.zip" and "/g.v3.zip" both give 1.
        if (posLastSlash > 0 && posLastSlash + 1 < filepath.length()) {
            filename = filepath.substring(posLastSlash + 1);
        }
    
        if (null == filename) {
            Log.e(TAG, "Error parsing file version");
            return 1;
        }
    
        int posFirstDot = filename.indexOf(".");
        if (posFirstDot < 0 || posFirstDot + 1 > filename.length()) {
            return 1;
        }
    
        int version = 1;
        try {
            int posSecondDot = filename.lastIndexOf(".");
            // Skips the character right after the first dot: "/d/g.v3.zip" gives substring(3, 4) =
            // "3", so the result is 3. A name with one dot makes substring throw, and the result
            // is 1.
            version = Integer.parseInt(filename.substring(posFirstDot + 2, posSecondDot));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing file version: " + e);
        }
        return version;
    }
}
