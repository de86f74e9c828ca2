package com.bn.nook.model.product;

import android.database.Cursor;

import com.bn.nook.model.SmartCursor;
import com.bn.nook.model.StackCursor;

/**
 * Superclass for Products that are backed by a {@link SmartProductCursor}.
 *
 * A few other methods can be implemented to allow for certain events. Those
 * will be noted below.
 *
 */
public abstract class CursorBackedProduct extends Product {
  
  protected SmartProductCursor mCursor;
  
  /**
   * Instantiates a new CursorBackedProduct by making a SmartCursor &
   * delegating a lot of the base operations to that SmartCursor. If null is
   * passed for cursor, no cursor is created.
   *
   * @param productCursor the ProductCursor which provides extra data needed by
   *          the implementation
   * @param position the position of the product in the cursor
   */
  protected CursorBackedProduct( SmartProductCursor productCursor, int position ) {
    // With a null cursor, mCursor stays null, so isValid() is always false and onClose() only runs
    // preCursorClose().
    if ( productCursor != null ) 
    	mCursor = new SmartProductCursor( productCursor, position );
  }

  
  @Override
  public final boolean isValid() {
    // The field is read once into a local, so every check uses the same reference even if
    // onClose() clears the field meanwhile.
    final Cursor cursor = mCursor;
    // A position of -1 (before the first row) counts as invalid.
    return ( cursor != null && !cursor.isClosed() && cursor.getPosition() >= 0 );
  }
  
  /**
   * Final; subclasses override {@link #preCursorClose()} instead.
   */
  @Override
  protected final void onClose() {
    // Runs while the cursor is still open, and also runs when there is no cursor.
    preCursorClose();
    final Cursor cursor = mCursor;
    if ( cursor != null ) {
      cursor.close();
      // Clearing the field means a second onClose() closes nothing and isValid() returns false.
      mCursor = null;
    }
  }

  /**
   * The cursor over the items of the stack at this product's row.
   */
  public Cursor getStackItemCursor() {
    return StackCursor.getStackItemCursor( mCursor );
  }

    @Override
  public String toString() {
    return getClass().getSimpleName() + " {" + mCursor + "}";
  }

  /**
   * Let the RuntimeException also be thrown by the SmartCursor field.
   */
  @Override
  void setFastException( RuntimeException fastException ) {
    super.setFastException( fastException );
    SmartCursor cursor = mCursor;
    if ( cursor != null ) {
      cursor.setFastException( fastException );
    }
  }

  // subclasses can/should override the methods below as necessary

  /**
   * Override this if you want to close anything before the SmartCursor is
   * closed.
   */
  protected void preCursorClose() {}
}
