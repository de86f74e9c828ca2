/*
 * Walks a list of book items starting from a chosen item, wrapping past the end, and stops after
 * each item has been returned once. moveToItem sets the start and resets the visit count, so it
 * must be called before a fresh pass with next.
 */
package app.data;

import model.BookItem;

import java.util.ArrayList;

public class ItemCursor{

    private int position;
    /**
     * Counts items returned since the last moveToItem; next returns null once this reaches the
     * list size.
     */
    private int visitedCount;
    private ArrayList<BookItem> items;
    private String title;
    private String author;
    private String coverUrl;

    public ArrayList<BookItem> getItems() {
        return items;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getPosition() {
        return position;
    }

    // Wraps around to the first item at the end; returns null once every item has been visited.
    public BookItem next() {
        if (position < items.size()) {
            if (visitedCount < items.size()) {
                visitedCount++;
                return items.get(position++);
            }
            return null;
        }
        else {
            if (visitedCount < items.size()) {
                visitedCount++;
                // Item 0 is returned now, so the following call continues at index 1.
                position = 1;
                return items.get(0);
            }
            return null;
        }
    }

    public void setItems(ArrayList<BookItem> items) {
        this.items = items;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * With 3 items, moving to index 2 makes next return items 2, 0, 1, then null; if no item
     * matches, position keeps its old value but the count is still reset.
     */
    public void moveToItem(int itemId, int itemSource) {
        int index = 0;
        visitedCount = 0;
        for (BookItem item : items) {
            if (item.getItemSource() == itemSource
                    && item.getItemId() == itemId) {
                position = index;
                break;
            }
            index++;
        }
    }
}
