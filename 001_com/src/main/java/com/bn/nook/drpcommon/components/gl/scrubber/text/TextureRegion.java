/*
 * Converts a pixel rectangle inside a texture into normalized coordinates: u1/v1 for the x,y
 * corner, u2/v2 for the opposite corner.
 */
package com.bn.nook.drpcommon.components.gl.scrubber.text;

class TextureRegion {

	public float u2;
	public float v2;
	public float u1;
	public float v1;

	public TextureRegion(float textureWidth, float textureHeight, float x, float y, float width, float height) {
			u1 = x / textureWidth;
			v1 = y / textureHeight;
			// Example: texture width 256, x 64, width 32 gives u1 0.25 and u2 0.375.
			u2 = u1 + width / textureWidth;
			v2 = v1 + height / textureHeight;
	}
}
