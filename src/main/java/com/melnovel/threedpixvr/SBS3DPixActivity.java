/*
 * Editor for side-by-side 3D pictures that reads the captured file path and movement direction
 * from its launching intent, adds the top, bottom and side panels to one container, and starts
 * playback when a path was passed. Depth is held in frameDelay and changed by the +/- step
 * handlers or the 6/12/24 presets. Each change refreshes the side panel label and the preset
 * highlights and, once a play task exists, re-seeks the player at the current seek bar fraction
 * with the new delay. Clicks on the video toggle either the side panel or the top and bottom
 * panels, tracked by sidePanelState and guiOff.
 */
package com.melnovel.threedpixvr;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.melnovel.sbsvrlib.Const;
import com.melnovel.sbsvrlib.OrientationManager;
import com.melnovel.sbsvrlib.SBSActivity;
import com.melnovel.sbsvrlib.SidePanelFragment;
import com.melnovel.sbsvrlib.Utils;

import java.io.File;

public class SBS3DPixActivity extends SBSActivity {
    private static final String TAG = "ThreeDPixEditorActivity";

    private TopPanel3DPixFragment topPanel;
    private BottomPanel3DPixFragment bottomPanel;
    private SidePanelFragment sidePanel;

    // EVENTS

    /**
     * Play button event handler.
     */
    public void play() {
        Log.d(TAG, "Clicked Play.");
        // Resumes a paused player; otherwise builds a new one, and any failure there becomes a
        // toast instead of a crash.
        if (mPlayTask.getmPlayer().isPaused()) {
            mPlayTask.getmPlayer().resume();
        } else {
            try {
                playerSetup();
            } catch (Exception e) {
                Utils.makeToast(getApplicationContext(), "Cannot play the video. Please try different file.");
            }
        }
    }

    //override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the value is already in place while the base
        // activity sets itself up.
        seekOnStart = 0.5;

        super.onCreate(savedInstanceState);

        // Stays empty when there are no extras, which skips the loading block below; getString can
        // also yield null, hence the null check there.
        String filepath = "";
        // Movement came from Camera Activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filepath = extras.getString(Const.SBS.FOOTAGE_OUTPUT);

            // A value that matches neither direction constant, such as the -1 sent after a
            // cancelled capture, leaves movement as it was.
            int mov = extras.getInt(Const.SBS.FOOTAGE_MOVEMENT);
            if (mov == Const.SBS.FOOTAGE_MOVEMENT_LEFT) {
                movement = Const.SBS.Movement.LEFT;
            } else if (mov == Const.SBS.FOOTAGE_MOVEMENT_RIGHT) {
                movement = Const.SBS.Movement.RIGHT;
            }
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // initialize panels
        fragManager = getFragmentManager();
        // All three panels share the top_layout container; onResume later places the side panel
        // and the seek bar relative to the top and bottom panels. commit() runs asynchronously, so
        // the panel views do not exist yet when onCreate returns.
        FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
        /// create custom top panel for 3D pixels
        topPanel = new TopPanel3DPixFragment();
        fragmentTransaction.add(R.id.top_layout, topPanel);   /// add panel to top_layout
        /// create custom bottom panel for 3D pixels
        bottomPanel = new BottomPanel3DPixFragment();
        fragmentTransaction.add(R.id.top_layout, bottomPanel);   /// add panel to top_layout
        /// create side panel
        sidePanel = new SidePanelFragment();
        fragmentTransaction.add(R.id.top_layout, sidePanel);   /// add panel to top_layout
        /// commit changes
        fragmentTransaction.commit();

        //finall done with the boilerplate and std initialization, do initialization specific to library

        frameDelay = 12;    // reasonable initial depth

        // Check if we have some input files passed.
        if (filepath != null && !filepath.equals("")) {
            // A file that is already loaded is cleared before the new one replaces it.
            if (filePicked) {
                clearAll();
            }
            filename = filepath;
            filePicked = true;
            // These flags are set before playVideo: playback marked as running, seek bar at the
            // start, the player asked to pause, and no encoding requested.
            playbackInProgress = true;
            updateControls();
            seekBar.setProgress(0);
            shouldPausePlayer = true;
            encodingRequested = false;
            playVideo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove temporary file
        File toDestroy = new File(filename);
        // filename is treated as a temporary capture and deleted; the isFile check skips paths
        // that are not existing files.
        if (toDestroy.isFile())
            if (!toDestroy.delete())
                Utils.makeToast(getApplicationContext(), "Could not remove temporary video file.");
    }

