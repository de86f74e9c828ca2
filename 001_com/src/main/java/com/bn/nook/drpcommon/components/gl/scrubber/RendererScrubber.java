/*
 * Renders the page scrubber as a strip of textured page quads with page-number labels in OpenGL ES
 * 2.0, and animates a horizontal shift across them. onSurfaceCreated builds the shader program,
 * the texture cache and the text renderer, and onSurfaceChanged sets the projection. Touch and
 * navigation code writes the shift, or a target for it, through the synchronized setters. Each
 * drawFrame then runs calcShift to move the shift with speed, spring and decay, swaps pages in and
 * out of the visible set, and draws each page and its label. getTouchedPage takes the same lock as
 * drawFrame so that the visible pages and their positions do not change while a touch is tested
 * against them.
 */
package com.bn.nook.drpcommon.components.gl.scrubber;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.components.gl.interfaces.TexturesCacher;
import com.bn.nook.drpcommon.components.gl.scrubber.text.GLText;
import com.bn.nook.drpcommon.utils.RendererUtils;
import com.lorvoro.app.lib.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RendererScrubber extends RendererTexture {
	private static final String TAG = RendererScrubber.class.getSimpleName();
	
	/**
	 * List of entered pages.
	 */
	private List <Page> eEnteredPageList = new ArrayList <Page> ();
	
	/**
	 * The position of the eye point on the y-axis. 
	 */
	private float mEyeY = 0.5225f;
	
	/**
	 * The position of the eye point on the z-axis. 
	 */
	private float mEyeZ = -4.3f;
	
	/**
	 * Zero until the first frame copies the cache's maximum page aspect, and
	 * onConfigurationChanged resets it to zero so that drawFrame recomputes the eye position.
	 */
	private float mMaxAspect = 0.0f;
	
	  /**
	   * Font size, font scale and cover label, read from resources in the constructor and passed
	   * to GLText.load in onSurfaceCreated and drawFrame.
	   */
	  private float mFontSize; 
          private float mFontScale;
          private String mCoverText;
	
	/**
	 * The order of vertices. Manage the order of vertices in the group.
	 */
	private final short[] mIndicesData = { 0, 1, 2, 0, 2, 3 };

	/**
	 * List of all pages.
	 */
	private List <Page> 	mPageList = new ArrayList <Page> ();

    /**
     * Projection matrix for ortho view.
     */
    private float[] mProjMatrixOrtho = new float[16];

    /**
     * The attribute position on shadow width
     */
    private int mShadowWidthLoc;

    /**
     * The attribute position on shadow darkness
     */
    private int mShadowDarknessLoc = -1;

    /**
     * The attribute position on shadow UmbraWidthLoc
     */
    private int mUmbraWidthLoc = -1;

    /**
     * The handle of the OpenGL ES program which containe a shader program.  
     */
    private int mProgramObjectTextured;              
    
    /**
     * The attribute location of the a_Position.
     */
    private int mPositionLoc;
    
    /**
     * The attribute location of the a_TexCoord.
     */
    private int mTexCoordLoc;                         
    
    /**
     * The sampler location of the s_texture.
     */
    private int mTextureSamplerLoc;     
    
    /**
     * The uniform location of the showShadowLoc.
     */   
    private int mShowShadowLoc;
    
    /**
     * The uniform location of the mShadowLeftLoc.
     */   
    private int mShadowLeftLoc;
    
    /**
     * List of visible Pages.
     */
    private List <Page> mVisiblePages = new ArrayList <Page >();
    
    /**
     * For render opengl just in one thread.
     */
    private  Object mTouchLock = new Object(); 
    
    /**
     * Need to recalculate MVP matrix.
     */
    private boolean mSurfaceChanged = false;
    
    /**
     * Index buffer for triangles drawing.
     */
    private ShortBuffer mIndices = ByteBuffer.allocateDirect(mIndicesData.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    
    /**
     * Builds glyph quads for page labels, and its texture is bound for label draws; created in
     * onSurfaceCreated, so drawFrame needs that call to have run first.
     */
    private GLText               mGlText;     
    
    /**
     * Surface size.
     */
    private int mWidth;
    /**
     * Set by onSurfaceChanged and used for the viewport on every frame.
     */
    private int mHeight;
    
    /**
     * Constructor
     * @param sfts SurfaceTexture
     */
    protected RendererScrubber (SurfaceTexture sfts, Context activityContext) {
    	super(sfts);
        // The buffer is rewound after the fill so that glDrawElements reads the six indices from
        // the start.
        mIndices.put(mIndicesData).position(0);
        mFontSize = activityContext.getResources().getDimension(R.dimen.numbers_font_size);
        mFontScale = activityContext.getResources().getDimension(R.dimen.numbers_font_scale);
        mCoverText = activityContext.getResources().getString(R.string.scrubber_cover);
        
    }

  
 	
    /**
     * Advances mShiftX by the elapsed time, springs it back inside [-pageIndex(last)*interval, 0]
     * (upper bound -0.5 in two-page mode), decays the speed, and reports the nearest page through
     * onScroll when that page changes.
     */
    public void calcShift(){
    	long curTime = System.nanoTime();
    	float delayMillis = ((float)(curTime - mLastRenderTime))/(1000*1000);
    	// The timestamp is updated before the early return, so a frame with no scrolling never
    	// adds its time to the next frame's delay.
    	mLastRenderTime = System.nanoTime();
    	if (getAdapter() == null || getAdapter().getSize() <= 1){
    		return;
    	}
    	if (delayMillis < 0){
    		delayMillis = 0;
    	}
    	
    	/**
    	 * MAX 20 ms. If more, it means, that the system was busy with something else.
    	 * We can avoid interval changes becouse if the system was busy.
    	 */
    	final float MAX_DELAY = 20f;
    	// Clamping keeps a stalled frame from making a large jump: a 100 ms gap counts as 20 ms.
    	if (delayMillis > MAX_DELAY){
    		delayMillis = MAX_DELAY;
    	}
    	if (Float.isNaN(mShiftX)){
    		mShiftX = 0;
    	}
    	if (Float.isNaN(mAV_speed)){
    		mAV_speed = 0;
    	}
    	// Speed is clamped to ±0.05 shift units per millisecond, which bounds a frame's move at
    	// 0.05*20 = 1.0.
    	if (Math.abs(mAV_speed) > 0.05f){
    		mAV_speed = (mAV_speed > 0) ? 0.05f : -0.05f;
    	}
    	
    	//Delta since last Render
    	float delta = delayMillis/1000f;
    	float speedConst = 0.005f;
    	// Spring coefficient that pulls the shift back inside the bounds
    	float springK = (float)Math.pow(0.5, delta) * 0.03f;
    	float speedDecay = (float)Math.pow(0.5, delta);
    	// While a target is set, speed is proportional to the remaining distance: dx = 10 gives
    	// 0.05, and over 16 ms the shift moves 0.8; it is assigned after the clamp above, so the
    	// clamp applies only on the next frame.
    	if (!Float.isNaN(mTargetX)){
    		float dx = mTargetX - mShiftX;
    		mAV_speed = dx * speedConst;
    		// Within 0.01 of the target, the target is dropped so that free-scroll rules and
    		// onScroll notification resume.
    		if (Math.abs(mTargetX - mShiftX)<0.01f){
    			mTargetX = Float.NaN;
    		}
    		//If two spots has too different vilues
    		if (Math.abs(mTargetX - mShiftX)> 20f){
    			float sum = 0.5f;
    			mShiftX = mTargetX*(sum) +  mShiftX*(1-sum);
    		}
    		// Near the target, within a fifth of the page interval, the speed gain falls from
    		// 0.005 to 0.002 to ease the approach.
    		if (Math.abs(mTargetX - mShiftX) < 0.2f*mPagesAdapter.getPagesInterval()){
    			mAV_speed = (mTargetX - mShiftX)*0.002f;
    		}
    	}
    	//Check that min AntiVibration speed
    	if (Math.abs(mAV_speed)<0.001f){
    		mAV_speed = 0;
    	}
    	mShiftX+=mAV_speed*delayMillis;

        // Past the first-page bound, the shift becomes shift*(1-k)+bound*k, a blend toward the
        // bound, and speed decays harder (×0.7); past the last page it decays harder still (×0.3).
        if (mShiftX > ((mIsTwoPageMode) ? (-0.5f) : 0)) {
            speedDecay *= 0.7f;
            mShiftX *= (1 - springK);
            mShiftX += ((mIsTwoPageMode) ? (-0.5f) : 0) * springK;
        }
        if (mShiftX < (-mPagesAdapter.getPageIndex(mPagesAdapter.getSize() - 1) * mPagesAdapter.getPagesInterval())) {
            speedDecay *= 0.3f;
            mShiftX *= (1 - springK);
            mShiftX += springK * -mPagesAdapter.getPageIndex(mPagesAdapter.getSize() - 1) * mPagesAdapter.getPagesInterval();
        }

    	if (!mIsInertionLocked && Float.isNaN(mTargetX) && Math.abs(mAV_speed) < 0.05f * 0.1){
        	Math.abs(mShiftX%mPagesAdapter.getPagesInterval());
        }
        
    	// Locked inertia adds a further ×0.9 decay on every frame.
    	if (mIsInertionLocked){
    		speedDecay *= 0.9f;
    	}
    	mAV_speed *= speedDecay;
        
        // Notification only happens without a target, so an animated jump does not report every
        // page it passes.
        if (mPagesAdapter != null && Float.isNaN(mTargetX)) {
            int pos = Math.round(getShiftX() / mPagesAdapter.getPagesInterval());
            pos = -pos;
            // Example: interval 1 and shift -3.4 give pos 3; in two-page mode this maps to
            // (3-1)*2+1 = 5, the left page of the third spread, clamped to size-1.
            if (pos >= 0 && pos < mPagesAdapter.getSize()) {
                if (mIsTwoPageMode && (pos != 0)) {
                    pos--;
                    pos = pos * 2 + 1;
                }
                if (pos > mPagesAdapter.getSize() - 1) {
                    pos = mPagesAdapter.getSize() - 1;
                }
                if (pos < 0) {
                    pos = 0;
                }
                if (mLastNotifiedPos != pos) {
                    mPagesAdapter.onScroll(pos);
                    mLastNotifiedPos = pos;
                }
           } 
        }
    
    }
    
    /**
     * Zeroing forces the next drawFrame to recompute the eye, because the cache's maximum aspect
     * will differ from zero.
     */
    public void onConfigurationChanged(int mode) {
    	mMaxAspect = 0;
    }
    
	/* (non-Javadoc)
	 * @see com.bn.nook.drpcommon.components.gl.scrubber.RendererTexture#drawFrame()
	 */
	@Override
    public void drawFrame() {
		// The lock keeps getTouchedPage from reading mVisiblePages or page positions while this
		// frame changes them.
		synchronized (mTouchLock) {
			// The shift is read once, so every page in this frame is placed with the same value;
			// calcShift below changes mShiftX only for the next frame's read.
			final float tmpShiftX = this.mShiftX;
	        if (mTexturesCacher.getMaxAspect() != mMaxAspect || mSurfaceChanged) {
	            mMaxAspect = mTexturesCacher.getMaxAspect(); 
	            
	            // The eye moves back and down to fit the tallest page: max aspect 1.5 and aspect
	            // ratio 1.6 give eyeZ = -1.75/3.2 ≈ -0.547 and eyeY = 0.75-0.85 = -0.1.
	            mEyeZ = -(mMaxAspect + 0.2f + 0.05f) / (mAspectRatio * 2);
	            mEyeY = mMaxAspect / 2 - 0.8f - 0.05f;
	            Matrix.setLookAtM(mVMatrix, 0, 0, mEyeY, mEyeZ, 0.0f, mEyeY, 0.0f, 0f, 1.0f, 0.0f);
	            mSurfaceChanged = false;           
	        }

	        if (mPagesAdapter == null || mPagesAdapter.getSize() <=0) {
	        	RendererUtils.checkGlError("glGetUniformLocation uMVPMatrix");
	        	return;
	        }

	        if (mGlText.getTexID()==-1)
		        mGlText.load(mFontSize,mFontScale,0,0);

	        // A reset empties all three lists, so every page near the current one enters again
	        // below and has its vertices and texture prepared afresh.
	        if ( mIsNeedsReset ) {
	            mIsNeedsReset  = false;
	            mPageList.clear(); 
	            eEnteredPageList.clear();
	            mVisiblePages.clear();
	        }
	        calcShift(); 
	        GLES20.glViewport(0, 0, mWidth, mHeight);
	        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

	        GLES20.glUseProgram (mProgramObjectTextured); 
	        
	        mPageList.clear();
	        
	        // A copy is iterated because pages are removed from mVisiblePages inside the loop,
	        // which would break a direct iteration; pages that drift past 30 intervals (8 in
	        // two-page mode) are moved to mPageList.
	        for (final Page itPage: mVisiblePages.toArray(new Page[0])){
	        	float tempposition = Math.abs(itPage.mProgress +tmpShiftX);
	            float mult = (mIsTwoPageMode) ? 8 : 30;
	            
	        	if (tempposition<mult*mPagesAdapter.getPagesInterval()){
	        		continue;
	        	}
	        	mPageList.add(itPage);
	        	mVisiblePages.remove(itPage);
	        }

	        eEnteredPageList.clear(); 

	        // Pages within 8 indices of the current page join the visible set; only newcomers are
	        // recorded in eEnteredPageList for vertex and texture setup.
	        final int currentPage =  getCurrentPage();
	        for (Page it:mPagesList){
	        	final int margin_pages = 8;
	        	if (Math.abs(currentPage-it.mIndex)<margin_pages){
	        		if (!mVisiblePages.contains(it)){
	        			eEnteredPageList.add(it);
	        			mVisiblePages.add(it);
	        		}
	        	}
	        }

	        for (Page it:eEnteredPageList){
	        	it.fixVertices();
	        }

			// Evicted pages release their textures before entering pages ask the cache for theirs;
			// createTextures gives the cache 40 ids.
			for (final Page itPage: mPageList){
        		mTexturesCacher.unbindTexture(itPage);
			}

	        for (Page it:eEnteredPageList){
	        	mTexturesCacher.prepareTexture(it);
	        }

	        // Pages are drawn in comparator order, with additive blending and a depth test of
	        // LEQUAL set in onSurfaceCreated.
	        Collections.sort(mVisiblePages, mPageComparator);

	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        for (Page itPage: mVisiblePages){
	        	mTexturesCacher.checkLinkedTexture(itPage);
	            final float pageProgress = itPage.mProgress + tmpShiftX;
	            float canvasCenter = 0.5f;
	            // In two-page mode, pages alternate between centre 0 and 1 so that pairs sit side
	            // by side: index 3 gives 0 + getPageGap(3) = 0.15 and index 4 gives 1.0 + 0.15 =
	            // 1.15; index 0 sits alone at 1 when more pages follow.
	            if (mIsTwoPageMode){
	            	if(Constants.Modes.MANGA_PAGE_FEATURE && (getAdapter().getSize()%2==1 ) && !mIsL2r){
	            		canvasCenter+= (itPage.mIndex%2==0?-.5f:.5f);
	            	}else
	            		if (itPage.mIndex==0){
	            			canvasCenter = (getAdapter().getSize()>1) ? 1f : 0.5f;  
	            		}else{
	            			canvasCenter+=((itPage.mIndex-1)%2==0 ? -.5f : .5f);
	            			canvasCenter+=getPageGap( itPage.mIndex) ;
	            		}
	            }
	            if(Constants.Modes.SPREAD_PROPERTY_FEATURE && !mIsTwoPageMode ) {
	            	canvasCenter = 1f; 
	            }
	            setShift(pageProgress, canvasCenter, itPage);
	            
	            // Vertices are interleaved at 24 bytes (6 floats): 4 position floats, then 2
	            // texture floats, so the buffer is rewound to 0 for position and moved to float 4
	            // for the coordinates.
	            itPage.mTriangleVertices.position(0);
	            GLES20.glVertexAttribPointer(mPositionLoc, 4, GLES20.GL_FLOAT, false, 24, itPage.mTriangleVertices);

	            itPage.mTriangleVertices.position(4);
	            GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 24, itPage.mTriangleVertices);
	            GLES20.glEnableVertexAttribArray(mPositionLoc);
	            GLES20.glEnableVertexAttribArray(mTexCoordLoc);

	            
	            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, itPage.mTextureID); 
	            
	            GLES20.glUniform1i (  mTextureSamplerLoc, 0); 
	            
	            configShadow(0.14f, 0.2f, 0.5f);
		    	// u_showShadow above 0.5 makes the shader force full alpha; pages other than the
		    	// first and the default get it, and u_shadowLeft is 1 only for even indices.
		    	GLES20.glUniform1f (  mShowShadowLoc, (itPage.mIndex!=0) && (!itPage.mIsDefault)? 1.0f : 0.0f); 
		    	GLES20.glUniform1f (  mShadowLeftLoc, (itPage.mIndex%2!=0) ? 0.0f : 1.0f);
	            
	            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndices);
	            // The glyph texture is bound next, and 0.1 stays below the 0.5 threshold, so label
	            // pixels keep their own alpha.
	            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, mGlText.getTexID());
	            
	            GLES20.glUniform1f (  mShowShadowLoc, 0.1f);
	            	            
	            // Page numbering calc and rendering
	            if(itPage.mPageTextVerticesBuffer==null){
	            	mGlText.begin();
		            // The cover page is index 0 left-to-right or the last index right-to-left;
		            // otherwise the label counts from that end, so with 10 pages right-to-left,
		            // index 2 shows "7".
		            if (mIsL2r?itPage.mIndex==0:itPage.mIndex==mPagesAdapter.getSize()-1){
		               	mGlText.draw(mCoverText,	mPagesAdapter.getTextShift(), 0.8f);
		            }else {
		            	mGlText.draw(""+(mIsL2r?itPage.mIndex:mPagesAdapter.getSize()-1-itPage.mIndex),	mPagesAdapter.getTextShift(), 0.8f); // with inverting x
		            }
		            itPage.mPageTextVerticesBuffer = ByteBuffer.allocateDirect(mGlText.batch.vertexArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		            itPage.mPageTextVerticesBuffer.put(mGlText.batch.vertexArray);
		            mGlText.end();
		            itPage.mTextIndices = mGlText.batch.vertices.indices;
		            itPage.mNumTextVertices = mGlText.batch.vertices.numVertices;
	            }

	            itPage.mPageTextVerticesBuffer.position(0);
		        GLES20.glVertexAttribPointer(mPositionLoc, 4, GLES20.GL_FLOAT, false, 24, itPage.mPageTextVerticesBuffer );
		
		        itPage.mPageTextVerticesBuffer.position(4) ;
		        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 24, itPage.mPageTextVerticesBuffer );
		        
		        // The label reuses the page's MVP matrix, which setShift computed earlier in this
		        // iteration.
		        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		        GLES20.glDrawElements(GLES20.GL_TRIANGLES, itPage.mNumTextVertices, GLES20.GL_UNSIGNED_SHORT, itPage.mTextIndices);
	            
	        }

	        GLES20.glDisableVertexAttribArray(mPositionLoc);
	        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
	        
	        GLES20.glUseProgram (0);      
	        RendererUtils.checkGlError("glGetUniformLocation uMVPMatrix");
		}
    }
    
    public synchronized float getShiftX(){
    	return mShiftX;
    }
    
	/**
     * Sets the new size for screen
     */
    public void onSurfaceChanged(int width, int height) { 
	    mWidth = width;
	    mHeight = height;
	    GLES20.glViewport(0, 0, mWidth, mHeight);
	    RendererUtils.checkGlError("Context lost on surface changed");
	    
        // Aspect is height over width, so 1080×1920 gives 1.778; the frustum's half-width 0.1 at
        // near 0.1 gives a 90° horizontal view, and its height scales by the aspect.
        mAspectRatio = (float) mHeight / mWidth;
        
        float fov = (float)Math.PI/9f/mAspectRatio;  
        if (mAspectRatio < 0.5f){  fov=fov*1.1f; }    // slight modification for square/small aspect
        Math.sin((float)Math.PI/9f);
        Math.sin(fov);
         
        Matrix.frustumM(mProjMatrix, 0, -0.1f, 0.1f, -0.1f * mAspectRatio, 0.1f * mAspectRatio, 0.1f, 100f);
        Matrix.orthoM(mProjMatrixOrtho, 0, -0.1f, 0.1f, -0.1f * mAspectRatio, 0.1f * mAspectRatio, 0.1f, 100f);
        // Tells drawFrame to recompute the eye for the new aspect ratio.
        mSurfaceChanged = true;
	}

	@Override
	public void onSurfaceCreated() {
	   // Load the vertex/fragment shaders
		String vertexShader = 
            "uniform mat4 uMVPMatrix; \n"                 +
	        "attribute vec4 a_position;   \n"             +
	        // Per-vertex texture coordinate information we will pass in.
	        "attribute vec2 a_texCoord;   \n"             +
	
	        //outgoing texture coordinate.          
	        "varying vec2 v_texCoord;     \n"             +
	        "void main()                  \n"             +
	        "{                            \n"             +
	        "   gl_Position = uMVPMatrix * a_position;\n" +
	        "   v_texCoord = a_texCoord;  \n"             +
	        "}                            \n";
	    // The shader samples the texture and, only when u_showShadow exceeds 0.5, sets alpha to 1.
	    String fragmentShader=  
	        "precision mediump float;                            \n"+
	        "varying vec2 v_texCoord;                            \n"+
	        "uniform float u_showShadow;                        \n"+
	        "uniform float u_shadowLeft;                        \n"+
	        "uniform float u_shadowWidth;                        \n"+
	        "uniform float u_shadowDarkness;                        \n"+
	        "uniform float u_umbraWidth;                        \n"+
	        "uniform sampler2D s_texture;                        \n"+
	        "void main()                                         \n"+
	        "{                                                   \n"+
		    " vec4 color = vec4 (1.0,1.0,1.0,1.0);"+
		    " gl_FragColor = color * texture2D(s_texture, v_texCoord);  \n"+
			  " if (u_showShadow>0.5){                               \n" +
			  "     gl_FragColor.w=1.0;     \n" + 
			  " }                                                   \n" +
	          "}                                                   \n";
	    mProgramObjectTextured = RendererUtils.createProgram(vertexShader, fragmentShader);
	
	    mPositionLoc = GLES20.glGetAttribLocation(mProgramObjectTextured, "a_position");
	    mTexCoordLoc = GLES20.glGetAttribLocation(mProgramObjectTextured, "a_texCoord");
	
	    mTextureSamplerLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "s_texture");
	    mShowShadowLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "u_showShadow");
	    mShadowLeftLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "u_shadowLeft");
	    mShadowWidthLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "u_shadowWidth");
	    mShadowDarknessLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "u_shadowDarkness");
	    mUmbraWidthLoc = GLES20.glGetUniformLocation(mProgramObjectTextured, "u_umbraWidth");
	    
	     // Get the transformation matrix
	    muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramObjectTextured, "uMVPMatrix");
	    RendererUtils.checkGlError("glGetUniformLocation uMVPMatrix");
	    // Without the MVP uniform no page could be placed, so setup stops here with an exception.
	    if (muMVPMatrixHandle == -1) {
	         throw new RuntimeException("Could not get attrib location for uMVPMatrix");
	    }
	
	    // The texture cache and GLText need a current GL context, so they are created here and not
	    // in the constructor.
	    mTexturesCacher = new TexturesCacher( createTextures(), mPagesAdapter);
	    mGlText = new GLText();
	    mGlText.load(mFontSize,mFontScale,0,0);
	    // Set the camera position (View matrix)
	    Matrix.setLookAtM(mVMatrix, 0, 0, mEyeY, mEyeZ, 0.0f, mEyeY, 0.0f, 0f, 1.0f, 0.0f);

	    // Set the background clear color to black.
	    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
	    // Front faces are culled, and additive blending (ONE, ONE) sums overlapping fragments.
	    GLES20.glEnable( GLES20.GL_CULL_FACE);
	    GLES20.glCullFace( GLES20.GL_FRONT);
	    GLES20.glEnable( GLES20.GL_BLEND);
	    GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE);
	    GLES20.glEnable( GLES20.GL_DEPTH_TEST);
	    GLES20.glDepthFunc( GLES20.GL_LEQUAL);
	}
	
	/**
	 * A NaN speed is stored as zero so that calcShift's arithmetic stays finite.
	 */
	public synchronized void setAvSpeed( float speed){
		if (Float.isNaN(speed)){
			mAV_speed = 0f;
		}else{
			mAV_speed = speed;
		}
	}
	
	
	/**
	 * Assigns the shift directly, with no clamp and no change to the target.
	 */
	public synchronized void setShiftX ( float shift, boolean swayDraw){
		mShiftX = shift;
	}

	/**
	 * Set shift X (called onTouch).
	 * @param shift - the shift value in the mPagesInterval
	 * @param swayDraw - draw sway animation if need.
	 */
	public synchronized void setShiftXReally ( float shift, boolean swayDraw){
		// The shift is capped at the first-page bound: 0.3 becomes 0, or -0.5 in two-page mode.
		float minVal = 0f ;
		if (mIsTwoPageMode){
			minVal = -0.5f;
		}
		if (shift > minVal ) {
			shift = minVal;
		}
		// Without sway the jump is immediate and any pending target is cancelled; with sway only
		// the target is set, and calcShift moves toward it over later frames.
		if (!swayDraw){
			mShiftX = shift;
			mTargetX=Float.NaN;
		}else{
			mTargetX=shift;
		}
	}

	/**
	 * All three values must lie in [0,1]; if one fails, nothing is uploaded. The umbra width
	 * passed is width times umbra_edge, so 0.14 and 0.2 give 0.028.
	 */
	private void configShadow(final float width, final float umbra_edge, final float darkness) {
	           
	    if ( (width>1.0f)||(width<0) ) {
	        Log.e (TAG, "Incorrect width in configShadow");
	        return;
	    }
	    if ((umbra_edge>1.0f)||(umbra_edge<0)) {
	        Log.e (TAG, "Incorrect umbra_edge in configShadow");
	        return;
	    }
	    if ((darkness>1.0f)||(darkness<0)) {
	        Log.e (TAG, "Incorrect darkness in configShadow");
	        return;
	    }
	    GLES20.glUniform1f (  mShadowWidthLoc, width);
	    GLES20.glUniform1f (  mUmbraWidthLoc, width*umbra_edge);
	    GLES20.glUniform1f (  mShadowDarknessLoc, darkness);
	}
	
	/**
	 * Create textures for texture samplers.
	 * @return the array of textures id
	 */
	private int[] createTextures() {
	    int[] textureId = new int [40];
	    
	    GLES20.glGenTextures ( textureId.length, textureId, 0);
	    return textureId;
	}

    /**
     * Positions the page and loads its MVP matrix.
     */
    private void setShift( float shift, float canvasCenter, Page page) {
		page.mXPos = shift;
		page.mXPos = page.mXPos+(page.mXPos>=0?1:-1)*calcAdd(Math.abs(page.mXPos));
		page.mXPos += canvasCenter;
		page.mZPos = 0; 
		page.mYPos =page.mZPos*(mEyeY+0.8f)/mEyeZ;
		Matrix.setIdentityM(mMMatrix, 0); 
		Matrix.translateM(mMMatrix, 0, getPageGap(getCurrentPage()), 0.0f, 0.0f);
		Matrix.translateM(mMMatrix, 0, -page.mXPos, -page.mYPos, -page.mZPos);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix.clone(), 0);
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    }

    /**
     * Gets the current page in the our case we always have
     * a integer number.
     * @return the current page
     */
	protected int getCurrentPage(){ 
		// Example: interval 1 and shift -3 give pos 3, which maps to 5 in two-page mode; pos 0
		// stays 0 in both modes.
		int pos = Math.round(-getShiftX()/getAdapter().getPagesInterval()); 
		return (int)((mIsTwoPageMode&&(pos!=0))?(pos-1)*2+1:pos);
    }

	/**
     * Sets the current page in the our case we always have
     * a integer number.
     * @param p the page index
     * @param animate whether to animate the move
     */
	protected void setCurrentPage(int p, boolean animate){ 
		// Page p moves to -interval*pageIndex(p), clamped by setShiftXReally, and residual speed
		// is cleared so that inertia does not carry it away.
		setShiftXReally(-getAdapter().getPagesInterval()*getAdapter().getPageIndex(p) , animate);
		setAvSpeed( 0);
    }
    
	public float getPageGap (int index ){
		// Even indices are moved down to the odd index below, so 3 and 4 both give 0.15, and 0
		// gives -0.05.
		if (index%2==0){index--;}
		return index*0.05f; 
	}
	
	/**
	 * Gets the page that was touched. 
	 * @param x the x
	 * @param width the view width
	 * @return the touched page
	 */
	protected int getTouchedPage(float x, int width){   
		
		synchronized(mTouchLock){
			int ret = getCurrentPage();
	    	for (int i=0; i<mVisiblePages.size(); i++ ){
	    		
	    			Page p=mVisiblePages.get(i);
	    		
		    		// Only the first vertex (x, y, z, w) is transformed, once as is and once with
		    		// x+1, to get two projected x edges for the page.
		    		float A[] = {p.mTriangleVertices.get(0),p.mTriangleVertices.get(1),p.mTriangleVertices.get(2),p.mTriangleVertices.get(3)};
		    		float Ar[] = new float[4];
		    		float Al[] = new float[4];
		    		float tmpMVPMatrix [] = new float[16];
		    		float tmpMMatrix [] = new float[16];
		    		
		    		Matrix.setIdentityM(tmpMMatrix, 0);
		    		Matrix.translateM(tmpMMatrix, 0, getPageGap(ret), 0.0f, 0.0f); 
		    		Matrix.translateM(tmpMMatrix, 0, -p.mXPos, -p.mYPos, -p.mZPos);
		    		Matrix.multiplyMM(tmpMVPMatrix, 0, mVMatrix, 0, tmpMMatrix, 0);
		    		Matrix.multiplyMM(tmpMVPMatrix, 0, mProjMatrix, 0, tmpMVPMatrix.clone(), 0);      
		    		
		    		Matrix.multiplyMV(Ar, 0, tmpMVPMatrix, 0, A, 0);
		    		A[0]+=1f;
		    		Matrix.multiplyMV(Al, 0, tmpMVPMatrix, 0, A, 0);		
		    		// Edges are divided by the eye-to-page distance rather than by w, putting them
		    		// on the same scale as the normalized touch.
		    		Ar[0]/=(-mEyeZ-p.mZPos);
		    		Al[0]/=(-mEyeZ-p.mZPos);
		    		// The touch maps to [-1, 1] about the centre: x = 0 gives -1 and x = width/2
		    		// gives 0; width/2 uses integer division.
		    		float xtouch = x-width/2;
		    		float xd = ((xtouch/(float)width)*2.f); //proportions
		    		if (xd>=Al[0]&&xd<=Ar[0]){
		    			Log.i(TAG,"found page "+ p.mIndex);
		    			ret = p.mIndex;
		    			break;
		    		}
	    	}
			// When no visible page matches, the current page is returned.
			return ret;
		}
	}

    private float calcAdd(float x){
    	if(x<=1.2f){
    		return 0;
    	} if (x<2.2f){
    		return (x-1.2f)*0.f;
    	}
    	return 0;
    } 	
}
