/*
 * Declares per-book bookmark storage keyed by EAN. Bookmarks are found by their position string:
 * update renames and moves the bookmark at a position, and remove takes one position or a list of
 * them.
 */
package com.lorvoro.lib.nookinterfaces;

import java.util.List;

public interface BookmarksStorage {
    interface Bookmark {
        public String getPosition();
        public String getTitle();
        public long getTime();
        public String getPageNumber();
    }
    public List<Bookmark> load(String bookEan);
    public void add(String bookEan, String bookmarkTitle, String position, String pageNumber, int update);
    public void update(String bookEan, String position, String newName, String newPosition);
    public void remove(String bookEan, String position);
    public void remove(String bookEan, List<String> positions);
}
