package com.melnovel.sbsvrlib;

import android.hardware.Camera;

public class CameraUtils {

    /**
     * Sets the preview size to width x height where the camera supports it, else to the camera's
     * preferred preview size for video, or its first supported one.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                return;
            }
        }
        Camera.Size preferred = parms.getPreferredPreviewSizeForVideo();
        if (preferred == null) {
            preferred = parms.getSupportedPreviewSizes().get(0);
        }
        parms.setPreviewSize(preferred.width, preferred.height);
    }
}
