/*
 * Callbacks for an activation flow, driven by integer error codes and attempt counts.
 */
package com.bn.nook.reader.lib.interfaces;

public interface AdeActivationInterface {
    void onReset(int error);

    int onError(int error);

    void onShow();

    void onSuccess(int attempt);

    boolean reachedMaxAttempts(int error);

    boolean onLoanUpdate();
}
