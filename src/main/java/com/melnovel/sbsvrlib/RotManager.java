/*
 * Listens to the rotation-vector sensor and turns each reading into the angle change since the
 * previous one, adding it to running X, Y and Z totals in degrees. The totals are pushed to the
 * client after every event. The client must be an Activity, since its system services are fetched
 * by casting it. enable() and disable() register or unregister only on a state change and keep
 * static counts of created and enabled instances, and the display-rotation helpers say whether the
 * screen is in landscape.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class RotManager implements SensorEventListener{

    private static final String TAG = "ShakeRotListener";
	public static final int ORI_PORTRAIT = 0;
	public static final int ORI_LANDSCAPE = 1;
	public static final int ORI_REV_PORTRAIT = 2;
	public static final int ORI_REV_LANDSCAPE = 3;
	
	private IRotListener client;
    private SensorManager mRotationManager;
    private Sensor rotationSensor;	
    
    /**
     * Accumulated degrees since the last resetRot.
     */
    private float rotXVal;
    private float rotYVal;
    private float rotZVal;
    
    private float[] rotMatrix = new float[16];
    /**
     * Baseline for the next angle change; null until the first event, which only fills it.
     */
    private float[] prevRotMatrix; 
    
    private boolean isEnabled = false;

    private boolean isLandscape;
    
    public boolean isLandscape(){
    	return isLandscape;
    }

    /**
     * Numbered from 1: the first instance created gets 1, and totalInstances only ever increases.
     */
    public int instanceNumber;
    public static int totalInstances=0;

    public static int enabledInstances=0;

    public RotManager( IRotListener client) {
        this.client=client;
        totalInstances++;
        instanceNumber=totalInstances;
    }

    public boolean isEnabled(){
        return  isEnabled;
    }
	
    /**
     * If unregistering throws, the error is logged and isEnabled and enabledInstances stay
     * unchanged.
     */
    protected void disable() {
    	if (isEnabled) {
		  try {
			  mRotationManager.unregisterListener(this, rotationSensor);
              isEnabled=false;
              enabledInstances--;
          }catch (Exception e){
        	  Log.e(TAG, "Disabling rot sensor failed.");
          }
    	}
    }
    
    /**
     * The sensor is looked up on every enable and the totals are reset, but prevRotMatrix is kept,
     * so the first change after re-enabling is measured from the last reading received earlier.
     */
    protected void enable() {
    	if (!isEnabled) {
    		if (mRotationManager == null) {
                mRotationManager = (SensorManager) ((Activity) client).getSystemService(Context.SENSOR_SERVICE);
    		}

			rotationSensor=mRotationManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

    		mRotationManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            resetRot();
            isEnabled=true;
            enabledInstances++;
    	}
    }

    public void resetRot() {
    	rotXVal = 0;
    	rotYVal = 0;
    	rotZVal = 0;
    }

    public interface IRotListener{
    	public void rotX(float rotX);
    	public void rotY(float rotY);
    	public void rotZ(float rotZ);
    }
    
    public void setIsLandscape(){
        Display display =
                ((WindowManager)((Activity) client).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenOrientation = display.getRotation();
        // ROTATION_90 and ROTATION_270 count as landscape; any other value counts as portrait.
        switch (screenOrientation){
            case Surface.ROTATION_270:
            case Surface.ROTATION_90 :
                isLandscape = true;
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_0 :
            default:
                isLandscape = false;
                break;
        }
    }

    /**
     * Returns a Surface.ROTATION_* value, not one of the ORI_* constants.
     */
    public int getOrientation(){
	    Display display =
	    ((WindowManager)((Activity) client).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    return display.getRotation();
    }
    
	@Override
	public void onSensorChanged(SensorEvent event) {
	    if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            if (prevRotMatrix==null) {
                prevRotMatrix=new float[16];
                SensorManager.getRotationMatrixFromVector(prevRotMatrix,event.values);
            }  else {
                float[] deltaA = new float[3];
                SensorManager.getRotationMatrixFromVector(rotMatrix, event.values);
                // getAngleChange fills [0] with the change about Z, [1] about X and [2] about Y,
                // in radians, hence the index mapping below; for example 0.01 rad about X adds
                // about 0.573 to rotXVal.
                SensorManager.getAngleChange(deltaA, rotMatrix, prevRotMatrix);
                rotXVal=rotXVal+(float) Math.toDegrees(deltaA[1]);
                rotYVal=rotYVal+(float) Math.toDegrees(deltaA[2]);
                rotZVal=rotZVal+(float) Math.toDegrees(deltaA[0]);

                client.rotX(rotXVal);
                client.rotY(rotYVal);
                client.rotZ(rotZVal);

                Log.d(TAG, String.format("Instance %d/%d ",instanceNumber,totalInstances));
                // Move current rotation matrix to the previous one
                System.arraycopy(rotMatrix, 0, prevRotMatrix, 0, rotMatrix.length);
            }

	    } 
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//nothing to do here
		
	}


	/**
	 * Only ORI_LANDSCAPE (1) and ORI_REV_LANDSCAPE (3) return true; any other value returns false.
	 */
	public static boolean isOriLandscape(int ori){
        switch (ori) {
            case ORI_LANDSCAPE:
                return true;
            case ORI_REV_LANDSCAPE:
                return true;
            case ORI_PORTRAIT:
            case  ORI_REV_PORTRAIT:
            default:
                return false;
        }
    }
}
