/*
 * Robolectric tests of side-by-side playback timing. They cover MoviePlayerSBS's two decoder
 * threads, one offset by a frame delay, and the gating rules of SpeedControlCallbackSBS in
 * fixed-rate and free modes. They also cover pausing after a start trim, how SBSDisplay picks an
 * orientation from size and rotation, and which texture span each eye draws for every crop mode
 * and camera movement. Clips come from Clips.register with 60 frames FRAME_US apart. Recording and
 * Eye subclass the real classes to capture timestamps and drawn spans.
 */
package com.melnovel.sbsvrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.ShadowClipExtractor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClipExtractor.class)
public class PlaybackRulesTest {
    private static final long F = Clips.FRAME_US;

    private static String clip(String name, int width, int height, String rotation) throws Exception {
        // Every clip has 60 frames, so its duration is 60 * 33333 / 1000 = 1999 ms.
        String path = Clips.register(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 60, width, height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        return path;
    }

    /** Keeps every timestamp each decoder thread reports. */
    private static class Recording extends SpeedControlCallbackSBS {
        /**
         * One list per thread, indexed by threadNr, holding frame numbers (timestamp / F).
         * Copy-on-write lists let decoder threads append while the test thread reads.
         */
        final List<List<Long>> reported = Arrays.asList(new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());

        @Override
        public void updateTimestamps(int threadNr, long timestamp) {
            super.updateTimestamps(threadNr, timestamp);
            reported.get(threadNr).add(timestamp / F);
        }
    }

    private static List<Long> frames(long from, long to) {
        List<Long> frames = new ArrayList<>();
        // The range includes both ends: frames(12, 14) gives 12, 13 and 14.
        for (long frame = from; frame <= to; frame++) {
            frames.add(frame);
        }
        return frames;
    }

    @Test
    public void seekTargetsKeepTheDelayAndBothThreadsPlayTheirFramesToTheEnd() throws Exception {
        Recording speed = new Recording();
        speed.setFixedFramerate(F);
        // With a delay of 12 frames, thread 0 starts 12 frames ahead of thread 1.
        speed.setFrameDelay(12);
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        MoviePlayerSBS player = new MoviePlayerSBS(new File(clip("c.mp4", 1280, 720, "0")),
                new Surface(new SurfaceTexture(1)), new Surface(new SurfaceTexture(2)), speed, false, bar, true, 0.0);
        boolean[] stopped = {false};
        new MoviePlayerSBS.PlayTask(player, new MoviePlayerSBS.PlayerFeedback() {
            public void playbackStopped() {
                stopped[0] = true;
            }

            public void playbackFailed() {
            }
        }).execute();

        // paused at the start: thread 0 is raised to the delay span, thread 1 starts at frame 0
        long[] start = {12 * F, 0};
        // The test polls for up to 1000 × 10 ms, about 10 s, until both threads sit at their start
        // frames.
        for (int i = 0; i < 1000 && !Arrays.equals(start, speed.getTimestamps()); i++) {
            Thread.sleep(10);
        }
        // The bar check below reads frame 13: 13 × 33333 µs ≈ 433 ms of 1999 ms ≈ 21.7 %, shown as
        // 22.
        assertArrayEquals(start, speed.getTimestamps());
        // percent of the duration at thread 0's extractor position (frame 13 of 1999 ms)
        assertEquals(22, bar.getProgress());

        player.resume();
        for (int i = 0; i < 1000 && !stopped[0]; i++) {
            // Idling the main looper lets work posted to it, such as the stop callback, run while
            // the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(stopped[0]);
        // each thread reported its own frames in order; thread 0 ends with the end-of-stream buffer
        List<Long> frames0 = frames(12, 59);
        // The end-of-stream buffer has timestamp 0, so it is recorded as frame 0.
        frames0.add(0L);
        assertEquals(frames0, speed.reported.get(0));
        // thread 1 may reach its own end-of-stream buffer before it sees thread 0 has finished
        List<Long> frames1 = new ArrayList<>(speed.reported.get(1));
        if (frames1.get(frames1.size() - 1) == 0L) {
            frames1.remove(frames1.size() - 1);
        }
        // Thread 1's remaining frames must run without gaps from 0. For the bar, frame 59 is
        // 1966647 µs ≈ 1966 of 1999 ms ≈ 98.4 %, shown as 98.
        assertEquals(frames(0, frames1.size() - 1), frames1);
        // the last position with a sample was frame 59; end of stream never moves the bar back
        assertEquals(98, bar.getProgress());
    }

    @Test
    public void speedControlGatesThreadOneByTheDelayInBothModes() {
        SpeedControlCallbackSBS normal = new SpeedControlCallbackSBS();
        normal.setFixedFramerate(F);
        normal.setFrameDelay(2);
        // Before thread 0 has rendered anything, thread 1 is held back while thread 0 may go.
        assertFalse(normal.preRenderThreads(1, 0, true));
        assertTrue(normal.preRenderThreads(0, 0, true));
        normal.postRender(0);
        normal.postRender(0);
        // the poll that sees thread 0's two frames starts the delayed thread but still waits
        assertFalse(normal.preRenderThreads(1, 0, true));
        assertTrue(normal.preRenderThreads(1, 0, true));
        normal.postRender(1);
        // After one rendered frame, thread 1's next frame waits again.
        assertFalse(normal.preRenderThreads(1, F, true));
        // after a seek thread 1 is counted from minus the delay
        normal.clearCounters(true);
        // The seek reset lets one more frame of thread 1 through and then holds it.
        assertTrue(normal.preRenderThreads(1, F, true));
        normal.postRender(1);
        assertFalse(normal.preRenderThreads(1, F, true));
        normal.noticeThreadFinnished(0);
        // Once thread 0 is reported finished, thread 1 is no longer held.
        assertTrue(normal.preRenderThreads(1, F, true));

        SpeedControlCallbackSBS fast = new SpeedControlCallbackSBS();
        fast.setFrameDelay(2);
        // With no fixed frame rate set, false as the last argument selects the free mode.
        fast.clearCounters(true);
        // thread 0 releases one frame each time the encoder re-arms it
        assertTrue(fast.preRenderThreads(0, 0, false));
        // A second frame from thread 0 waits until setCanRelease(true).
        assertFalse(fast.preRenderThreads(0, F, false));
        fast.setCanRelease(true);
        assertTrue(fast.preRenderThreads(0, F, false));
        // thread 1 strictly behind thread 0's count
        assertFalse(fast.preRenderThreads(1, 0, false));
        fast.postRender(0);
        // One rendered frame puts thread 0 ahead, so thread 1 may go.
        assertTrue(fast.preRenderThreads(1, 0, false));
    }

    @Test
    public void aPauseHoldsPlaybackAfterAStartTrimAndIsNotWaitedAgainAfterResume() throws Exception {
        Recording speed = new Recording();
        speed.setFixedFramerate(F);
        MoviePlayerSBS player = new MoviePlayerSBS(new File(clip("t.mp4", 1280, 720, "0")),
                new Surface(new SurfaceTexture(1)), new Surface(new SurfaceTexture(2)), speed, false, null, false);
        // The trim has a start of 0.5 and no end.
        player.setTrim(new Double[]{0.5, null});
        new Thread(() -> {
            try {
                player.play();
            } catch (Exception ignored) {
            }
        }).start();
        // The test waits until thread 0 reaches frame 35 before pausing.
        for (int i = 0; i < 1000 && speed.getTimestamps()[0] < 35 * F; i++) {
            Thread.sleep(10);
        }
        player.pause();
        // The first 300 ms let a frame already in flight finish before counting; the next 500 ms
        // must add no frame.
        Thread.sleep(300);
        int shown = speed.reported.get(0).size();
        Thread.sleep(500);
        assertEquals(shown, speed.reported.get(0).size());
        // requestStop ends the background play call.
        player.requestStop();

        // without a fixed frame rate, the frame after a resume waits its own delta, not the pause
        SpeedControlCallbackSBS clock = new SpeedControlCallbackSBS();
        clock.startPause();
        Thread.sleep(500);
        clock.stopPause();
        clock.resetPreviousTime();
        clock.preRenderThreads(0, 0, true);
        long start = System.nanoTime();
        clock.preRenderThreads(0, F, true);
        // The 300 ms bound is well below the 500 ms pause, so the second frame waited about one
        // frame delta, not the pause.
        assertTrue(System.nanoTime() - start < 300_000_000L);
    }

    @Test
    public void orientationComesFromSizeAndRotation() throws Exception {
        // A quarter turn (90 or 270) swaps width and height; a half turn keeps them. A square clip
        // counts as horizontal.
        assertEquals(Const.SBS.Orientatation.HORI, new SBSDisplay(new VideoMetadata(clip("a", 1280, 720, "0"))).orientation);
        assertEquals(Const.SBS.Orientatation.VERT, new SBSDisplay(new VideoMetadata(clip("b", 720, 1280, "180"))).orientation);
        assertEquals(Const.SBS.Orientatation.VERT, new SBSDisplay(new VideoMetadata(clip("c", 1280, 720, "90"))).orientation);
        assertEquals(Const.SBS.Orientatation.HORI, new SBSDisplay(new VideoMetadata(clip("d", 720, 1280, "270"))).orientation);
        assertEquals(Const.SBS.Orientatation.HORI, new SBSDisplay(new VideoMetadata(clip("e", 720, 720, "90"))).orientation);
    }

    /** Records which part of its texture (u from 0 to 1) an eye shows, and on which half of the screen. */
    private static class Eye extends FullFrameRect {
        /**
         * Holds the screen half (-1 left, 0 right) and the texture span from and to.
         */
        float[] seen;

        Eye() {
            // A null argument is passed to the real constructor, since this recorder only stores
            // what drawFrame receives.
            super(null);
        }

        @Override
        public void drawFrame(int textureId, float[] texMatrix, float[] shift, float[] uvShift, float[] scale, double rot) {
            // the quad spans x = (corner + shift) * scale; texture u = (corner + 1) / 2 + uvShift
            float left = (-1 + shift[0]) * scale[0];
            float right = (1 + shift[0]) * scale[0];
            // The quad's centre decides the half. For example, shift 0 and scale 1 give -1..1, a
            // sum of 0, so the right half 0..1, which maps to u 0.5 to 1.
            float half = left + right < 0 ? -1 : 0;
            float from = Math.max(left, half);
            float to = Math.min(right, half + 1);
            seen = new float[]{half, u(from, shift, uvShift, scale), u(to, shift, uvShift, scale)};
        }

        private static float u(float x, float[] shift, float[] uvShift, float[] scale) {
            // This inverts x = (corner + shift) * scale and rounds u to hundredths, so float noise
            // doesn't break the exact compares.
            return Math.round(100 * ((x / scale[0] - shift[0] + 1) / 2 + uvShift[0])) / 100f;
        }
    }

    @Test
    public void eachCropShowsTheSamePartInBothEyesInMovementOrder() throws Exception {
        VideoMetadata meta = new VideoMetadata(clip("h", 1920, 1080, "0"));
        CropMode.Crop[] crops = {null, CropMode.Crop.NONE, CropMode.Crop.LEFT, CropMode.Crop.CENTER, CropMode.Crop.RIGHT,
                CropMode.Crop.HALFLEFT, CropMode.Crop.HALFCENTER, CropMode.Crop.HALFRIGHT};
        // Expected u spans per crop: null and NONE show the whole texture, the plain crops show
        // half, and the HALF crops show 0.64 of it.
        float[][] parts = {{0, 1}, {0, 1}, {0, .5f}, {.25f, .75f}, {.5f, 1}, {0, .64f}, {.18f, .82f}, {.36f, 1}};
        for (Const.SBS.Movement movement : Const.SBS.Movement.values()) {
            for (int i = 0; i < crops.length; i++) {
                SBSDisplay display = new SBSDisplay(meta);
                display.setDisplayDim(new Point(1920, 1080));
                display.setMovement(movement);
                // a mode set before is replaced
                display.setCropMode(new CropMode(CropMode.Crop.HALFRIGHT));
                display.setCropMode(crops[i] == null ? null : new CropMode(crops[i]));
                // Assigning the textures and eyes directly makes drawSBSFrame draw into the
                // recorders.
                display.mSurfaceTexture1 = new SurfaceTexture(1);
                display.mSurfaceTexture2 = new SurfaceTexture(2);
                Eye eye1 = new Eye();
                Eye eye2 = new Eye();
                display.mFullScreen1 = eye1;
                display.mFullScreen2 = eye2;
                display.drawSBSFrame(Const.SBS.SBSFrameMode.DOUBLE);
                // the later frame (thread 0) goes to the side the camera moved to
                float side1 = movement == Const.SBS.Movement.LEFT ? -1 : 0;
                String what = movement + " " + crops[i];
                // The first eye is on side1, and the second is on the other half, -1 - side1; both
                // must show the same span.
                assertArrayEquals(what, new float[]{side1, parts[i][0], parts[i][1]}, eye1.seen, 0f);
                assertArrayEquals(what, new float[]{-1 - side1, parts[i][0], parts[i][1]}, eye2.seen, 0f);
            }
        }
    }
}
