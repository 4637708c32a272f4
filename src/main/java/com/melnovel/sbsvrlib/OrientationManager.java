/*
 * Turns OrientationEventListener degree readings into one of four ScreenOrientation values and
 * notifies the listener on the first known reading. After that it notifies only when a reading is
 * at least 50 degrees, measured the short way round the circle, from the last accepted one. The
 * accepted reading is kept in orientationHystory, and the latest mapped value is exposed through
 * getScreenOrientation.
 */
package com.melnovel.sbsvrlib;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {
    private static final String TAG = "OrientationManager";
    private OrientationListener listener;
    private static final int ORIENTATION_HYSTERESIS = 5;
    public ScreenOrientation screenOrientation;

    public interface OrientationListener {
        void startOrientationManager();
        void stopOrientationManager();
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    public enum ScreenOrientation{
        REVERSED_LANDSCAPE,LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }
    /**
     * ORIENTATION_UNKNOWN means no reading yet, so the first known reading is always reported.
     */
    private int orientationHystory = ORIENTATION_UNKNOWN;

    /**
     * Readings arrive only after enable(), inherited from OrientationEventListener, is called.
     */
    public OrientationManager(Context context, int rate, OrientationListener l) {
        super(context, rate);
        setListener(l);
    }

    @Override
    public void onOrientationChanged(int orientation) { //rotation in degrees 0 to 359
        if (orientation != ORIENTATION_UNKNOWN) {
            // The first reading is stored even with no listener set, but screenOrientation is then
            // left unchanged.
            if (orientationHystory == ORIENTATION_UNKNOWN) {
                orientationHystory = orientation;
                if (listener != null) {
                    screenOrientation= degreeToConstant(orientationHystory);
                    listener.onOrientationChange(screenOrientation);
                }
            } else {
                int dist = Math.abs(orientation - orientationHystory);
                // The short way round treats the wrap at 0/360 as near: from 350 to 10 is min(340,
                // 20) = 20, no change; from 0 to 270 is min(270, 90) = 90, a change.
                dist = Math.min( dist, 360 - dist );
                boolean isOrientationChanged = (dist >= 50);
                if (isOrientationChanged) {
                    orientationHystory = orientation;
                    screenOrientation= degreeToConstant(orientation);
                    Log.d(TAG,"changing to " +oriConstToString(screenOrientation));
                    if (listener != null) {
                        listener.onOrientationChange(screenOrientation);
                    }
                }
            }
        }
    }

    /**
     * Ranges share their end points and the first match wins: 140 gives REVERSED_LANDSCAPE, 220
     * gives REVERSED_PORTRAIT, 300 gives LANDSCAPE; 0-59 and 301-359 give PORTRAIT.
     */
    private ScreenOrientation degreeToConstant(int orientation){
        if (orientation >= 60 && orientation <= 140) return ScreenOrientation.REVERSED_LANDSCAPE;
        if (orientation >= 140 && orientation <= 220) return ScreenOrientation.REVERSED_PORTRAIT;
        if (orientation >= 220 && orientation <= 300) return ScreenOrientation.LANDSCAPE;
        else return ScreenOrientation.PORTRAIT;
    }

    /**
     * Used only for the log message on a change.
     */
    private String oriConstToString(ScreenOrientation constant){
        String result="Unknown";
        switch (constant){
            case LANDSCAPE:
                result="Landscape";
                break;
            case REVERSED_LANDSCAPE:
                result="ReversedLandscape";
                break;
            case PORTRAIT:
                result="Portrait";
                break;
            case REVERSED_PORTRAIT:
                result="ReverserPortrait";
                break;

        }
        return result;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public ScreenOrientation getScreenOrientation(){
        return screenOrientation;
    }

}
