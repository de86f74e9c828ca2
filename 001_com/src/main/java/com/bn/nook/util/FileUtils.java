package com.bn.nook.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    
	public static String getFileExtension(String filePath) {
		if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }
		
		String extension = null;
		int i = filePath.lastIndexOf(".");

        if (i > 0 && i + 1 < filePath.length()) {
        	extension = filePath.substring(i + 1);
        }
		
		return extension;
	}   
	
	
    public static String getFileName(final String filePath) {
    	if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }
    	
        final int index = filePath.lastIndexOf("/");
        if (index >= 0) {
	    	final int len = filePath.length();
	    	
	    	if (len == 1) {
	    		return null;
	        }
	        
	    	if (index < len -1) {
	            return filePath.substring(index + 1);
	        }
	    	
	    	// path ends with a separator: take the last segment before it
	    	final int index2 = filePath.lastIndexOf("/", len - 2);
	    	
	    	if (index2 >= 0) {
	    		return filePath.substring(index2 + 1, len - 1);
	    	}
	    	
	    	return filePath.substring(0, len - 1);
	    }
        
        return filePath;
    }
    
    public static long sizeOfDirectory(File directory) {
        if (!directory.exists()) {
            Log.d("FileUtils", directory + " does not exist");
            return 0L;
        }

        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " is not a directory");
        }

        long size = 0;

        File[] files = directory.listFiles();
        if (files == null) { // not found or not a directory
            return 0L;
        }
        for (File file : files) {
            size += sizeOf(file);
        }

        return size;
    }
    
    /**
     * Recursively count size of the file
     * 
     * @return size of the file or directory in bytes.
     * @param file file or directory
     */

    public static long sizeOf(File file) {
        if (!file.exists()) {
            Log.d("FileUtils", file + " does not exist");
            return 0L;
        }

        long size = file.isDirectory() ? sizeOfDirectory(file) : file.length();

        return size;
    }
    
    /**
     * Do we have a file that match the filePath
     * @param filePath
     * @return true if file already exists
     */
    
    public static boolean doesFileExist(String filePath) {
    	
    	return (!TextUtils.isEmpty(filePath) &&  new File(filePath).exists());
    }
    
    public static boolean deleteFile(String filePath) {
    	boolean deleted = true;
    	
    	if (!TextUtils.isEmpty(filePath)) {
    		File file = new File(filePath);
    		
    		if (file.exists()) {
    			deleted = deleteFile(file);
    		}
    	}
    	
    	return deleted;
    }
    
    /**
     * Recursively delete file or directory
     * 
     * @param file
     *            file or directory to delete
     */
    public static boolean deleteFile(File file)
    {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
    
    
    public static List<String> readLines(String filePath) throws IOException{
        
        LineNumberReader rdr = null;
        try {
            rdr = new LineNumberReader(new FileReader(filePath));
            List<String> result = new ArrayList<String>();
            while(true){
                String line = rdr.readLine();
                if(line == null) break;
                result.add(line);
            }
            return result;
        } finally {
            if (rdr != null)
                rdr.close();
        }
    }
    
    /**
     * Writes the list of file paths representing the eBib list into a text file. 
     * @param listFilePath - file to write the eBib list into
     * @throws IOException
     */
    public static void writeToEbibList(String listFilePath, boolean append, List<String> bookFilePaths) throws IOException {
    	PrintWriter out = null;
        try { 
        	File fileToCheck = new File(listFilePath);
			if(fileToCheck.exists()) {
				// delete older file and create a new one
				deleteFile(listFilePath);
			}
			out = new PrintWriter(new FileWriter(listFilePath, append)); 
        	try {
        		String command = "chmod 666 " + listFilePath;
				Runtime.getRuntime().exec(command);
			} catch (Exception e) {
				Log.e("FILEUTILS", "error executing");
			}
        
        	for (String filePath: bookFilePaths) {
				 out.println(filePath);	
        	}
			
        } finally {
        	if (out != null){ 
                out.close(); 
        	}
        }
        
    
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
