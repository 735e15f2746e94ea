/*
 * Forwards gestures from MyProfileDetailsActivity's inner SwipeListener to the activity: refresh
 * opens the fullscreen photo, and left and right swipes call the profile swipe handlers with null.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;

class SwipeHandler extends MyProfileDetailsActivity.SwipeListener {
    final MyProfileDetailsActivity activity;

    SwipeHandler(MyProfileDetailsActivity myProfileDetailsActivity, Context context) {
        // SwipeListener is an inner class of the activity, so its constructor is called through
        // the outer-instance qualified super.
        myProfileDetailsActivity.super(context);
        this.activity = myProfileDetailsActivity;
    }

    @Override
    public void onRefresh() {
        this.activity.showFullscreenPhoto();
    }

    @Override
    public void swipeLeft() {
        this.activity.onSwipeLeftProfile(null);
    }

    @Override
    public void swipeRight() {
        this.activity.onSwipeRightProfile(null);
    }
}