    /**
     * This editor finishes as the camera starts, so the result comes back as a new editor launched
     * by CameraCapture3DPixActivity.
     */
    public void clickRecord(View view) {
        orientationManager.disable();

        // launch recording activity
        Intent intent = new Intent(this, CameraCapture3DPixActivity.class);
        startActivityForResult(intent, FOOTAGE_CAPTURED);
        finish();
    }

    /**
     * Video area click handler. Hides the side panel if shown, otherwise toggles top and bottom panels.
     */
    public void clickVideo(View view) {
        // sidePanelState true means the side panel is showing, so a tap on the video closes it
        // first; otherwise the tap shows or hides the top and bottom panels.
        if (sidePanelState)
            toggleSidePanel();
        else
            toggleHoriPanels();
    }

    public void clickDepthIncrease(View view) {
        // Depth ranges from 0 to DEPTH_CAP. Stepping from 12 to 13 matches no preset, so after
        // uncheckDepthButtons all three preset buttons stay unchecked.
        if (frameDelay < DEPTH_CAP) {
            frameDelay++;
            changeMovement(this.movement);
            sidePanel.updateDepthLabel(frameDelay);
            uncheckDepthButtons();
            pickDepthButton();
            changeSpeedControlDepth(frameDelay);

            if (mPlayTask != null) {
                Log.d(TAG, "Will seek to " + seekBarProgress + " with delay " + frameDelay);
                // Seeking to the current seek bar fraction redraws the same moment with the new
                // delay.
                mPlayTask.getmPlayer().setSeekTo(seekBarProgress, frameDelay);
            }
        } else {
            Utils.makeToast(getApplicationContext(), "3D depth is set to max.");
        }
    }

    public void clickDepthDecrease(View view) {
        // Depth cannot go below 0; a click at 0 only shows a toast.
        if (frameDelay > 0) {
            frameDelay--;
            sidePanel.updateDepthLabel(frameDelay);
            uncheckDepthButtons();
            pickDepthButton();
            changeSpeedControlDepth(frameDelay);

            if (mPlayTask != null) {
                Log.d(TAG, "Will seek to " + seekBarProgress + " with delay " + frameDelay);
                mPlayTask.getmPlayer().setSeekTo(seekBarProgress, frameDelay);
            }
        } else {
            Utils.makeToast(getApplicationContext(), "3D depth is already none.");
        }
    }

