/*
 * Holds a side panel with two buttons and a depth label, and lets its host show, hide, fade and
 * reposition it. onCreate builds the fade animations, onCreateView inflates the view and hides it,
 * and onStart sets the button icons, so the fields exist before any of these need them. Fades
 * change visibility only when an animation ends. align and setBelowAbove edit the same
 * RelativeLayout parameters of the panel root, so their rules add up.
 */
package com.melnovel.sbsvrlib;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SidePanelFragment extends Fragment {
    private Button upscale;
    private Button resetSize;
    private TextView depthLabel;
    /**
     * Root of the panel that visibility, fades and alignment all act on; every method using it
     * needs onCreateView to have run first.
     */
    private LinearLayout layout_root;

    private Animation sidePanelFadeIn;
    private Animation sidePanelFadeOut;

    public SidePanelFragment() {
        super();
    }

    public LinearLayout getLayout_root() {
        return layout_root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A 100 ms fade from transparent to opaque; the panel is marked visible only once it
        // finishes.
        sidePanelFadeIn = new AlphaAnimation(0.0f, 1.0f);
        sidePanelFadeIn.setInterpolator(new AccelerateInterpolator());
        sidePanelFadeIn.setDuration(100);
        sidePanelFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SidePanelFragment.this.setVisibility(true);
            }
        });

        sidePanelFadeOut = new AlphaAnimation(1.0f, 0.0f);
        sidePanelFadeOut.setInterpolator(new DecelerateInterpolator());
        sidePanelFadeOut.setDuration(100);
        sidePanelFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An alpha animation that does not fill after shows the view at full opacity again
                // when it ends, so hiding the root here keeps the faded-out panel from
                // reappearing.
                SidePanelFragment.this.setVisibility(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout inf = (LinearLayout) inflater.inflate(R.layout.panel_side, container, false);
        upscale = inf.findViewById(R.id.btn_upscale);
        resetSize = inf.findViewById(R.id.btn_reset_size);
        depthLabel = inf.findViewById(R.id.side_depth_label);
        layout_root = inf.findViewById(R.id.side_panel_root);
        // Starts hidden; the host brings it up with startFadeIn or setVisibility(true).
        setVisibility(false);
        return inf;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setupDrawables() {
        final float scaleFactor = 0.8f;
        Drawable drawable = getResources().getDrawable(R.drawable.upscale);
        assert drawable != null;
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set
        // here: at factor 0.8 a 48 px icon gets 38 px, because the int cast drops the fraction.
        drawable.setBounds(0, 0,
                (int) (drawable.getIntrinsicWidth() * scaleFactor),
                (int) (drawable.getIntrinsicHeight() * scaleFactor));
        ScaleDrawable upscaleDrawable = new ScaleDrawable(drawable, 0, scaleFactor, scaleFactor);
        upscale.setCompoundDrawables(upscaleDrawable.getDrawable(), null, null, null);

        drawable = getResources().getDrawable(R.drawable.reset);
        assert drawable != null;
        drawable.setBounds(0, 0,
                (int) (drawable.getIntrinsicWidth() * scaleFactor),
                (int) (drawable.getIntrinsicHeight() * scaleFactor));
        ScaleDrawable resetDrawable = new ScaleDrawable(drawable, 0, scaleFactor, scaleFactor);
        resetSize.setCompoundDrawables(resetDrawable.getDrawable(), null, null, null);
    }

    public void setVisibility(boolean val) {
        // INVISIBLE keeps the panel's space in the layout, so hiding it does not shift
        // neighbouring views.
        layout_root.setVisibility(val ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
    }

    public void startFadeOut() {
        layout_root.startAnimation(sidePanelFadeOut);
    }

    public void startFadeIn() {
        layout_root.startAnimation(sidePanelFadeIn);
    }

    public void updateDepthLabel(Integer frameDelay) {
        // frameDelay must not be null, since toString is called on it.
        depthLabel.setText(frameDelay.toString());
    }

    public void align(OrientationManager.ScreenOrientation ori) {
        // The cast needs the panel root to sit in a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_root.getLayoutParams();

        switch (ori) {
            case REVERSED_LANDSCAPE:
                // The opposite edge rule is removed first so the panel is aligned to exactly one
                // side; any other orientation leaves the rules as they are.
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                break;
            case LANDSCAPE:
                params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
        }
        layout_root.setLayoutParams(params);
    }

    public void setBelowAbove(int below, int above) {
        // Changes the current params, so the start or end rule set by align stays.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout_root.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, below);
        p.addRule(RelativeLayout.ABOVE, above);
        layout_root.setLayoutParams(p);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupDrawables();
    }
}
