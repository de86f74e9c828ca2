/*
 * Hands out byte buffers: allocateWithSize raises the size to at least maxSize, then caps it at
 * limit before ByteBuffers.allocate runs.
 */
package app.buffer;

import java.nio.ByteBuffer;

import bytes.ByteBuffers;

public class BufferPool
{
	int minSize = 0;
	int maxSize = 4096;
	final int limit = ByteBuffers.MAX_BUFFER_SIZE;

	public ByteBuffer allocate()
	{
		return allocateWithSize(minSize);
	}

	public ByteBuffer allocateWithSize(int size)
	{
		int targetSize = Math.max(size, maxSize);
		targetSize = Math.min(targetSize, limit);
		return ByteBuffers.allocate(targetSize);
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public BufferPool setMaxSize(int maxSize)
	{
		this.maxSize = maxSize;
		return this;
	}

	public void setMinSize(long minSize)
	{
		// The cast binds before the doubling, so minSize is narrowed to int first and then
		// doubled; 3 gives 6.
		this.minSize = (int) minSize * 2;
	}
}
