/*
 * Bottom panel fragment that holds the two export buttons and slides its root layout in and out
 * using the slide animations from its base class. onCreateView fills every view field, so
 * setVisibility, hide, show and setButtonsState only work after it has run. onStart disables both
 * buttons each time, and the host activity turns them back on only when a file is loaded.
 */
package com.melnovel.threedpixvr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melnovel.sbsvrlib.BottomPanelFragment;

public class BottomPanel3DPixFragment extends BottomPanelFragment {
    private static final String TAG = "BottomPanel3DVidsFragment";

    private Button export3dTVButton;
    private Button exportButton;
    private RelativeLayout layout_root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setVisibility(boolean val) {
        // INVISIBLE keeps the panel's space in the layout, so the activity's seek bar, placed
        // ABOVE this panel, stays put while it is hidden.
        layout_root.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout inf = (RelativeLayout) inflater.inflate(R.layout.panel_bottom_3pix, container, false);

        export3dTVButton = (Button) inf.findViewById(R.id.btn_export_3dtvpic);
        exportButton = (Button) inf.findViewById(R.id.btn_export_picture);

        layout_root = (RelativeLayout) inf.findViewById(R.id.bottom_panel_3dpix);

        setVisibility(true);

        return inf;
    }

    @Override
    public void hide() {
        // Brought to front first so the sliding panel is drawn over the video and the other panels
        // while it animates.
        layout_root.bringToFront();
        layout_root.startAnimation(bottomPanelSlideOut);
        layout_root.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        layout_root.bringToFront();
        layout_root.startAnimation(bottomPanelSlideIn);
        layout_root.setVisibility(View.VISIBLE);
    }

    /**
     * Enables or disables both export buttons together.
     */
    public void setButtonsState(boolean val) {
        export3dTVButton.setEnabled(val);
        exportButton.setEnabled(val);
    }

    @Override
    public void onStart() {
        super.onStart();
        // SBS3DPixActivity.onResume runs after this and calls setButtonsState(filePicked), so the
        // buttons stay disabled only while no file is loaded.
        setButtonsState(false);
    }
}
