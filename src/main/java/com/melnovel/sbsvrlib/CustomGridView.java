/*
 * Makes GridView's protected vertical scroll range and offset methods public, returning GridView's
 * own values unchanged so the gallery can read how far it has scrolled.
 */
package com.melnovel.sbsvrlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView whose scroll range and offset the gallery can read.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
