package com.bn.nook.drpcommon.modes;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.bn.nook.drpcommon.utils.RendererUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A page morph drawn by blending two neighbouring precomputed vertex frames. The program and
 * handles are static and shared, so init must run with a current GL context before any draw.
 */
public class AnimationMorph
{
    /**
     * Each handle is -1 until init runs.
     */
    private static int mMVPHandle =  -1;
    private static int mVerticesHandle =  -1;
    private static int mTextCoordHandle =  -1;
    private static int mInvertHandle =  -1;                           // handle to the invert shader hook
    private static int mProgram =  -1;                                // OpenGL program
    
    private FloatBuffer mTexCoords;
    
    private int mFramesCount;
    
    private FloatBuffer                    mCurrentState;
    private int                            mFramePrevious;            // first frame loop
    private int                            mFrameNext;                // last frame loop
    private int                            mBufferSize;               // size of the buffer used to hold the frames
    private float                          mTween;                    // ratio of difference
    private ArrayList<FloatBuffer>         mFrames = new ArrayList<FloatBuffer>();   // the vertex frames that make up the entire animation
    private boolean                        mReverse = true;
    
    private float                          mOffsetX = 0.0f;    // offset on the x axis
    private float                          mScaleX = 0.0f;     // scale on the x axis
    private float                          mScaleY = 0.0f;     // scale on the y axis
    
    private float[]                        mTransform = new float[16];    // used to transform the view matrix from the renderer
    private float[]                        mMVP = new float[16];              // used to update the MVP matrix since we have to compute it part by part
    private float[]                        mMVPBackward = new float[16];
    private float[]                        mLastMVP = new float[16];          // last matrix passed to the shader
    private float[]                        mOperational = new float[16];      // used to update the MVP matrix since we have to compute it part by part
   
    // builds the shared shader program and looks up its handles
    protected static void init()
    {
        // Positions go through the single matrix uProjectionM; texture coordinates pass through
        // unchanged. The fragment shader flips x only when invert is below zero and always forces
        // alpha to 1.
        final String vertexShader =
                "uniform mat4 uProjectionM;\n"   +
                "attribute vec3 aPosition;\n"   +
                "attribute vec2 aTextureCoord;\n"   +
                "varying vec2 vTextureCoord;\n"   +
                "void main() {\n"   +
                "  gl_Position = uProjectionM * vec4(aPosition, 1.0);\n"   +
                "  vTextureCoord = aTextureCoord;\n"   +
                "}\n";
          
        // fragment shader
        final String fragmentShader =
        	"precision mediump float;\n"  +
        	"varying vec2 vTextureCoord;\n"  +
        	"uniform sampler2D sTexture;"  +
        	"uniform float invert;\n"  +
        	"void main() {\n"  +
        	"  vec2 trueCoord = vTextureCoord;\n"                        +
                                // actual texture coords
        	"  trueCoord.y = 1.0 + trueCoord.y;\n"  +
                      // inverted because the texture image is upside down
        	"  if(invert < 0.0) { "  +
        		// if we are invert the show on the back then flip across the y axis
        		"        trueCoord.x  = 1.0 - trueCoord.x;"  +
        		// flip the texture so it appears correct when inverted
        	"  }\n"  +
                                                   
        	"  gl_FragColor = texture2D(sTexture, trueCoord);\n"  +
        	"  gl_FragColor.a = 1.0;\n"  +
        	"}\n";
        
        // Handle lookups need the linked program, so they must come after createProgram.
        mProgram = RendererUtils.createProgram(vertexShader,fragmentShader);
        mMVPHandle = GLES20.glGetUniformLocation(mProgram,"uProjectionM");
        mVerticesHandle = GLES20.glGetAttribLocation( mProgram, "aPosition" );
        mTextCoordHandle = GLES20.glGetAttribLocation( mProgram, "aTextureCoord");
        mInvertHandle = GLES20.glGetUniformLocation(mProgram, "invert");
    }
    
    protected AnimationMorph(Resources resources, String morphFile, int morphFrames)
    {   
        // The frame count maps progress onto frame indices and must be at least 2 so that frames
        // neighbour each other.
        mFramesCount = morphFrames;

                // update the mMVP matrix
        android.opengl.Matrix.setIdentityM(mTransform, 0);
        android.opengl.Matrix.setIdentityM(mOperational, 0);

        // create the animation function that will work on the current buffer
        if (mCurrentState == null)
        {
            // our current state is a block of 3 * 4 size, we use this to hold the vaues
            // of the morph buffeer while animating
            ByteBuffer currentFrame = ByteBuffer.allocateDirect(3 * 4 * mBufferSize);
            currentFrame.order(ByteOrder.nativeOrder());
            mCurrentState = currentFrame.asFloatBuffer();
            mCurrentState.position(0);
            
        }
    }

    // precomputed/interpolate version of animate functions that addresses the delay of having to compute
    // the in between tween data.
    private synchronized void animate(float source)
    {
        float target = Math.abs(1.0f-Math.abs(source));
        
        source = Math.abs(target);
        // The clamp only bites when |source| exceeds 2; a source of 1.5 already folds to 0.5.
        if (source > 1.0f)
            source = 1.0f;
        // map the 0..1 progress onto the frame range
        mFramePrevious = (int)(source*(mFramesCount-1));
        mFrameNext = Math.min(mFramePrevious+1, mFramesCount-1);
        mTween = (Math.abs(source*(mFramesCount-1)-mFramePrevious));
       
       // interpolate between the two neighbouring frames
       mCurrentState.clear();
       mCurrentState.rewind();
       for (int i=0;i<mCurrentState.limit();i++) {
           mCurrentState.put(i, (mFrames.get(mFramePrevious).get(i) + mTween *(mFrames.get(mFrameNext).get(i) - mFrames.get(mFramePrevious).get(i) )));
       }
       mCurrentState.rewind();
    }
            
