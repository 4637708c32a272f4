/*
 * Launcher screen with four buttons: create a capture, open the how-to page, open the glasses
 * page, and open the image gallery. While the activity is resumed, an OrientationManager reports
 * device orientation. Each change builds four RotateAnimations from the last angle (prevDeg) to a
 * new one and turns the layouts around their buttons. fromReversed records whether the last
 * landscape was reversed, which flips the sign of the portrait angles.
 */
package com.melnovel.threedpixvr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.melnovel.sbsvrlib.OrientationManager;
import com.melnovel.sbsvrlib.UILGalleryActivity;

public class StartActivity extends Activity implements OrientationManager.OrientationListener {
    private static final String TAG = "StartActivity";
    private static final String VVSite = "http://www.vendor.example/";
    private static final String VVHowToSite = "http://www.vendor.example/#!how-to/c1i6j";

    private OrientationManager orientationManager;

    /**
     * Index-aligned arrays: toRotate[i] turns around the center of buttons[i] using anims[i].
     */
    private View[] toRotate = new View[4];
    private ImageButton[] buttons = new ImageButton[4];
    private RotateAnimation[] anims = new RotateAnimation[4];
    /**
     * Start angle for the next animation and the reversed-landscape flag; both are updated by
     * onResume's delayed task and by each orientation change.
     */
    private float prevDeg;
    private boolean fromReversed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        getWindow().setBackgroundDrawableResource(R.drawable.bkg);

        toRotate[0] = findViewById(R.id.layout_start_create_unlocked);
        toRotate[1] = findViewById(R.id.layout_start_howto);
        toRotate[2] = findViewById(R.id.layout_start_buy_vr);
        toRotate[3] = findViewById(R.id.layout_start_gallery);
        buttons[0] = (ImageButton) findViewById(R.id.btn_start_create);
        buttons[1] = (ImageButton) findViewById(R.id.btn_start_howto);
        buttons[2] = (ImageButton) findViewById(R.id.btn_start_buyvr);
        buttons[3] = (ImageButton) findViewById(R.id.btn_start_gallery);

        // software layer with drawing cache for the rotated views
        for (View v : toRotate) {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            v.setDrawingCacheEnabled(true);
        }

        hideStatusbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Stops sensor updates while the screen is not in the foreground; onResume enables them
        // again.
        stopOrientationManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Repeated on each resume so the status bar is hidden again after returning to this
        // screen.
        hideStatusbar();

        // start orientation manager
        startOrientationManager();

        //delay to execute so ScreenOrientation get's ready
        final Handler handler = new Handler();
        // Example: display rotation 270 sets prevDeg to 180 and fromReversed true; if the sensor
        // then reports REVERSED_LANDSCAPE, the layouts animate from 180 to 0. A null orientation
        // from the manager is ignored by onOrientationChange.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting angle comes from the display's rotation. If it matches neither
                // constant, prevDeg and fromReversed keep their previous values.
                int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
                OrientationManager.ScreenOrientation startOri = orientationManager.getScreenOrientation();
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        fromReversed = false;
                        prevDeg = 0.0f;
                        break;
                    case Surface.ROTATION_270:
                        prevDeg = 180.0f;
                        fromReversed = true;
                        break;
                }
                onOrientationChange(startOri);
            }
        }, 100);
    }

    private void hideStatusbar() {
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void clickCreate(View view) {
        Intent intent = new Intent(this, CameraCapture3DPixActivity.class);
        startActivity(intent);
    }

    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void openHowTo(View view) {
        openUrl(VVHowToSite);
    }

    public void openBuyGlasses(View view) {
        openUrl(VVSite);
    }

    public void openGallery(View view) {
        Intent galleryIntent = new Intent(this, UILGalleryActivity.class);
        galleryIntent.putExtra("show_videos", false);
        startActivity(galleryIntent);
    }

    /**
     * Pivot is the button's position plus half its size; a button at x 40 with width 100 pivots at
     * x 90. setFillAfter keeps each layout at its end angle after the 500 ms run, which the next
     * animation takes as its start through prevDeg.
     */
    public void recreateAnimations(float start, float end) {
        for (int i = 0; i < toRotate.length; i++) {
            // rotate around the center of the matching button
            int x = (int) buttons[i].getX() + buttons[i].getWidth() / 2;
            int y = (int) buttons[i].getY() + buttons[i].getHeight() / 2;
            anims[i] = new RotateAnimation(start, end, x, y);
            anims[i].setDuration(500);
            anims[i].setInterpolator(new AccelerateInterpolator(1.0f));
            anims[i].setFillAfter(true);
        }
    }

    /**
     * anims must have been filled by recreateAnimations first; until then its entries are null.
     */
    public void startAnimations() {
        for (int i = 0; i < toRotate.length; i++) {
            toRotate[i].startAnimation(anims[i]);
        }
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        if (screenOrientation != null) {
            // Any orientation not listed below rotates back to 0.
            float rotVal = 0.0f; // just to be sure we have a value
            switch (screenOrientation) {
                case PORTRAIT:
                    // Example: coming from LANDSCAPE (prevDeg 0, fromReversed false), PORTRAIT
                    // animates 0 to -90. After REVERSED_LANDSCAPE the same PORTRAIT turns the
                    // other way, to 90.
                    if (fromReversed) {
                        rotVal = 90.0f;
                    } else {
                        rotVal = -90.0f;
                    }

                    break;
                case REVERSED_PORTRAIT:
                    if (fromReversed) {
                        rotVal = -90.0f;
                    } else {
                        rotVal = 90.0f;
                    }

                    break;
                case LANDSCAPE:
                    rotVal = 0.0f;
                    fromReversed = false;
                    break;
                case REVERSED_LANDSCAPE:
                    rotVal = 0.0f;
                    fromReversed = true;
                    break;
            }
            recreateAnimations(prevDeg, rotVal);
            startAnimations();
            // Saved after the animation starts so the next change continues from this angle.
            prevDeg = rotVal;
        } // end of != null
    }

    @Override
    public void startOrientationManager() {
        // Created once, with this activity as its listener; later resumes only enable it again.
        if (orientationManager == null) {
            // create orientation manager
            orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
            orientationManager.enable();
        } else {
            orientationManager.enable();
        }
    }

    @Override
    public void stopOrientationManager() {
        if (orientationManager != null) {
            orientationManager.disable();
        }
    }
}
