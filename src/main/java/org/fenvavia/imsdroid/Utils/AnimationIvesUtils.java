/*
 * Builds preset slide animations for parts of the screen, plus one animation that drives a
 * progress bar. Each slider is an inner, non-static class, so creating one needs an
 * AnimationIvesUtils instance. Its constructor builds a paired open and close TranslateAnimation,
 * with durations and interpolators loaded from the Context. Callers fetch the pair with getOpener
 * and getCloser instead of running the wrapper itself. ProgressBarAnimation works differently: it
 * is run directly on a view and sets the bar's progress at each frame.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import fr.drasatra.engine.Engine;

public class AnimationIvesUtils {

    //KEYPAD ANIMATION
    final private static float KEYPAD_OPEN_ANIMATION_YFROM = 600;
    /**
     * Together with YFROM, the keypad opens from a 600-pixel downward offset up to a 115-pixel
     * offset, ending 115 pixels below its layout position; close runs the same span backwards.
     */
    final private static float KEYPAD_OPEN_ANIMATION_YTO = 115;
    /**
     * Closing takes 400 ms, twice the 200 ms used to open.
     */
    final private static long KEYPAD_CLOSE_ANIMATION_DURATION = 400;
    final private static long KEYPAD_OPEN_ANIMATION_DURATION = 200;

    /**
     * An offset of zero makes every animation here start as soon as it is launched.
     */
    final private static long ANIMATION_START_OFFSET = 0;

    //MUTER SLIDER ANIMATION
    final private static long MUTER_OPEN_ANIMATION_DURATION = 200;
    final private static long MUTER_CLOSE_ANIMATION_DURATION = 300;
    /**
     * Open runs x from -100 to 0, so in LTR the muter slides in from 100 pixels to the left; the
     * RTL branch negates XFROM.
     */
    final private static float MUTER_OPEN_ANIMATION_XFROM = -100;
    final private static float MUTER_OPEN_ANIMATION_XTO = 0;

    /**
     * Open enters from 1200 pixels to the right with an overshoot interpolator, so it passes its
     * resting place and springs back. Close leaves linearly to the same offset, and both take 400
     * ms.
     */
    public class ViewPagerAnimation extends Animation {


        private Animation open = new TranslateAnimation(1200, 0, 0, 0);
        private Animation close;

        public ViewPagerAnimation(Context p_context) {
            open.setDuration(400);
            open.setStartOffset(ANIMATION_START_OFFSET);
            open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.overshoot_interpolator));
            close = new TranslateAnimation(0, 1200, 0, 0);
            close.setDuration(400);
            close.setStartOffset(ANIMATION_START_OFFSET);
            close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.linear_interpolator));

        }

        public Animation getOpener() {
            return open;
        }

        public Animation getCloser() {
            return close;
        }
    }


    /**
     * Open and close are built identically: each moves from 0 to a 150-pixel downward offset over
     * 200 ms with acceleration.
     */
    public class DefaultButtonsBottomLeftAnimation extends Animation {


        private Animation open = new TranslateAnimation(0, 0, 0, 150);
        private Animation close;

        public DefaultButtonsBottomLeftAnimation(Context p_context, boolean p_isTablette) {
            open.setDuration(200);
            open.setStartOffset(ANIMATION_START_OFFSET);
            open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
            close = new TranslateAnimation(0, 0, 0, 150);
            close.setDuration(200);
            close.setStartOffset(ANIMATION_START_OFFSET);
            close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));

        }

        public Animation getOpener() {
            return open;
        }

        public Animation getCloser() {
            return close;
        }
    }

    /**
     * Open rises from 600 to 115 pixels below the layout position in 200 ms, and close drops back
     * in 400 ms; both accelerate.
     */
    public class KeypadSliderAnimation extends Animation {


        private Animation open = new TranslateAnimation(0, 0, KEYPAD_OPEN_ANIMATION_YFROM, KEYPAD_OPEN_ANIMATION_YTO);
        private Animation close;

        public KeypadSliderAnimation(Context p_context, boolean p_isTablette) {
            open.setDuration(KEYPAD_OPEN_ANIMATION_DURATION);
            open.setStartOffset(ANIMATION_START_OFFSET);
            open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
            close = new TranslateAnimation(0, 0, KEYPAD_OPEN_ANIMATION_YTO, KEYPAD_OPEN_ANIMATION_YFROM);
            close.setDuration(KEYPAD_CLOSE_ANIMATION_DURATION);
            close.setStartOffset(ANIMATION_START_OFFSET);
            close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));

        }

        public Animation getOpener() {
            return open;
        }

        public Animation getCloser() {
            return close;
        }
    }


    public class ChatSliderAnimationTablet extends Animation {


        private Animation open;
        private Animation close;

        /**
         * On tablets the same 600-to-115 span runs along x, so the panel slides in from the right;
         * otherwise it runs along y from below. All four animations take 100 ms.
         */
        public ChatSliderAnimationTablet(Context p_context, boolean p_isTablette) {

                if (p_isTablette){
                    open = new TranslateAnimation(KEYPAD_OPEN_ANIMATION_YFROM, KEYPAD_OPEN_ANIMATION_YTO, 0, 0);
                    open.setDuration(100);
                    open.setStartOffset(ANIMATION_START_OFFSET);
                    open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                    close = new TranslateAnimation(KEYPAD_OPEN_ANIMATION_YTO, KEYPAD_OPEN_ANIMATION_YFROM, 0, 0);
                    close.setDuration(100);
                    close.setStartOffset(ANIMATION_START_OFFSET);
                    close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                }

                else{
                    open = new TranslateAnimation(0, 0, KEYPAD_OPEN_ANIMATION_YFROM, KEYPAD_OPEN_ANIMATION_YTO);
                    open.setDuration(100);
                    open.setStartOffset(ANIMATION_START_OFFSET);
                    open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                    close = new TranslateAnimation(0, 0, KEYPAD_OPEN_ANIMATION_YTO, KEYPAD_OPEN_ANIMATION_YFROM);
                    close.setDuration(100);
                    close.setStartOffset(ANIMATION_START_OFFSET);
                    close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                }

            }

            public Animation getOpener() {
                return open;
            }

            public Animation getCloser() {
                return close;
            }
        }

    public class MuterSliderAnimation extends Animation {


        private Animation open;
        private Animation close;

        public MuterSliderAnimation(Context p_context, boolean isTablette) {

            // Direction comes from Engine, not from the Context; if it is neither LTR nor RTL,
            // open and close stay null and both getters return null.
            int layoutDirection = Engine.getLayoutDirection();

            if(layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                open = new TranslateAnimation(MUTER_OPEN_ANIMATION_XFROM, MUTER_OPEN_ANIMATION_XTO, 0, 0);
                open.setDuration(MUTER_OPEN_ANIMATION_DURATION);
                open.setStartOffset(ANIMATION_START_OFFSET);
                open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                close = new TranslateAnimation(MUTER_OPEN_ANIMATION_XTO, MUTER_OPEN_ANIMATION_XFROM, 0, 0);
                close.setDuration(MUTER_CLOSE_ANIMATION_DURATION);
                close.setStartOffset(ANIMATION_START_OFFSET);
                close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
            }
            else if(layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // Negating -100 gives +100, so in RTL the muter enters from 100 pixels to the
                // right and close returns it there.
                open = new TranslateAnimation(-MUTER_OPEN_ANIMATION_XFROM, MUTER_OPEN_ANIMATION_XTO, 0, 0);
                open.setDuration(MUTER_OPEN_ANIMATION_DURATION);
                open.setStartOffset(ANIMATION_START_OFFSET);
                open.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
                close = new TranslateAnimation(MUTER_OPEN_ANIMATION_XTO, -MUTER_OPEN_ANIMATION_XFROM, 0, 0);
                close.setDuration(MUTER_CLOSE_ANIMATION_DURATION);
                close.setStartOffset(ANIMATION_START_OFFSET);
                close.setInterpolator(AnimationUtils.loadInterpolator(p_context, android.R.anim.accelerate_interpolator));
            }


        }

        public Animation getOpener() {
            return open;
        }

        public Animation getCloser() {
            return close;
        }
    }

    /**
     * Each frame maps interpolated time onto the from–to range and writes the result into the bar.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        /**
         * No duration is set here, so the caller sets one before starting the animation.
         */
        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Example: from 20, to 80 and interpolatedTime 0.5 give 20 + 60 × 0.5 = 50; the int
            // cast truncates, so 49.9 becomes 49.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
