/*
 * Shows a game's rating from 1 to 10 and lets the user set a new one by tapping or dragging across
 * the bar. The constructor starts a background fetch of the current rating for
 * GameDetailsActivity.gameId. A touch listener maps the finger's x position to a score and shows
 * it in a reused popup while the finger moves. On release it submits the score through a second
 * background task. Both tasks fill the same score label, divider and description text, and the bar
 * stays disabled from release until the submit result arrives.
 */
package com.adobe.mobile_playpanel.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adobe.app.AppManager;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.GameDetailsActivity;
import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.ScreenUti;

public class RatingBar extends LinearLayout {
	private TextView rating_dis_tv;
	LinearLayout linear;
	LinearLayout linearDes;
	private TextView rating_Des_Bg;
	private TextView rateDescriptionTv;
	private LayoutInflater mInflater;
	private Context mContext;
	View divider;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Inflates rating_bar with this view as the root, so the lookups below find the children
		// it just added.
		mInflater.inflate(R.layout.rating_bar, this, true);
		rating_dis_tv = (TextView) findViewById(R.id.rating_dis_tv);
		linear = (LinearLayout) findViewById(R.id.ratingbar_linearlayout);
		linearDes = (LinearLayout) findViewById(R.id.rating_layout);
		rateDescriptionTv = (TextView) findViewById(R.id.rate_description_tv);
		rating_Des_Bg = (TextView) findViewById(R.id.rating_des_bg);
		divider = findViewById(R.id.view_horizontal_divider);
		// The listener's constructor casts mContext to Activity to read the screen metrics, so
		// this view needs an Activity context. The constructor also sets YPosition.
		linear.setOnTouchListener(new TouchListener());
		// The popup content is inflated once, with no parent, and reused for every touch.
		// setPopRate changes its text and background.
		mView = mInflater.inflate(R.layout.popwindow_layout, null);
		popu_tv = (TextView) mView.findViewById(R.id.tvPop);
		asyncGetRates();
	}

	private class AsyncAddRatesTask extends
			AsyncTask<String, Integer, Integer> {
		private int rating;

		public AsyncAddRatesTask(int rating) {
			this.rating = rating;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 unless a token exists and the service reports success, so 0 marks every
			// failure, including an exception, which is swallowed.
			Integer value = 0;
			try {
				if (AppManager.getToken() != null) {
					if (GamesService.setGameRating(GameDetailsActivity.gameId,
							String.valueOf(rating)))
						value = rating;
				}
			} catch (Exception e) {
			}
			return value;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			int value = result;
			// A non-zero result is the submitted score. The colours pair up: 9 and 10 are red, 7
			// and 8 red1, 5 and 6 red2, 3 and 4 red3, and anything else, such as 1 or 2, red4.
			// setPopRate and the fetch task use the same bands.
			if (value != 0) {
				switch (value) {
				case 10:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red);
					break;

				case 9:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red);
					break;
				case 8:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red1);
					break;
				case 7:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red1);
					break;
				case 6:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red2);
					break;
				case 5:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red2);
					break;
				case 4:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red3);
					break;
				case 3:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red3);
					break;
				default:
					rating_dis_tv
							.setBackgroundResource(R.drawable.review_rate_red4);
				}
				rating_dis_tv.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				rating_dis_tv.setText("" + value);
				rateDescriptionTv
						.setText("Tab or slide to change your rate");
				// Lets the hosting detail screen reload its state after a successful rating. Any
				// other host is skipped.
				if (mContext instanceof GameDetailsActivity)
					((GameDetailsActivity) mContext).refreshStatus();
			} else {
				rateDescriptionTv
						.setText("Rating failed, please check the network connection and try again.");
			}
			// Re-enables the bar that ACTION_UP disabled, on failure as well as on success, so the
			// user can rate again.
			if (!RatingBar.this.linear.isEnabled()) {
				RatingBar.this.linear.setEnabled(true);
			}
		}
	}

	private void asyncAddRates(int rating) {
		new AsyncAddRatesTask(rating).execute();
	}

	private class AsyncRatesTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// "fail" is kept only when the service call throws, and onPostExecute reads it as a
			// network problem.
			String value = "fail";
			try {
				String token = null;
				String user = null;
				if (AppManager.getToken() != null) {
					token = AppManager.getToken();
					user = AppManager.getUserID();
				}
				value = String.valueOf(
						GamesService.getGameRating(GameDetailsActivity.gameId)).trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return value;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!result.equals("fail")) {
				try {
					// The text is parsed as a float and truncated, so "7.6" shows as 7 and "0.4"
					// counts as no rating.
					int value = (int) Float.parseFloat(result);
					if (value != 0) {
						switch (value) {
						case 10:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red);
							break;

						case 9:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red);
							break;
						case 8:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red1);
							break;
						case 7:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red1);
							break;
						case 6:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red2);
							break;
						case 5:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red2);
							break;
						case 4:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red3);
							break;
						case 3:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red3);
							break;
						default:
							rating_dis_tv
									.setBackgroundResource(R.drawable.review_rate_red4);
						}
						rating_dis_tv.setVisibility(View.VISIBLE);
						divider.setVisibility(View.VISIBLE);
						rating_dis_tv.setText("" + value);
						rateDescriptionTv
								.setText("Tab or slide to change your rate");
					} else {
						// Zero means there is no rating yet, so the label is hidden and the text
						// asks for a first rating.
						rating_dis_tv.setVisibility(View.GONE);
						rateDescriptionTv.setText("Tap or slide to rate this game");
					}
				} catch (NumberFormatException e) {
					rating_dis_tv.setVisibility(View.GONE);
					rateDescriptionTv.setText("Tap or slide to rate this game");
					e.printStackTrace();
				}
			} else {
				rating_dis_tv.setVisibility(View.GONE);
				rateDescriptionTv
						.setText("Can't rate, please check the network connection and try again.");
			}
		}
	}

	private void asyncGetRates() {
		new AsyncRatesTask().execute();
	}

	/**
	 * Down picks and shows a score. Move updates the score, or cancels when the finger leaves the
	 * band. Up submits unless the gesture was cancelled, and cancel only closes the popup and
	 * restores the views.
	 */
	public class TouchListener implements OnTouchListener {
		private int width = 1;
		private int score = 0;
		/**
		 * Reset on each down. Set when the finger leaves the band or the gesture is cancelled, so
		 * that ACTION_UP skips the submit.
		 */
		boolean cancel = false;

		public TouchListener() {
			DisplayMetrics dm = ScreenUti
					.getScreenMetrics((Activity) mContext);
			width = dm.widthPixels;
			// The popup's y offset is half the screen width plus 80 dp. On a 1080-pixel screen at
			// density 3 it is 540 + 240 = 780 pixels.
			YPosition = (int) (width / 2 + 80 * dm.density);
		}

		/**
		 * Measures with no constraints, so the result is the content's natural size. getViewWidth
		 * does the same for the width.
		 */
		private int getViewHeight(View v) {
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			return v.getMeasuredHeight();
		}

		private int getViewWidth(View v) {
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			return v.getMeasuredWidth();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isConsume = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cancel = false;
				float x = event.getX();
				// Hides the description and shows rating_des_bg while the finger is down. Up,
				// cancel, or leaving the band restores them.
				linearDes.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);
				rating_Des_Bg.setVisibility(View.VISIBLE);
				// Splits the width into ten equal bands. With width 1080 and x 540, 5400 / 1080 =
				// 5, plus 1 gives 6. An x of 0 gives 1, and the clamp below covers an x at or past
				// the width.
				score = (int) x * 10 / width + 1;
				if (score > 10)
					score = 10;
				setPopRate(score);
				// The popup is built once and reused. Its first size comes from mView's measured
				// content, and the update call in ACTION_MOVE resizes it to the measured content.
				if (mPopupWindow == null)
					mPopupWindow = new PopupWindow(mView, getViewWidth(mView),
							getViewHeight(mView), true);
				// The popup moves right as the score rises. On a 1080-pixel screen, score 6 sits
				// at x 540 and score 10 at x 900.
				mPopupWindow.showAtLocation(divider, Gravity.NO_GRAVITY, score
						* width / 12, YPosition);
				isConsume = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();
				int nowScore = touchX * 10 / width + 1;
				if (nowScore > 10) {
					nowScore = 10;
				}
				// touchY is relative to the bar, so moving more than 150 pixels below its top, or
				// 50 above it, cancels this gesture. Coming back does not undo the cancel.
				if (((touchY - 0) > 150) || ((touchY - 0) < -50)) {
					cancel = true;
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					rating_Des_Bg.setVisibility(View.GONE);
					linearDes.setVisibility(View.VISIBLE);
				} else if (nowScore != score) {
					score = nowScore;
					if (mPopupWindow != null) {
						try {
							mPopupWindow.update(score * width / 12, YPosition,
									getViewWidth(mView),
									getViewHeight(mView));
							setPopRate(score);
						} catch (Exception e) {
						}

					}
				}
				isConsume = true;
				break;
			case MotionEvent.ACTION_UP:
				if (!cancel) {
					rating_Des_Bg.setVisibility(View.GONE);
					divider.setVisibility(View.VISIBLE);
					linearDes.setVisibility(View.VISIBLE);
					// Android does not call this listener while the view is disabled, so no new
					// rating starts until the submit task enables the bar again.
					if (RatingBar.this.linear.isEnabled()) {
						RatingBar.this.linear.setEnabled(false);
					}
					rateDescriptionTv
							.setText("waiting for a while, rating...");
					rating_dis_tv.setVisibility(View.GONE);
					if (mPopupWindow.isShowing())
						mPopupWindow.dismiss();
					asyncAddRates(score);
				}
				isConsume = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				cancel = true;
				if (mPopupWindow != null && mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				rating_Des_Bg.setVisibility(View.GONE);
				linearDes.setVisibility(View.VISIBLE);
				isConsume = true;
				break;
			}
			return isConsume;
		}

		/**
		 * Shows the score in the popup and colours its background with the same bands as the score
		 * label.
		 */
		public void setPopRate(int rate) {
			popu_tv.setText("" + rate);
			switch (rate) {
			case 10:
				mView.setBackgroundResource(R.drawable.review_rate_red);
				break;

			case 9:
				mView.setBackgroundResource(R.drawable.review_rate_red);
				break;
			case 8:
				mView.setBackgroundResource(R.drawable.review_rate_red1);
				break;
			case 7:
				mView.setBackgroundResource(R.drawable.review_rate_red1);
				break;
			case 6:
				mView.setBackgroundResource(R.drawable.review_rate_red2);
				break;
			case 5:
				mView.setBackgroundResource(R.drawable.review_rate_red2);
				break;
			case 4:
				mView.setBackgroundResource(R.drawable.review_rate_red3);
				break;
			case 3:
				mView.setBackgroundResource(R.drawable.review_rate_red3);
				break;
			default:
				mView.setBackgroundResource(R.drawable.review_rate_red4);
				break;
			}
		}
	}

	private View mView;
	private int YPosition;
	private PopupWindow mPopupWindow;
	private TextView popu_tv;
}
