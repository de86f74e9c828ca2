/*
 * Plain holder of a texture's pixel buffer, id, size and texture coordinates, with no behavior.
 */
package com.bn.nook.reader.curlOGL.utils;

import java.nio.ByteBuffer;

public class Texture
{
	public ByteBuffer buffer = null;
	public int id = -1;
	public int width, height;
	public float texX, texY;
	public int id1;
	public int index;
}
