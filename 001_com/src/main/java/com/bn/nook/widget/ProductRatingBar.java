/*
 * A star rating bar that keeps user edits within allowed values and can post the chosen rating to
 * the cloud. The change listener set up in init screens each change: some user changes are
 * reverted or clamped, and the rest are remembered in mPreviousRating and passed to the outside
 * listener. When mSubmitRatingOnChange is true, an accepted change starts a RateProductExecutor.
 * Its callbacks disable the bar during the request and report success or failure to the same
 * outside listener.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RatingBar;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRateReview;
import com.bn.nook.util.LaunchUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class ProductRatingBar extends RatingBar {
	private static final String TAG = ProductRatingBar.class.getSimpleName();

	public interface OnProductRatingBarChangeListener {
		void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);

		void onSubmitSuccess();

		void onSubmitFail();

        void onPreCloudFetch();
	}

	private boolean mSubmitRatingOnChange;
	/**
	 * Last accepted rating, restored when a user change is refused, so it has to be updated on
	 * every accepted change.
	 */
	private float mPreviousRating;
	private OnProductRatingBarChangeListener mProductRatingBarChangeListener;
	private IBnCloudRequestHandler mCloudRequestHandler;
	private String mEan;

	public ProductRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mSubmitRatingOnChange = false;

		init();
	}

	public ProductRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSubmitRatingOnChange = false;

		init();
	}

	public void setProductRatingBarChangeListener(final OnProductRatingBarChangeListener listener) {
		mProductRatingBarChangeListener = listener;
	}

	private void init() {
		setIsIndicator(false);
		// The listener is set in init so both constructors share it; mPreviousRating is read
		// afterwards so it matches any rating the layout attributes already applied.
		setOnRatingBarChangeListener(mOnRatingBarChangeListener);

		mPreviousRating = getRating();
	}

	private RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

			// A refused user change snaps back to mPreviousRating; setRating re-enters this
			// listener with fromUser false, so the restore ends in the last branch.
			if (fromUser && LaunchUtils.isSocialRestrictedHandled(getContext())) {
				setRating(mPreviousRating);
			} else if (fromUser && (rating == 0f)) {
				mPreviousRating = 1f;
				setRating(mPreviousRating);
			} else {
				mPreviousRating = rating;

				if (mSubmitRatingOnChange) {
					// The float is truncated, so 3.5 submits 3; anything under 1 becomes 0 and is
					// refused by submitRatingToCloudInner.
					submitRatingToCloudInner((int) rating);
				}

				if (mProductRatingBarChangeListener != null) {
					mProductRatingBarChangeListener.onRatingChanged(ratingBar, rating, fromUser);
				}
			}
		}
	};

	/**
	 * Once the social and zero checks pass, this needs mCloudRequestHandler and a non-empty mEan;
	 * otherwise it throws IllegalArgumentException from inside the rating listener.
	 */
	private void submitRatingToCloudInner(final int rating) {
		if (LaunchUtils.isSocialRestricted(getContext())) {
			Log.e(TAG, "Cannot submit. Social is restricted!");
		} else if (rating == 0) {
			Log.e(TAG, "Cannot submit. Rating: " + rating);
		} else {
			if (mCloudRequestHandler == null) {
				throw new IllegalArgumentException("cloud request handler null - make sure to setCloudRequestHandler()");
			}
			if (TextUtils.isEmpty(mEan)) {
				throw new IllegalArgumentException("ean is null - make sure to setEan()");
			}

			new RateProductExecutor(mCloudRequestHandler, mEan, rating).execute();
		}
	}

	public class RateProductExecutor extends CloudRequestExecutor<CommunityRateReview.RateBookResponseV1> {
		private final String mEan;
		private final int mRating;

		public RateProductExecutor(final IBnCloudRequestHandler cloudRequestHandler, final String ean, final int rating) {
			super(cloudRequestHandler);

			mEan = ean;
			mRating = rating;
		}

		@Override
		protected final BnCloudRequest main_createRequest() {
			final CommunityRateReview.RateBookRequestV1 writeReviewRequest = CommunityRateReview.RateBookRequestV1.newBuilder()
					.setEan(mEan)
					.setRating(CommunityRateReview.RatingValueV1.valueOf(mRating))
					.build();

			// The request body is the serialized RateBookRequestV1, sent over the GPB protocol as
			// RateBook version 1 at high priority.
			return new BnCloudRequest(
					BnCloudRequest.Protocol.GPB, "RateBook", "1",
					writeReviewRequest.toByteArray(),
					60L, BnCloudRequest.Priority.HIGH);
		}

		@Override
		protected final CommunityRateReview.RateBookResponseV1 binder_parseResponse(final byte[] response) throws InvalidProtocolBufferException {
			return CommunityRateReview.RateBookResponseV1.parseFrom(response);
		}

		/**
		 * The bar stays disabled from here until main_post, which blocks further changes while the
		 * request is in flight.
		 */
		@Override
		protected void main_pre() {
			ProductRatingBar.this.setEnabled(false);
			if (mProductRatingBarChangeListener != null) {
				mProductRatingBarChangeListener.onPreCloudFetch();
			}
		}

		@Override
		protected void main_post() {
			ProductRatingBar.this.setEnabled(true);
		}

		@Override
		protected void main_processError(CloudRequestError cre) {
			if (mProductRatingBarChangeListener != null) {
				mProductRatingBarChangeListener.onSubmitFail();
			}
		}

		@Override
		protected void main_processResponse(CommunityRateReview.RateBookResponseV1 response) {
			if (mProductRatingBarChangeListener != null) {
				mProductRatingBarChangeListener.onSubmitSuccess();
			}
		}

	}
}
