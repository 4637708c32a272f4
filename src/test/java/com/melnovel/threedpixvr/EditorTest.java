/*
 * Drives the side-by-side editor activity under Robolectric with a registered 60-frame clip, then
 * checks what reaches its two decoder threads and its renderer. Each test starts from openClip,
 * which builds the activity, reads its player by reflection and makes the GL thread's first two
 * callbacks itself, since no real GL thread runs. settle polls the two decoder timestamps until
 * they reach the expected frames, then draws one frame and drains the main looper so posted work
 * lands before any assertion. The panel, depth and crop tests click views and read private fields
 * of the activity and the player to see the effect.
 */
package com.melnovel.threedpixvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovel.sbsvrlib.Clips;
import com.melnovel.sbsvrlib.Const;
import com.melnovel.sbsvrlib.CropMode;
import com.melnovel.sbsvrlib.GLSurfaceViewPlayer;
import com.melnovel.sbsvrlib.MoviePlayerSBS;
import com.melnovel.sbsvrlib.OrientationManager;
import com.melnovel.sbsvrlib.SpeedControlCallbackSBS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import device.ShadowClipExtractor;

/** Playback, depth, crop and size in the editor opened with a 60-frame clip; the test calls the renderer as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClipExtractor.class)
public class EditorTest {
    /**
     * Frame index times F gives the timestamp the decoders report, so frame 29 is compared as 29 *
     * F.
     */
    private static final long F = Clips.FRAME_US;
    private ActivityController<SBS3DPixActivity> controller;
    private SBS3DPixActivity editor;
    private GLSurfaceViewPlayer player;

    @Before
    public void openClip() throws Exception {
        // Registers a 60-frame, 1280 by 720 clip with the clip registry that the extractor shadow
        // reads, and returns the path handed to the editor.
        String path = Clips.register(new File(Environment.getExternalStorageDirectory(), "Movies/camera_output.mp4"), 60, 1280, 720);
        Intent intent = new Intent().putExtra(Const.SBS.FOOTAGE_OUTPUT, path)
                .putExtra(Const.SBS.FOOTAGE_MOVEMENT, Const.SBS.FOOTAGE_MOVEMENT_LEFT);
        // setup() runs create, start and resume, so the editor has already started its player and
        // decoders when the test reaches them.
        controller = Robolectric.buildActivity(SBS3DPixActivity.class, intent).setup();
        editor = controller.get();
        player = ReflectionHelpers.getField(editor, "mPlayer");
        // The test makes the GL thread's calls itself; without these two calls the renderer would
        // have no surface and no viewport size to draw into.
        player.onSurfaceCreated(null, null);
        player.onSurfaceChanged(null, 1280, 720);
        // Runs whatever the surface callbacks posted to the main looper.
        idle();
    }

    @After
    public void close() {
        // Takes the editor through the rest of its lifecycle before the next test builds a new
        // one.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames the two decoder threads last released, or where their extractors stand. */
    private long[] pair(boolean released) {
        // Both branches return a clone, so a later update by a decoder thread cannot change an
        // array the test is already comparing.
        if (released) {
            SpeedControlCallbackSBS speed = ReflectionHelpers.getField(editor, "mSpeedCallback");
            return speed.getTimestamps().clone();
        }
        MoviePlayerSBS.PlayTask task = ReflectionHelpers.getField(editor, "mPlayTask");
        return task.getmPlayer().getLastPosition().clone();
    }

    /** Waits (bounded) for the decoder threads to reach the frames, then draws; returns what they reached. */
    private long[] settle(boolean released, long frame0, long frame1) throws InterruptedException {
        long[] want = {frame0 * F, frame1 * F};
        // Polls every 10 ms, at most 1000 times (about ten seconds), and does not fail on timeout;
        // a wrong pair surfaces in the caller's assertion instead.
        for (int i = 0; i < 1000 && !Arrays.equals(want, pair(released)); i++) {
            Thread.sleep(10);
        }
        // One draw, as the GL thread would make it, then a drained looper, so callbacks posted by
        // the draw have run before the pair is read again.
        player.onDrawFrame(null);
        idle();
        return pair(released);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    @Test
    public void playsBothViewsTheDepthApartSeeksAndTogglesPanels() throws Exception {
        // starts paused in the middle: frame 29, and frameDelay (12) frames behind it frame 17
        assertArrayEquals(new long[]{29 * F, 17 * F}, settle(true, 29, 17));

        SeekBar seekBar = editor.findViewById(R.id.seekBar);
        // The listener's onStopTrackingTouch is called directly after the progress is set, as it
        // would be at the end of a drag.
        seekBar.setProgress(25);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Extractor positions this time: the pair keeps its 12-frame gap, 15 and 3.
        assertArrayEquals(new long[]{15 * F, 3 * F}, settle(false, 15, 3));
        // near the start the pair is (delay, 0): both decoded up to their targets, frames 12 and 0
        seekBar.setProgress(3);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The assertion reads 13 and 1: the extractors stand one past the decoded frames 12 and 0,
        // so the 12-frame gap holds even at the clip's start.
        assertArrayEquals(new long[]{13 * F, 1 * F}, settle(false, 13, 1));

        // Tapping the preview hides both panels and the seek bar, and a second tap shows the
        // panels again.
        click(R.id.videoPreview_afl);
        assertEquals(View.INVISIBLE, visibility(R.id.top_panel_3dpix));
        assertEquals(View.INVISIBLE, visibility(R.id.bottom_panel_3dpix));
        assertEquals(View.INVISIBLE, visibility(R.id.seekBar));
        click(R.id.videoPreview_afl);
        assertEquals(View.VISIBLE, visibility(R.id.top_panel_3dpix));
        assertEquals(View.VISIBLE, visibility(R.id.bottom_panel_3dpix));

        click(R.id.btn_advanced);
        assertEquals(View.VISIBLE, visibility(R.id.side_panel_root));
        click(R.id.btn_advanced);
        // The hide is checked only after the main looper's clock has moved 500 ms, so that delayed
        // work posted by the click has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.side_panel_root));

        View side = editor.findViewById(R.id.side_panel_root);
        // In the default landscape orientation, the side panel sits at its parent's left edge.
        assertEquals(0, side.getLeft());
        // After the turn to reversed landscape, the top panel's buttons run in reverse order, with
        // record first and advanced last, and the side panel moves to the parent's right edge.
        editor.onOrientationChange(OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE);
        idle();
        ViewGroup top = editor.findViewById(R.id.top_panel_3dpix);
        assertEquals(R.id.btn_rec, top.getChildAt(0).getId());
        assertEquals(R.id.btn_advanced, top.getChildAt(top.getChildCount() - 1).getId());
        assertEquals(((View) side.getParent()).getWidth(), side.getRight());
        // leaving and coming back keeps the panel on its side
        controller.pause().resume();
        idle();
        assertEquals(((View) side.getParent()).getWidth(), side.getRight());
    }

    /** The one highlighted preset, 0 for none, -1 for more than one. */
    private int checkedPreset() {
        // The first highlighted preset stores its id; any later one sets -1, and -1 then stays
        // because it is no longer 0.
        int checked = 0;
        for (int id : new int[]{R.id.btn_depth_6, R.id.btn_depth_12, R.id.btn_depth_24}) {
            // A preset counts as highlighted when its background drawable was created from the
            // checked round-button resource.
            if (shadowOf(editor.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.round_button_checked) {
                checked = checked == 0 ? id : -1;
            }
        }
        return checked;
    }

    private String depthLabel() {
        return ((TextView) editor.findViewById(R.id.side_depth_label)).getText().toString();
    }

    /** On a phone, every side-panel button is as wide as its text, a finger high, and inside the panel. */
    private void assertSideButtonsFit() {
        idle();
        ViewGroup side = editor.findViewById(R.id.side_panel_root);
        // Pixels per dp, so 28 dp comes to 84 px at the xxhdpi density the depth test runs with.
        float dp = editor.getResources().getDisplayMetrics().density;
        // Starts at index 1, so the first child is left out; every later child is cast to
        // TextView.
        for (int i = 1; i < side.getChildCount(); i++) {
            TextView button = (TextView) side.getChildAt(i);
            // The width is compared with the text width measured by the button's own paint, so a
            // clipped label fails.
            assertTrue(button.getWidth() >= button.getPaint().measureText(button.getText().toString()));
            assertTrue(button.getHeight() >= 28 * dp);
            // Each button must end within the panel's height, so none is pushed off its bottom.
            assertTrue(button.getBottom() <= side.getHeight());
        }
    }

    /**
     * Runs on a 640 by 360 dp landscape screen at xxhdpi, the phone size the side-panel fit checks
     * refer to.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void depthStaysInRangeHighlightsItsPresetAndReseeks() throws Exception {
        settle(true, 29, 17);
        // Preset 6 keeps the first view at extractor position 30 and reseeks the second to 24, so
        // the pair is now 6 frames apart instead of 12.
        click(R.id.btn_depth_6);
        assertEquals(R.id.btn_depth_6, checkedPreset());
        assertEquals("6", depthLabel());
        assertArrayEquals(new long[]{30 * F, 24 * F}, settle(false, 30, 24));

        // Each increase adds one: six clicks take the depth from 6 to 12, which highlights the 12
        // preset.
        for (int i = 0; i < 6; i++) {
            click(R.id.btn_depth_increase);
        }
        assertEquals(R.id.btn_depth_12, checkedPreset());
        // Another 25 clicks would reach 37, but the depth stops at 36, which matches no preset,
        // and the click past the limit shows the max toast.
        for (int i = 0; i < 25; i++) {
            click(R.id.btn_depth_increase);
        }
        assertEquals("36", depthLabel());
        assertEquals(0, checkedPreset());
        assertEquals("3D depth is set to max.", ShadowToast.getTextOfLatestToast());
        assertSideButtonsFit();
        // From 36, the first 36 decreases reach 0, and the 37th is refused with the "none" toast.
        for (int i = 0; i < 37; i++) {
            click(R.id.btn_depth_decrease);
        }
        assertEquals("0", depthLabel());
        assertEquals("3D depth is already none.", ShadowToast.getTextOfLatestToast());
        assertSideButtonsFit();
    }

    /** Clicks, draws a frame, and returns the crop the player drew with. */
    private CropMode.Crop cropAfter(int button) {
        click(button);
        // The player's crop is read only after a draw, so it is the crop that draw used.
        player.onDrawFrame(null);
        CropMode held = ReflectionHelpers.getField(player, "cropMode");
        // Returns the first Crop value that the held mode matches, or null when the player holds
        // no crop mode or it matches none.
        for (CropMode.Crop crop : CropMode.Crop.values()) {
            if (held != null && held.is(crop)) {
                return crop;
            }
        }
        return null;
    }

    @Test
    public void cropUpscaleAndResetReachThePlayer() throws Exception {
        settle(true, 29, 17);
        // Each crop button gives its crop on the first click and the HALF variant of it on the
        // second.
        assertEquals(CropMode.Crop.LEFT, cropAfter(R.id.btn_crop1));
        assertEquals(CropMode.Crop.HALFLEFT, cropAfter(R.id.btn_crop1));
        assertEquals(CropMode.Crop.CENTER, cropAfter(R.id.btn_crop2));
        assertEquals(CropMode.Crop.HALFCENTER, cropAfter(R.id.btn_crop2));
        assertEquals(CropMode.Crop.RIGHT, cropAfter(R.id.btn_crop3));
        assertEquals(CropMode.Crop.HALFRIGHT, cropAfter(R.id.btn_crop3));
        // Upscale clears the crop to NONE and scales each view to half the width at full height.
        assertEquals(CropMode.Crop.NONE, cropAfter(R.id.btn_upscale));
        // each view stretched over its half of the screen
        assertArrayEquals(new float[]{0.5f, 1f}, ReflectionHelpers.getField(player, "scale"), 0f);
        // Reset size leaves the player with no crop mode and with bars, and crop1 afterwards
        // starts again from LEFT.
        assertNull(cropAfter(R.id.btn_reset_size));
        assertTrue(player.hasBars());
        assertEquals(CropMode.Crop.LEFT, cropAfter(R.id.btn_crop1));
    }
}
