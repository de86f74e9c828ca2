/*
 * Maps upper-case file extensions to numeric file-type codes, and MIME types to those same codes,
 * with both maps filled once in the static block. getFileType takes the text after the last dot of
 * a path, upper-cases it and looks it up. It returns null when there is no dot or the extension is
 * not registered. Several extensions share a code, and a MIME type registered more than once keeps
 * the code from its last registration.
 */
package com.lorvoro.media;

import java.util.HashMap;
import java.util.Iterator;

public class PeldaVexFile {
	public static class MediaFileType {
		public final int fileType;

		/**
		 * The MIME type is accepted but not stored in the entry.
		 */
		MediaFileType(int fileType, String mimeType) {
		      this.fileType = fileType;
		    }
	}
	
	private static HashMap<String, MediaFileType> sFileTypeMap
    = new HashMap<String, PeldaVexFile.MediaFileType>();
	private static HashMap<String, Integer> sMimeTypeMap
    = new HashMap<String, Integer>();
	
	static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
        // Later calls overwrite earlier ones for the same MIME type:
        // "application/vnd.ms-powerpoint" is added for PPT (1011) and then PPS (1014), so this map
        // holds 1014.
        sMimeTypeMap.put(mimeType, fileType);
    }
	
    static {
        addFileType("EPUB", 1003, "ebook/epub");
        addFileType("PDF", 1002, "ebook/pdf");
        
        addFileType("DOC", 1005, "application/msword");
        addFileType("DOCX", 1006,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        addFileType("DOCM", 1007,
                "application/vnd.ms-word.document.macroEnabled.12");
        addFileType("XLS", 1008, "application/vnd.ms-excel");
        addFileType("XLSX", 1009,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        addFileType("XLSM", 1010,
                "application/vnd.ms-excel.sheet.macroEnabled.12");
        addFileType("PPT", 1011, "application/vnd.ms-powerpoint");
        addFileType("PPTX", 1012,
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        addFileType("PPTM", 1013,
                "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        addFileType("PPS", 1014, "application/vnd.ms-powerpoint");
        addFileType("PPSX", 1015,
                "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        addFileType("PPSM", 1016,
                "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
        
        // HTM, HTML, CBZ, WVM and ACSM all map to 1001, so the code alone does not identify the
        // extension.
        addFileType("TXT", 1000, "text/plain");
        addFileType("HTM", 1001, "text/html");
        addFileType("HTML", 1001, "text/html");
        
        addFileType("CBZ", 1001, "application/cbz");
        
        addFileType("WVM", 1001, "video/wvm");
        
        addFileType("ACSM", 1001, "application/vnd.adobe.adept+xml");
       
        StringBuilder mediaFileList = new StringBuilder();
        // Keys are joined with commas in HashMap iteration order, not registration order.
        for (Iterator<String>  iter = sFileTypeMap.keySet().iterator() ; iter.hasNext() ;) {
        	if (mediaFileList.length() > 0) {
        		mediaFileList.append(',');
        	}
        	mediaFileList.append(iter.next());
        }
        
        String MEDIA_FILE_LIST = mediaFileList.toString();
    }

    public static MediaFileType getFileType(String path) {
        // The last dot anywhere in the path is used: "a.b/file.epub" gives "EPUB", but
        // "dir.v2/file" gives "V2/FILE", which finds no entry and returns null.
        int lastDot = path.lastIndexOf(".");
        if (lastDot < 0)
            return null;
        return sFileTypeMap.get(path.substring(lastDot + 1).toUpperCase());
    }
}
