/*
 * A single shared reader, created eagerly, that hands out input streams for content references by
 * delegating to an IContentLoader.
 */
package com.bn.nook.reader.lib.ui;

import java.io.IOException;
import java.io.InputStream;

public class ContentReader
{
    private String mFileName;
    private IContentLoader mContentLoader;
    
    public static ContentReader getInstance()
    {
        return sInstance;
    }
    
    /**
     * Returns null unless both a loader and a file name are present; otherwise the loader's
     * stream, or its IOException, passes straight to the caller.
     */
    public InputStream get(String ref) throws IOException
    {
        InputStream is = null;
        if (mContentLoader != null)
        {
            if (mFileName != null)
            {
                is = mContentLoader.get(ref);
                return is;
            }
        }
        return is;
    }
    
    private static ContentReader sInstance = new ContentReader();
    private ContentReader()
    {
        
    }
}
