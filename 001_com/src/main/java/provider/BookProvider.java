package provider;

import android.net.Uri;

import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

/**
 * The library's book rows: the products table of the data provider
 * (PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI) under the name that the library, download and
 * details screens use.
 */
public final class BookProvider {
    public static final Uri CONTENT_URI = PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI;
    public static final Uri contentUri = CONTENT_URI;

    private BookProvider() {
    }
}
