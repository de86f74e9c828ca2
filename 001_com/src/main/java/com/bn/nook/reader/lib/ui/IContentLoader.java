/*
 * Supplies an input stream for a content reference; ContentReader delegates its reads here.
 */
package com.bn.nook.reader.lib.ui;

import java.io.IOException;
import java.io.InputStream;

public interface IContentLoader
{
    InputStream get(String ref) throws IOException;
}
