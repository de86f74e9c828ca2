/*
 * Holds one image's file path and its rectangle (x, y, width, height), fixed at construction and
 * exposed through getters, with isEqual comparing all five values against a candidate in one call.
 */
package com.bn.nook.reader.lib.model.enhanced;

public class BookImage
{
   private String mPath;
   private int mHeight;
   private int mWidth;
   private int mX;
   private int mY;

   //--------------------------------------------------------------------------
   public BookImage(String path,
                    int    x,
                    int    y,
                    int    w,
                    int    h)
   {
      mX = x;
      mY = y;
      mWidth = w;
      mHeight = h;
      mPath = path;
   }

   //--------------------------------------------------------------------------
   public int getHeight()
   {
      return mHeight;
   }

   //--------------------------------------------------------------------------
   public String getPath()
   {
      return mPath;
   }

   //--------------------------------------------------------------------------
   public int getWidth()
   {
      return mWidth;
   }

   //--------------------------------------------------------------------------
   public int getX()
   {
      return mX;
   }

   //--------------------------------------------------------------------------
   public int getY()
   {
      return mY;
   }

   //--------------------------------------------------------------------------
   public boolean isEqual(int x, int y, int width, int height, String vpath)
   {
      // vpath must not be null because equals is called on it, while a null stored path simply
      // compares unequal; all four integers must match exactly.
      return (x == mX && y == mY && width == mWidth && height == mHeight && vpath.equals(mPath));
   }
}
