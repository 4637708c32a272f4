/*
 * Top panel fragment with the record and advanced buttons, the depth label and the three depth
 * preset buttons. onCreate loads its slide-down and slide-up animations, and onCreateView fills
 * the view fields that every other method needs. onStart attaches half-size icons to the presets
 * and resets the label. The host activity calls swapButtons on landscape changes and show or hide
 * when it toggles the panels.
 */
package com.melnovel.threedpixvr;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovel.sbsvrlib.OrientationManager;
import com.melnovel.sbsvrlib.TopPanelFragment;

/**
 * Top panel with the record and advanced buttons and the three depth presets.
 */
public class TopPanel3DPixFragment extends TopPanelFragment {
    private static final String TAG = "TopPanel3DVidsFragment";
    private static final String DEPTH_LABEL_BASE = "3D Depth setting:";

    private Button advandedButton;
    private Button recButton;

    private TextView depthLabel;
    private Button depth6Button;
    private Button depth12Button;
    private Button depth24Button;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topPanelSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_down);
        topPanelSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.top_up);
    }

    @Override
    public void setVisibility(boolean val) {
        layout_root.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout inf = (LinearLayout) inflater.inflate(R.layout.panel_top_3dpix, container, false);

        advandedButton = (Button) inf.findViewById(R.id.btn_advanced);

        recButton = (Button) inf.findViewById(R.id.btn_rec);

        // This root carries the id top_panel_3dpix, which the activity uses to place the side
        // panel below this panel.
        layout_root = inf.findViewById(R.id.top_panel_3dpix);

        depthLabel = (TextView) inf.findViewById(R.id.lbl_depth_3dpix);
        depth6Button = (Button) inf.findViewById(R.id.btn_depth_6);
        depth12Button = (Button) inf.findViewById(R.id.btn_depth_12);
        depth24Button = (Button) inf.findViewById(R.id.btn_depth_24);

        setVisibility(true);

        return inf;
    }

    /**
     * Both indices are read before either button is removed, and each button is then re-added at
     * the other's index. Example: with children [rec, other, advanced] and LANDSCAPE, view1 is rec
     * at 0 and view2 is advanced at 2; after both removals [other] remains, advanced goes in at 0
     * and rec at 2, giving [advanced, other, rec].
     */
    public void swapButtons(OrientationManager.ScreenOrientation ori) {
        View view1 = null, view2 = null;
        switch (ori) {
            case REVERSED_LANDSCAPE:
                view1 = advandedButton;
                view2 = recButton;
                break;
            case LANDSCAPE:
                view1 = recButton;
                view2 = advandedButton;
                break;
        }

        if (view1 != null && view2 != null) {
            ViewGroup parent = (ViewGroup) view1.getParent();
            int index1 = parent.indexOfChild(view1);
            int index2 = parent.indexOfChild(view2);
            Log.d(TAG, "swaping buttons " + index1 + "<->" + index2);
            parent.removeView(view1);
            parent.removeView(view2);
            parent.addView(view2, index1);
            parent.addView(view1, index2);
        } else {
            // Any other orientation only logs an error and leaves the buttons where they are.
            Log.e(TAG, "swapButtons Wrong argument provided.");
        }
    }

    @Override
    public void hide() {
        // Brought to front first so the panel is drawn over the video while it slides.
        layout_root.bringToFront();
        layout_root.startAnimation(topPanelSlideOut);
        layout_root.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        layout_root.bringToFront();
        layout_root.startAnimation(topPanelSlideIn);
        layout_root.setVisibility(View.VISIBLE);
    }

    private void setupDrawables() {
        Button[] depth_btns = new Button[]{depth6Button, depth12Button, depth24Button};
        int[] depth_drawables = new int[]{R.drawable.img_3d0, R.drawable.img_3d6, R.drawable.img_3d24};

        Drawable drawable;
        ScaleDrawable sd;

        for (int i = 0; i < depth_btns.length; i++) {
            drawable = getResources().getDrawable(depth_drawables[i]);
            assert drawable != null;
            // Bounds are set to half the intrinsic size because setCompoundDrawables uses a
            // drawable's own bounds.
            drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.5), (int) (drawable.getIntrinsicHeight() * 0.5));
            sd = new ScaleDrawable(drawable, 0, 0.25f, 0.25f);
            // The inner drawable, not the ScaleDrawable wrapper, is given to the button, so the
            // half-size bounds set above decide the icon's size.
            depth_btns[i].setCompoundDrawables(null, null, sd.getDrawable(), null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupDrawables();
        // The label goes back to its base text each time the fragment starts.
        depthLabel.setText(DEPTH_LABEL_BASE);
    }
}
