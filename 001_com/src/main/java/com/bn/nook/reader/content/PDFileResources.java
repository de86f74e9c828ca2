/*
 * Reads resources of a remote source through a local cache folder. open creates an HTTP loader for
 * the URL and opens the parent FileResources on the loader's local folder. Each get or
 * fillImageBuffer first makes sure the file is present locally and then reads it there. open must
 * be called before either request, because both use fileLoader.
 */
package com.bn.nook.reader.content;

import java.io.IOException;
import java.io.InputStream;

public class PDFileResources extends FileResources {
    
    PDHttpLoader fileLoader;
    String baseDir;

    @Override
    public void close() {
        super.close();
    }

    @Override
    public int[] fillImageBuffer(String path, byte[] buffer, byte[] key) {
        // Returns null when the download fails, without touching local storage.
        if(fileLoader.loadFile(path)) {
            return super.fillImageBuffer(path, buffer, key);
        }
        return null;
    }

    @Override
    public InputStream get(String path, byte[] key) throws IOException {
        if(fileLoader.loadFile(path)) {
            return super.get(path, key);
        }
        return null;
    }

    @Override
    public boolean open(String source) throws IOException {
        fileLoader = new PDHttpLoader(source);
        baseDir = fileLoader.getBaseDir();
        if (!baseDir.endsWith("/")) {
            baseDir += "/";
        }
        return super.open(baseDir);
    }
}
