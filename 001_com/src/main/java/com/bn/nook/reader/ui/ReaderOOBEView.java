package com.bn.nook.reader.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.encore.D;

/**
 * Watches the reader user's attempts to page forward and backward in the
 * document.  This is implemented by watching swipes over the content area and,
 * as an alternate, by watching for taps on either side of the document.
 */
public class ReaderOOBEView extends RelativeLayout {
    /**
     * There are three steps: swipe left or tap right, then swipe right or tap left, then tap the
     * centre area, which calls notifyOobeDone.
     */
    private static final String TAG = ReaderOOBEView.class.getSimpleName();

    private View mSwipeLayout;
    private TextView mMsgText;
    private ImageView mSwipeImage;
    private View mTouchLayout;
    private View mTapCenterLayout;
    private View mTapCenterArea;
    private GestureDetector mGestureDetectorLeftSwipeOrTapRight;
    private GestureDetector mGestureDetectorRightSwipeOrTapLeft;

    // Offset applied to the tap region borders.  The left region is
    // [0, width/5 + offset) and the right region is (4/5*width - offset, width].
    private float mTouchOffset = 0.0f;

    private HelpTips mHelpTips;
    
    /**
     * Constructor.
     * @param context the context
     * @param helpTips the help tips to notify when done
     */
    public ReaderOOBEView(Context context, HelpTips helpTips) {
        super(context);

        mHelpTips = helpTips;
        
        init();
    }

    /**
     * Initializes this view.
     */
    private void init() {
        View.inflate(getContext(), R.layout.reader_oobe_layout, this);

        mGestureDetectorLeftSwipeOrTapRight =
            new GestureDetector(getContext(), new GestureListenerLeftSwipe());

        mGestureDetectorRightSwipeOrTapLeft =
            new GestureDetector(getContext(), new GestureListenerRightSwipe());

        mSwipeLayout = findViewById(R.id.reader_oobe_swipe_layout);
        mMsgText = (TextView) findViewById(R.id.reader_oobe_swipe_message);
        mSwipeImage = (ImageView) findViewById(R.id.reader_oobe_swipe_img);

        mTapCenterLayout = findViewById(R.id.reader_oobe_center_tap_layout);
        mTapCenterArea = findViewById(R.id.reader_oobe_center_tap_area);

        mTapCenterArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mHelpTips.notifyOobeDone();
            }
            
        });

        // Use the top layout as a touch target
        mTouchLayout = findViewById(R.id.reader_oobe_touch_layout);
        mTouchLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The result is inverted: the touch is reported consumed only when the detector
                // does not handle it.
                return !mGestureDetectorLeftSwipeOrTapRight.onTouchEvent(event);
            }
        });

        // The offset widens both side tap regions toward the centre.
        mTouchOffset = getResources().getDimension(R.dimen.swipte_offset);
    }

    /**
     * This is to do the second OOBE screen, which is to swipe right or tap
     * left to go to the previous page.
     */
    private void showOOBESwipeRightScreen() {
        // Step two replaces the step-one touch listener, so only right swipes and left taps act
        // from here on.
        mSwipeImage.setImageResource(R.drawable.reader_oobe_swipe_right);
        mMsgText.setText(R.string.reader_oobe_swipe_right_text);

        // Use the top layout as a touch target
        mTouchLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return !mGestureDetectorRightSwipeOrTapLeft.onTouchEvent(event);
            }
        });
    }

    private boolean isLeftSide(int x) {
        // For example, width 600 and offset 10 give a left limit of 120 + 10 = 130, so x must be
        // below 130.
        int limit = (int) (ReaderCommonUIUtils.getScreenWidth() * 1 / 5 + mTouchOffset);
        return x < limit;
    }

    private boolean isRightSide(int x) {
        // For example, width 600 and offset 10 give a right limit of 480 - 10 = 470, so x must be
        // above 470.
        int limit = (int) (ReaderCommonUIUtils.getScreenWidth() * 4 / 5 - mTouchOffset);
        return x > limit;
    }

    /**
     * This is to the third OOBE screen, which is to tap the center of the page.
     */
    private void showOOBETapScreen() {
        mSwipeLayout.setVisibility(View.GONE);
        // With the listener removed, only the centre tap area can end the flow.
        mTouchLayout.setOnTouchListener(null);

        // Do this last to let all buttons, setups be done before the layout changes
        mTapCenterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swipe to the right, which is tap left to go previous page.
     */
    private class GestureListenerRightSwipe extends GestureDetector.SimpleOnGestureListener {

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is rejected only when vertical travel is over 200 and exceeds horizontal
            // travel. Otherwise a rightward move of more than 50 counts, even if it is mostly
            // vertical.
            if (Math.abs(e1.getY() - e2.getY()) > 200 &&
                Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                if (D.D) Log.d(TAG, "GOT INVALID SWIPE");
            }
            else if ((e2.getX() - e1.getX()) > 50) {
                ReaderActivity.fromView(ReaderOOBEView.this).sendMessage(
                    17, 0, 0, null);
                showOOBETapScreen();
                if (D.D) Log.d(TAG, ">>>> FLING-RIGHT - PREVIOUS PAGE <<<");
            }

            // The fling is always reported as not handled, whether or not it matched.
            return false;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if (isLeftSide((int) e.getX())) {
                ReaderActivity.fromView(ReaderOOBEView.this).sendMessage(
                        18, 0, 0, null);

                // Show tap message screen.
                showOOBETapScreen();
            }

            return false;
        }
    }

    /**
     * Listens for a swipe to the left or a tap on the right side to go to the next page.
     */
    private class GestureListenerLeftSwipe extends GestureDetector.SimpleOnGestureListener {

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // This applies the same rejection rule as the right swipe, but requires a leftward
            // move of more than 50.
            if (Math.abs(e1.getY()-e2.getY()) > 200 &&
                Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                if (D.D) Log.d(TAG, "GOT INVALID SWIPE");
            }
            else if ((e1.getX()-e2.getX()) > 50) {
                if (D.D) Log.d(TAG, ">>>> FLING-LEFT - NEXT PAGE <<<");
                ReaderActivity.fromView(ReaderOOBEView.this).sendMessage(
                    7, 0, 0, null);
                showOOBESwipeRightScreen();
            }

            return false;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            // Taps outside the right region are ignored on this step.
            if (isRightSide((int) e.getX())) {
                ReaderActivity.fromView(ReaderOOBEView.this).sendMessage(
                        8, 0, 0, null);
                // Show swipe right message screen.
                showOOBESwipeRightScreen();
            }

            return false;
        }
    }
}
