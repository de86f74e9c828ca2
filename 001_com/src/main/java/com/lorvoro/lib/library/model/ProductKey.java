package com.lorvoro.lib.library.model;

import com.bn.nook.model.product.Product;

/**
 * The key that represents a product to be identified
 */
public class ProductKey implements ItemKey
{
	final String id;
	final String title;

	final String ean;
	
	/**
	 * Only three strings are kept, not the product, so the key can be serialized and passed on its
	 * own.
	 */
	public ProductKey(Product product)
	{
		this.id = product.getLibraryItemId();
		this.title = product.getTitle();
		this.ean = product.getEan();
	}
	
	/**
	 * Get product id
	 */
	public String getId()
	{
        return id;
    }

	/**
	 * Get product title
	 */
	public String getTitle()
	{
        return title;
    }

	/**
	 * Get product EAN
	 */
    public String getEan()
    {
        return ean;
    }
}
