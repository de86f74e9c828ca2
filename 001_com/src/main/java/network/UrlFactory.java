package network;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the URLs of the remote documents and services from text that the code puts together.
 */
public final class UrlFactory {
    private UrlFactory() {
    }

    /**
     * The URL of spec; text that is no URL is a fault in the caller, so it throws
     * IllegalArgumentException.
     */
    public static URL createUrl(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(spec, e);
        }
    }
}
