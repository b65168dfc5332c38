/*
 * Flips a container view with a two-phase rotation. The first animation runs from the start angle
 * to 90 degrees, and its end listener posts a second one that goes on from 90 to 180 (forward) or
 * back to 0 (reverse). The caller's listener is attached only to the second phase, so it is told
 * when the whole flip is done. The direction chosen in applyRotation is kept in a field that the
 * second phase reads.
 */
package org.fenvavia.ngn.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class ViewFlipper3D {

    private static final String TAG = "ViewFlipper3D";
    private View mContainer;
    private DisplayNextView mDisplayNextView = null;
    private Animation.AnimationListener mRestoreNextView;
    /**
     * Rewritten by each public applyRotation call and read later by SwapViews, so a new call
     * before the first phase ends changes the second phase's direction.
     */
    private boolean isForward;

    public ViewFlipper3D(View container, Animation.AnimationListener restoreNextView) {
        mContainer = container;
        mRestoreNextView = restoreNextView;
        isForward = true;
        mDisplayNextView = new DisplayNextView();
    }

    public void applyRotation(boolean isForward) {
        this.isForward = isForward;
        // Forward starts at 0 and reverse at 180; both first phases stop at 90, where the second
        // phase takes over.
        if (isForward) {
            applyRotation(0, 90);
            Log.v(TAG, "Forward rotation.");
        } else {
            applyRotation(180, 90);
            Log.v(TAG, "Reverse rotation.");
        }
    }

    private void applyRotation(float fromDegrees, final float toDegrees) {
        // Find the center of the container
        if (mContainer != null) {
            // The pivot is the container's centre in its own pixels; a container not yet laid out
            // has size 0 and pivots at its corner.
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;

            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            final Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, 310.0f, true);
            // Each phase lasts 500 ms, accelerating here and decelerating in the second phase;
            // fill-after holds the 90-degree pose until the next animation starts.
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(mDisplayNextView);

            mContainer.startAnimation(rotation);
        } else {
            Log.e(TAG, "Null container !! ");
        }
    }

    /**
     * Takes effect from the next second phase created, since SwapViews reads the field when it
     * runs.
     */
    public void setmRestoreNextView(Animation.AnimationListener restoreNextView) {
        this.mRestoreNextView = restoreNextView;
    }

    public final class DisplayNextView implements Animation.AnimationListener {
        private DisplayNextView() {
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posting queues the second phase on the view's message queue instead of starting it
            // inside the ending animation's callback.
            mContainer.post(new SwapViews());
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    private final class SwapViews implements Runnable {
        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // Forward continues 90 to 180, while reverse returns 90 to 0.
            if (isForward) {
                rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
            } else {
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(mRestoreNextView);
            mContainer.startAnimation(rotation);
        }
    }

}
