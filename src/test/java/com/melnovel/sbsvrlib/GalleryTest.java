/*
 * Robolectric tests of the gallery grid and the preview screen it starts. Files are created on the
 * emulated external storage with set modification times. The grid is driven by clicks, a tilt
 * value and timed idling of the main looper, and the tests read the started intents, the views and
 * the image cache. The first test covers order, how cells map to items, opening by gesture, the
 * help overlay and cache clearing. The second covers a video among pictures, swiping, look-down
 * pausing and a rotation.
 */
package com.melnovel.sbsvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final String SAMPLE = "assets://DefaultGalleryContent/img";

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Runs after every test so that singleton and static state don't carry into the next one.
     */
    static void reset() throws Exception {
        // The loader is destroyed only when initialised, so the next activity can initialise it
        // again.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        // the preview keeps its position in a static field until it is destroyed finishing
        Field current = GalleryItemPreviewActivity.class.getDeclaredField("current");
        current.setAccessible(true);
        // A null target is used because the field is static, and setAccessible allows the write
        // whatever the field's access.
        current.setInt(null, -1);
    }

    static String file(String dir, String name, long modified) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(modified);
        return "file://" + f.getAbsolutePath();
    }

    static Intent tap(UILGalleryActivity gallery, int position) {
        GridView grid = gallery.findViewById(R.id.grid);
        // The position doubles as the id, and no view is passed.
        grid.performItemClick(null, position, position);
        // The result is null when the tap starts nothing.
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void galleryListsPicturesNewestFirstWithSamplesDoubledInLandscape() throws IOException {
        String older = file("Pictures/3D Pictures", "picture1.jpg", 1_000_000_000L);
        String newer = file("Pictures/3D Pictures", "picture2.jpg", 2_000_000_000L);
        UILGalleryActivity gallery = Robolectric.setupActivity(UILGalleryActivity.class);
        GridView grid = gallery.findViewById(R.id.grid);
        // 8 items, 3 a row, each row shown twice: 3 rows of 6 cells
        assertEquals(18, grid.getAdapter().getCount());

        // Cell 3 begins the right-hand copy of row 0, so it opens item 0, the newest picture.
        Intent open = tap(gallery, 3);
        assertEquals(GalleryItemPreviewActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<String> expected = new ArrayList<>(Arrays.asList(newer, older));
        for (int i = 1; i <= 6; i++) expected.add(SAMPLE + i + ".jpg");
        assertEquals(expected, open.getStringArrayListExtra("pathList"));
        assertEquals(0, open.getIntExtra("current", -1));
        // Gestures are still off here.
        assertFalse(open.getBooleanExtra("sensorState", true));
        assertEquals(0, open.getIntExtra("FRAGMENT_INDEX", -1));
        // Cell 10 is in row 1 at column 4, which is column 1 of the right copy, so it opens 3*1+1
        // = 4, as cell 7 does. Cell 16 is in row 2 at column 4, so it opens 7. Cell 17 would be
        // item 8, which doesn't exist.
        assertEquals(4, tap(gallery, 10).getIntExtra("current", -1));
        assertEquals(4, tap(gallery, 7).getIntExtra("current", -1));
        assertEquals(7, tap(gallery, 16).getIntExtra("current", -1));
        assertNull(tap(gallery, 17));

        // holding the phone level for 4 s opens the middle item of the row under the screen's centre
        gallery.findViewById(R.id.btn_toggle_gestures).performClick();
        View screen = gallery.getWindow().getDecorView();
        int[] at = new int[2];
        grid.getLocationOnScreen(at);
        // The screen's vertical centre is turned into grid coordinates and divided by 6 cells a
        // row to give the row.
        int row = grid.pointToPosition(0, screen.getHeight() / 2 - at[1]) / 6;
        // A tilt of 0 is level; 4 s of idling lets the hold timer fire.
        gallery.rotY(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3 * row + 1, shadowOf(gallery).getNextStartedActivity().getIntExtra("current", -1));

        // at the grid's top no row, the first (newest) included, lies under the button bar
        ViewGroup buttons = gallery.findViewById(R.id.gallery_buttons);
        int[] bar = new int[2];
        buttons.getLocationOnScreen(bar);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).getLocationOnScreen(at);
            // Each visible cell must end above the bar or start below it, never overlap it.
            assertTrue(at[1] + grid.getChildAt(i).getHeight() <= bar[1] || at[1] >= bar[1] + buttons.getHeight());
        }
        // The third button opens the help overlay, and its close button removes it.
        buttons.getChildAt(2).performClick();
        View close = gallery.findViewById(R.id.btn_gallery_close_help);
        assertNotNull(close);
        close.performClick();
        assertNull(gallery.findViewById(R.id.btn_gallery_close_help));
        // Two presses open the help and shut it again.
        buttons.getChildAt(2).performClick();
        buttons.getChildAt(2).performClick();
        assertNull(gallery.findViewById(R.id.btn_gallery_close_help));

        // A marker bitmap shows whether the memory cache is cleared.
        ImageLoader.getInstance().getMemoryCache().put("k_2x2", Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
        // A false result keeps the cache, and a true result empties it.
        shadowOf(gallery).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("result", false));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().contains("k_2x2"));
        shadowOf(gallery).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("result", true));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        // The first button finishes the gallery.
        buttons.getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void videoIsMarkedPlaysSwapsWithPicturesAndPausesOnLookDown() throws IOException {
        // The video is newest, so it is item 0; with one picture and 6 samples there are again 8
        // items and 18 cells.
        String video = file("Movies/3D Videos", "video1.mp4", 2_000_000_000L);
        file("Pictures/3D Pictures", "picture1.jpg", 1_000_000_000L);
        UILGalleryActivity gallery = Robolectric.buildActivity(UILGalleryActivity.class,
                new Intent().putExtra("show_videos", true)).setup().get();
        GridView grid = gallery.findViewById(R.id.grid);
        assertEquals(18, grid.getAdapter().getCount());
        // Cell 3 shows item 0, the video, with its overlay visible; cell 1 shows picture item 1.
        View cell = grid.getAdapter().getView(3, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.video_overlay).getVisibility());
        cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.GONE, cell.findViewById(R.id.video_overlay).getVisibility());

        gallery.findViewById(R.id.btn_toggle_gestures).performClick();
        Intent open = tap(gallery, 0);
        // Index 1 marks a video, where the first test saw 0 for a picture.
        assertEquals(1, open.getIntExtra("FRAGMENT_INDEX", -1));
        ActivityController<GalleryItemPreviewActivity> controller = Robolectric.buildActivity(GalleryItemPreviewActivity.class, open).setup();
        GalleryItemPreviewActivity preview = controller.get();
        VideoView view = preview.findViewById(R.id.video_preview);
        assertEquals(video.substring(7), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());

        // A 200 px leftward swipe moves to the next item, a picture; the video fragment leaves and
        // its view is stopped.
        swipe(preview, -200, 0);
        assertNull(preview.findViewById(R.id.video_preview));
        assertNotNull(preview.findViewById(R.id.fullImageView));
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        // A rightward swipe returns to the video with a new view playing.
        swipe(preview, 200, 0);
        view = preview.findViewById(R.id.video_preview);
        assertEquals(video.substring(7), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());

        // looking down (tilt held past 20 degrees for 4 s) pauses, and again resumes
        preview.rotY(30);
        // The first held look-down pauses, and the second resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(view.isPlaying());
        preview.rotY(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(view.isPlaying());

        // turned after a swipe to the picture, the rebuilt screen shows it, and swiping goes on
        swipe(preview, -200, 0);
        // An accelerometer is added to the sensor manager before the rebuild.
        SensorManager sensors = (SensorManager) preview.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The +port qualifier and configurationChange recreate the activity in portrait.
        RuntimeEnvironment.setQualifiers("+port");
        preview = controller.configurationChange().get();
        assertNull(preview.findViewById(R.id.video_preview));
        assertNotNull(preview.findViewById(R.id.fullImageView));
        swipe(preview, 200, 0);
        view = preview.findViewById(R.id.video_preview);
        assertEquals(video.substring(7), shadowOf(view).getVideoPath());
    }

    static void swipe(Activity a, float dx, float dy) {
        // The down and up events have the same time; a negative dx moves left. Idling runs
        // whatever work the touch posted.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 150, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 + dx, 150 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
