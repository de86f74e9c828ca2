package com.norradex.videocore.ClosedCaption.Parsers;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SamiDocument class - Contains static methods to read a SAMI format file.
 */
public final class SMIDocument {
    /**
     * The class name, used as log tag.
     */
    private static final String TAG = SMIDocument.class.getName();

    /**
     * String for SYNC.
     */
    private static final String SYNC = "<SYNC".toLowerCase();

    /**
     * String to denote END of a SMI.
     */
    private static final String NSYNC = "</SYNC>".toLowerCase();

    /**
     * String denoting start timecode.
     */
    private static final String START = "start=".toLowerCase();

    /**
     * The start length. Just pre-calculated to avoid multiple computing for the
     * same operation
     */
    private static final int START_LEN = START.length();

    /**
     * HashMap for Special Character Matching.
     */
    private static final HashMap<Character, String> specialCharacters;
    static {
        // This maps U+00A1 to U+00FF, plus the double quote, to HTML named entities. sanitize
        // writes parsed text back with these entities, so 'é' becomes "&eacute;". '&', '<' and '>'
        // are not mapped, so markup and existing entities pass through unchanged.
        specialCharacters = new HashMap<Character, String>();

        specialCharacters.put('\u00A1', "&iexcl;");
        specialCharacters.put('\u00A2', "&cent;");
        specialCharacters.put('\u00A3', "&pound;");
        specialCharacters.put('\u00A4', "&curren;");
        specialCharacters.put('\u00A5', "&yen;");
        specialCharacters.put('\u00A6', "&brvbar;");
        specialCharacters.put('\u00A7', "&sect;");
        specialCharacters.put('\u00A8', "&uml;");
        specialCharacters.put('\u00A9', "&copy;");
        specialCharacters.put('\u00AA', "&ordf;");
        specialCharacters.put('\u00AB', "&laquo;");
        specialCharacters.put('\u00AC', "&not;");
        specialCharacters.put('\u00AD', "&shy;");
        specialCharacters.put('\u00AE', "&reg;");
        specialCharacters.put('\u00AF', "&macr;");
        specialCharacters.put('\u00B0', "&deg;");
        specialCharacters.put('\u00B1', "&plusmn;");
        specialCharacters.put('\u00B2', "&sup2;");
        specialCharacters.put('\u00B3', "&sup3;");
        specialCharacters.put('\u00B4', "&acute;");
        specialCharacters.put('\u00B5', "&micro;");
        specialCharacters.put('\u00B6', "&para;");
        specialCharacters.put('\u00B7', "&middot;");
        specialCharacters.put('\u00B8', "&cedil;");
        specialCharacters.put('\u00B9', "&sup1;");
        specialCharacters.put('\u00BA', "&ordm;");
        specialCharacters.put('\u00BB', "&raquo;");
        specialCharacters.put('\u00BC', "&frac14;");
        specialCharacters.put('\u00BD', "&frac12;");
        specialCharacters.put('\u00BE', "&frac34;");
        specialCharacters.put('\u00BF', "&iquest;");
        specialCharacters.put('\u00C0', "&Agrave;");
        specialCharacters.put('\u00C1', "&Aacute;");
        specialCharacters.put('\u00C2', "&Acirc;");
        specialCharacters.put('\u00C3', "&Atilde;");
        specialCharacters.put('\u00C4', "&Auml;");
        specialCharacters.put('\u00C5', "&Aring;");
        specialCharacters.put('\u00C6', "&AElig;");
        specialCharacters.put('\u00C7', "&Ccedil;");
        specialCharacters.put('\u00C8', "&Egrave;");
        specialCharacters.put('\u00C9', "&Eacute;");
        specialCharacters.put('\u00CA', "&Ecirc;");
        specialCharacters.put('\u00CB', "&Euml;");
        specialCharacters.put('\u00CC', "&Igrave;");
        specialCharacters.put('\u00CD', "&Iacute;");
        specialCharacters.put('\u00CE', "&Icirc;");
        specialCharacters.put('\u00CF', "&Iuml;");
        specialCharacters.put('\u00D0', "&ETH;");
        specialCharacters.put('\u00D1', "&Ntilde;");
        specialCharacters.put('\u00D2', "&Ograve;");
        specialCharacters.put('\u00D3', "&Oacute;");
        specialCharacters.put('\u00D4', "&Ocirc;");
        specialCharacters.put('\u00D5', "&Otilde;");
        specialCharacters.put('\u00D6', "&Ouml;");
        specialCharacters.put('\u00D7', "&times;");
        specialCharacters.put('\u00D8', "&Oslash;");
        specialCharacters.put('\u00D9', "&Ugrave;");
        specialCharacters.put('\u00DA', "&Uacute;");
        specialCharacters.put('\u00DB', "&Ucirc;");
        specialCharacters.put('\u00DC', "&Uuml;");
        specialCharacters.put('\u00DD', "&Yacute;");
        specialCharacters.put('\u00DE', "&THORN;");
        specialCharacters.put('\u00DF', "&szlig;");
        specialCharacters.put('\u00E0', "&agrave;");
        specialCharacters.put('\u00E1', "&aacute;");
        specialCharacters.put('\u00E2', "&acirc;");
        specialCharacters.put('\u00E3', "&atilde;");
        specialCharacters.put('\u00E4', "&auml;");
        specialCharacters.put('\u00E5', "&aring;");
        specialCharacters.put('\u00E6', "&aelig;");
        specialCharacters.put('\u00E7', "&ccedil;");
        specialCharacters.put('\u00E8', "&egrave;");
        specialCharacters.put('\u00E9', "&eacute;");
        specialCharacters.put('\u00EA', "&ecirc;");
        specialCharacters.put('\u00EB', "&euml;");
        specialCharacters.put('\u00EC', "&igrave;");
        specialCharacters.put('\u00ED', "&iacute;");
        specialCharacters.put('\u00EE', "&icirc;");
        specialCharacters.put('\u00EF', "&iuml;");
        specialCharacters.put('\u00F0', "&eth;");
        specialCharacters.put('\u00F1', "&ntilde;");
        specialCharacters.put('\u00F2', "&ograve;");
        specialCharacters.put('\u00F3', "&oacute;");
        specialCharacters.put('\u00F4', "&ocirc;");
        specialCharacters.put('\u00F5', "&otilde;");
        specialCharacters.put('\u00F6', "&ouml;");
        specialCharacters.put('\u00F7', "&divide;");
        specialCharacters.put('\u00F8', "&oslash;");
        specialCharacters.put('\u00F9', "&ugrave;");
        specialCharacters.put('\u00FA', "&uacute;");
        specialCharacters.put('\u00FB', "&ucirc;");
        specialCharacters.put('\u00FC', "&uuml;");
        specialCharacters.put('\u00FD', "&yacute;");
        specialCharacters.put('\u00FE', "&thorn;");
        specialCharacters.put('\u00FF', "&yuml;");
        specialCharacters.put('\"', "&quot;");
    }

