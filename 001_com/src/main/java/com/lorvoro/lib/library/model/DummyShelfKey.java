package com.lorvoro.lib.library.model;

/**
 * A dummy shelf key used to create a new shelf
 */
public class DummyShelfKey implements ItemKey
{
	/**
	 * Get shelf title
	 */
    public String getTitle()
    {
        // Constant title; the key holds no state, so every instance is equal in content.
        return "Dummy Shelf";
    }

}
