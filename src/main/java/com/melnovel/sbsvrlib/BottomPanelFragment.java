/*
 * Slides a bottom panel view up into view or down out of view, using animations loaded when the
 * fragment is created. The show, hide and setVisibility methods all act on layout_root, which must
 * be set to a non-null view before any of them is called.
 */
package com.melnovel.sbsvrlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class BottomPanelFragment extends Fragment {
    private static final String TAG = "BottomPanelFragment";

    protected View layout_root;

    protected Animation bottomPanelSlideIn;
    protected Animation bottomPanelSlideOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomPanelSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        bottomPanelSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
    }

    /**
     * Switches visibility at once, without animation; false gives INVISIBLE, so the panel keeps
     * its layout space.
     */
    public void setVisibility(boolean value) {
        layout_root.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Needs onCreate to have run first, or the slide-out animation is still null.
     */
    public void hide() {
        // Raises the panel above its siblings before it animates.
        layout_root.bringToFront();
        layout_root.startAnimation(bottomPanelSlideOut);
        layout_root.setVisibility(View.INVISIBLE);
    }

    public void show() {
        layout_root.bringToFront();
        layout_root.startAnimation(bottomPanelSlideIn);
        layout_root.setVisibility(View.VISIBLE);
    }
}
