package com.lorvoro.lib.library.controller;

import com.lorvoro.lib.library.model.ProductKey;
import com.lorvoro.lib.library.model.ShelfKey;

/**
 * Key types differ between methods. onAddToShelf takes a String, the one-argument onCreateNewShelf
 * takes a ProductKey, and the removal and rename calls take a ShelfKey. Callers must pass the type
 * each signature names.
 */
public interface ShelvesHandler {

    /**
     * Method to add item to an existing shelf
     * @param productKey Product Key representing the shelf
     */
    void onAddToShelf(String productKey);

    /**
     * Method to create shelf
     * @param shelfKey product key representing the shelf
     */
    void onCreateNewShelf(ProductKey shelfKey);

    /**
     * Create New Shelf with the given name and assign to selected product.
     * @param newShelfName New Shelf name
     * @param selectedProdId Selected product
     */
    void onCreateNewShelf(String newShelfName, ProductKey selectedProdId);

    /**
     * Callback to remove an item from Shelf
     * @param i_shelfKey Shelf Product Id
     * @param i_activeProd Active product to be removed from Shelf
     */
    void onRemoveFromShelf(ShelfKey i_shelfKey, ProductKey i_activeProd);

    /**
     * Remove a Shelf from the library
     * @param i_shelfKey Shelf Product Id
     * @param i_onDeleteCallBack Callback once deleted
     */
    void onRemoveShelf(ShelfKey i_shelfKey,
            Runnable i_onDeleteCallBack);

    /**
     * Rename a Shelf
     * @param current_shelf_prod_id ShelfKey Id which has to be renamed 
     */
    void onRenameShelf(ShelfKey current_shelf_prod_id);
}
