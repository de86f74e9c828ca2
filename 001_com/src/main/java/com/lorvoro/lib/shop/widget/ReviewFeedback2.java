/*
 * Builds a row of four texts for one review: a helpful question with yes and no, and a report
 * link. Answers and reports are recorded in the shared sets of ReviewFeedback before the request
 * goes out, so the row changes at once and a second tap has no effect. On error the id is taken
 * back out of its set, the row is refreshed if it still shows that review, and a toast tells the
 * user.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.util.GPBAppConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.productdetails.AbstractFlagReviewExecutor;
import com.lorvoro.lib.shop.productdetails.AbstractReportReviewExecutor;

/**
 * The feedback row under a customer review on the product details page: "was this helpful" with
 * yes and no, and a report link that asks for a reason. Both are sent to the cloud once per
 * review while the app runs (the sets of {@link ReviewFeedback}); a failed request lets the user
 * try again.
 */
public class ReviewFeedback2 extends LinearLayout {
    /**
     * Matches the items of the review_flag array by index, since the dialog's chosen index picks
     * the reason here; both must keep the same order and length.
     */
    private static final GPBAppConstants.ReviewCommentValue[] REASONS = {
            GPBAppConstants.ReviewCommentValue.PLOT_SPOILER, GPBAppConstants.ReviewCommentValue.INAPPROPRIATE,
            GPBAppConstants.ReviewCommentValue.OFF_TOPIC, GPBAppConstants.ReviewCommentValue.SPAM,
            GPBAppConstants.ReviewCommentValue.UNDERAGE, GPBAppConstants.ReviewCommentValue.VIOLATE_TERMS};

    private final TextView mQuestion;
    private final TextView mYes;
    private final TextView mNo;
    private final TextView mReport;
    /**
     * -1 until initialize binds a review.
     */
    private int mReviewId = -1;
    private BnCloudRequestSvcManager mSvcManager;

    public ReviewFeedback2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mQuestion = addText(R.string.review_feedback_question);
        mYes = addText(R.string.yes);
        mNo = addText(R.string.no);
        mReport = addText(R.string.report_review);
        mYes.setOnClickListener(v -> sendHelpful(true));
        mNo.setOnClickListener(v -> sendHelpful(false));
        mReport.setOnClickListener(v -> askReason());
    }

    private TextView addText(int res) {
        TextView text = new TextView(getContext());
        text.setText(res);
        // Gap after each text is four star margins.
        text.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.rating_star_margin) * 4, 0);
        addView(text);
        return text;
    }

    /** Binds the row to a review; a review already answered or reported shows that. */
    public void initialize(int reviewId, BnCloudRequestSvcManager svcManager) {
        mReviewId = reviewId;
        mSvcManager = svcManager;
        refresh();
    }

    private void refresh() {
        // An answered review hides yes and no and shows the thanks; a reported one shows the
        // reported text and disables the link.
        boolean answered = ReviewFeedback.mYesOrNoSent.contains(mReviewId);
        mQuestion.setText(answered ? R.string.review_feedback_thank_you : R.string.review_feedback_question);
        mYes.setVisibility(answered ? View.GONE : View.VISIBLE);
        mNo.setVisibility(answered ? View.GONE : View.VISIBLE);
        boolean reported = ReviewFeedback.mReviewReported.contains(mReviewId);
        mReport.setText(reported ? R.string.review_reported : R.string.report_review);
        mReport.setEnabled(!reported);
    }

    private void sendHelpful(boolean helpful) {
        // Captured so the error handler clears the right review even if initialize rebinds the row
        // before the answer comes.
        final int reviewId = mReviewId;
        if (ReviewFeedback.mYesOrNoSent.contains(reviewId)) {
            return;
        }
        // Marked before the request, so the row changes at once and a second tap returns early.
        ReviewFeedback.mYesOrNoSent.add(reviewId);
        refresh();
        new AbstractFlagReviewExecutor(mSvcManager, reviewId, helpful) {
            @Override
            protected void preExecute() {
            }

            @Override
            protected void handleSuccess() {
            }

            @Override
            protected void handleError() {
                // Removing the id lets the user answer again.
                ReviewFeedback.mYesOrNoSent.remove(reviewId);
                failed(reviewId, R.string.unable_to_flag_review_feedback_error);
            }
        }.execute();
    }

    private void askReason() {
        final int reviewId = mReviewId;
        // Captured when the dialog opens, so the report goes to the review shown then.
        new com.lorvoro.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.review_flag_question)
                .setItems(R.array.review_flag, (dialog, which) -> sendReport(reviewId, REASONS[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void sendReport(final int reviewId, GPBAppConstants.ReviewCommentValue reason) {
        // Recorded first; refresh then disables the link, so the dialog can't be opened again for
        // this review.
        ReviewFeedback.mReviewReported.add(reviewId);
        refresh();
        new AbstractReportReviewExecutor(mSvcManager, reviewId, reason) {
            @Override
            protected void preExecute() {
            }

            @Override
            protected void handleSuccess() {
            }

            @Override
            protected void handleError() {
                // Removing the id re-enables the link for another try.
                ReviewFeedback.mReviewReported.remove(reviewId);
                failed(reviewId, R.string.unable_to_flag_review_feedback_error);
            }
        }.execute();
    }

    private void failed(int reviewId, int message) {
        // Refreshes only if the row still shows the failed review; the toast shows either way.
        if (reviewId == mReviewId) {
            refresh();
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
