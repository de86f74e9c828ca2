/*
 * Gathers the app's stores, lookup controller and sync helper behind one object;
 * CoreContextProvider hands such an object out.
 */
package app.provider;

public interface CoreContext {
    ReadingStore getReadingStore();
    LookupController getLookupController();
    AnnotationsStore getAnnotationsStore();
    SyncHelper getSyncHelper();
    BookStore getBookStore();
    LookupHistoryStore getLookupHistoryStore();
    BookmarkStore getBookmarkStore();

    interface CoreContextProvider {
        CoreContext getNookCoreContext();
    }
}
