package com.bn.nook.reader.lib.model;

import android.content.Context;
import android.widget.ImageView;

import com.bn.nook.reader.lib.ugc.UGCAnnotation;

/**
 * model class for note
 * 
 */
public class Note extends ImageView {
    /** Indicates how much to offset the x cord for displaying the note */
    private int mXOffset; // User's x offset for note
    /** Indicates how much to offset the y cord for displaying the note */
    private int mYOffset; // User's y offset for note
    private UGCAnnotation mAnnotation;

    public Note(Context context) {
        super(context);
    }

    public int getXOffset() {
        return mXOffset;
    }

	public int getYOffset() {
        return mYOffset;
    }

    public void setXOffset(int offset) {
	mXOffset = offset;
    }

	public void setYOffset(int offset) {
	mYOffset = offset;
    }
    
    public void setAnnotation(UGCAnnotation annotation)
    {
        // Replaces any previous annotation. Null is stored as is.
        this.mAnnotation = annotation;
    }
    
    public UGCAnnotation getAnnotation()
    {
        return this.mAnnotation;
    }
}
