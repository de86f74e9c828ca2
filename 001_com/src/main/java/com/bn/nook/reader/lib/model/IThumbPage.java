/*
 * Contract for a page that supplies an image string and a thumbnail string.
 */
package com.bn.nook.reader.lib.model;

public interface IThumbPage {

    public String getImage();

    public String getThumbnail();
}
