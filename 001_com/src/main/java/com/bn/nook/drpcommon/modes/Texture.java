/*
 * Plain texture data holder used by package code; mID and mIndex start at -1.
 */
package com.bn.nook.drpcommon.modes;

import java.nio.ByteBuffer;

public class Texture {
	protected int mID = -1;
	protected int mIndex = -1;
	protected ByteBuffer mByteBuffer;
	protected int mID1;
	protected int mWidth;
	protected int mHeight;
	protected float mTexX;
	protected float mTexY;
}
