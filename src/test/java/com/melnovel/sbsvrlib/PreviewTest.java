/*
 * Robolectric tests of the gallery's full-screen picture preview and of HintOverlay. Each preview
 * test writes real bitmaps into the external Pictures/3D Pictures folder through picture(). It
 * opens the preview from a tapped grid cell or from a hand-built intent, then drives it with
 * GalleryTest.swipe and button clicks. The pictures differ only in width and modification time, so
 * shownWidth() tells which file is on screen. tearDown resets GalleryTest's helpers after every
 * test.
 */
package com.melnovel.sbsvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Runs GalleryTest.reset after every test, so state kept by that helper class does not carry
     * over from one test into the next.
     */
    @After
    public void tearDown() throws Exception {
        GalleryTest.reset();
    }

    /**
     * Writes a blank ARGB bitmap, width × 100, and returns its path. The width is the fingerprint
     * shownWidth reads back, and the modification time sets the order. Here picture2 (200 wide,
     * 2,000,000,000 ms) is newer than picture1 (240 wide, 1,000,000,000 ms), and grid cell 0 opens
     * picture2.
     */
    static String picture(String name, int width, long modified) {
        File f = new File(Environment.getExternalStorageDirectory(), "Pictures/3D Pictures/" + name);
        // The folder may not exist yet on fresh emulated storage; mkdirs does nothing when it
        // already does.
        f.getParentFile().mkdirs();
        Utils.saveBitmap(Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888), f.getPath());
        // Set after saving, because writing the file stamps it with the current time.
        f.setLastModified(modified);
        return f.getPath();
    }

    /**
     * The cast assumes the full image view holds a BitmapDrawable, so any other drawable fails the
     * test with an exception.
     */
    static int shownWidth(Activity a) {
        ImageView full = a.findViewById(R.id.fullImageView);
        return ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth();
    }

    @Test
    @Config(qualifiers = "land")
    public void previewSwipesScrollsExportsDeletesAndReturns() {
        String older = picture("picture1.jpg", 240, 1_000_000_000L);
        String newer = picture("picture2.jpg", 200, 2_000_000_000L);
        UILGalleryActivity grid = Robolectric.setupActivity(UILGalleryActivity.class);
        // The intent from GalleryTest.tap for cell 0 shows the newer, 200-wide picture first.
        Activity preview = Robolectric.buildActivity(GalleryItemPreviewActivity.class, GalleryTest.tap(grid, 0)).setup().get();
        assertEquals(200, shownWidth(preview));
        // Trace: a rightward swipe on the first item keeps 200, a leftward one moves to the older
        // 240-wide picture, and a rightward one returns to 200.
        GalleryTest.swipe(preview, 200, 0);
        assertEquals(200, shownWidth(preview));
        GalleryTest.swipe(preview, -200, 0);
        assertEquals(240, shownWidth(preview));
        GalleryTest.swipe(preview, 200, 0);
        assertEquals(200, shownWidth(preview));

        // A zero-distance swipe acts as a tap: the first shows the bottom panel and the erase
        // button's container, and the second hides the panel as INVISIBLE, not GONE.
        GalleryTest.swipe(preview, 0, 0);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.img_prev_bottom_panel).getVisibility());
        assertEquals(View.VISIBLE, ((View) preview.findViewById(R.id.btn_erase_img).getParent()).getVisibility());
        GalleryTest.swipe(preview, 0, 0);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.img_prev_bottom_panel).getVisibility());
        // A downward swipe swaps the single image for the scroll list. The upward swipe later
        // swaps back, still on the 200-wide picture.
        GalleryTest.swipe(preview, 0, 200);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.fullImageView).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.scrollImagesLL).getVisibility());
        GalleryTest.swipe(preview, -200, 0); // no next item in scroll mode
        GalleryTest.swipe(preview, 0, -200);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.fullImageView).getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.scrollImagesLL).getVisibility());
        assertEquals(200, shownWidth(preview));

        // The 2D export of the 200×100 picture is 100×100, half its width, saved under the first
        // free name picture1.jpg.
        preview.findViewById(R.id.btn_export_2D).performClick();
        Bitmap exported = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Pictures/picture1.jpg");
        assertEquals(100, exported.getWidth());
        assertEquals(100, exported.getHeight());
        assertEquals("Export 2D picture successful!", ShadowToast.getTextOfLatestToast());
        // Upscale-and-export doubles that to 200×200 and, with picture1.jpg taken, saves it as
        // picture2.jpg.
        preview.findViewById(R.id.btn_upscale_and_export).performClick();
        exported = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Pictures/picture2.jpg");
        assertEquals(200, exported.getWidth());
        assertEquals(200, exported.getHeight());

        // Erasing deletes only the shown newer file, and the preview moves to the remaining
        // 240-wide picture with erase still enabled.
        preview.findViewById(R.id.btn_erase_img).performClick();
        assertFalse(new File(newer).exists());
        assertTrue(new File(older).exists());
        assertEquals(240, shownWidth(preview));
        assertTrue(preview.findViewById(R.id.btn_erase_img).isEnabled());
        // A leftward swipe from the only remaining item disables both the erase and export
        // buttons.
        GalleryTest.swipe(preview, -200, 0);
        assertFalse(preview.findViewById(R.id.btn_erase_img).isEnabled());
        assertFalse(preview.findViewById(R.id.btn_export_2D).isEnabled());

        // Back finishes with RESULT_OK and a true "result" extra, reached here after a deletion.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("result", false));
    }

    /**
     * Starts at index 1 of two items. The first erase removes that last item and shows the one
     * before it (200 wide). The second erase empties the list, which finishes the activity.
     */
    @Test
    @Config(qualifiers = "land")
    public void deletingTheLastItemShowsTheOneBeforeAndDeletingTheOnlyOneCloses() {
        String older = picture("picture1.jpg", 240, 1_000_000_000L);
        String newer = picture("picture2.jpg", 200, 2_000_000_000L);
        Intent open = new Intent().putExtra("current", 1)
                .putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList("file://" + newer, "file://" + older)));
        Activity preview = Robolectric.buildActivity(GalleryItemPreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.btn_erase_img).performClick();
        assertEquals(200, shownWidth(preview));
        preview.findViewById(R.id.btn_erase_img).performClick();
        assertFalse(new File(newer).exists());
        assertTrue(preview.isFinishing());
        assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra("result", false));
    }

    @Test
    public void turningToLandscapeRebuildsTheRowsAndThePictureViews() throws InterruptedException {
        picture("picture1.jpg", 240, 1_000_000_000L);
        picture("picture2.jpg", 200, 2_000_000_000L);
        // Registers an accelerometer so the screens find one when they ask for it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<UILGalleryActivity> gallery = Robolectric.buildActivity(UILGalleryActivity.class).setup();
        gallery.get().findViewById(R.id.btn_toggle_gestures).performClick();
        ActivityController<GalleryItemPreviewActivity> preview =
                Robolectric.buildActivity(GalleryItemPreviewActivity.class, GalleryTest.tap(gallery.get(), 0)).setup();
        // The preview moves from cell 0 to the 240-wide picture before the turn.
        GalleryTest.swipe(preview.get(), -200, 0);
        // a tilt held past the cap as the phone turns: the old screen's item timer switches nothing
        shadowOf(preview.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Feeds a 30-degree tilt straight into the preview's rotX callback.
        preview.get().rotX(30);
        RuntimeEnvironment.setQualifiers("+land");
        gallery.configurationChange();
        preview.configurationChange();
        // Real time passes because the app package is not instrumented here, so app code reading
        // System.currentTimeMillis sees the wall clock. Idling then runs what the main looper has
        // pending.
        Thread.sleep(1800);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = gallery.get().findViewById(R.id.grid);
        // In landscape the grid adapter reports 18 cells, and the preview keeps the 240-wide
        // picture it was on.
        assertEquals(18, grid.getAdapter().getCount());
        assertEquals(240, shownWidth(preview.get()));
        GalleryTest.swipe(preview.get(), 200, 0);
        assertEquals(200, shownWidth(preview.get()));
    }

    @Test
    public void hintShowsOverItsParentAndRemovesItselfWhenFadedOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // HORI with rule -1 fills the parent's width, centred in it; VERT with
        // RelativeLayout.BELOW fills its height and sits below view id 7.
        HintOverlay hint = new HintOverlay(activity, R.layout.gallery_help, parent, Const.SBS.Orientatation.HORI, -1, 0);
        HintOverlay below = new HintOverlay(activity, R.layout.timers, parent, Const.SBS.Orientatation.VERT, RelativeLayout.BELOW, 7);
        hint.show();
        below.show();
        assertSame(parent, hint.getParent());
        assertNotNull(hint.findViewById(R.id.btn_gallery_close_help));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hint.getLayoutParams();
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        params = (RelativeLayout.LayoutParams) below.getLayoutParams();
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(7, params.getRules()[RelativeLayout.BELOW]);

        // hide() leaves the overlay attached while it fades. After 500 ms of looper time it has
        // removed itself, while the other overlay stays.
        hint.hide();
        assertSame(parent, hint.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(hint.getParent());
        assertSame(parent, below.getParent());
    }
}
