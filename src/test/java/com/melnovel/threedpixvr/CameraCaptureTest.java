/*
 * Robolectric tests of the 3D-picture camera screen, using a shadow hardware encoder and a
 * MediaMuxer shadow that keeps the rotation hint. Setup registers a back and a front camera and an
 * accelerometer, then starts the activity with window focus. It takes the GLSurfaceView's renderer
 * by reflection and calls its surface callbacks on the test thread. Recording tests combine
 * touches on the record buttons, drawFrame, fake-clock idling and awaitEncoder. drawFrame drains
 * the GL thread's queue before drawing a frame; awaitEncoder joins the encoder thread and delivers
 * what it posted. The last test checks CameraUtils' preview size choice.
 */
package com.melnovel.threedpixvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMuxer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnovel.sbsvrlib.CameraCaptureActivity;
import com.melnovel.sbsvrlib.CameraUtils;
import com.melnovel.sbsvrlib.CircTimerIndicator;
import com.melnovel.sbsvrlib.Const;
import com.melnovel.sbsvrlib.TextureCameraEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import device.ShadowHardwareEncoder;

@RunWith(RobolectricTestRunner.class)
// app code reads the fake clock through System.currentTimeMillis only when instrumented
@Config(shadows = {ShadowHardwareEncoder.class, CameraCaptureTest.ShadowHintMuxer.class}, instrumentedPackages = "com.melnovel.sbsvrlib")
public class CameraCaptureTest {
    /** Keeps the rotation hint given to the muxer. */
    @Implements(MediaMuxer.class)
    public static class ShadowHintMuxer extends ShadowMediaMuxer {
        /**
         * Volatile so a value written on another thread is visible to the test thread; it stays -1
         * until setOrientationHint runs.
         */
        static volatile int hint = -1;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }
    }

    // The activity built in setup, its preview view and that view's renderer, which the tests
    // drive by hand.
    private CameraCapture3DPixActivity activity;
    private GLSurfaceView glView;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void startFocusedWithPreview() {
        // Camera 0 faces back and camera 1 faces front; the switch test expects the activity to
        // alternate between these two ids.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Registers an accelerometer so the activity finds one; its listeners get the event sent
        // at the end of setup.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // Focus is given as a running screen would have it; the renderer is read from
        // GLSurfaceView's private mRenderer field.
        activity = Robolectric.buildActivity(CameraCapture3DPixActivity.class).setup().windowFocusChanged(true).get();
        glView = activity.findViewById(R.id.cameraPreview_surfaceView);
        renderer = ReflectionHelpers.getField(glView, "mRenderer");
        // Calls the surface callbacks directly, with null GL arguments and a 1280×720 size, then
        // lets 300 ms of posted looper work run.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        idle(Duration.ofMillis(300));
        // the phone held in reversed landscape
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0f, 0f}).setTimestamp(1).build());
    }

    private static void addCamera(int id, int facing) {
        // Only the facing is set on the registered camera info.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void idle(Duration time) {
        // Advances the paused main looper's fake clock by the given time, running each message
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void touch(int id, int action) {
        // Dispatches a one-pointer event at (10, 10), with zero down and event times, straight to
        // the view, so its touch listener sees it without hit testing.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0));
    }

    /** Waits for the events queued on the GL thread, then draws a frame as that thread would. */
    private void drawFrame() throws InterruptedException {
        // The latch's runnable sits behind every event already queued, so once it runs those have
        // run. A 10-second timeout fails the test, and the frame is then drawn on the test thread.
        CountDownLatch done = new CountDownLatch(1);
        glView.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        renderer.onDrawFrame(null);
    }

    /** Waits until the recording's own thread has ended, then delivers what it sent. */
    private static void awaitEncoder() throws InterruptedException {
        // Finds threads named TextureCameraEncoder and waits up to 10 s for each; with none
        // running, only the idle happens. Idling for zero runs the messages the encoder has
        // already posted to the main looper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TextureCameraEncoder")) {
                thread.join(10000);
                assertTrue(!thread.isAlive());
            }
        }
        idle(Duration.ZERO);
    }

    @Test
    public void holdingLeftButtonRecordsClipAndOpensEditor() throws Exception {
        TextView warning = activity.findViewById(R.id.label_help_too_short);
        TextView moveHint = activity.findViewById(R.id.label_help_move);
        // Expected clip: camera_output.mp4 in the public Movies folder.
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "camera_output.mp4");

        // Storage is not mounted yet, so the first press only warns that the card is unavailable,
        // and the move hint stays invisible.
        touch(R.id.btn_rec_left, MotionEvent.ACTION_DOWN);
        assertEquals(CameraCaptureActivity.WARNING_SDCARD_UNAVAILABLE, warning.getText().toString());
        assertEquals(View.INVISIBLE, moveHint.getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted with 10,000 free blocks, so the space check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);

        // Trace: a 1000 ms hold is too short and leaves no clip and no started activity.
        touch(R.id.btn_rec_left, MotionEvent.ACTION_DOWN);
        assertEquals(CameraCaptureActivity.MOVE_LEFT_HINT, moveHint.getText().toString());
        drawFrame();
        idle(Duration.ofMillis(1000));
        touch(R.id.btn_rec_left, MotionEvent.ACTION_UP);
        drawFrame();
        awaitEncoder();
        assertEquals(CameraCaptureActivity.WARNING_PRESS_TOO_SHORT, warning.getText().toString());
        assertTrue(!clip.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A 2500 ms hold opens the editor with the clip's path and the left movement code, and
        // finishes the camera screen. Its rotation hint is 180, from the reversed-landscape
        // reading in setup.
        touch(R.id.btn_rec_left, MotionEvent.ACTION_DOWN);
        drawFrame();
        idle(Duration.ofMillis(2500));
        touch(R.id.btn_rec_left, MotionEvent.ACTION_UP);
        drawFrame();
        awaitEncoder();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(SBS3DPixActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), editor.getStringExtra(Const.SBS.FOOTAGE_OUTPUT));
        assertEquals(Const.SBS.FOOTAGE_MOVEMENT_LEFT, editor.getIntExtra(Const.SBS.FOOTAGE_MOVEMENT, -1));
        assertTrue(clip.exists());
        assertEquals(180, ShadowHintMuxer.hint);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void earlyTouchWarnsAndReleaseAfterAutoStopStartsNoTake() throws Exception {
        // before the surface texture arrives, and a wait indicator before its first layout
        CameraCapture3DPixActivity early = Robolectric.buildActivity(CameraCapture3DPixActivity.class).setup().get();
        // This second activity gets neither surface callbacks nor focus, yet a press on it shows
        // the warning label.
        early.findViewById(R.id.btn_rec_left).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        assertEquals(View.VISIBLE, early.findViewById(R.id.label_help_too_short).getVisibility());
        // Inflated without a parent, so the indicator has had no layout and reports off.
        View timers = LayoutInflater.from(early).inflate(R.layout.timers, null);
        assertFalse(((CircTimerIndicator) timers.findViewById(R.id.timer_prog_circle_left)).isOn());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        // On the set-up activity, holding the right button for 3500 ms ends the recording by
        // itself; awaitEncoder waits for that. Releasing afterwards leaves the encoder not
        // recording.
        touch(R.id.btn_rec_right, MotionEvent.ACTION_DOWN);
        drawFrame();
        idle(Duration.ofMillis(3500));
        drawFrame();
        awaitEncoder();
        touch(R.id.btn_rec_right, MotionEvent.ACTION_UP);
        drawFrame();
        assertFalse(ReflectionHelpers.<TextureCameraEncoder>getField(activity, "sVideoEncoder").isRecording());
    }

    @Test
    public void helpTogglesSwitchChangesCameraBackOpensEditorWithoutClip() {
        // The help button toggles the tutorial overlay, and its close button also removes it.
        activity.findViewById(R.id.btn_camera_help).performClick();
        assertNotNull(activity.findViewById(R.id.btn_cam_close_tut));
        activity.findViewById(R.id.btn_camera_help).performClick();
        assertNull(activity.findViewById(R.id.btn_cam_close_tut));
        activity.findViewById(R.id.btn_camera_help).performClick();
        activity.findViewById(R.id.btn_cam_close_tut).performClick();
        assertNull(activity.findViewById(R.id.btn_cam_close_tut));

        // Each switch moves to the other registered camera. Losing and regaining focus leaves the
        // reopened camera previewing.
        activity.findViewById(R.id.btn_camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.btn_camera_switch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(activity, "mCamera")).isPreviewing());

        // Back opens the editor with an empty footage path and movement -1. The 0 default passed
        // to getIntExtra shows the -1 was put in the intent.
        activity.findViewById(R.id.btn_camera_back).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(SBS3DPixActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("", editor.getStringExtra(Const.SBS.FOOTAGE_OUTPUT));
        assertEquals(-1, editor.getIntExtra(Const.SBS.FOOTAGE_MOVEMENT, 0));
    }

    @Test
    public void previewSizeIsAskedSizeElsePreferredForVideoElseFirst() {
        Camera.Parameters parms = Camera.open(0).getParameters();
        // Sizes are set through the raw keys that getSupportedPreviewSizes and
        // getPreferredPreviewSizeForVideo read.
        parms.set("preview-size-values", "640x480,1280x720");
        parms.set("preferred-preview-size-for-video", "640x480");
        CameraUtils.choosePreviewSize(parms, 1280, 720);
        assertEquals(1280, parms.getPreviewSize().width);
        CameraUtils.choosePreviewSize(parms, 1920, 1080);
        assertEquals(640, parms.getPreviewSize().width);
        parms.set("preview-size-values", "320x240,640x480");
        parms.remove("preferred-preview-size-for-video");
        CameraUtils.choosePreviewSize(parms, 1920, 1080);
        assertEquals(320, parms.getPreviewSize().width);
    }
}
