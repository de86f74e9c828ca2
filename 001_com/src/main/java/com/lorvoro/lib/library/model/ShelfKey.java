package com.lorvoro.lib.library.model;

/**
 * Names a shelf by its id and name. A shelf that is not stored yet has a null id.
 */
public class ShelfKey implements ItemKey {

    final String id;
    final String title;
    final int itemCount;

    public ShelfKey(String id, String title) {
        this(id, title, 0);
    }

    public ShelfKey(String id, String title, int itemCount) {
        this.id = id;
        this.title = title;
        this.itemCount = itemCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return itemCount;
    }
}
