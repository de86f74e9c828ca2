/*
 * Describes a store product. DownloadAPIImpl checks isDownloadable and isDownloading, then copies
 * the content URL, EAN, format code and product type into its download request.
 */
package com.lorvoro.lib.nookinterfaces;

public interface ProductInterface {
    public String getEan();
    public String getTitle();
    public String getShortSynopsis();
    public String getFormatCode();
    public boolean isDownloadable();
    public boolean isDownloading();
    public int getProductType();
    public String getContentUrl();
    public boolean isPurchasable();
    public boolean isDeferredSample();
    public boolean isInStore();
    public boolean isInLocker();
    public boolean isSideloaded();
    public int getBrowsableMinutes();
}
