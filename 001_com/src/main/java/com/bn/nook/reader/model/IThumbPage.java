package com.bn.nook.reader.model;

/**
 * A page that has a thumbnail and a full image, each returned as a String.
 */
public interface IThumbPage {
    /**
     * Get the thumbnail image.
     * @return The thumbnail image.
     */
    public String getThumbnail();

    /**
     * Get the image.
     * @return The image.
     */
    public String getImage();
}
