package com.lorvoro.vodplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SubtitleView extends View {
	// duration to show one line of text
	private int mDuration;
	// text start/stop time
	private int mStartTime;
	private int mEndTime;

	// android graphics objects
	private Paint mPaint;
	private Paint mShadowPaint;

	// line width to constrain text horizontal rendering
	private int mLineWidth;

	private String mText1;
	private String mText2;

	// x/y coordinate for mText1
	private int mText1X;
	private int mText1Y;

	// x/y coordinate for mText2
	private int mText2X;
	private int mText2Y;

	// text holder
	private List<String> mLines;

	private Object mLock = new Object();

	// worker thread to update the text on view
	private Thread mThread;

	public SubtitleView(Context context) {
		this(context, null);
	}

	public SubtitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SubtitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(50);

		mShadowPaint = new Paint();
		mShadowPaint.setColor(Color.BLACK);
		mShadowPaint.setTextSize(50);

		mLines = new ArrayList<String>();
		initThread();
	}

	/*
	 * initialize the worker thread to render the text in display, this thread
	 * will go once the mText and related properties are set
	 */
	private void initThread() {
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// go into loop
					while (true) {
						// wait until next text is set
						synchronized (mLock) {
							if (mDuration > 0) {
								// The notify from setText wakes this early, so the first pair
								// appears at once and each later pair after mDuration.
								mLock.wait(mDuration);
							} else {
								// wait until next text change
								mLock.wait();
							}
							// get next text to render
							mText1 = null;
							mText2 = null;

							int sz = mLines.size();
							// Once the lines run out, duration 0 makes the thread wait until the
							// next setText.
							if (sz == 0) {
								// duration zero disable the text rendering
								mDuration = 0;
							} else {
								if (sz == 1) {
									mText1 = mLines.get(0);
									mLines.remove(0);
								} else {
									if (sz > 1) {
										mText1 = mLines.get(0);
										mText2 = mLines.get(1);
										// Remove index 1 before index 0, because removing 0 first
										// would shift the second line down.
										mLines.remove(1);
										mLines.remove(0);
									}
								}
							}
						}
						// calculate next display text's x coordinates since the
						// text can be variable size
						calculateTextXCoordinates();

						// update the view
						postInvalidate();
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag and ends the thread.
					Thread.currentThread().interrupt();
				}
			}
		});
		// start the thread
		mThread.start();
	}

	/*
	 * public method to set the text and its display time span; the display
	 * duration of each pair of lines is derived from it
	 */
	public void setText(String text, int start, int end) {
		synchronized (mLock) {
			splitText(text);
			mStartTime = start;
			mEndTime = end;

			int textLength = end - start;
			// Number of two-line screens, rounded up: 5 lines give 3 screens, so a 3000 ms span
			// shows each pair for 1000 ms.
			int swap = (mLines.size() + 1) / 2;
			if (swap == 0) {
				// disable text rendering, just return
				mDuration = 0;
				mLock.notify();
				return;
			}

			mDuration = textLength / swap;
			mLock.notify();
		}
	}

	private void calculateTextXCoordinates() {

		if (mText1 != null) {
			mText1X = (int) (mLineWidth - mPaint.measureText(mText1)) / 2+getPaddingLeft();
		}

		if (mText2 != null) {
			mText2X = (int) (mLineWidth - mPaint.measureText(mText2)) / 2+getPaddingLeft();
		}
	}

	private void splitText(String text) {
		mLines.clear();
		if (text != null) {
			// text can be multi line
			String firstLine;
			while (text.length() > 0) {
				// line can have multiple text separated by space
				firstLine = getFirstString(text);
				mLines.add(firstLine);
				// rest of the text after first text
				text = text.substring(firstLine.length()).trim();
			}
		}
	}

	/*
	 * get the leading part of the input, cut at a space, that fits into the
	 * line width; a single word wider than the line is returned whole
	 */
	private String getFirstString(String text) {
		String result = text;
		int textWidth = (int) mPaint.measureText(result);
		// Before onMeasure runs, mLineWidth is 0, so every word ends up on its own line.
		while (textWidth > mLineWidth) {
			int indexSpace = result.lastIndexOf(" ");
			if (indexSpace > -1) {
				result = result.substring(0, indexSpace);
			} else {
				break;
			}
			textWidth = (int) mPaint.measureText(result);
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Room for two lines spaced at 1.5 times the text size: size 50 gives 150 plus padding.
		int height = (int) (2 * (mPaint.getTextSize() * 1.5)
				+ getPaddingBottom() + getPaddingTop());
		mLineWidth = width - getPaddingLeft() - getPaddingRight();
		// drawText takes the baseline, so the first line starts one text size below the top
		// padding.
		mText1Y = (int) (getPaddingTop() + mPaint.getTextSize());
		mText2Y = (int) (mText1Y + mPaint.getTextSize() * 1.5);
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mThread == null) {
			initThread();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mThread.interrupt();
		mThread = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (mLock) {

			if (mText1 != null) {
				// The black copy is drawn first, 3 px lower, so the white text covers it and
				// leaves a drop shadow.
				canvas.drawText(mText1, mText1X, mText1Y + 3, mShadowPaint);
				canvas.drawText(mText1, mText1X, mText1Y, mPaint);
			}

			if (mText2 != null) {
				canvas.drawText(mText2, mText2X, mText2Y + 3, mShadowPaint);
				canvas.drawText(mText2, mText2X, mText2Y, mPaint);
			}

		}
	}

}
