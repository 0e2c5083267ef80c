// Stand-in for Play In-App Review's ReviewInfo: the token passed from requestReviewFlow to
// launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
