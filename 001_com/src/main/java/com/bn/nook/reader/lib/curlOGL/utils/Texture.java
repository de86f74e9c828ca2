package com.bn.nook.reader.lib.curlOGL.utils;

import java.nio.ByteBuffer;

/**
 * Mutable holder for one texture; size and handle fields start at -1 until they are assigned.
 */
public class Texture
{
	public ByteBuffer buffer = null;	// texels buffer
	public int dimension = -1;			// texture size
	public int id = -1, id1 = -1,index = -1;		// texture handle
	public int width, height;			// texture width and height
	public int prevDimension = -1;			// previous texture size
	public float texX;					// width ratio (used by basic texture)
	public float texY;					// height ratio (used by basic texture)
}
