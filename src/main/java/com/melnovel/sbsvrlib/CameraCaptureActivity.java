/*
 * An abstract activity that previews the camera through an OpenGL view and records short
 * hold-to-record takes into a fixed file in the public Movies directory. It rotates its controls,
 * labels and tutorial to match the device orientation. The camera is opened when the window gains
 * focus and released in onPause. The renderer gets CameraHandler, and when that handler receives
 * MSG_SET_SURFACE_TEXTURE on the UI thread, the texture is attached to the camera, preview starts,
 * and orientation tracking begins. Recording state is flipped on the UI thread and passed to the
 * renderer through GL-thread events. Subclasses decide how the activity finishes.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovel.sbsvrlib.OrientationManager.OrientationListener;
import com.melnovel.sbsvrlib.OrientationManager.ScreenOrientation;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Each camera frame arrives through onFrameAvailable and triggers one render. Orientation
 * callbacks drive the control rotation.
 */
public abstract class CameraCaptureActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener, OrientationListener {
    private static final String TAG = "CameraCaptureActivity";
    private static final boolean VERBOSE = false;
    /**
     * The name is fixed, so every take is written to the same path, which subclasses can read from
     * filepath.
     */
    private static final String VIDEO_NAME = "camera_output.mp4";
    protected String filepath;

    public static final String WARNING_SDCARD_UNAVAILABLE = "External storage unavailable.\n You cannot record now.";
    public static final String WARNING_LOW_MEMORY = "Too small external storage space.\n Please free up more memory.";
    public static final String WARNING_PRESS_TOO_SHORT = "Recording too short.\nPlease press and hold!";
    public static final String MOVE_LEFT_HINT = "Recording... now move left";
    public static final String MOVE_RIGHT_HINT = "Recording... now move right";

    /**
     * A release before MIN_PRESS_TIME cancels the take. After MAX_PRESS_TIME, runToggleRec stops
     * recording by itself, so a kept take lasts between 2 and 3 seconds.
     */
    private static final long MIN_PRESS_TIME = 2000;
    private static final long MAX_PRESS_TIME = 3000;

    /**
     * startAnimations and recreateAnimations address these views by index, so the order filled in
     * onCreate must stay as it is.
     */
    private View[] toRotate = new View[9];
    /**
     * Indices 0 and 1 are flipped while the right button is held, and 2 and 3 while the left one
     * is held.
     */
    private View[] smallArrows = new View[4];
    private TextView tvMove;
    private TextView tvPressTooShort;
    private RelativeLayout layoutRoot;
    /**
     * The angle the controls were last animated to, which is the start angle of the next rotation.
     */
    private float prevDeg = 0;
    private int cameraMode = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Stays -1 until the first take starts, then holds the left or right constant of the button
     * pressed.
     */
    protected int footageMovement = -1;
    private Point videoDim;

    private GLSurfaceView mGLView;
    private CameraSurfaceRenderer mRenderer;
    private Camera mCamera;
    private CameraHandler mCameraHandler;
    /**
     * The UI thread's copy of the recording state. The GL-thread runnables read this field when
     * they run, not when they are queued.
     */
    private boolean mRecordingEnabled;
    private int mCameraPreviewWidth, mCameraPreviewHeight;
    private TextureCameraEncoder sVideoEncoder = new TextureCameraEncoder();

    private View tutorial;
    private OrientationManager orientationManager;
    /**
     * Kept so clickSwitchCamera can attach the same texture to a newly opened camera.
     */
    private SurfaceTexture cameraOutput;
    /**
     * Zero means no record button is held. The touch listeners check storage only in that state.
     */
    private long pressStartTime = 0;
    private Handler recHandler;
    private Runnable runToggleRec;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        layoutRoot = (RelativeLayout) findViewById(R.id.camera_capture_root);
        toRotate[0] = findViewById(R.id.btn_rec_left);
        toRotate[1] = findViewById(R.id.btn_rec_right);
        toRotate[2] = findViewById(R.id.btn_camera_help);
        toRotate[3] = findViewById(R.id.btn_camera_back);
        toRotate[4] = findViewById(R.id.btn_camera_switch);
        toRotate[5] = findViewById(R.id.lbl_rec_left);
        toRotate[6] = findViewById(R.id.lbl_rec_right);
        toRotate[7] = findViewById(R.id.layout_capture_help_top);
        toRotate[8] = findViewById(R.id.layout_capture_help_bottom);
        for (View v : toRotate) {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            v.setDrawingCacheEnabled(true);
        }
        smallArrows[0] = findViewById(R.id.arrow11);
        smallArrows[1] = findViewById(R.id.arrow12);
        smallArrows[2] = findViewById(R.id.arrow21);
        smallArrows[3] = findViewById(R.id.arrow22);
        tvMove = (TextView) findViewById(R.id.label_help_move);
        tvPressTooShort = (TextView) findViewById(R.id.label_help_too_short);

