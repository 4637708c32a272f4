package com.melnovel.sbsvrlib;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Circular progress ring with an optional background that fades in with the ring unless it is
 * pinned on.
 */
public class CircTimerIndicator extends RelativeLayout {
    private ProgressBar progressRing;
    private ObjectAnimator progressAnim;
    private boolean backgroundAlwaysOn = false;

    public CircTimerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ring is looked up once its children are inflated, so the methods below work before
        // any measure pass.
        progressRing = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void showBackground() {
        findViewById(R.id.pb_background).setVisibility(VISIBLE);
        backgroundAlwaysOn = true;
    }

    public void hideBackground() {
        findViewById(R.id.pb_background).setVisibility(INVISIBLE);
        backgroundAlwaysOn = false;
    }

    public boolean isOn() {
        return progressRing.getVisibility() == VISIBLE;
    }

    public void startProgressAnim(int timeMs) {
        // Progress runs from 1 to 500 over timeMs. With 2000 ms that is about 250 units per
        // second. A restart cancels the animation still running, so only one sets progress.
        if (progressAnim != null) {
            progressAnim.cancel();
        }
        progressAnim = ObjectAnimator.ofInt(progressRing, "progress", 1, 500);
        progressAnim.setDuration(timeMs);
        progressAnim.start();
        progressRing.setVisibility(VISIBLE);

        // A pinned background is neither faded nor hidden.
        if (!backgroundAlwaysOn) {
            findViewById(R.id.pb_background).setVisibility(VISIBLE);

            // One AlphaAnimation is shared, so ring and background fade from 0 to 1 together over
            // timeMs.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(timeMs);

            progressRing.startAnimation(alphaAnimation);
            findViewById(R.id.pb_background).startAnimation(alphaAnimation);
        }
    }

    public void stopProgressAnim() {
        progressRing.setVisibility(INVISIBLE);
        progressRing.clearAnimation();

        // A pinned background stays visible after the ring stops.
        if (!backgroundAlwaysOn) {
            findViewById(R.id.pb_background).setVisibility(INVISIBLE);
            findViewById(R.id.pb_background).clearAnimation();
        }
    }
}
