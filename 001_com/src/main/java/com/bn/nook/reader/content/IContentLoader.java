package com.bn.nook.reader.content;

import com.bn.nook.epub.Meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * IContentLoader is an interface to unify access 
 * to resources in regular folders, remote sources and archives,
 * and the same interface can potentially allow for multiple views on the same source.
 * Note: the names and paths are case-sensitive and use forward-slashes as delimiters
 * 
 * @see ContentReader#get(String)
 */
public interface IContentLoader {
    /**
     * Open the source.
     * 
     * @param source A path to the source
     * @return true IFF the source was successfully opened
     * @throws IOException can only be thrown by an ePubContentReader
     * @see ContentReader#open
     */
    boolean open(String source) throws IOException;

    /**
     * Close the source, invalidating all elements retrieved with get() before the close() call.
     * Reset all fields to null or empty
     */
    void close();

    /**
     * 
     * @param path path to resource inside the source
     * @return result of filling the buffer
     */
    int[] fillImageBuffer(String path, byte[] buffer, byte[] key);

    /**
     * 
     * @param p path to resource inside the source
     * @return InputStream on the resource or null if not found
     * @throws IOException can only be thrown by an ePubContentReader
     */
    InputStream get(String p, byte[] key) throws IOException;

    /**
     * 
     * @return enumerated names of all the resources inside the source
     * @see ContentReader#getNames()
     */
    List<String> getNames();

    /**
     * @return reading direction of the source
     * @see ContentReader#getReadingDirection()
     */
    Meta.ReadingDirection getReadingDirection();
}
