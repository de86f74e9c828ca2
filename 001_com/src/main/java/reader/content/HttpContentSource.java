/*
 * Serves entries from a remote base URL. Each entry is downloaded into a local cache directory on
 * first access and then read by the folder logic, rooted at that cache. open must run first,
 * because it creates the loader that both reads depend on.
 */
package reader.content;

import java.io.IOException;
import java.io.InputStream;

public class HttpContentSource extends FolderContentSource
{
    HttpLoader loader;
    String cachePath;

    @Override
    public byte[] getBytes(String path, byte[] encryptionKey) throws IOException
    {
        // Returns null when the file cannot be fetched into the cache.
        if (loader.fetchFile(path))
            return super.getBytes(path, encryptionKey);

        return null;
    }

    @Override
    public void close()
    {
        super.close();
    }

    @Override
    public InputStream get(String path, byte[] encryptionKey)
    {
        if (loader.fetchFile(path))
            return super.get(path, encryptionKey);

        return null;
    }

    @Override
    public boolean open(String url)
    {
        loader = new HttpLoader(url);
        cachePath = loader.getLocalDir();
        if (!cachePath.endsWith("/"))
            cachePath = (cachePath + "/");
        return super.open(cachePath);
    }

}
