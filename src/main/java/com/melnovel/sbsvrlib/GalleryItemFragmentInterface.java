package com.melnovel.sbsvrlib;

/**
 * What GalleryItemPreviewActivity asks of the fragment that shows the current item.
 */
public interface GalleryItemFragmentInterface {
    void togglePanel(boolean isOff);

    void rotX(float value);

    void lookDownGesture();
}
