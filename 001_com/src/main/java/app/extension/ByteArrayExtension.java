/*
 * Byte-array Extension built with false; the array passes through ArrayUtil.copyBytes when stored
 * and again on every getData call.
 */
package app.extension;

import util.ArrayUtil;
import crypto.Extension;

public class ByteArrayExtension extends Extension
{
	final byte[] data;

	public ByteArrayExtension(byte[] buffer)
	{
		super(false);
		this.data = ArrayUtil.copyBytes(buffer);
	}

	public byte[] getData()
	{
		return ArrayUtil.copyBytes(data);
	}
}
