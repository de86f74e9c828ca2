package com.bn.nook.drpcommon.misc;

import java.nio.ByteBuffer;

/**
 * Plain holder for decoded image data; -1 in the int fields means not yet set.
 */
public class ImageData {
    public ByteBuffer mByteBuffer;    // pointer to the image data
    public int mWidth =  -1;          // width of the image
    public int mHeight =  -1;         // height of the image 
    public int mIndex =  -1;          // index of the image
}
