/*
 * Declares the callbacks of an activation flow: showing, resetting and mapping an error code,
 * updating a loan for an activity, and checking a reply code against an attempt limit.
 */
package com.bn.nook.reader.interfaces;

import com.bn.nook.reader.activities.ReaderActivity;

public interface AdeActivationInterface {
    void onShow();

    void onReset();

    int onError(int message);

    boolean onLoanUpdate(ReaderActivity activity, String loanId);

    boolean reachedMaxAttempts(int replyCode);
}
