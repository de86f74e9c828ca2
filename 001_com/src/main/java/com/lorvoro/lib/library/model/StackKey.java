/*
 * Captures, when built, the values that identify a stack of products: the product's stack
 * selector, its stack name for the given context and its main author's first and last names, plus
 * the sort, media and parent media types the caller passes in. Nothing changes after construction,
 * and each getter returns its stored value. getShelfId is the only getter whose value depends on
 * the media type: it is null unless the key was built for SHELF_ITEM_SET.
 */
package com.lorvoro.lib.library.model;

import android.content.Context;

import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryConstants.SortType;

/**
 * The key that represents a stack to be identified
 */
public class StackKey implements ItemKey
{
    private final MediaType mediaType;
    private final SortType sortType;
    private final String stackSelector;
    private final String authorFirstName;
    private final String authorLastName;
    private final String stackTitle;
    private final MediaType parentMediaType;
    /**
     * Not final because only the SHELF_ITEM_SET branch of the constructor assigns it; for every
     * other media type it stays null.
     */
    private String shelfId;

    public StackKey(Context context, Product product, SortType sortType, MediaType mediaType, MediaType parentMediaType)
    {
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.stackSelector = product.getStackSelector();
        // The stack name depends on the Context, so the title is fixed at construction and does
        // not follow later context changes.
        this.stackTitle = product.getStackName(context);
        this.authorFirstName = product.getMainAuthorFirstName();
        this.authorLastName = product.getMainAuthorLastName();
        // Enum constants are compared by identity, so only keys built with SHELF_ITEM_SET read the
        // product's shelf id.
        if (mediaType == MediaType.SHELF_ITEM_SET)
        {
            this.shelfId = product.getShelfId();
        }
        this.parentMediaType = parentMediaType;
    }

    /**
     * Get stack selector
     */
    public String getStackSelector()
    {
        return stackSelector;
    }

    /**
     * Get stack title
     */
    public String getTitle()
    {
        return stackTitle;
    }

    /**
     * Get media type
     */
    public MediaType getMediaType()
    {
        return mediaType;
    }

    /**
     * Get sort type
     */
    public SortType getSortType()
    {
        return sortType;
    }

    /**
     * Get author first name
     */
    public String getAuthorFirstName()
    {
        return authorFirstName;
    }
    
    /**
     * Get author last name
     */
    public String getAuthorLastName()
    {
        return authorLastName;
    }

    /**
     * Get shelf Id
     */
    public String getShelfId()
    {
        return shelfId;
    }
    
    /**
     * Get parent media type
     */
    public MediaType getParentMediaType()
    {
        return parentMediaType;
    }
}
