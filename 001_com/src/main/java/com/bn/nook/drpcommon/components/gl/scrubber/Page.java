/*
 * Describes a scrubber page as a textured quad of four vertices, copied into a native-order direct
 * FloatBuffer for drawing. applyAspect reshapes the quad from the inherited texture aspect and
 * then rebuilds that buffer.
 */
package com.bn.nook.drpcommon.components.gl.scrubber;

import com.bn.nook.drpcommon.components.gl.interfaces.BasePage;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class Page extends BasePage {
	/**
	 * Six floats per vertex, so vertex n's X is at index 6n and its Y at 6n+1; the top edge is
	 * vertices 0 and 3.
	 */
	private final float[] mVerticesData = { 
	  			// X, Y,   Z,    W,   U, V					// X Axis Right ,Y Axis Up, Z Axis Away from viewer
	  	            0.0f, 0.7f, 0.0f,        1.0f, 1.0f, 0.0f,     // C 0
	  	            0.0f, -0.8f, 0.0f,       1.0f, 1.0f, 1.0f,     // C 1
	  	            1.0f, -0.8f, 0.0f,       1.0f, 0.0f, 1.0f,     // C 2
	  	            1.0f, 0.7f, 0.0f,        1.0f, 0.0f, 0.0f,     // C 3
	        };
     
    protected float mXPos;
    protected float mYPos;
    protected float mZPos;// Z position
    protected float mProgress;
    
    private boolean mSpread;
    
    protected int mPageIndex;
    
    protected FloatBuffer mPageTextVerticesBuffer;	//texture coordinates
    protected FloatBuffer mTriangleVertices;	//render coordinates
    protected Buffer mTextIndices;	//vertex indices
    protected int mNumTextVertices;		//Number of vertices in the texture
    
    public Page() {
        initBuffers();
        mSpread = false;
    }

    public Page(boolean spread) {
        initBuffers();
        mSpread = spread;
    }

   @Override
   public void applyAspect() {
    	if (mSpread) {
            // Spread pages double the aspect: an aspect of 0.75 gives a top Y of -0.8 + 1.5 = 0.7,
            // and the right edge moves to X 2.0.
            mVerticesData[1] = -0.8f + (2 * mTextureAspect);
            mVerticesData[19] = -0.8f + (2 * mTextureAspect);
            mVerticesData[12] = 2.0f;
            mVerticesData[18] = 2.0f;
    	} else {
            mVerticesData[1] = -0.8f +  mTextureAspect;
            mVerticesData[19] = -0.8f +  mTextureAspect;
            mVerticesData[12] = 1.0f;
            mVerticesData[18] = 1.0f;
    	}
        
        // The buffer holds a copy of the array, so a new one is filled to pick up the changed
        // values.
        initBuffers();
    }

    private void initBuffers() {
    	
        mTriangleVertices = ByteBuffer.allocateDirect(mVerticesData.length
                * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTriangleVertices.put(mVerticesData).position(0);
      
    
    }
    
    public void fixVertices() {
    	
    }
}
