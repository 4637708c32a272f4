/*
 * Checks the start screen: each button opens the expected activity or web page, and turning the
 * device rotates the first button group to the end angle read from its animation matrix. turnTo
 * calls the activity's orientation handler directly, runs the resulting animation to its end and
 * returns the sine of the rotation, so the five turns in a row also test that each end angle
 * depends on the previous one.
 */
package com.melnovel.threedpixvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melnovel.sbsvrlib.OrientationManager.ScreenOrientation;
import com.melnovel.sbsvrlib.UILGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);

        // Create opens the camera capture screen, while the how-to and buy-VR buttons open web
        // pages with ACTION_VIEW.
        activity.findViewById(R.id.btn_start_create).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCapture3DPixActivity.class.getName(), create.getComponent().getClassName());

        activity.findViewById(R.id.btn_start_howto).performClick();
        Intent howTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howTo.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/#!how-to/c1i6j"), howTo.getData());

        activity.findViewById(R.id.btn_start_buyvr).performClick();
        assertEquals(Uri.parse("http://www.vendor.example/"), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.btn_start_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(UILGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // With a default of true, the check fails unless the gallery intent sets show_videos to
        // false.
        assertEquals(false, gallery.getBooleanExtra("show_videos", true));
    }

    /** Turns the device and returns the sine of the angle the first button group ends at. */
    private static float turnTo(StartActivity activity, ScreenOrientation orientation) {
        activity.onOrientationChange(orientation);
        Transformation end = new Transformation();
        Animation turn = activity.findViewById(R.id.layout_start_create_unlocked).getAnimation();
        // The first call sets the animation's start time to 0, and the call at 1000 ms then reads
        // the transform at its end, provided the animation lasts no longer than that.
        turn.getTransformation(0, end);
        turn.getTransformation(1000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // For a rotation, the matrix's MSKEW_Y entry is the sine of the angle: 0 for 0 or 180
        // degrees, 1 for 90 and -1 for -90.
        return values[Matrix.MSKEW_Y];
    }

    @Test
    public void portraitTurnsGroupsAgainstTheReversedScreen() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        // Reversed landscape and landscape both end at a sine of 0, within a tolerance of 1e-3.
        assertEquals(0f, turnTo(activity, ScreenOrientation.REVERSED_LANDSCAPE), 1e-3f);
        assertEquals(1f, turnTo(activity, ScreenOrientation.PORTRAIT), 1e-3f);
        assertEquals(-1f, turnTo(activity, ScreenOrientation.REVERSED_PORTRAIT), 1e-3f);
        assertEquals(0f, turnTo(activity, ScreenOrientation.LANDSCAPE), 1e-3f);
        // REVERSED_PORTRAIT ends at -1 after PORTRAIT but at 1 after LANDSCAPE, so the end angle
        // depends on the orientation the turn starts from.
        assertEquals(1f, turnTo(activity, ScreenOrientation.REVERSED_PORTRAIT), 1e-3f);
    }
}
