/*
 * Shows a grid of pictures, and optionally videos, read from external storage plus six bundled
 * asset images, and opens a tapped or tilt-selected item in GalleryItemPreviewActivity. Each
 * onResume sets a new ImageAdapter, whose field initializer rescans the folders and fills
 * pathList, the list that openItemPreview indexes into. In landscape each grid row holds three
 * items followed by copies of those three, so grid cell indices are mapped back to pathList
 * indices before opening. While gestures are on, rotY scrolls the grid by tilt and, while the tilt
 * stays small, runs a countdown that opens the item nearest the vertical centre.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UILGalleryActivity extends Activity implements ShakeManager.IShakeListener, RotManager.IRotListener {
    private static final String TAG = "UILGalleryActivity";
    public static final int PREVIEW_RESULT = 1;

    /**
     * Tilt values between SCROLL_CAP_MIN and SCROLL_CAP_MAX, of either sign, scroll the grid, and
     * getAccelFactor maps that span linearly onto a speed multiplier from 1 at 20 up to 1 + 12 =
     * 13 at 180.
     */
    private static final float SCROLL_MAX_MULTIPLIER = 12.0f;
    private static final float SCROLL_CAP_MAX = 180;
    private static final float SCROLL_CAP_MIN = 20;
    private static final float SCROLL_CAP_ACCEL = 20;
    /**
     * Bundle key under which isSensorOn survives activity recreation.
     */
    private static final String SENSOR_STATE = "SensorState";
    /**
     * Length of the tilt countdown before the centred item opens; the same value is passed to both
     * wait indicators so their animation spans the wait.
     */
    private static final int OPEN_ITEM_WAIT_MS = 4000;
    private boolean isSensorOn = false;

    protected CustomGridView gridView;

    private ArrayList<String> pathList;
    private ShakeManager shakeManager;
    private RotManager rotManager;
    private View helpLayout;
    private ViewManager layoutRoot;
    /**
     * Non-null while a countdown is pending or after it has fired; rotY starts a new countdown
     * only when this is null, and cancelOpenItemTimer resets it.
     */
    private Handler openItemHandler;
    private CircTimerIndicator waitIndicator1;
    private CircTimerIndicator waitIndicator2;
    private boolean showVideos;

    /**
     * Configures the shared ImageLoader singleton; it must run before any displayImage call, which
     * is why onCreate calls it before setting up any grid.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 keeps image decoding threads below the UI thread's priority.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps at most one decoded size per image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO serves the most recently requested cells first, so while scrolling the visible
        // cells load before those already scrolled past.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImageLoader(getApplicationContext());

        setContentView(R.layout.image_grid);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        layoutRoot = (RelativeLayout) findViewById(R.id.gallery_root);
        rotManager = new RotManager(this);
        shakeManager = new ShakeManager(this);
        showVideos = getIntent().getBooleanExtra("show_videos", false);

        // Any failure here, such as a missing timer layout, leaves both indicators null.
        try {
            View timersLayout = findViewById(R.id.layout_timers);
            waitIndicator1 = (CircTimerIndicator) timersLayout.findViewById(R.id.timer_prog_circle_left);
            waitIndicator2 = (CircTimerIndicator) timersLayout.findViewById(R.id.timer_prog_circle_right);
        } catch (Exception ignored) {}

        // isSensorOn always starts false, so a single toggleGestures call restores a saved on
        // state, enabling both sensor managers and updating the button label.
        if (savedInstanceState != null) {
            boolean receivedState = savedInstanceState.getBoolean(SENSOR_STATE);
            if (receivedState) {
                toggleGestures(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor callbacks and any pending countdown so nothing opens a preview while this
        // activity is not in front.
        if (shakeManager != null) {
            shakeManager.disable();
        }
        if (rotManager != null) {
            rotManager.disable();
        }
        if (openItemHandler != null) {
            cancelOpenItemTimer();
        }
    }

    private void cancelOpenItemTimer() {
        // Passing null removes every pending callback, including the open runnable; nulling the
        // handler lets the next small tilt in rotY start a fresh countdown.
        openItemHandler.removeCallbacksAndMessages(null);
        openItemHandler = null;
        waitIndicator1.stopProgressAnim();
        waitIndicator2.stopProgressAnim();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables sensors that onPause disabled, but only when the user had gestures switched
        // on.
        if (isSensorOn) {
            shakeManager.enable();
            rotManager.enable();
        }

        // Refreshes the orientation flag before the adapter is built, because getImageFiles
        // chooses the cell layout from it.
        rotManager.setIsLandscape();
        gridView = (CustomGridView) findViewById(R.id.grid);

        gridView.setSmoothScrollbarEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        // A new adapter on every resume rescans both folders, so files added or removed while
        // another activity was in front are reflected.
        gridView.setAdapter(new ImageAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItemPreview(position);
            }
        });
    }

    /**
     * Estimates the grid cell nearest the vertical centre, assuming six columns per row; returns 0
     * if a null view or adapter throws.
     */
    private int getCurrentInMiddle() {
        int itemInCenter = 0;
        try {
            int scrollRange = gridView.computeVerticalScrollRange();
            int scrollOffset = gridView.computeVerticalScrollOffset();
            int numRows = (int) Math.ceil(gridView.getAdapter().getCount() / 6.0);
            double scrollSpaceItemH = scrollRange / (double)numRows;

            View v = gridView.getChildAt(0);
            ImageView image = (ImageView) v.findViewById(R.id.image);
            int itemHeightPx = image.getHeight();

            Point dispSize = new Point();
            getWindow().getWindowManager().getDefaultDisplay().getSize(dispSize);
            double visibleRowCount = dispSize.y / (double)itemHeightPx;

            // The scroll offset plus half a screen's worth of rows, in scroll units, is turned
            // into a 0-based row, and the result is that row's second cell. Example: range 1200
            // over 10 rows gives 120 per row; screen 1000 px over 200 px images gives 5 rows;
            // offset 0 gives target 300, ceil(300/120) - 1 = row 2, and 2*6 + 2 - 1 = cell 13.
            double targetScrollSpaceH = scrollOffset + (visibleRowCount * scrollSpaceItemH) / 2;
            double rowInCenter = Math.ceil(targetScrollSpaceH / scrollSpaceItemH) - 1; //0-based
            itemInCenter = (int) ((rowInCenter * 6) + 2) - 1; //indx is off by one
            Log.d(TAG, "itemInCenter: " + itemInCenter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return itemInCenter;
    }

    /**
     * Shake callbacks are left empty; only rotY drives this screen.
     */
    @Override
    public void shakeX() {
    }

    @Override
    public void shakeNegX() {
    }

    @Override
    public void shakeY() {
    }

    @Override
    public void shakeNegY() {
    }

    @Override
    public void rotX(float val) {
    }

    @Override
    public void rotY(float val) {
        // Acts only while gestures are on and the device is landscape; ROTATION_270 negates val
        // and ROTATION_90 keeps it, so the direction sign comes from rotValue.
        if (isSensorOn && rotManager.isLandscape()) {
            float rotValue = 0;
            int dir = 1;
            if (rotManager.getOrientation() == Surface.ROTATION_270) {
                rotValue = -val;
            } else if (rotManager.getOrientation() == Surface.ROTATION_90) {
                rotValue = val;
            }

            if (gridView != null) {
                // The range checks use the raw val. Example: val 100 gives accelFactor (100 - 20)
                // / 160 * 12 + 1 = 7, so the grid scrolls 7 * 35 = 245 px over 300 ms.
                if (isInScrollRange(val)) {

                    if (rotValue <= 0) //If not positive
                        dir = -1;

                    float accelFactor = 1;
                    if (isInAccelRange(val))
                        accelFactor = getAccelFactor(val);
                    float scrollSpeed = 35; //pixels/cycle
                    gridView.smoothScrollBy((int) (accelFactor * dir * scrollSpeed),
                            300);
                }
            }

            // A tilt outside what Utils.isInRange accepts for SCROLL_CAP_ACCEL cancels a pending
            // countdown; a tilt inside it starts one if none exists, so staying within that band
            // for OPEN_ITEM_WAIT_MS opens the centred item.
            if (!Utils.isInRange(rotValue, SCROLL_CAP_ACCEL)) {
                if (openItemHandler != null) {
                    cancelOpenItemTimer();
                }
            } else {
                if (openItemHandler == null) {
                    openItemHandler = new Handler();
                    waitIndicator1.startProgressAnim(OPEN_ITEM_WAIT_MS);
                    waitIndicator2.startProgressAnim(OPEN_ITEM_WAIT_MS);
                    // After this fires, openItemHandler stays set, so no new countdown starts
                    // until cancelOpenItemTimer runs, as onPause does once the preview covers this
                    // activity.
                    openItemHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openItemPreview(getCurrentInMiddle());
                            waitIndicator1.stopProgressAnim();
                            waitIndicator2.stopProgressAnim();
                        }
                    }, OPEN_ITEM_WAIT_MS);
                }
            }
        }
    }

    @Override
    public void rotZ(float val) {
    }

    /**
     * Takes a grid cell index, either from a tap or from getCurrentInMiddle.
     */
    private void openItemPreview(int i) {
        if (rotManager.isLandscape()) {
            // Landscape rows hold 3 items followed by their 3 duplicates; map back to the path index
            int row = (int) Math.floor(i / 6.0);
            // Both the left triple and its right-hand copy reduce through i % 3 to the same path.
            // Example: cells 7 and 10 both lie in row 1 and give 1*3 + 1 = path 4.
            i = (row * 3) + (i % 3);
        }

        // Landscape padding cells map past the end of pathList and are ignored; with 8 paths, cell
        // 14 gives 2*3 + 2 = 8, which fails the size check.
        if (i < pathList.size() && pathList.get(i) != null) {
            Intent intent = new Intent(this, GalleryItemPreviewActivity.class);

            intent.putExtra("pathList", pathList);
            intent.putExtra("current", i);
            intent.putExtra("sensorState", isSensorOn);

            // FRAGMENT_INDEX is 1 for paths ending in mp4, 0 for paths Utils.isImage accepts, and
            // left out otherwise.
            if (pathList.get(i).endsWith("mp4")) {
                intent.putExtra("FRAGMENT_INDEX", 1);
            } else if (Utils.isImage(pathList.get(i))) {
                intent.putExtra("FRAGMENT_INDEX", 0);
            }

            Log.d(TAG, "Item index: " + i);
            // The outcome returns through onActivityResult under PREVIEW_RESULT.
            startActivityForResult(intent, PREVIEW_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        if (requestCode == PREVIEW_RESULT) {
            // When the preview returns true under "result", both image caches are cleared so old
            // cached bitmaps are not shown; the following onResume rebuilds the grid from a fresh
            // folder scan.
            if (resultCode == RESULT_OK) {
                boolean del = data.getBooleanExtra("result", false);
                if (del) {
                    // Clear the disk cache and then free up space
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                }
            }
        }
    }

    /**
     * Button callback that ignores its view, which is why onCreate can pass null; it flips
     * isSensorOn, relabels the button, switches both sensor managers, and shows or hides the
     * indicators' background, also cancelling any countdown when turning off.
     */
    public void toggleGestures(View view) {
        if (isSensorOn) //Was on before toggle
        {
            isSensorOn = !isSensorOn;
            Button toggleButton = (Button) findViewById(R.id.btn_toggle_gestures);
            toggleButton.setText(isSensorOn ? "Enabled" : "Disabled");
            rotManager.disable();
            shakeManager.disable();

            if (waitIndicator1 != null && waitIndicator2 != null) {
                waitIndicator1.hideBackground();
                waitIndicator2.hideBackground();

                if (openItemHandler != null) {
                    cancelOpenItemTimer();
                }
            }
        } else {
            isSensorOn = !isSensorOn;
            Button toggleButton = (Button) findViewById(R.id.btn_toggle_gestures);
            toggleButton.setText(isSensorOn ? "Enabled" : "Disabled");
            rotManager.enable();
            shakeManager.enable();

            if (waitIndicator1 != null && waitIndicator2 != null) {
                waitIndicator1.showBackground();
                waitIndicator2.showBackground();
            }
        }
    }

    /**
     * Caches the image view per recycled cell so getView skips a lookup when a cell is reused.
     */
    static class ViewHolder {
        ImageView imageView;
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Toggles the help overlay: the first call inflates it and centres it in the root layout, and
     * a second call or its close button removes it and clears helpLayout so it can be shown again.
     */
    public void clickGalleryHelp(View view) {
        if (helpLayout == null) {
            //Show help layout
            helpLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.gallery_help, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            layoutRoot.addView(helpLayout, params);

            // Found through the activity because the overlay is already attached to the root
            // layout at this point.
            ImageButton closeButton = (ImageButton) findViewById(R.id.btn_gallery_close_help);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutRoot.removeView(helpLayout);
                    helpLayout = null;
                }
            });

        } else {
            //Hide if already shown
            layoutRoot.removeView(helpLayout);
            helpLayout = null;
        }
    }


    /**
     * True for values between 20 and 180 of either sign, as Utils.isInRange judges the bounds.
     */
    private boolean isInScrollRange(float rotVal) {
        return Utils.isInRange(rotVal, -SCROLL_CAP_MAX, -SCROLL_CAP_MIN) || Utils.isInRange(rotVal, SCROLL_CAP_MIN, SCROLL_CAP_MAX);
    }

    /**
     * Bounds use SCROLL_CAP_ACCEL; with that equal to SCROLL_CAP_MIN, this accepts the same values
     * as isInScrollRange.
     */
    private boolean isInAccelRange(float rotVal) {
        return Utils.isInRange(rotVal, -SCROLL_CAP_MAX, -SCROLL_CAP_ACCEL) || Utils.isInRange(rotVal, SCROLL_CAP_ACCEL, SCROLL_CAP_MAX);
    }
    /*
        0 - 20 (N/A)
        20 - 180
     */

    private float getAccelFactor(float degree) {
        //linear/incremental
        return ((Math.abs(degree) - SCROLL_CAP_MIN) / (SCROLL_CAP_MAX-SCROLL_CAP_MIN)) * SCROLL_MAX_MULTIPLIER + 1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Lets onCreate restore the gesture state when the activity is recreated.
        savedInstanceState.putBoolean(SENSOR_STATE, isSensorOn);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only refreshes the landscape flag; the cell layout built by getImageFiles stays as it is
        // until onResume sets a new adapter.
        rotManager.setIsLandscape();
    }

    /**
     * Supplies grid cells from the array getImageFiles builds when the adapter is created, which
     * also refills the activity's pathList as a side effect.
     */
    private class ImageAdapter extends BaseAdapter {

        /**
         * Field initializers run before the constructor body, so the folder scan happens first and
         * the array is fixed for this adapter's lifetime.
         */
        private final String[] IMAGE_PATHS = getImageFiles();
        private LayoutInflater inflater;
        private DisplayImageOptions options;

        ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            // RGB_565 stores two bytes per pixel, half of ARGB_8888, at the cost of alpha; EXIF
            // orientation is applied and results are cached in memory and on disk.
            options = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .preProcessor(new CropProcessor())
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return IMAGE_PATHS.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Recycled cells reuse the holder stored in their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ImageLoader.getInstance().displayImage(IMAGE_PATHS[position], holder.imageView, options);

            // Show the Video Overlay if the item is a video
            ImageView overlay = (ImageView) view.findViewById(R.id.video_overlay);
            // Landscape padding cells carry null paths, so the null check keeps them from reaching
            // endsWith and hides their overlay.
            if (IMAGE_PATHS[position] != null && IMAGE_PATHS[position].endsWith("mp4")) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Builds pathList from Pictures/3D Pictures, plus Movies/3D Videos when showVideos is set,
         * ordered by ComparableFile's comparison then reversed, followed by six asset images;
         * returns one path per grid cell.
         */
        public String[] getImageFiles() {
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "Pictures" + File.separator + "3D Pictures";
            File[] dir = new File(path).listFiles();

            if(showVideos) {
                String pathV = Environment.getExternalStorageDirectory().toString() + File.separator + "Movies" + File.separator + "3D Videos";
                File f = new File(pathV);

                if (f.isDirectory()) {
                    File[] dirVideos = f.listFiles();
                    dir = Utils.concatenate(dir, dirVideos);
                }
            }

            // listFiles returns null for a missing or unreadable folder, in which case pathList
            // holds only the six assets.
            if (dir != null) {
                ArrayList<ComparableFile> tmp = new ArrayList<>(dir.length);
                for (File file : dir) {
                    tmp.add(new ComparableFile(file.getAbsolutePath()));
                }
                Collections.sort(tmp);
                Collections.reverse(tmp);
                // The extra 6 leaves room for the assets appended below.
                pathList = new ArrayList<>(tmp.size() + 6);
                for (ComparableFile f : tmp) {
                    pathList.add("file://" + f.getAbsPath());
                }
            } else {
                pathList = new ArrayList<>(6);
            }

            // Always append the default content
            pathList.add("assets://DefaultGalleryContent/img1.jpg");
            pathList.add("assets://DefaultGalleryContent/img2.jpg");
            pathList.add("assets://DefaultGalleryContent/img3.jpg");
            pathList.add("assets://DefaultGalleryContent/img4.jpg");
            pathList.add("assets://DefaultGalleryContent/img5.jpg");
            pathList.add("assets://DefaultGalleryContent/img6.jpg");

            String[] cellPaths;
            // Each group of three paths fills the left half of a six-cell row and is copied into
            // the right half; the array holds ceil(n/3) rows of 6. Example: n = 8 gives 18 cells,
            // path 4 goes to cells 7 and 10, and cells 14 and 17 stay null.
            if (UILGalleryActivity.this.rotManager.isLandscape()) {
                cellPaths = new String[((int) (Math.ceil(pathList.size() / 3.0) * 2)) * 3];
                for (int i = 0; i < pathList.size(); i++) {
                    int leftIndex = i + (i / 3) * 3;
                    cellPaths[leftIndex] = pathList.get(i);
                    int rightIndex = i + (i / 3 + 1) * 3;
                    cellPaths[rightIndex] = cellPaths[leftIndex];
                }
            } else {
                // Portrait uses one cell per path in pathList order.
                cellPaths = pathList.toArray(new String[pathList.size()]);
            }
            return cellPaths;
        }
    }
}
