package com.bn.nook.reader.model;

import android.content.Context;
import android.widget.ImageView;

import com.bn.nook.reader.ugc.UGCAnnotation;

/**
 * Note object.
 * 
 */
public class Note extends ImageView {

  /**
   * Attached annotation to this note.
   */
  private UGCAnnotation mAnnotation;
  /**
   * X offset for the note.
   */
  private int mXOffset;
  /**
   * Y offset for the note.
   */
  private int mYOffset;

  /**
   * Create a note view.
   * @param context the app context.
   */
  public Note(Context context) {
    // An ImageView built from a context only. The offsets start at 0 and the annotation at null
    // until they are set.
    super(context);
  }

  /**
   * Get the note X offset.
   * @return the note X offset.
   */
  public int getXOffset() {
    return mXOffset;
  }

  /**
   * Get the note Y offset.
   * @return the note Y offset.
   */
  public int getYOffset() {
    return mYOffset;
  }

  /**
   * Set the note X offset.
   * @param xOffset the note X offset.
   */
  public void setXOffset(int xOffset) {
    mXOffset = xOffset;
  }

  /**
   * Set the note Y offset.
   * @param yOffset the note Y offset.
   */
  public void setYOffset(int yOffset) {
    mYOffset = yOffset;
  }

  /**
   * Attach the UGC annotation.
   * @param annotation the UGC annotation.
   */
  public void setAnnotation(UGCAnnotation annotation) {
    // The annotation is only stored. Nothing here redraws the view when it changes.
    mAnnotation = annotation;
  }

  /**
   * Get the UGC annotation.
   * @return the associated UGC annotation.
   */
  public UGCAnnotation getAnnotation() {
    return mAnnotation;
  }
}
