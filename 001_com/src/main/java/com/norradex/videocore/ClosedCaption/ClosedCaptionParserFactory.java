package com.norradex.videocore.ClosedCaption;

import com.norradex.videocore.ClosedCaption.Parsers.SMIParser;

import java.io.IOException;

/**
 * Factory for creating the Closed Caption Parsers.
 */
public final class ClosedCaptionParserFactory {
    /**
     * Gets a Closed Caption Parser, based on the inputStram format PATH.
     *
     * @param ccPath
     *            Path of the Closed Caption.
     * @return The Closed Caption parser.
     * @throws IOException
     *             - If the file cannot be read.
     */
    public static IClosedCaptionParser getParser(final String ccPath) throws IOException {
        IClosedCaptionParser parser = null;

        // The format comes from the last four characters and is case-sensitive, so ".SMI" is
        // rejected. A path shorter than four characters throws StringIndexOutOfBoundsException.
        switch (ccPath.substring(ccPath.length() - 4)) {
        case ".smi":
            // The parser opens the URL and starts parsing in the background before this returns.
            parser = new SMIParser(ccPath);

            break;

        default:
            throw new IllegalArgumentException("Couldn't understand the Closed Caption format from the path " + ccPath);
        }

        return parser;
    }
}
