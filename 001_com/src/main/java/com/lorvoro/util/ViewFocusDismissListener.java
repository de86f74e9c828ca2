package com.lorvoro.util;

import android.content.DialogInterface;
import android.view.View;

/**
 * DialogInterface.OnDismissListener which is used to shift focus back to a view
 * when an alert dialog is dismissed.
 */
public class ViewFocusDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Both fields may be null. Each one is checked on dismiss.
     */
    private View view;
    private Runnable runnable;
    
    /**
     * Constructor
     * @param view the view that we want to focus on when the dialog is dismissed
     */
    public ViewFocusDismissListener(View view) {
        this(view, null);
    }
    
    /**
     * Constructor where we can also run some code when the dialog is dismissed
     * @param view the view that we want to focus on when the dialog is dismissed
     * @param runnable a task to run when the dialog is dismissed
     */
    public ViewFocusDismissListener(View view, Runnable runnable) {
        this.view = view;
        this.runnable = runnable;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The runnable runs before focus is requested, so it may change the view's state before
        // the view takes focus.
        if (runnable != null) {
            runnable.run();
        }
        
        if (view != null) {
            this.view.requestFocus();
        }
    }
}
