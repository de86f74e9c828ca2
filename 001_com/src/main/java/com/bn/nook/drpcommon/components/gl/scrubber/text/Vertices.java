package com.bn.nook.drpcommon.components.gl.scrubber.text;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Vertices {
	public final int positionCnt;
	public final int vertexSize;
	public final int vertexStride;
	public final IntBuffer vertices;
	public final ShortBuffer indices;
	public int numVertices;
	final int tmpBuffer[];

	public Vertices(GL10 gl, int maxVertices, int maxIndices, boolean useTexCoords) {
		this(gl, maxVertices, maxIndices, useTexCoords, false);
	}

	public Vertices(GL10 gl, int maxVertices, int maxIndices, boolean useTexCoords, boolean use3D) {
		// Stride counts floats: 2 or 3 position values plus 2 texture values; vertexSize is bytes,
		// e.g. 2D with textures gives 4 and 16.
		this.positionCnt = use3D ? 3 : 2;
		vertexStride = positionCnt + (useTexCoords ? 2 : 0);
		vertexSize = vertexStride * 4;

		ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertices * vertexSize);
		buffer.order(ByteOrder.nativeOrder());
		// Floats are stored as raw int bits, so the buffer holds the same bytes as a float buffer.
		vertices = buffer.asIntBuffer();

		if (maxIndices > 0) {
						// Two bytes per short index. With maxIndices 0 indices is null and
						// setIndices must not be called.
						buffer = ByteBuffer.allocateDirect(maxIndices * Short.SIZE / 8);
						buffer.order(ByteOrder.nativeOrder());
						indices = buffer.asShortBuffer();
		} else {
						indices = null;
		}

		// One int per float, room for maxVertices full vertices.
		tmpBuffer = new int[maxVertices * vertexSize / 4];
		numVertices = 0;
	}

	/**
	 * Sets the vertices of this Mesh. Each vertex consists of its position components followed,
	 * if texture coordinates are used, by two texture components.
	 * 
	 * @param vertices
	 *            the vertices
	 * @param offset
	 *            the offset into the vertices array
	 * @param count
	 *            the number of floats to copy
	 */
	public void setVertices(float[] vertices, int offset, int count) {
		this.vertices.clear();
		int numComponents = vertexStride;
		// count is in floats and must not exceed the tmpBuffer length; 12 floats at stride 4 give
		// 3 vertices.
		for (int i = offset, j = 0; i < offset + count; i++, j++) {
						tmpBuffer[j] = Float.floatToRawIntBits(vertices[i]);
		}
		this.vertices.put(tmpBuffer, 0, count);
		this.vertices.flip();
		numVertices = count / numComponents;
	}

	/**
	 * Sets the indices of this Mesh.
	 * 
	 * @param indices
	 *            the vertex indices
	 * @param offset
	 *            the offset into the indices array
	 * @param count
	 *            the number of indices to copy
	 */
	public void setIndices(short[] indices, int offset, int count) {
		this.indices.clear();
		this.indices.put(indices, offset, count);
		this.indices.flip();
	}
}
