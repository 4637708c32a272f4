/*
 * Slides a panel view in over its sibling views or out again, or shows and hides it with no
 * animation. A subclass must set layout_root and both animations before any of the three calls.
 */
package com.melnovel.sbsvrlib;

import android.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

public class TopPanelFragment extends Fragment {
    private static final String TAG = "TopPanelFragment";

    /**
     * Never assigned here. It must be set before setVisibility, hide or show is called.
     */
    protected View layout_root;

    protected Animation topPanelSlideIn;
    protected Animation topPanelSlideOut;

    public void setVisibility(boolean value) {
        layout_root.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void hide() {
        // The panel is raised first, so the slide draws above the views beside it.
        layout_root.bringToFront();
        layout_root.startAnimation(topPanelSlideOut);
        layout_root.setVisibility(View.INVISIBLE);
    }

    public void show() {
        layout_root.bringToFront();
        layout_root.startAnimation(topPanelSlideIn);
        layout_root.setVisibility(View.VISIBLE);
    }
}
