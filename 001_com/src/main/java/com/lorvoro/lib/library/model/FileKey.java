package com.lorvoro.lib.library.model;

import com.lorvoro.util.IOUtils;

/**
 * The key that represents a local file to be identified
 */
public class FileKey implements ItemKey
{
	final String filePath;
	final String fileName;
	final int adapterPosition;
	
	public FileKey(String filePath, int adapterPosition)
	{
		this.filePath = filePath;
		// The name is taken from the path once, here, so getTitle never parses the path again.
		this.fileName = IOUtils.getFileName(filePath);
		this.adapterPosition = adapterPosition;
	}
	
	/**
	 * Get file path
	 */
	public String getFilePath()
	{
        return filePath;
    }

	/**
	 * Get file title
	 */
	public String getTitle()
	{
        return fileName;
    }
}
