/*
 * Holds the target size, outline width and outline colour that CircleImageUtil.getCircleBitmap
 * reads; a zero size there means the source's shorter side is used.
 */
package com.lorvoro.util;

public class CircleImageDrawInfo {
    public int outputWidth = 0;
    public int outputHeight = 0;
    public int outlineWidth = 0;
    public String outlineColor;

    public CircleImageDrawInfo() {
    }

    public CircleImageDrawInfo(int width, int height, int wireFrameWidth, String color) {
        outputWidth = width;
        outputHeight = height;
        outlineWidth = wireFrameWidth;
        outlineColor = color;
    }
}
