/*
 * Three-step first-run guide laid over the reader. Step one waits for a left swipe or a tap on the
 * right half, and step two for a right swipe or a tap on the left half. Step three waits for a tap
 * on the center area, which reports to AddOnManager and tells HelpTips the guide is done. Each
 * step sends a numbered message to the reader activity and moves forward by swapping the touch
 * listener and layout visibility, so steps never go back.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;

public class ReaderOOBEView extends RelativeLayout {
	
	private GestureDetector mGestureDetectorLeftSwipeOrTapRight;
	private GestureDetector mGestureDetectorRightSwipeOrTapLeft;
	
	private View mSwipeLayout;
	private View mTapCenterLayout;
	private View mTapCenterArea;
	private View mTouchLayout;
	
	private TextView mMsgText;
	private ImageView mSwipeImage;
	private HelpTips mHelpTips;
	
	private static final String TAG = ReaderOOBEView.class.getSimpleName();
	
	public ReaderOOBEView(Context context, HelpTips helpTips) {
		super(context);
		mHelpTips = helpTips;
		init();
	}
	
	private void init() {
		inflate(this.getContext(), R.layout.reader_oobe_layout, this);
		mGestureDetectorLeftSwipeOrTapRight = new GestureDetector(this.getContext(), new GestureListenerLeftSwipe());
		mGestureDetectorRightSwipeOrTapLeft = new GestureDetector(this.getContext(), new GestureListenerRightSwipe());
		
		mSwipeLayout = findViewById(R.id.reader_oobe_swipe_layout);
		mMsgText = (TextView) findViewById(R.id.reader_oobe_swipe_message);
		mSwipeImage = (ImageView) findViewById(R.id.reader_oobe_swipe_img);
		
		mTapCenterLayout = findViewById(R.id.reader_oobe_center_tap_layout);
		mTapCenterArea = findViewById(R.id.reader_oobe_center_tap_area);
		mTapCenterArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AddOnManager.getInstance().handleMessage(18);
				mHelpTips.notifyOobeDone();
			}
		});
		
		mTouchLayout = findViewById(R.id.reader_oobe_touch_layout);
		// Every touch on this layout goes through the first detector until
		// showOOBESwipeRightScreen swaps in the second one.
		mTouchLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mGestureDetectorLeftSwipeOrTapRight.onTouchEvent(event);
			}
		});
		
	}
	
	
	private void showOOBESwipeRightScreen() {
		mSwipeImage.setImageResource(R.drawable.reader_oobe_swipe_right);
		mMsgText.setText(R.string.reader_oobe_swipe_right_text);
		mTouchLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return !mGestureDetectorRightSwipeOrTapLeft.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * The border is half the screen width and both checks are strict, so a tap exactly on it
	 * counts as neither side. Example: width 600 gives border 300; x = 300 advances nothing, while
	 * x = 301 is the right side.
	 */
	private boolean isLeftSide(int xPos){
		int mLeftBorder = ReaderCommonUIConstants.getInstance().getScreenWidth() / 2;
		
		if(xPos < mLeftBorder) {
			return true;
		}
		else
			return false;
	}
	
	private boolean isRightSide(int xPos) {
		int mRightBorder = (ReaderCommonUIConstants.getInstance().getScreenWidth()) / 2;
		if(xPos > mRightBorder) {
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Removing the touch listener ends gesture handling, so from here on only the center tap area
	 * reacts.
	 */
	private void showOOBETapScreen() {
		mSwipeLayout.setVisibility(GONE);
		mTouchLayout.setOnTouchListener(null);
		mTapCenterLayout.setVisibility(VISIBLE);
	}
	
	private class GestureListenerLeftSwipe extends GestureDetector.SimpleOnGestureListener {
		
		 /**
		  * A fling is skipped when it moves over 200 vertically and more vertically than
		  * horizontally. Example: (500,300) to (420,600) is skipped, while (500,300) to (420,320)
		  * moves 80 leftward, which is over 50, so it advances.
		  */
		 @Override
		 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			 //Ignore mostly vertical flings that move more than 200.
			 if (Math.abs(e1.getY()-e2.getY()) > 200 && Math.abs(e1.getY()-e2.getY()) > Math.abs(e1.getX()-e2.getX())) {
				//Do nothing
			 }
			  //Only swipe right to left, by more than 50.
			 else {
				 if(e1.getX() - e2.getX() > 50 ) {
					 ReaderApplication.getActivity().sendMessage(11, 0, 0, null);
					 showOOBESwipeRightScreen();
				 }  
			 }
		    return false;
		 }
		 
		 /**
		  * Only taps on the right half advance, and they send message 22 where the swipe sends 11.
		  */
		 @Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (isRightSide((int)e.getX())) {
                ReaderApplication.getActivity().sendMessage(22, 0,0,null);
                showOOBESwipeRightScreen();
            }
			return false;
		}
	}
	
	private class GestureListenerRightSwipe extends GestureDetector.SimpleOnGestureListener {
		
		 @Override
		 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			 //Ignore mostly vertical flings that move more than 200.
			 if (Math.abs(e1.getY()-e2.getY()) > 200 && Math.abs(e1.getY()-e2.getY()) > Math.abs(e1.getX()-e2.getX())) {
				//Do nothing
			 }
			  //Only swipe left to right, by more than 50.
			 else {
				 // Mirror of the left-swipe test: the end point must lie more than 50 to the right
				 // of the start.
				 if(e2.getX() - e1.getX() > 50) {
					 ReaderApplication.getActivity().sendMessage(21, 0, 0, null);
					 showOOBETapScreen();
				 }
			 }
		    return false;
		 }
		 
		 @Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (isLeftSide((int)e.getX())) {
		            ReaderApplication.getActivity().sendMessage(12, 0,0,null);
		            showOOBETapScreen();
		        }
				return false;
			}
	}
}