    /**
     * Cannot instantiate SamiDocument class.
     *
     */
    private SMIDocument() {
        // Nothing
    }

    /**
     * Parses the SMI File.
     *
     * @param inputStream
     *            - Stream of SMI File.
     * @return Timecoded Text
     * @throws Exception
     *             When we cannot parse a SMI.
     */
    public static TimecodedText[] parse(final InputStream inputStream) throws Exception {
        // ISO-8859-1 maps every byte to one char in U+0000 to U+00FF. A multi-byte encoding is
        // therefore read byte by byte, and its high bytes land in the entity table.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
        String strLine;
        TimecodedText timecodedText = null;
        StringBuffer stringBuffer = null;
        final ArrayList<TimecodedText> timecodedList = new ArrayList<TimecodedText>();


        while ((strLine = reader.readLine()) != null) {
            // Every raw line is logged at debug level.
            Log.d(TAG, strLine.toString());

            // A lower-cased copy of the line is used, so tag matching ignores case. Caption text
            // keeps its original case.
            String lowerLine = strLine.toLowerCase();

            if (lowerLine.contains(SYNC)) {
                // A new sync tag first closes any pending caption, so captions without a closing
                // </sync> are still kept.
                if (stringBuffer != null) {
                    timecodedText.text = sanitize(stringBuffer).toString();
                    timecodedList.add(timecodedText);
                }

                timecodedText = new TimecodedText();
                stringBuffer = new StringBuffer();

                // start= and the first '>' must be on the same line as <sync. For "<sync
                // start=1500><p>hi" the timestamp is "1500" and the body is "<p>hi". Quotes around
                // the value, and any attribute after it, are dropped before parsing.
                final int startIndex = lowerLine.indexOf(START);
                final int endIndex = lowerLine.indexOf(">");

                final String timeStamp = lowerLine.substring(startIndex + START_LEN, endIndex)
                        .replace("\"", "").replace("'", "").trim().split("\\s+")[0];
                timecodedText.startTime = Long.parseLong(timeStamp);

                strLine = strLine.substring(endIndex + 1);
                lowerLine = lowerLine.substring(endIndex + 1);
            }

            // Text before </sync> on a line is appended before the caption is closed.
            if (lowerLine.contains(NSYNC)) {
                if (stringBuffer != null) {
                    stringBuffer.append(strLine.substring(0, lowerLine.indexOf(NSYNC)));
                    timecodedText.text = sanitize(stringBuffer).toString();
                    timecodedList.add(timecodedText);
                    stringBuffer = null;
                }
            } else if (stringBuffer != null) {
                // Lines are joined without a separator, so line breaks inside a caption vanish.
                // Lines before the first <sync are skipped because the buffer is still null.
                stringBuffer.append(strLine);
            }

        }

        // Captions stay in file order and are never sorted, and endTime is never set, so it stays
        // 0.
        return timecodedList.toArray(new TimecodedText[timecodedList.size()]);
    }

    /**
     * The method for handling special characters in the SMI Format.
     *
     * @param stringBuffer
     *            The input Buffer
     * @return output String Buffer
     */
    private static StringBuffer sanitize(final StringBuffer stringBuffer) {
        final StringBuffer sBuf = new StringBuffer();

        final char[] chars = stringBuffer.toString().toCharArray();
        String replaceStr;

        // Characters missing from the table are copied unchanged. Each char is boxed to a
        // Character for the lookup.
        for (int i = 0, len = chars.length; i < len; i++) {
            replaceStr = specialCharacters.get(chars[i]);

            if (replaceStr != null) {
                sBuf.append(replaceStr);
            } else {
                sBuf.append(chars[i]);
            }
        }

        return sBuf;
    }
}
