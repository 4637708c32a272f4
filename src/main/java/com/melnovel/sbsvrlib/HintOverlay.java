/*
 * A hint view that inflates a layout resource into itself and is shown inside a given parent. show
 * builds layout params from the stored orientation and alignment, adds the overlay to the parent
 * and fades it in over 100 ms. hide fades it out, and the view removes itself from the parent only
 * when that fade ends.
 */
package com.melnovel.sbsvrlib;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class HintOverlay extends RelativeLayout {
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private Const.SBS.Orientatation orientatation;
    private ViewGroup parent;
    private int alignment;
    private int alignToID;

    /**
     * align is a RelativeLayout rule applied against the view id alignTo; -1 centers the overlay
     * in the parent instead.
     */
    public HintOverlay(Context context, int resID, ViewGroup par, Const.SBS.Orientatation ori, int align, int alignTo) {
        super(context);
        inflate(getContext(), resID, this);
        parent = par;
        alignToID = alignTo;
        alignment = align;
        orientatation = ori;

        fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.setDuration(100);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){}
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation){}
        });

        fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setInterpolator(new DecelerateInterpolator());
        fadeOutAnim.setDuration(100);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){}
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation){
                // Removal waits for the fade-out to end so the hint visibly fades before leaving
                // the parent.
                parent.removeView(HintOverlay.this);
            }
        });
    }

    public void show() {
        RelativeLayout.LayoutParams layoutParams;
        //  size based on orientation
        if (orientatation == Const.SBS.Orientatation.VERT) {
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else if(orientatation == Const.SBS.Orientatation.HORI){
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }else {
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        if(alignment != -1)
            layoutParams.addRule(alignment, alignToID);
        else
            layoutParams.addRule(CENTER_IN_PARENT);

        // show expects the overlay to be detached; the removal at the end of hide detaches it
        // again for the next show.
        parent.addView(this, layoutParams);
        startAnimation(fadeInAnim);
    }

    public void hide() {
        startAnimation(fadeOutAnim);
    }
}
