/*
 * Runs a stored Runnable on the UI thread of a given Activity after every layout pass of this GL
 * surface.
 */
package bn.ereader.views;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class CallbackGLSurfaceView extends GLSurfaceView {
    private Runnable mCallback;
    private Activity mActivity;

    public CallbackGLSurfaceView(Context context) {
        super(context);
    }

    public CallbackGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // setCallback must supply the activity along with a non-null callback, since mActivity is
        // dereferenced without a check.
        if (mCallback != null) {
            mActivity.runOnUiThread(mCallback);
        }
    }

    /**
     * Passing a null callback turns the post-layout call off.
     */
    public void setCallback(Runnable callback, Activity activity) {
        mCallback = callback;
        mActivity = activity;
    }
}
