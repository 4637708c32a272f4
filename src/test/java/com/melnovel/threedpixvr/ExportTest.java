/*
 * Exports pictures, a mail attachment and videos from the editor under Robolectric with native
 * graphics, so the written JPEG files can be decoded and their pixels checked. Each editor test
 * registers a small 64 by 36 clip, starts the editor, makes the GL thread's first callback and
 * waits until both decoders have shown a frame. addFrames then places a two-stripe bitmap at each
 * decoder's timestamp, for the metadata retriever shadow to return. Colours are sampled at the
 * middles of equal parts of a picture, within a tolerance, and a video export is driven by calling
 * the encoder's renderer in a loop until its dialog closes.
 */
package com.melnovel.threedpixvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.melnovel.sbsvrlib.BigFlakeSBSExportTask;
import com.melnovel.sbsvrlib.Clips;
import com.melnovel.sbsvrlib.Const;
import com.melnovel.sbsvrlib.CropMode;
import com.melnovel.sbsvrlib.GLSurfaceViewPlayer;
import com.melnovel.sbsvrlib.MoviePlayerSBS;
import com.melnovel.sbsvrlib.SBSEncoder;
import com.melnovel.sbsvrlib.SBSFrameExporter;
import com.melnovel.sbsvrlib.SpeedControlCallbackSBS;
import com.melnovel.sbsvrlib.VideoSurfaceRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import device.ShadowClipExtractor;
import device.ShadowHardwareEncoder;

