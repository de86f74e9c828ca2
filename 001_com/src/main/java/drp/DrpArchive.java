package drp;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.License;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A downloaded book file as its reader opens it: a zip archive whose license, when the book is
 * protected, is the META-INF/rights.xml entry that the download appended.
 */
public class DrpArchive implements Closeable {
    private static final String TAG = "DrpArchive";
    private static final String RIGHTS_ENTRY = "META-INF/rights.xml";

    private final ZipFile zip;

    public DrpArchive(String path) throws IOException {
        zip = new ZipFile(path);
    }

    /** The book is protected: it carries a license. */
    public boolean requiresLicense() {
        return zip.getEntry(RIGHTS_ENTRY) != null;
    }

    /** The book's license, or null when it has none or the license can't be read. */
    public License getLicense() {
        ZipEntry entry = zip.getEntry(RIGHTS_ENTRY);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return License.createLicenseFromStream(in);
        } catch (Exception e) {
            Log.e(TAG, "getLicense: " + e);
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