    /**
     * The sign of sourceDirection picks the direction, and zero keeps the previous one.
     */
    protected synchronized void draw(float sourceDirection, int frontTexture, int backTexture) 
    {
                 // the animation source (note we only have a source, the destinatin is in the morph index)    
        
        if (sourceDirection > 0.0F) {
            mReverse = false;
        }
        if (sourceDirection < 0.0F) {
            mReverse = true;
        }

        // grab the the drawing opengl state
        animate(sourceDirection);
        
        // Use the program
        GLES20.glUseProgram(mProgram);

        // The reverse direction uses the mirrored matrix and swaps textures, so the same two
        // passes draw the other side.
        if (mReverse == false) {
            // The matrix is cloned so a later setMVP cannot change the one being uploaded.
            mLastMVP = mMVP.clone();
        } else {
            mLastMVP = mMVPBackward.clone();
            int tempHold = frontTexture;
            frontTexture = backTexture;
            backTexture = tempHold;
        }
        GLES20.glUniformMatrix4fv(mMVPHandle, 1, false, mLastMVP, 0);

        // depth buffering
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets the second pass draw at the same depth as the first.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                // draw the front, then the back
        
        // set the active texture that will be applied to the front face, using the pre-sampled bitmap texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        
        // set the front texture on the morph the write buffer is the back array 1
        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, frontTexture);

        // put the current morph data into the position/uv by default
        // the normals for our simple morph are optional
       GLES20.glVertexAttribPointer(mVerticesHandle, 3, GLES20.GL_FLOAT, false, 0, mCurrentState);
       GLES20.glEnableVertexAttribArray( mVerticesHandle );

       GLES20.glEnable(GLES20.GL_BLEND);
       GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // put the UV data into the shader
        GLES20.glVertexAttribPointer(mTextCoordHandle,2,GLES20.GL_FLOAT,false,0, mTexCoords);
        GLES20.glEnableVertexAttribArray( mTextCoordHandle );
        
        // cull front is for the front page is default, cull it on the back face when rendering the back page
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // The front pass culls back faces and the back pass culls front faces, so each triangle
        // gets exactly one texture.
        GLES20.glCullFace(GLES20.GL_BACK);

        // set the invert hook to show texture correctly
        GLES20.glUniform1f(mInvertHandle, -0.0f);

        // draw the morph
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES,0,mCurrentState.capacity() /3);
        
        // set the back bind texture, the back page texture is not a alternate texture minus the invert drawing, this
        // is the same back to drawing the back side of the page
        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, backTexture);

        // cull front is for the front page is default, cull it on the back face when rendering the back page
        GLES20.glCullFace(GLES20.GL_FRONT);

        // set the invert hook to invert the texture, this.
        GLES20.glUniform1f(mInvertHandle, -1.0f);

        // draw the morph
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mCurrentState.capacity() / 3);
        // Blend, cull and depth are switched off again so later drawing does not inherit them.
        GLES20.glDisable(GLES20.GL_BLEND);
        
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        
        GLES20.glDisableVertexAttribArray(mVerticesHandle);
        GLES20.glDisableVertexAttribArray( mTextCoordHandle );
    }
    
    /**
     * Builds mMVP as projection times view times mTransform, and mMVPBackward with the x scale
     * negated. It reads the values from setTransform, so call setTransform first.
     */
    protected synchronized void setMVP(final float[] viewMatrix, float[] mProjection) 
    { 
        // operational is a intermediate value, make a temp 
        android.opengl.Matrix.setIdentityM(mOperational,0);

        // mMVP the view maintrix 
       android.opengl.Matrix.multiplyMM(mOperational,0,viewMatrix,0,mTransform,0);
       
       android.opengl.Matrix.multiplyMM(mMVP,0,mProjection,0,mOperational,0);
     
       android.opengl.Matrix.setIdentityM(mOperational, 0);
       android.opengl.Matrix.translateM(mOperational, 0, mOffsetX, 0.0f, 0.0f);
       android.opengl.Matrix.scaleM(mOperational,0, -mScaleX,-mScaleY,1.0f);
       float[] viewOperational = new float[16];
       android.opengl.Matrix.multiplyMM(viewOperational,0,viewMatrix,0,mOperational,0);
       android.opengl.Matrix.multiplyMM(mMVPBackward,0,mProjection,0,viewOperational,0);
    }
    
    /**
     * Takes effect only at the next setMVP. The negative y scale flips the geometry vertically.
     */
    protected synchronized void setTransform(float scaleX,float scaleY, float offsetX) 
    {
        android.opengl.Matrix.setIdentityM(mTransform, 0);
        mOffsetX = offsetX;
        mScaleX=scaleX;
        mScaleY=scaleY;
        
        android.opengl.Matrix.translateM(mTransform,0,offsetX,0.0f,0.0f);
        
        android.opengl.Matrix.scaleM(mTransform,0,scaleX,-scaleY,1.0f);
    }
}
