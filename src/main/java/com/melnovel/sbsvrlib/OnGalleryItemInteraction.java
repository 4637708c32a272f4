/*
 * Declares four host callbacks: an int orientation query, preview close, item removal and a
 * top-panel-ready notice.
 */
package com.melnovel.sbsvrlib;

public interface OnGalleryItemInteraction {
    int passOrientation();
    void closeItemPreview();
    void removeItem();
    void topPanelInitDone();
}