    /**
     * Highlights the preset that matches frameDelay; any other value leaves every preset
     * unchecked. It must run after uncheckDepthButtons, which clears the old highlight.
     */
    private void pickDepthButton() {
        Button btn;

        switch (frameDelay) {
            case 6:
                btn = (Button) findViewById(R.id.btn_depth_6);
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_button_checked));
                break;
            case 12:
                btn = (Button) findViewById(R.id.btn_depth_12);
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_button_checked));
                break;
            case 24:
                btn = (Button) findViewById(R.id.btn_depth_24);
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_button_checked));
                break;
        }
    }

    @Override
    public void clickUpscale(View view) {
        super.clickUpscale(view);
    }

    @Override
    public void clickResetSize(View view) {
        super.clickResetSize(view);
    }

    @Override
    public void clickCrop1(View view) {
        super.clickCrop1(view);
    }

    @Override
    public void clickCrop2(View view) {
        super.clickCrop2(view);
    }

    @Override
    public void clickCrop3(View view) {
        super.clickCrop3(view);
    }

    private void uncheckDepthButtons() {
        // The preset buttons belong to the top panel fragment's layout but are found through the
        // activity's view hierarchy, so that panel's view must already be created.
        View[] all = {findViewById(R.id.btn_depth_6), findViewById(R.id.btn_depth_12), findViewById(R.id.btn_depth_24)};
        for (View btn : all)
            btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_button_unchecked));
    }

    /**
     * Shared by the three preset handlers, which set frameDelay before calling it. The clicked
     * view is highlighted directly instead of going through pickDepthButton.
     */
    private void handleDepthClicked(View clicked) {
        changeMovement(this.movement);
        sidePanel.updateDepthLabel(frameDelay);
        uncheckDepthButtons();
        clicked.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_button_checked));
        changeSpeedControlDepth(frameDelay);

        if (mPlayTask != null) {
            Log.d(TAG, "Will seek to " + seekBarProgress + " with delay " + frameDelay);
            mPlayTask.getmPlayer().setSeekTo(seekBarProgress, frameDelay);
        }
    }

    public void clickDepth6(View view) {
        frameDelay = 6;
        handleDepthClicked(view);
    }

    public void clickDepth12(View view) {
        frameDelay = 12;
        handleDepthClicked(view);
    }

    public void clickDepth24(View view) {
        frameDelay = 24;
        handleDepthClicked(view);
    }

    private void toggleSidePanel() {
        // Called only from clickVideo while the panel is showing, so it only fades out and flips
        // the flag.
        sidePanel.startFadeOut();
        this.sidePanelState = !this.sidePanelState;
    }

    private void toggleHoriPanels() {
        // guiOff true means the panels are hidden; the seek bar hides and shows together with
        // them.
        if (!guiOff) {
            topPanel.hide();
            bottomPanel.hide();
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            topPanel.show();
            bottomPanel.show();
            seekBar.setVisibility(View.VISIBLE);
        }

        guiOff = !guiOff;
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        // Only the two landscape orientations trigger a relayout, and prevOrientation keeps a
        // repeated report of the same one from realigning or swapping again; other orientations
        // are ignored.
        switch (screenOrientation) {
            case REVERSED_LANDSCAPE:
                if (prevOrientation != OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE) {
                    Log.d(TAG, "Changing layout to reversed landscape");
                    sidePanel.align(screenOrientation);
                    topPanel.swapButtons(screenOrientation);
                    prevOrientation = OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE;
                }
                break;
            case LANDSCAPE:
                if (prevOrientation != OrientationManager.ScreenOrientation.LANDSCAPE) {
                    Log.d(TAG, "Changing layout to landscape");
                    sidePanel.align(screenOrientation);
                    topPanel.swapButtons(screenOrientation);
                    prevOrientation = OrientationManager.ScreenOrientation.LANDSCAPE;
                }
                break;
        }
    }

    public void clickAdvanced(View view) {
        // The label is refreshed first so the panel shows the current frameDelay whether it is
        // opening or closing.
        sidePanel.updateDepthLabel(frameDelay);
        if (sidePanelState) {
            sidePanel.startFadeOut();
        } else {
            sidePanel.setVisibility(true);
            sidePanel.startFadeIn();
        }

        sidePanelState = !sidePanelState;
    }

    @Override
    public void onResume() {
        super.onResume();

        // place the side panel between the top and bottom panels
        sidePanel.setBelowAbove(R.id.top_panel_3dpix, R.id.bottom_panel_3dpix);

        // Replaced on each resume so the seek bar spans the full width directly above the bottom
        // panel.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        p.addRule(RelativeLayout.ABOVE, R.id.bottom_panel_3dpix);
        seekBar.setLayoutParams(p);

        // Runs after the bottom panel's onStart has disabled the buttons, so this is the value
        // that stays in effect.
        bottomPanel.setButtonsState(filePicked);
    }

    /**
     * Handles events if we are playing a video
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Stored as a fraction: with a 0 to 100 bar, progress 50 gives 0.5.
            seekBarProgress = (double)progress / 100.0;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking happens only when the touch is released, not on each progress change. If
            // playback is not running, play() first resumes or rebuilds the player, and then the
            // seek is applied with the current depth.
            double prog = seekBarProgress;    ///< After stopped tracking, we want to seek to position determined by progress, 0.0 - 1.0
            if (mPlayTask != null) {
                // start playing the video if it was not playing
                if (playbackInProgress == false) {
                    play();
                }
                mPlayTask.getmPlayer().setSeekTo(prog, frameDelay);
                Log.d(TAG, "SeekBar detected: " + prog);
            }
        }
    };
}
