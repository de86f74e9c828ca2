/*
 * Declares the registry of core reader services. DefaultNookCoreContext implements it with lazily
 * created, cached instances.
 */
package com.lorvoro.lib.nookinterfaces;

public interface NookCoreContext {
    public ProductFactory getProductFactory();
    
    public DictionaryHistoryStorage getDictionaryHistoryStorage();
    public DictionaryLookupStorage getDictionaryLookupStorage();

    public AnnotationsStorage getAnnotationsStorage();
    
    public BookmarksStorage getBookmarksStorage();
    
    public LastReadingPointStorage getLastReadingPointStorage();

    public app.provider.ReadingStore getReadingStore();
    
    public DownloadAPI getDownloadAPI();
    
    public DevicePolicy getDevicePolicy();
    
    public ProfilesStorage getProfilesStorage();
    
    /**
     * Lets an object hand out its NookCoreContext without callers knowing the concrete class.
     */
    public interface Getter {
        public NookCoreContext getNookCoreContext();
    }
}
