/*
 * Turns accelerometer readings into directional shake callbacks on the IShakeListener given to the
 * constructor. enable registers this object with the SensorManager, which it gets through the
 * client as an Activity, and disable unregisters it; in between, each reading reaches
 * onSensorChanged. There a low-pass gravity estimate is updated and subtracted, and once
 * calibration and any cooldown are over, at most one shake is reported per reading. The resulting
 * x, y, z values are also what updateAccelDebugView shows.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.TextView;

public class ShakeManager implements SensorEventListener {
    /**
     * Limit in m/s² that the gravity-free acceleration on an axis must exceed in magnitude to
     * count as a shake.
     */
    public static final float ACCEL_THRESHOLD = 1.25f;
    private static final String TAG = "ShakeListenerActivity";
    private static final long COOLDOWN_MS = 750l;
    /**
     * Readings skipped for detection while the gravity estimate settles from zero; after 30 steps
     * the start value's weight is 0.8^30, about 0.1%.
     */
    private static final int CALIBRATING_PASSES = 30;

    private SensorManager mAccelerationManager;
    private boolean cooldownOn = false;
    private boolean calibrationOn = true;
    private int calibratingPass = 0;
    private long debugTimer = 0l;
    private long cooldownStart;
    private float[] gravity = {0f, 0f, 0f};
    private float x, y, z;
    private IShakeListener client;

    public ShakeManager(IShakeListener client) {
        super();
        this.client = client;
    }

    /**
     * Unregisters the sensor listener and stops the sensor from calling us
     */
    protected void disable() {
        if (mAccelerationManager != null) {
            Sensor mAccelerationSensor = mAccelerationManager.getSensorList(
                    Sensor.TYPE_ACCELEROMETER).get(0);
            mAccelerationManager.unregisterListener(this, mAccelerationSensor);
        }
    }

    /**
     * Turns on the sensor
     */
    protected void enable() {
        if (mAccelerationManager == null) {
            // The client must be an Activity, otherwise this cast throws ClassCastException.
            mAccelerationManager = (SensorManager) ((Activity) client).getSystemService(
                    Context.SENSOR_SERVICE); // get the acceleration manger from the system service
        }
        mAccelerationManager.registerListener(this,  // register the listener
                mAccelerationManager.getDefaultSensor(
                        Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Interface to allow alert of sensor events.<br /> This is a callback to
     * allow the main activity to use the {@link #onSensorChanged(android.hardware.SensorEvent)}
     * implementation.
     */
    public interface IShakeListener {

        void shakeX();

        void shakeY();

        void shakeNegX();

        void shakeNegY();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            if (cooldownOn) {
                // Cooldown ends only when a reading arrives more than 750 ms after the last shake.
                if (curTime - cooldownStart > COOLDOWN_MS) {
                    Log.d(TAG, "Reseting cooldown...");
                    cooldownOn = false;
                }
            }
            if (calibrationOn) {
                // Counter values 0 to 29 are suppressed; the 31st reading clears the flag and may
                // already fire in the same call.
                if (calibratingPass >= CALIBRATING_PASSES) {
                    Log.d(TAG, "Calibration done");
                    calibrationOn = false;
                }
                calibratingPass++;
            }

            final float alpha = 0.8f;
            // Low-pass filter weighting the old estimate by 0.8: a steady 9.81 from a zero start
            // gives 1.962 after one reading, so that axis reads 7.848 below. It runs during
            // calibration and cooldown too.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            x = event.values[0] - gravity[0];
            y = event.values[1] - gravity[1];
            z = event.values[2] - gravity[2];

            if (!cooldownOn && !calibrationOn) {
                boolean[] shakeXY = new boolean[2];
                shakeXY[0] = Math.abs(x) > ACCEL_THRESHOLD;
                shakeXY[1] = Math.abs(y) > ACCEL_THRESHOLD;
                // If both axes exceed the limit, only the larger one fires: with x = 2.0 and y =
                // -3.0 the X branch is skipped and shakeNegY is reported.
                final boolean containsXY = shakeXY[0] && shakeXY[1];
                if (shakeXY[0] && !((containsXY) && Math.abs(x) < Math.abs(y))) {
                    if (x > ACCEL_THRESHOLD) {
                        Log.d(TAG, "Positive X shake detected.");
                        client.shakeX();
                        startCooldown();
                    } else if (x < -ACCEL_THRESHOLD) {
                        Log.d(TAG, "Negative X shake detected.");
                        client.shakeNegX();
                        startCooldown();
                    }
                }
                // On a tie X fires first, and this cooldownOn check then keeps Y from firing in
                // the same reading.
                if (!cooldownOn && shakeXY[1] && !((containsXY) && Math.abs(y) < Math.abs(x))) {
                    if (y > ACCEL_THRESHOLD) {
                        Log.d(TAG, "Positive Y shake detected.");
                        client.shakeY();
                        startCooldown();
                    } else if (y < -ACCEL_THRESHOLD) {
                        Log.d(TAG, "Negative Y shake detected.");
                        client.shakeNegY();
                        startCooldown();
                    }
                }
            }
        }
    }

    /**
     * Updates the given views only on every tenth call; the space before non-negative values lines
     * them up with negative ones.
     */
    protected void updateAccelDebugView(TextView... debugView) {
        debugTimer++;
        if (debugTimer % 10 == 0) {
            for (TextView tv : debugView) {
                tv.setText(
                        String.format("X:" + (x >= 0 ? " " : "") + "%.3f\nY:" + (y >= 0 ? " " : "")
                                        + "%.3f\nZ:" + (z >= 0 ? " " : "") + "%.3f",
                                x, y, z));
            }
        }
    }

    private void startCooldown() {
        cooldownOn = true;
        cooldownStart = System.currentTimeMillis();
    }
}