        setRotationAnimation();

        // prepare directory
        final String contentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        File dir = new File(contentDir);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }

        // set file path and make a file for recording
        filepath = contentDir + File.separator + VIDEO_NAME;
        File outputFile = new File(filepath);

        mCameraHandler = new CameraHandler(this);
        // Starts from the encoder's own state, so the flag agrees with an encoder that is still
        // recording.
        mRecordingEnabled = sVideoEncoder.isRecording();

        mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        mGLView.setEGLContextClientVersion(2);
        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder, outputFile);
        mGLView.setRenderer(mRenderer);
        // Frames are drawn only on requestRender, which onFrameAvailable calls once per camera
        // frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        final ImageButton button_left = (ImageButton) toRotate[0];
        final ImageButton button_right = (ImageButton) toRotate[1];

        recHandler = new Handler();
        // Posted with a MAX_PRESS_TIME delay when a take starts and removed on release, so it
        // fires only for a press held longer than 3 seconds.
        runToggleRec = new Runnable() {
            @Override
            public void run() {
                toggleRecording();
            }
        };

        button_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Storage is checked on every touch event while no take is held, so the release
                // of a take always gets through. Returning true consumes the event, so no
                // recording starts and no button state changes.
                if (pressStartTime == 0 && checkStorageProblem()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pressing left disables the right button and flips arrows 2 and 3.
                    handleRecButtonDown(MOVE_LEFT_HINT, button_right, smallArrows[2], smallArrows[3], Const.SBS.FOOTAGE_MOVEMENT_LEFT);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handleRecButtonUp(button_right, smallArrows[2], smallArrows[3]);
                }
                updateControls();
                return true;
            }
        });

        button_right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pressStartTime == 0 && checkStorageProblem()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handleRecButtonDown(MOVE_RIGHT_HINT, button_left, smallArrows[0], smallArrows[1], Const.SBS.FOOTAGE_MOVEMENT_RIGHT);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handleRecButtonUp(button_left, smallArrows[0], smallArrows[1]);
                }
                updateControls();
                return true;
            }
        });

        updateControls();
    }

    /**
     * Starts a take, assuming nothing is recording, because toggleRecording only flips the flag.
     * The start time is stored after the toggle, and the automatic stop is scheduled from the same
     * moment.
     */
    private void handleRecButtonDown(String hint, ImageButton toDisable, View arrow1, View arrow2, int footageMov) {
        tvMove.setText(hint);
        tvMove.setRotation(getOrientationDegValue());
        tvMove.setVisibility(View.VISIBLE);
        toggleRecording();
        toDisable.setEnabled(false);
        footageMovement = footageMov;
        pressStartTime = System.currentTimeMillis();
        // For a press at t=0 that is still held at t=3000, the runnable calls toggleRecording and
        // mRecordingEnabled becomes false.
        recHandler.postDelayed(runToggleRec, MAX_PRESS_TIME);
        arrow1.setRotation(180);
        arrow2.setRotation(180);
    }

    /**
     * Ends a take. A release at 1500 ms gives 1500 < 2000, so the take is cancelled and the
     * warning is shown. A release at 2500 ms stops recording here. A release at 3500 ms finds
     * recording already stopped by runToggleRec and does nothing more.
     */
    private void handleRecButtonUp(ImageButton toEnable, View arrow1, View arrow2) {
        tvMove.clearAnimation();
        tvMove.setVisibility(View.INVISIBLE);
        recHandler.removeCallbacks(runToggleRec);
        toEnable.setEnabled(true);

        if (System.currentTimeMillis() - pressStartTime >= MIN_PRESS_TIME) {
            // After MAX_PRESS_TIME the automatic toggle has already stopped recording.
            if (mRecordingEnabled) {
                toggleRecording();
            }

        } else {
            cancelRecording();
            showWarning(WARNING_PRESS_TOO_SHORT);
        }

        arrow1.setRotation(0);
        arrow2.setRotation(0);
        // Resetting to zero makes the next touch check storage again.
        pressStartTime = 0;
    }

    /**
     * Returns true only after showing the matching warning. Any other storage state lets recording
     * go ahead.
     */
    private boolean checkStorageProblem() {
        // at least 20 MB of free external storage are required
        switch (Utils.isStorageAvailable(20971520L)) {
            case EXTERNAL_STORAGE_UNAVAILIABLE:
                showWarning(WARNING_SDCARD_UNAVAILABLE);
                return true;
            case EXTERNAL_STORAGE_NOT_SUFFICIENT:
                showWarning(WARNING_LOW_MEMORY);
                return true;
            default:
                return false;
        }
    }

    /**
     * Screen angle for rotated labels. LANDSCAPE and any other value give 0, and so does an
     * orientation not known yet (before the surface texture arrives or the first sensor reading).
     */
    private float getOrientationDegValue() {
        float rotVal = 0;
        if (orientationManager == null || orientationManager.getScreenOrientation() == null) {
            return rotVal;
        }

        switch (orientationManager.getScreenOrientation()) {
                case REVERSED_LANDSCAPE:
                    rotVal = 180;
                    break;
                case PORTRAIT:
                    rotVal = -90;
                    break;
                case REVERSED_PORTRAIT:
                    rotVal = 90;
                    break;
            }

        return rotVal;
    }

    /**
     * The label is rotated to the current screen angle, and a separate handler post hides it after
     * 3000 ms.
     */
    private void showWarning(String warning) {
        tvPressTooShort.setText(warning);
        tvPressTooShort.setRotation(getOrientationDegValue());
        tvPressTooShort.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvPressTooShort.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * Asks for a crossfade when the window rotates. On platforms whose LayoutParams lack the
     * field, NoSuchFieldError is caught and only logged.
     */
    protected void setRotationAnimation() {
        int rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        try {
            final Window win = getWindow();
            final WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.rotationAnimation = rotationAnimation;
            win.setAttributes(winParams);
        } catch (final NoSuchFieldError e) {
            Log.e(TAG, "Setting window rotation animation failed.");
        }
    }

    private void rotateTutorial() {
        tutorial.setRotation(getOrientationDegValue());
    }

    /**
     * Builds six 400 ms rotations from start to end. setFillAfter keeps each view at the end
     * angle. Most pivots are view centres, but the two help layouts get pivots shifted by dp
     * offsets scaled by density.
     */
    private RotateAnimation[] recreateAnimations(float start, float end) {
        // resolve pixel density specific layout pivot point corrections
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;

        int dpX, dpY;
        // For example, with density 2.0 and end 0 or -90, the correction is 70 px by 290 px. For
        // end 180 or 90 it is 0 px by 210 px.
        if (end == 0 || end == -90) {
            dpX = 35;
            dpY = 145;
        } else {
            dpX = 0;
            dpY = 105;
        }

        int pivotCorrX = (int) Math.ceil(dpX * logicalDensity);
        int pivotCorrY = (int) Math.ceil(dpY * logicalDensity);

        // anims[0] takes its pivot from the left button but also runs on the right one, and
        // anims[1] is shared by the help, back and switch buttons, so those views are assumed to
        // be the same size.
        RotateAnimation[] anims = {
                new RotateAnimation(start, end, toRotate[0].getWidth() / 2, toRotate[0].getHeight() / 2),
                new RotateAnimation(start, end, toRotate[2].getWidth() / 2, toRotate[2].getHeight() / 2),
                new RotateAnimation(start, end, toRotate[5].getWidth() / 2, toRotate[5].getHeight() / 2),
                new RotateAnimation(start, end, toRotate[6].getWidth() / 2, toRotate[6].getHeight() / 2),
                new RotateAnimation(start, end, toRotate[7].getWidth() / 2 - pivotCorrX, toRotate[7].getHeight() / 2 + pivotCorrY),
                new RotateAnimation(start, end, toRotate[8].getWidth() / 2 + pivotCorrX, toRotate[8].getHeight() / 2 - pivotCorrY)};

        for (RotateAnimation anim : anims) {
            anim.setDuration(400);
            anim.setInterpolator(new AccelerateInterpolator(1f));
            anim.setFillAfter(true);
        }

        return anims;
    }

    /**
     * One animation object is reused for several views, in the index order set up in onCreate.
     * Visible hint and warning labels are hidden because they were rotated for the old
     * orientation.
     */
    private void startAnimations(RotateAnimation[] anims) {
        toRotate[0].startAnimation(anims[0]);
        toRotate[1].startAnimation(anims[0]);
        toRotate[2].startAnimation(anims[1]);
        toRotate[3].startAnimation(anims[1]);
        toRotate[4].startAnimation(anims[1]);
        toRotate[5].startAnimation(anims[2]);
        toRotate[6].startAnimation(anims[3]);
        toRotate[7].startAnimation(anims[4]);
        toRotate[8].startAnimation(anims[5]);

        if (tvMove.getVisibility() == View.VISIBLE) {
            tvMove.setVisibility(View.INVISIBLE);
        }

        if (tvPressTooShort.getVisibility() == View.VISIBLE) {
            tvPressTooShort.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onOrientationChange(ScreenOrientation screenOrientation) {
        if (screenOrientation == null) {
            return;
        }

        // An orientation not listed in the switch leaves the angle at 0.
        float rotVal = 0;
        RotateAnimation[] anims;

        switch (screenOrientation) {
            case REVERSED_LANDSCAPE:
                rotVal = 180;
                break;
            case LANDSCAPE:
                rotVal = 0;
                break;
            case PORTRAIT:
                rotVal = -90;
                break;
            case REVERSED_PORTRAIT:
                rotVal = 90;
                break;
        }

        // rotate via -180 between portrait and reversed landscape to take the short way round
        if (prevDeg == -90 && rotVal == 180) {
            anims = recreateAnimations(prevDeg, -180);
            prevDeg = 180;
        } else if (prevDeg == 180 && rotVal == -90) {
            anims = recreateAnimations(-180, rotVal);
            prevDeg = rotVal;
        } else {
            anims = recreateAnimations(prevDeg, rotVal);
            prevDeg = rotVal;
        }

        startAnimations(anims);

        // The tutorial is rotated at once, with no animation.
        if (tutorial != null) {
            rotateTutorial();
        }
    }

    /**
     * The width comes from the laid-out preview frame and the height from the display. The result
     * is only useful once layout has happened, which is why it is called after window focus.
     */
    public Point getLayoutDim() {
        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);

        int layout_w = afl.getWidth();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        size.x = layout_w;

        return size;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume -- acquiring camera");
        super.onResume();
        updateControls();
        Log.d(TAG, "onResume complete: " + this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When focus is regained without a pause, videoDim keeps the value from the last
        // openCamera.
        if (hasFocus) {
            Point dim = getLayoutDim();
            // A camera still open (focus regained without a pause) keeps running its preview.
            if (mCamera == null) {
                videoDim = openCamera(dim.x, dim.y, cameraMode);      // opens the camera and returns its preview size
            }

            mRenderer.setVideoDim(videoDim);

            // trim phone's black bars by correcting aspect ratio
            AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
            // For example, a 1920 px wide frame on a display 1080 px high gives an aspect ratio of
            // about 1.78.
            layout.setAspectRatio((double) dim.x / dim.y);

            mGLView.onResume();
            // The renderer's preview size is set on the GL thread, where its other state is used.
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
                }
            });

            // orientationManager is only created once the surface texture arrives, so after 200 ms
            // it may still be null. The resulting NullPointerException is caught and logged.
            // prevDeg is reset so the first animation starts from the unrotated layout.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // apply the initial screen orientation to the controls
                    try {
                        ScreenOrientation startOri = orientationManager.getScreenOrientation();
                        prevDeg = 0;
                        onOrientationChange(startOri);
                    } catch (NullPointerException e) {
                        Log.d(TAG, "Orientation info not availiable.");
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        // The camera is released first, then the renderer is told on the GL thread before the GL
        // view pauses, and orientation updates stop last.
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
        stopOrientationManager();
        Log.d(TAG, "onPause complete");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Clearing the weak reference makes any message still queued after destroy be dropped in
        // handleMessage.
        mCameraHandler.invalidateHandler();
    }

    /**
     * Releases any open camera, then opens the first camera whose facing matches. It throws if
     * none matches. After the parameters are applied, the actual preview size is read back, stored
     * in the preview fields and returned.
     */
    private Point openCamera(int desiredWidth, int desiredHeight, int camera) {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Find the camera facing the requested direction.
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == camera) {
                mCamera = Camera.open(i);
                break;
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parms = mCamera.getParameters();

        // Asks for a preview size near 1280x720. The size actually used is read back after
        // setParameters.
        CameraUtils.choosePreviewSize(parms, 1280, 720);

        // Give the camera a hint that we're recording video.
        parms.setRecordingHint(true);

        // Continuous video focus is set only for the back camera.
        if (camera == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCamera.cancelAutoFocus();
            parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(parms);

        Camera.Size mCameraPreviewSize = parms.getPreviewSize();
        mCameraPreviewWidth = mCameraPreviewSize.width;
        mCameraPreviewHeight = mCameraPreviewSize.height;

        return new Point(mCameraPreviewWidth, mCameraPreviewHeight);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * The flag flips at once on the UI thread. The renderer gets the video rotation on the GL
     * thread: 0 for landscape or an unknown orientation, 90 for portrait, 180 for reversed
     * landscape and 270 for reversed portrait. These values differ from the label angles used for
     * the controls.
     */
    public void toggleRecording() {
        mRecordingEnabled = !mRecordingEnabled;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                int rotation = 0;
                ScreenOrientation ori = orientationManager == null ? null : orientationManager.getScreenOrientation();
                if (ori == ScreenOrientation.REVERSED_LANDSCAPE) {
                    rotation = 180;
                } else if (ori == ScreenOrientation.REVERSED_PORTRAIT) {
                    rotation = 270;
                } else if (ori == ScreenOrientation.PORTRAIT) {
                    rotation = 90;
                }

                mRenderer.setRotation(rotation);
                mRenderer.changeRecordingState(mRecordingEnabled, false);
            }
        });
        updateControls();
    }

    /**
     * Forces the state to false whatever it was, and passes true as the second argument, where
     * toggleRecording passes false.
     */
    private void cancelRecording() {
        mRecordingEnabled = false;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeRecordingState(mRecordingEnabled, true);
            }
        });
        updateControls();
    }

    private void updateControls() {
    }

    /**
     * Runs on the UI thread through CameraHandler and needs an open camera. Orientation tracking
     * starts only here, so the orientation is unknown before the first preview.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        cameraOutput = st;
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
        startOrientationManager();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        mGLView.requestRender();
    }

    /**
     * Handles messages on the thread that created it, the UI thread in onCreate. The weak
     * reference keeps queued messages from holding the activity.
     */
    static class CameraHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int MSG_READY_TO_FINNISH = 1;
        public static final int MSG_CANCEL = 2;

        private WeakReference<CameraCaptureActivity> mWeakActivity;

        public CameraHandler(CameraCaptureActivity activity) {
            mWeakActivity = new WeakReference<CameraCaptureActivity>(activity);
        }

        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);

            CameraCaptureActivity activity = mWeakActivity.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_READY_TO_FINNISH:
                    activity.finnishWithResult();
                    break;
                case MSG_CANCEL:
                    break;
                default:
                    // Any message code other than the three constants throws.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Toggles the tutorial overlay. When shown, it is inflated, rotated to the current angle and
     * centred in the root layout.
     */
    public void clickCameraHelp(View view) {
        if (tutorial == null) {
            tutorial = LayoutInflater.from(getApplicationContext()).inflate(R.layout.camera_capture_help, null);
            rotateTutorial();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutRoot.addView(tutorial, params);

            // The close button is found through the activity, which works only because the
            // tutorial was added to the view hierarchy just before.
            ImageButton closeButton = (ImageButton) findViewById(R.id.btn_cam_close_tut);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutRoot.removeView(tutorial);
                    tutorial = null;
                }
            });
        } else {
            layoutRoot.removeView(tutorial);
            tutorial = null;
        }
    }

    public void clickCameraBack(View view) {
        finnishWithoutResult();
    }

    /**
     * Reopens the camera facing the other way, passes its preview size to the renderer, then
     * reattaches the stored texture and restarts preview. cameraOutput must already have been set
     * by the first MSG_SET_SURFACE_TEXTURE.
     */
    public void clickSwitchCamera(View view) {
        Point dim = getLayoutDim();
        // cameraMode changes only after openCamera returns, so if no camera faces the other way,
        // the exception leaves the mode as it was.
        if (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) {
            videoDim = openCamera(dim.x, dim.y, Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraMode = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (cameraMode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            videoDim = openCamera(dim.x, dim.y, Camera.CameraInfo.CAMERA_FACING_BACK);
            cameraMode = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        mRenderer.setVideoDim(videoDim);
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });
        handleSetSurfaceTexture(cameraOutput);
    }

    /**
     * Called when CameraHandler receives MSG_READY_TO_FINNISH. finnishWithoutResult is called by
     * the back button.
     */
    abstract protected void finnishWithResult();

    abstract protected void finnishWithoutResult();

    @Override
    public void startOrientationManager() {
        if (orientationManager == null) {
            orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
            orientationManager.enable();
        } else {
            orientationManager.enable();
        }
    }

    @Override
    public void stopOrientationManager() {
        // Disabling keeps the manager so startOrientationManager can reuse it.
        if (orientationManager != null) {
            orientationManager.disable();
        }
    }
}
