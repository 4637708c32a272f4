/*
 * Robolectric tests for the sensor helpers and a few utilities. The test object itself is the
 * listener for OrientationManager, ShakeManager and RotManager. Every callback appends to seen in
 * arrival order, and rotation callbacks keep their last angles in rot. Each test feeds events
 * straight into a manager's callback and compares what was recorded. JUnit builds a new instance
 * per test method, so seen and rot start empty each time. The rest checks Utils ranges, picture
 * naming, storage states and CropMode matching.
 */
package com.melnovel.sbsvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Environment;
import android.os.Looper;
import android.view.OrientationEventListener;

import com.melnovel.sbsvrlib.OrientationManager.ScreenOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest implements OrientationManager.OrientationListener, ShakeManager.IShakeListener, RotManager.IRotListener {
    /**
     * Mixes ScreenOrientation values and shake strings. Only rotX adds a marker, so the list's
     * size counts rotX calls, not rotY or rotZ calls.
     */
    private final List<Object> seen = new ArrayList<>();
    /**
     * Last angle per axis: index 0 is x, 1 is y, 2 is z.
     */
    private final float[] rot = new float[3];

    /**
     * Empty: these tests check only the orientation callbacks.
     */
    public void startOrientationManager() {}
    public void stopOrientationManager() {}
    public void onOrientationChange(ScreenOrientation o) { seen.add(o); }
    public void shakeX() { seen.add("X"); }
    public void shakeY() { seen.add("Y"); }
    public void shakeNegX() { seen.add("-X"); }
    public void shakeNegY() { seen.add("-Y"); }
    public void rotX(float v) { rot[0] = v; seen.add("rot"); }
    public void rotY(float v) { rot[1] = v; }
    public void rotZ(float v) { rot[2] = v; }

    /**
     * Builds an event for a fresh shadow sensor of the given type, with only the type and values
     * set.
     */
    static SensorEvent event(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    @Test
    public void orientationIsReportedFirstThenAfterFiftyDegreesInItsRange() {
        OrientationManager m = new OrientationManager(RuntimeEnvironment.getApplication(), 3, this);
        for (int degrees : new int[]{OrientationEventListener.ORIENTATION_UNKNOWN, 10, 59, 330, 60, 140, 220, 300, 350, 40})
            m.onOrientationChanged(degrees);
        assertEquals(Arrays.asList(ScreenOrientation.PORTRAIT, ScreenOrientation.REVERSED_LANDSCAPE,
                ScreenOrientation.REVERSED_LANDSCAPE, ScreenOrientation.REVERSED_PORTRAIT, ScreenOrientation.LANDSCAPE,
                ScreenOrientation.PORTRAIT, ScreenOrientation.PORTRAIT), seen);
    }

    @Test
    @Config(instrumentedPackages = "com.melnovel.sbsvrlib") // its System.currentTimeMillis follows the clock
    public void shakesWaitForCalibrationAndCooldownAndTheStrongerAxisWins() {
        ShakeManager m = new ShakeManager(this);
        for (int i = 0; i < 29; i++) m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.81f));
        assertTrue(seen.isEmpty());
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.81f));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, -3, 9.81f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, -3, 9.81f));
        assertEquals(Arrays.asList("X"), seen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, -3, 9.81f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(751));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 4, 4, 9.81f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(751));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, -4, 0, 9.81f));
        assertEquals(Arrays.asList("X", "-Y", "Y", "-X"), seen);
    }

    /**
     * Builds a rotation vector for a turn about one axis: each nonzero angle's component gets
     * sin(sum/2), the vector part of that turn's quaternion. Example: rotation(20, 0, 0) gives
     * (sin 10°, 0, 0), and rotation(0, 0, 0) gives the identity. Every call here passes at most
     * one nonzero angle.
     */
    static SensorEvent rotation(float x, float y, float z) {
        double s = Math.sin(Math.toRadians(x + y + z) / 2);
        return event(Sensor.TYPE_ROTATION_VECTOR, (float) (x == 0 ? 0 : s), (float) (y == 0 ? 0 : s), (float) (z == 0 ? 0 : s));
    }

    @Test
    public void rotationsAreSummedPerAxisFromTheSecondEvent() {
        RotManager m = new RotManager(this);
        m.onSensorChanged(rotation(10, 0, 0));
        m.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 1, 1, 1));
        assertTrue(seen.isEmpty());
        m.onSensorChanged(rotation(20, 0, 0));
        m.onSensorChanged(rotation(40, 0, 0));
        assertEquals(2, seen.size());
        // getAngleChange counts a turn about +x or +z as negative, about +y as positive
        assertEquals(-30, rot[0], 0.01);
        // resetRot zeroes the sums but keeps the last event as reference, so going from 40° back
        // to 0 reads +40 on x.
        m.resetRot();
        m.onSensorChanged(rotation(0, 0, 0));
        assertEquals(40, rot[0], 0.01);
        m.onSensorChanged(rotation(0, 25, 0));
        assertEquals(25, rot[1], 0.01);
        // Bringing y from 25° back to 0 cancels its sum while x keeps its 40, and a 15° turn about
        // z reads -15.
        m.onSensorChanged(rotation(0, 0, 0));
        m.onSensorChanged(rotation(0, 0, 15));
        assertEquals(40, rot[0], 0.01);
        assertEquals(0, rot[1], 0.01);
        assertEquals(-15, rot[2], 0.01);
        // Both landscape constants count as landscape; both portrait ones do not.
        assertTrue(RotManager.isOriLandscape(RotManager.ORI_LANDSCAPE));
        assertTrue(RotManager.isOriLandscape(RotManager.ORI_REV_LANDSCAPE));
        assertFalse(RotManager.isOriLandscape(RotManager.ORI_PORTRAIT));
        assertFalse(RotManager.isOriLandscape(RotManager.ORI_REV_PORTRAIT));
    }

    @Test
    public void utilsRangesNamesAndStorageStates() throws Exception {
        // The one-bound form is true for 19.9 but false at the bound 20 and at -20. The two-bound
        // form includes both ends, 20 and 180, and rejects 180.1.
        assertTrue(Utils.isInRange(19.9f, 20));
        assertFalse(Utils.isInRange(20, 20));
        assertFalse(Utils.isInRange(-20, 20));
        assertTrue(Utils.isInRange(20, 20, 180));
        assertTrue(Utils.isInRange(180, 20, 180));
        assertFalse(Utils.isInRange(180.1f, 20, 180));

        Context context = RuntimeEnvironment.getApplication();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The lowest free number is taken, not one past the highest: with picture1 and picture3
        // present the next name is picture2. An empty folder name saves straight into Pictures. A
        // null name with true uses the .3D Pix VR/temp folder, which the call creates.
        String first = Utils.setupScreenShotStorage(context, "3D Pictures", false);
        assertEquals(root + "/Pictures/3D Pictures/picture1.jpg", first);
        new File(first).createNewFile();
        new File(root + "/Pictures/3D Pictures/picture3.jpg").createNewFile();
        assertEquals(root + "/Pictures/3D Pictures/picture2.jpg", Utils.setupScreenShotStorage(context, "3D Pictures", false));
        assertEquals(root + "/Pictures/picture1.jpg", Utils.setupScreenShotStorage(context, "", false));
        assertEquals(root + "/.3D Pix VR/temp/picture1.jpg", Utils.setupScreenShotStorage(context, null, true));
        assertTrue(new File(root + "/.3D Pix VR/temp").isDirectory());
        assertTrue(Utils.isImage("file:///p/A.JPG"));
        assertFalse(Utils.isImage("file:///p/video1.mp4"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stats give 10 available blocks. Asking for exactly 10 × BLOCK_SIZE bytes is
        // AVAILABLE, one byte more is NOT_SUFFICIENT, and unmounted storage is UNAVAILIABLE even
        // for one byte.
        ShadowStatFs.registerStats(root, 100, 10, 10);
        assertEquals(Utils.StorageState.EXTERNAL_STORAGE_AVAILABLE, Utils.isStorageAvailable(10 * ShadowStatFs.BLOCK_SIZE));
        assertEquals(Utils.StorageState.EXTERNAL_STORAGE_NOT_SUFFICIENT, Utils.isStorageAvailable(10 * ShadowStatFs.BLOCK_SIZE + 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(Utils.StorageState.EXTERNAL_STORAGE_UNAVAILIABLE, Utils.isStorageAvailable(1));
    }

    @Test
    public void cropModeMatchesItsSides() {
        // is(null) is true, so a null CropMode matches any mode. The half crops also count as
        // their side: HALFLEFT is left and HALFCENTER is centre. NONE matches no side.
        CropMode crop = new CropMode(CropMode.Crop.LEFT);
        assertTrue(crop.is((CropMode) null));
        assertTrue(crop.is(new CropMode(CropMode.Crop.LEFT)));
        assertFalse(crop.is(new CropMode(CropMode.Crop.HALFLEFT)));
        assertTrue(crop.isLeft() && !crop.isHalfCrop() && !crop.isCenter() && !crop.isRight());
        crop.set(CropMode.Crop.HALFLEFT);
        assertTrue(crop.is(CropMode.Crop.HALFLEFT) && crop.isLeft() && crop.isHalfCrop());
        crop.set(CropMode.Crop.HALFCENTER);
        assertTrue(crop.isCenter() && crop.isHalfCrop() && !crop.isLeft());
        crop.set(CropMode.Crop.RIGHT);
        assertTrue(crop.isRight() && !crop.isHalfCrop());
        crop.set(CropMode.Crop.NONE);
        assertFalse(crop.isLeft() || crop.isCenter() || crop.isRight() || crop.isHalfCrop());
    }
}
