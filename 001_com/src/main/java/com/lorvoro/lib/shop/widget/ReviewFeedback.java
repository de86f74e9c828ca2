package com.lorvoro.lib.shop.widget;

import java.util.HashSet;
import java.util.Set;

/**
 * The customer reviews that the user answered "was this helpful" for, and those the user
 * reported, while the app runs: the review screens show these as answered.
 */
public final class ReviewFeedback {
    public static final Set<Integer> mYesOrNoSent = new HashSet<>();
    public static final Set<Integer> mReviewReported = new HashSet<>();

    private ReviewFeedback() {
    }
}
