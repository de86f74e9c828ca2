/*
 * Holds one image's path and its placement rectangle (x, y, width, height), set once by the
 * constructor and read through getters, with a check that matches every field at once.
 */
package com.bn.nook.reader.model.enhanced;

public class BookImage {
    private int mHeight;
    private String mPath;
    private int mWidth;
    private int mX;
    private int mY;

    public BookImage(String path, int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mPath = path;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getPath() {
        return mPath;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /**
     * Compares all four numbers and the path. A null path argument throws NullPointerException,
     * and a null stored path never matches.
     */
    public boolean isEqual(int x, int y, int width, int height, String path) {
        return x == mX && y == mY && width == mWidth && height == mHeight && path.equals(mPath);
    }
}
