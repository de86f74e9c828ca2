/*
 * Short-array counterpart of ByteArrayExtension, built with true instead of false;
 * ArrayUtil.copyShorts is applied on storing and on every getData call.
 */
package app.extension;

import util.ArrayUtil;
import crypto.Extension;

public class ShortArrayExtension extends Extension
{
	final short[] data;

	public ShortArrayExtension(short[] data)
	{
		super(true);
		this.data = ArrayUtil.copyShorts(data);
	}

	public short[] getData()
	{
		return ArrayUtil.copyShorts(data);
	}
}
