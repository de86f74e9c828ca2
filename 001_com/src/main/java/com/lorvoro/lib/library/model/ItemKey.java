package com.lorvoro.lib.library.model;

import java.io.Serializable;

/**
 * Common interface that a file key or a product key must implement
 */
public interface ItemKey extends Serializable
{
	/**
	 * Get item title 
	 */
	public String getTitle();
}
