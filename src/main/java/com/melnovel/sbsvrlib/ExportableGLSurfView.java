package com.melnovel.sbsvrlib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view that SBSEncoder renders the exported video through.
 */
public class ExportableGLSurfView extends GLSurfaceView {
    public ExportableGLSurfView(Context context) {
        super(context);
    }
}