/**
 * Native graphics makes bitmap drawing, JPEG encoding and decoding real, which the colour checks
 * depend on; the two device shadows take over the extractor and encoder classes they shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land", shadows = {ShadowClipExtractor.class, ShadowHardwareEncoder.class})
public class ExportTest {
    // Four colours for the quarters of the frame that the exporter test crops.
    private static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private String clip;
    private ActivityController<SBS3DPixActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A 60-frame clip only 64 by 36 pixels, so each exported view is 64 pixels wide.
        clip = Clips.register(new File(Environment.getExternalStorageDirectory(), "Movies/camera_output.mp4"), 60, 64, 36);
        // AsyncTask background work then runs at once on the calling thread, so an export has
        // finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // controller stays null in the exporter test, which never opens the editor.
        if (controller != null) controller.destroy();
    }

    private SBS3DPixActivity startEditor(int movement) throws Exception {
        Intent intent = new Intent().putExtra(Const.SBS.FOOTAGE_OUTPUT, clip).putExtra(Const.SBS.FOOTAGE_MOVEMENT, movement);
        controller = Robolectric.buildActivity(SBS3DPixActivity.class, intent).setup();
        // Returns only once both decoders have shown a first frame, so their positions are set
        // before addFrames reads them.
        startPlayer(controller.get());
        return controller.get();
    }

    /** The GL thread's first callback, then waits until both decoders have shown their first frame. */
    private static MoviePlayerSBS startPlayer(SBS3DPixActivity editor) throws Exception {
        ((GLSurfaceViewPlayer) ReflectionHelpers.getField(editor, "mPlayer")).onSurfaceCreated(null, null);
        // Runs the work the surface callback posted before the decoders are polled.
        idle();
        MoviePlayerSBS player = ((MoviePlayerSBS.PlayTask) ReflectionHelpers.getField(editor, "mPlayTask")).getmPlayer();
        for (int i = 0; i < 1000; i++) {
            // firstRun holds one flag per view; both must be false before the player counts as
            // started. It is polled up to 1000 times, every 10 ms.
            boolean[] firstRun = ReflectionHelpers.getField(player, "firstRun");
            if (!firstRun[0] && !firstRun[1]) return player;
            Thread.sleep(10);
        }
        throw new AssertionError("no first frame");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame whose equal vertical stripes have the given colours. */
    private static Bitmap frame(int w, int h, int... colors) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // Integer division splits the width, so for 64 pixels and two colours the stripes
            // cover 0 to 32 and 32 to 64; each new Canvas draws on the same bitmap.
            new Canvas(b).drawRect(i * w / colors.length, 0, (i + 1) * w / colors.length, h, paint);
        }
        return b;
    }

    /** Frame A (red, green) at the time of the player's first view, B (blue, yellow) at the second's. */
    private void addFrames(SBS3DPixActivity editor) {
        // These are the timestamps the two decoders reached, so when the exporter asks for those
        // times, the retriever shadow returns A for the first view and B for the second.
        long[] t = ((MoviePlayerSBS.PlayTask) ReflectionHelpers.getField(editor, "mPlayTask")).getmPlayer().getLastPosition();
        ShadowMediaMetadataRetriever.addFrame(clip, t[0], frame(64, 36, Color.RED, Color.GREEN));
        ShadowMediaMetadataRetriever.addFrame(clip, t[1], frame(64, 36, Color.BLUE, Color.YELLOW));
    }

    private static Bitmap export(SBS3DPixActivity editor, int button, String path) throws Exception {
        editor.findViewById(button).performClick();
        idle();
        // After idling, the progress dialog must have closed, which shows the export task ran to
        // its end.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return read(new File(Environment.getExternalStorageDirectory(), path));
    }

    private static Bitmap read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // try-with-resources closes the stream even if decoding throws; decodeStream returns
            // null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void assertColor(int expected, Bitmap b, int x) {
        // Samples at mid-height and lets each channel differ by less than 40, which leaves room
        // for JPEG compression; the message gives x and the pixel in hex.
        int p = b.getPixel(x, b.getHeight() / 2);
        assertTrue("x " + x + ": " + Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(expected)) < 40
                && Math.abs(Color.green(p) - Color.green(expected)) < 40 && Math.abs(Color.blue(p) - Color.blue(expected)) < 40);
    }

    /** The colours at the middles of equal parts of the picture's width. */
    private static void assertColors(Bitmap b, int... colors) {
        for (int i = 0; i < colors.length; i++) {
            // x is the middle of part i: for 128 pixels and four colours it samples 16, 48, 80 and
            // 112.
            assertColor(colors[i], b, (2 * i + 1) * b.getWidth() / (2 * colors.length));
        }
    }

    @Test
    public void exportPictureSwapsForRightMovementAndCrops() throws Exception {
        // Right movement swaps the views, so the second decoder's frame B is written first.
        SBS3DPixActivity editor = startEditor(Const.SBS.FOOTAGE_MOVEMENT_RIGHT);
        addFrames(editor);

        Bitmap whole = export(editor, R.id.btn_export_picture, "Pictures/3D Pictures/picture1.jpg");
        // Two 64-pixel views side by side give a 128 by 36 picture.
        assertEquals(128, whole.getWidth());
        assertEquals(36, whole.getHeight());
        assertColors(whole, Color.BLUE, Color.YELLOW, Color.RED, Color.GREEN);

        // The left crop keeps each view's left half, 32 pixels of blue from B and of red from A,
        // so the picture is 64 wide; it is named picture2 because picture1 already exists in that
        // folder.
        editor.findViewById(R.id.btn_crop1).performClick();
        Bitmap left = export(editor, R.id.btn_export_picture, "Pictures/3D Pictures/picture2.jpg");
        assertEquals(64, left.getWidth());
        assertColors(left, Color.BLUE, Color.RED);

        // The 3D TV picture takes the editor's layout size and goes to its own folder, so its
        // numbering starts at picture1 again.
        Bitmap tv = export(editor, R.id.btn_export_3dtvpic, "Pictures/3D TV Pictures/picture1.jpg");
        Point display = editor.getLayoutDim();
        assertEquals(display.x, tv.getWidth());
        assertEquals(display.y, tv.getHeight());
        assertColors(tv, Color.BLUE, Color.YELLOW, Color.RED, Color.GREEN);
    }

    @Test
    public void sendViaMailAttachesTempPictureAndWipesLater() throws Exception {
        // Left movement keeps the order A then B, as the colours of the sent picture show.
        SBS3DPixActivity editor = startEditor(Const.SBS.FOOTAGE_MOVEMENT_LEFT);
        addFrames(editor);
        File temp = new File(Environment.getExternalStorageDirectory(), ".3D Pix VR/temp");

        Bitmap sent = export(editor, R.id.btn_send_mail, ".3D Pix VR/temp/picture1.jpg");
        assertColors(sent, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // The mail goes through a chooser whose wrapped ACTION_SEND carries the temp picture as a
        // file URI in EXTRA_STREAM.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(new File(temp, "picture1.jpg")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Firing the next scheduled alarm runs the wipe, after which the temp folder must be
        // empty.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) editor.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(0, temp.list().length);
    }

    /** Clicks export video and drives the encoder's renderer as its GL thread would, until the dialog closes. */
    private static void exportVideo(SBS3DPixActivity editor) throws Exception {
        editor.findViewById(R.id.btn_export_video).performClick();
        // The click shows a progress dialog, whose progress is read while frames are drawn.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        SBSEncoder encoder = ReflectionHelpers.getField(editor, "encoder");
        VideoSurfaceRenderer renderer = ReflectionHelpers.getField(encoder, "renderer");
        SpeedControlCallbackSBS speed = encoder.getSpeedControllCallback();
        // As in startPlayer, the test acts as the renderer's GL thread: first the surface
        // callback, then repeated draws.
        renderer.onSurfaceCreated(null, null);
        idle();
        int progress = 0;
        // Draws up to 3000 times, with 5 ms sleeps, until one decoder thread has closed, keeping
        // the highest progress seen.
        for (int i = 0; i < 3000 && !speed.oneThreadsClosed(); i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(5);
            progress = Math.max(progress, dialog.getProgress());
        }
        // the clip plays from its middle
        assertTrue("progress " + progress, progress > 50);
        // no frame comes after the end: the encoder ends the file by itself
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            // Advances the looper clock 100 ms per round, for up to 500 rounds, so delayed
            // main-thread work that closes the dialog gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exportVideoEncodesThenRestartsPaused() throws Exception {
        SBS3DPixActivity editor = startEditor(Const.SBS.FOOTAGE_MOVEMENT_LEFT);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // a file where the videos folder goes: no export starts, playback starts again
        File blocker = new File(movies, "3D Videos");
        // The Movies folder is created first so that a plain file can take the videos folder's
        // name.
        movies.mkdirs();
        assertTrue(blocker.createNewFile());
        // This export cannot make its folder; playback starts again, which startPlayer waits for,
        // and the blocking file is removed before the real export.
        editor.findViewById(R.id.btn_export_video).performClick();
        startPlayer(editor);
        assertTrue(blocker.delete());

        exportVideo(editor);
        // The first export is named video1 in the 3D Videos folder, and the player is paused once
        // it restarts.
        assertTrue(new File(movies, "3D Videos/video1.mp4").isFile());
        assertTrue(startPlayer(editor).isPaused());

        // With upscale chosen, the video goes to the 3DTV folder instead.
        editor.findViewById(R.id.btn_upscale).performClick();
        exportVideo(editor);
        assertTrue(new File(movies, "3DTV/video1.mp4").isFile());
        assertTrue(startPlayer(editor).isPaused());
    }

    @Test
    public void frameExporterCropRulesAndFailures() throws Exception {
        // A 256 by 72 frame at time 0, made of four 64-pixel quarters.
        ShadowMediaMetadataRetriever.addFrame(clip, 0, frame(256, 72, QUARTERS));
        File dst = new File(Environment.getExternalStorageDirectory(), "sbs.jpg");
        Point display = new Point(800, 400);
        // crop: width of each view, colours at its left and right edge (quarters red, green, blue, yellow)
        Object[][] rules = {
                {null, 256, Color.RED, Color.YELLOW},
                {CropMode.Crop.NONE, 256, Color.RED, Color.YELLOW},
                {CropMode.Crop.LEFT, 128, Color.RED, Color.GREEN},
                {CropMode.Crop.CENTER, 128, Color.GREEN, Color.BLUE},
                {CropMode.Crop.RIGHT, 128, Color.BLUE, Color.YELLOW},
                {CropMode.Crop.HALFLEFT, 192, Color.RED, Color.BLUE},
                {CropMode.Crop.HALFCENTER, 192, Color.RED, Color.YELLOW},
                {CropMode.Crop.HALFRIGHT, 192, Color.GREEN, Color.YELLOW},
        };
        // For each rule, the view width is checked and each view is sampled 16 pixels inside its
        // left edge and 17 inside its right. HALFCENTER keeps 192 pixels, from 32 to 224, so its
        // samples at 48 and 207 fall in the red and yellow quarters.
        for (Object[] rule : rules) {
            // A null rule passes no crop mode, and the first two rules show that this gives the
            // same full 256-pixel view as NONE.
            CropMode crop = rule[0] == null ? null : new CropMode((CropMode.Crop) rule[0]);
            new SBSFrameExporter(clip, dst.getPath(), 0, 0, false, crop, display).extractPicture();
            Bitmap b = read(dst);
            int w = (Integer) rule[1];
            // The rule's crop is the assertion message, and the height stays 72 for every crop.
            assertEquals("" + rule[0], 2 * w, b.getWidth());
            assertEquals(72, b.getHeight());
            for (int view = 0; view < 2; view++) {
                assertColor((Integer) rule[2], b, view * w + 16);
                assertColor((Integer) rule[3], b, view * w + w - 17);
            }
        }

        // Two inputs must make extractPicture throw IOException: 33333 as the fourth argument, and
        // a destination inside a folder that does not exist.
        for (String[] failing : new String[][]{{"33333", dst.getPath()}, {"0", dst.getParent() + "/none/sbs.jpg"}}) {
            try {
                new SBSFrameExporter(clip, failing[1], 0, Long.parseLong(failing[0]), false, null, display).extractPicture();
                fail("no IOException for " + failing[0] + " " + failing[1]);
            } catch (IOException expected) {
            }
        }
        // A one-element array lets the lambda record that the callback ran; with the executor
        // override and an idle, it has run before the assertion.
        boolean[] done = {false};
        new BigFlakeSBSExportTask(33333, 0, clip, dst.getPath(), false, null, display, success -> done[0] = true).execute();
        idle();
        assertTrue(done[0]);
    }
}
