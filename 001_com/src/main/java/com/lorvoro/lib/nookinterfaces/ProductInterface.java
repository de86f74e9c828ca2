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
}
