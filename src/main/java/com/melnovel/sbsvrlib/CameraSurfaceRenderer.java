/*
 * Draws the live camera preview on the GL thread and drives camera recording from it.
 * onSurfaceCreated builds the quad program and an external texture, wraps the texture in a
 * SurfaceTexture and hands that to the camera handler. Each onDrawFrame latches the newest camera
 * image, applies any pending recording change, passes the frame to TextureCameraEncoder while
 * recording, then draws it full screen. changeRecordingState and setCameraPreviewSize only set
 * fields, so their effect waits for the next drawn frame. notifyPausing drops the GL objects and
 * ends a running recording.
 */
package com.melnovel.sbsvrlib;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview and, while recording, hands each camera frame to the encoder. Runs on
 * the GL thread.
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraSurfaceRenderer";
    /**
     * Encoder bit rate in bits per second: 6,000,000 is 6 Mbit/s.
     */
    private static final int BIT_RATE = 6000000;
    private static final float[] NO_SHIFT = {0f, 0f};
    private static final float[] FULL_SCALE = {1f, 1f};

    /**
     * States of mRecordingStatus. RESUMED means the encoder kept recording across a new GL surface
     * and still needs the new EGL context.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    private final CameraCaptureActivity.CameraHandler mCameraHandler;
    private final TextureCameraEncoder mVideoEncoder;
    private final File mOutputFile;

    private FullFrameRect mFullScreen;
    private SurfaceTexture mSurfaceTexture;
    private int mTextureId = -1;
    private final float[] mSTMatrix = new float[16];

    /**
     * The wanted state, set by changeRecordingState. mRecordingStatus holds the state actually
     * reached on the GL thread.
     */
    private boolean mRecordingEnabled = false;
    private boolean mCancelRecording = false;
    /**
     * -1 matches none of the states, so handleRecordingState neither starts nor stops anything
     * until onSurfaceCreated sets OFF or RESUMED.
     */
    private int mRecordingStatus = -1;
    private int mRotation = 0;
    private Point mVideoDim;
    private int mIncomingWidth = -1;
    private int mIncomingHeight = -1;
    /**
     * Tells the next drawn frame to pass the new size to the program, once.
     */
    private boolean mIncomingSizeUpdated = false;

    public CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler, TextureCameraEncoder movieEncoder, File outputFile) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
        mOutputFile = outputFile;
    }

    public void setCameraPreviewSize(int width, int height) {
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;
    }

    /**
     * The size recorded.
     */
    public void setVideoDim(Point videoDim) {
        mVideoDim = videoDim;
    }

    /**
     * 0, 90, 180 or 270, written into the clip as its rotation hint.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    /**
     * Takes effect on the next frame; cancel throws the clip away when recording stops.
     */
    public void changeRecordingState(boolean isRecording, boolean cancel) {
        Log.d(TAG, "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
        mRecordingEnabled = isRecording;
        mCancelRecording = cancel;
    }

    /**
     * Releases the GL objects; a recording in progress stops.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);
            mFullScreen = null;
        }
        if (mVideoEncoder.isRecording()) {
            mVideoEncoder.stopRecording(false);
        }
        mRecordingEnabled = false;
        mRecordingStatus = RECORDING_OFF;
        // -1 makes onDrawFrame skip drawing until a new preview size is set.
        mIncomingWidth = mIncomingHeight = -1;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // An encoder that is still recording is resumed with the new context rather than started
        // again.
        mRecordingEnabled = mVideoEncoder.isRecording();
        mRecordingStatus = mRecordingEnabled ? RECORDING_RESUMED : RECORDING_OFF;

        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
        // The texture is made while this GL context is current, and the SurfaceTexture streams
        // camera images into it.
        mTextureId = mFullScreen.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        // the activity attaches the camera preview to it on the UI thread
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Moves mRecordingStatus toward mRecordingEnabled. Starting opens a new clip with this
     * thread's EGL context as the shared context, resuming only swaps that context, and stopping
     * passes the cancel flag on. It is called only from onDrawFrame, so every transition happens
     * on the GL thread.
     */
    private void handleRecordingState() {
        if (mRecordingEnabled) {
            if (mRecordingStatus == RECORDING_OFF) {
                // mVideoDim must be set before recording starts, because its x and y become the
                // encoded width and height.
                mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                        mOutputFile, mVideoDim.x, mVideoDim.y, BIT_RATE, EGL14.eglGetCurrentContext()), mRotation, mCameraHandler);
                mRecordingStatus = RECORDING_ON;
            } else if (mRecordingStatus == RECORDING_RESUMED) {
                // The encoder's context shares textures with this one, so after a new GL surface
                // it needs the new context to read mTextureId.
                mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                mRecordingStatus = RECORDING_ON;
            }
        } else if (mRecordingStatus == RECORDING_ON || mRecordingStatus == RECORDING_RESUMED) {
            mVideoEncoder.stopRecording(mCancelRecording);
            mRecordingStatus = RECORDING_OFF;
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (mSurfaceTexture == null) {
            return;
        }
        // Latching first means the encoder and the preview both use the newest camera image.
        mSurfaceTexture.updateTexImage();

        handleRecordingState();
        if (mRecordingStatus == RECORDING_ON) {
            // Frames reach the encoder even while the preview size is unknown, since this step
            // comes before the size check.
            mVideoEncoder.setTextureId(mTextureId);
            mVideoEncoder.frameAvailable(mSurfaceTexture);
        }

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // the preview size isn't known yet
            return;
        }
        if (mIncomingSizeUpdated) {
            // Handing the size over here keeps every program call on the GL thread.
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }
        // The SurfaceTexture's matrix maps quad coordinates onto the camera image's orientation
        // and crop.
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        // No shift, unit scale and zero rotation stretch the camera texture over the whole
        // viewport.
        mFullScreen.drawFrame(mTextureId, mSTMatrix, NO_SHIFT, NO_SHIFT, FULL_SCALE, 0.0);
    }
}
