/*
 * Holds one page's texture state; aspect starts as NaN and both texture fields as -1.
 */
package com.bn.nook.drpcommon.components.gl.interfaces;

public abstract class BasePage {

    public abstract void applyAspect();

    protected float mTextureAspect = Float.NaN;
    protected int mTextureIndex = -1;
    public int mIndex;
    public int mTextureID = -1;
    public boolean mIsDefault;


}
