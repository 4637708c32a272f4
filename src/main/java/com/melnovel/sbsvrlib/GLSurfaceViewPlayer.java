/*
 * Renders editor playback on the GL thread through SBSDisplay's drawing code. onSurfaceCreated
 * builds the bars and the two video textures, then sends both SurfaceTextures to the video
 * handler. Each onDrawFrame latches the newest image of each texture and draws them as a DOUBLE
 * side-by-side frame. After notifyPausing, onDrawFrame returns at once.
 */
package com.melnovel.sbsvrlib;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Editor playback: draws the two video textures side by side on the GL thread.
 */
public class GLSurfaceViewPlayer extends SBSDisplay implements GLSurfaceView.Renderer {
    private static final String TAG = "GLSurfaceViewPlayer";

    private final SBSActivity.VideoHandler mVideoHandler;
    /**
     * Set only by notifyPausing. onDrawFrame checks it so released textures are not latched.
     */
    private boolean released = false;

    public GLSurfaceViewPlayer(SBSActivity.VideoHandler videoHandler, SpeedControlCallbackSBS speedCallback, VideoMetadata meta) {
        super(meta);
        mVideoHandler = videoHandler;
        mSpeedCallback = speedCallback;
    }

    /**
     * Releases the GL objects; nothing is drawn after this.
     */
    public void notifyPausing() {
        releaseResources();
        released = true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        createBars();
        createVideoTextures();

        SurfaceTexture[] surfaceTextures = {mSurfaceTexture1, mSurfaceTexture2};
        // The array holds the first texture, then the second, in that order.
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(SBSActivity.VideoHandler.MSG_SET_SURFACE_TEXTURE, surfaceTextures));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (released) {
            return;
        }
        // Both textures are latched on every frame, so each half shows the latest image its
        // decoder produced.
        mSurfaceTexture1.updateTexImage();
        mSurfaceTexture2.updateTexImage();

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawSBSFrame(Const.SBS.SBSFrameMode.DOUBLE);
    }
}
