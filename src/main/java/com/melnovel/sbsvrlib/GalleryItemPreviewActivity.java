/*
 * Shows one gallery item at a time from a list of paths passed in the launching intent. It hosts
 * either an image or a video preview fragment, plus a top panel fragment, in two containers. Touch
 * swipes, and device tilts reported by RotManager when the sensor flag is set, move the static
 * index current through the list via switchItem. switchItem calls showItem, which reuses the shown
 * fragment for an item of the same kind or replaces it with the other kind. Tilting past
 * SCROLL_ITEM_ROT_CAP on one axis starts a repeating item-stepping timer; on the other axis it
 * starts a one-shot GESTURE_WAIT_MS delay. Both timers are mirrored by two circular progress
 * indicators, and the result intent tells the caller whether anything was deleted.
 */
package com.melnovel.sbsvrlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity used to launch ImageGalleryItemPreviewFragment and VideoGalleryItemPreviewFragments
 */
public class GalleryItemPreviewActivity extends FragmentActivity implements RotManager.IRotListener, ShakeManager.IShakeListener, OnGalleryItemInteraction {
    private final static String TAG = "GalleryItemPreview";
    private final static int GESTURE_WAIT_MS = 4000;
    private final static int SCROLL_INTERVAL_MS = 1600;
    public final static int SCROLL_ITEM_ROT_CAP = 20;
    private final static int PREV = -1;
    private final static int NEXT = 1;
    /**
     * Static so the index outlives an activity rebuild; -1 means the next onCreate takes it from
     * the intent extra "current".
     */
    private static int current = -1;

    private CircTimerIndicator waitIndicator1;
    private CircTimerIndicator waitIndicator2;
    private float swipeX1, swipeY1;
    private float scrollStart;
    /**
     * True while the panels are hidden; new fragments get !guiOff, and imageClick flips it after
     * toggling both panels.
     */
    private boolean guiOff = true;
    /**
     * Set by removeItem and returned as the "result" extra, so the caller learns the list changed.
     */
    private boolean shouldClearCache = false;
    private boolean isSensorOn;
    /**
     * 0 while an image fragment is shown, 1 for video; every cast of fragment in this class relies
     * on it matching the fragment's real type.
     */
    private int frIndex;
    private ArrayList<String> pathList;
    private Fragment fragment;
    private RotManager rotManager;
    private ShakeManager shakeManager;
    private GalleryTopPanelFragment topPanel;
    /**
     * Non-null only while a tilt delay is pending, which keeps a held tilt from starting a second
     * one.
     */
    private Handler gestureTimer;
    /**
     * Non-null only while item stepping runs; the null check keeps a held tilt from starting a
     * second timer.
     */
    private Timer scrollItemsTimer;
    /**
     * Stays null for a path that is neither mp4 nor accepted by Utils.isImage.
     */
    private Const.MEDIA_TYPE playerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_item_preview);

        pathList = getIntent().getStringArrayListExtra("pathList");
        // Only a fresh start reads the intent index; after a rebuild the index reached by swipes
        // is kept.
        if (current == -1)
         current = getIntent().getIntExtra("current", -1);
        // The mp4 suffix test runs before Utils.isImage, so an mp4 path is always treated as a
        // movie.
        if (pathList.get(current).endsWith("mp4"))
            playerType = Const.MEDIA_TYPE.MOVIE;
        else if (Utils.isImage(pathList.get(current)))
            playerType = Const.MEDIA_TYPE.IMAGE;

        isSensorOn = getIntent().getBooleanExtra("sensorState", false);
        rotManager = new RotManager(this);
        rotManager.enable();
       
        FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();        
                
        // 1 = video fragment, anything else = image fragment; after a rebuild it follows the item
        // shown, which may have been swiped to from another kind of item
        frIndex = savedInstanceState == null ? getIntent().getIntExtra("FRAGMENT_INDEX", 0)
                : playerType == Const.MEDIA_TYPE.MOVIE ? 1 : 0;
        switch(frIndex){
        	case 1:
        		String tag = VideoGalleryItemPreviewFragment.class.getSimpleName();
                fragment = VideoGalleryItemPreviewFragment.newInstance(pathList.get(current), !guiOff);

                // Adds when no fragment with this tag exists yet, otherwise replaces the one the
                // fragment manager restored, so a rebuild does not stack two.
                if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
	        		 ft.add(R.id.gallery_item_content_container, fragment, tag);	        		  
	        	}else{	     	        	   
	        		 ft.replace(R.id.gallery_item_content_container, fragment, tag);
	        	}
        		break;
        	default:
        		tag = ImageGalleryItemPreviewFragment.class.getSimpleName();
                fragment = ImageGalleryItemPreviewFragment.newInstance(pathList.get(current), !guiOff);
        		
	        	if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
	        		 ft.add(R.id.gallery_item_content_container, fragment, tag);	        		  
	        	}else{	     	        	   
	        		 ft.replace(R.id.gallery_item_content_container, fragment, tag);
	        	}
        		break;
    	}
    	
        String topPanelTag = GalleryTopPanelFragment.class.getSimpleName();
        // A new panel is created on every onCreate and placed with the same add-or-replace rule.
        topPanel = new GalleryTopPanelFragment();
        if (getSupportFragmentManager().findFragmentByTag(topPanelTag) == null) {	        		 
        	ft.add(R.id.gallert_item_panel_container, topPanel, topPanelTag);	        		  
       	}else{	        	   
       		ft.replace(R.id.gallert_item_panel_container, topPanel, topPanelTag);
       	}

	    ft.commit();
       
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A failed indicator lookup is swallowed and leaves the fields as they were.
        try{
            View timersLayout = findViewById(R.id.layout_timers);
            waitIndicator1 = (CircTimerIndicator) timersLayout.findViewById(R.id.timer_prog_circle_left);
            waitIndicator2 = (CircTimerIndicator) timersLayout.findViewById(R.id.timer_prog_circle_right);
        } catch (Exception e){
        }

        if (rotManager == null)
            rotManager = new RotManager(this);

        rotManager.enable();

        // Shake listening starts only when the launching intent turned sensors on.
        if (isSensorOn) {
            if (shakeManager == null)
                shakeManager = new ShakeManager(this);

            shakeManager.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    	if (shakeManager != null)
    		shakeManager.disable();

    	if (rotManager != null)
    		rotManager.disable();

        // Pending tilt timers are dropped so they act on no paused or dead screen; after resume
        // the next tilt past the cap starts them again.
        if (scrollItemsTimer != null) {
            scrollItemsTimer.cancel();
            scrollItemsTimer = null;
            waitIndicator1.stopProgressAnim();
            waitIndicator2.stopProgressAnim();
        }
        if (gestureTimer != null) {
            gestureTimer.removeCallbacksAndMessages(null);
            gestureTimer = null;
            waitIndicator1.stopProgressAnim();
            waitIndicator2.stopProgressAnim();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Only a real finish resets current; a rebuild for rotation keeps it so the same item
        // reopens.
        if(isFinishing())
            current = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        switch (touchEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// Each new touch clears the image fragment's scroll flag, so the up event judges only
        	// this gesture.
        	if(frIndex == 0)
                ((ImageGalleryItemPreviewFragment)fragment).setWasScrolling(false);
            swipeX1 = touchEvent.getX();
            scrollStart = swipeX1;
            swipeY1 = touchEvent.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Each move passes the x distance since the previous event, not since the down; down
            // at 100 then moves to 110 and 125 pass 10 and then 15.
            if(frIndex == 0) {
                ((ImageGalleryItemPreviewFragment)fragment).handleScroll(touchEvent.getX() - scrollStart);
                scrollStart = touchEvent.getX();
            }
            break;
         case MotionEvent.ACTION_UP:
        	float swipeX2 = touchEvent.getX();
            float swipeY2 = touchEvent.getY();
            float deltaX = swipeX2 - swipeX1;
            float deltaY = swipeY2 - swipeY1;
            // Index 0 is the horizontal swipe, index 1 the vertical, each true only beyond
            // MIN_SWIPE_DIST.
            boolean swipes[] = { Math.abs(deltaX) > ImageGalleryItemPreviewFragment.MIN_SWIPE_DIST,
                    Math.abs(deltaY) > ImageGalleryItemPreviewFragment.MIN_SWIPE_DIST};
            boolean bothSwipes = swipes[0] && swipes[1];
            // When both axes qualify the larger one wins, and a tie goes to horizontal.
            boolean priorX = bothSwipes && Math.abs(deltaX) >= Math.abs(deltaY);
            // Item switching is blocked only while an image fragment is in SCROLL mode; a video
            // can always switch.
            boolean canSwitchItem = (
                    frIndex == 0 &&
                            ((ImageGalleryItemPreviewFragment)fragment).getMode()
                                    != ImageGalleryItemPreviewFragment.IMG_PREVIEW_MODE.SCROLL ||
                    frIndex == 1);
            // A rightward swipe goes to the previous item and a leftward one to the next; with
            // deltaX -300 and deltaY 200, both past the minimum, priorX is true and NEXT is shown.
            if(swipes[0] && (canSwitchItem) && (!bothSwipes || priorX)) {
                if (deltaX > ImageGalleryItemPreviewFragment.MIN_SWIPE_DIST)
                    switchItem(PREV);
                else if (deltaX < -ImageGalleryItemPreviewFragment.MIN_SWIPE_DIST)
                    switchItem(NEXT);
            }else if(swipes[1] && (!bothSwipes || !priorX)) {
                if(frIndex == 0)
                    ((ImageGalleryItemPreviewFragment)fragment).switchMode(deltaY);             
            }else if (!(frIndex == 0 &&
                    ((ImageGalleryItemPreviewFragment)fragment).wasScrolling()))
                imageClick();
            break;
        }
        return super.onTouchEvent(touchEvent);
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	try{
	    	// On gaining focus in portrait with an image shown, the left image is cropped; a null
	    	// fragment or manager is caught and logged.
	    	if(frIndex == 0 && hasFocus){
	                if(!rotManager.isLandscape())
	                	((ImageGalleryItemPreviewFragment)fragment).cropLeftImage();
	    	}
    	} catch (NullPointerException e){
    		e.printStackTrace();
    	}
	}
    
    
    private void showItem(String path) {
        // The same kind reuses the fragment in place; any other next type, null included, swaps in
        // the other kind and updates playerType, fragment and frIndex together so later casts
        // match.
        Const.MEDIA_TYPE nextType = null;
        if (path.endsWith("mp4"))
            nextType = Const.MEDIA_TYPE.MOVIE;
        else if (Utils.isImage(path))
            nextType = Const.MEDIA_TYPE.IMAGE;

        if (playerType == Const.MEDIA_TYPE.IMAGE) {
            if(nextType == Const.MEDIA_TYPE.IMAGE) {
                ((ImageGalleryItemPreviewFragment) fragment).showNewImage(path);
            }else{
                String tag = VideoGalleryItemPreviewFragment.class.getSimpleName();
                Fragment frag = VideoGalleryItemPreviewFragment.newInstance(path, !guiOff);
                getSupportFragmentManager().beginTransaction().replace(R.id.gallery_item_content_container, frag, tag).commit();
                playerType = Const.MEDIA_TYPE.MOVIE;
                fragment = frag;
                frIndex = 1;
            }
        }else {
            if (nextType == Const.MEDIA_TYPE.MOVIE) {
                ((VideoGalleryItemPreviewFragment) fragment).showNewVideo(path);
            } else {
                ((VideoGalleryItemPreviewFragment) fragment).releasePlayer();
                String tag = ImageGalleryItemPreviewFragment.class.getSimpleName();
                Fragment frag = ImageGalleryItemPreviewFragment.newInstance(path, !guiOff);
                getSupportFragmentManager().beginTransaction().replace(R.id.gallery_item_content_container, frag, tag).commit();
                playerType = Const.MEDIA_TYPE.IMAGE;
                fragment = frag;
                frIndex = 0;
            }
        }
    }

    private boolean switchItem(int dir) {
        boolean success = true;
        // Out-of-range steps change nothing and return false: with 5 paths and current 4, NEXT
        // gives 5 > 4. A dir of 0 re-shows the current item.
        if (current + dir < 0 ||
                current + dir > pathList.size() - 1)
            success = false;
        else {
            // The delete button is enabled only for paths not starting with "assets".
            topPanel.setEditing(!pathList.get(current + dir).startsWith("assets"));
            showItem(pathList.get(current + dir));
            current += dir;
        }

        return success;
    }

    @Override
    public void topPanelInitDone() {
        // Called from the panel's onResume, once its view exists, so setEditing takes effect there
        // even if earlier calls found no view.
        topPanel.setEditing(!pathList.get(current).startsWith("assets"));
    }
    
	@Override
	public void rotZ(float val) {}
	
	@Override
	public void rotX(float val) {
        // The raw value is negated for ROTATION_270, used as is for ROTATION_90, and 0 for any
        // other orientation.
        if (isSensorOn) {
            float rotValue = 0f;
            if(rotManager.getOrientation() == Surface.ROTATION_270)
                rotValue = -val;
            else if(rotManager.getOrientation() == Surface.ROTATION_90)
                rotValue = val;

            // The image fragment gets every tilt value; in SCROLL mode the tilt only goes there
            // and never steps items.
            if(frIndex == 0) {
                ((ImageGalleryItemPreviewFragment) fragment).rotX(rotValue);
                if (((ImageGalleryItemPreviewFragment) fragment).getMode() == ImageGalleryItemPreviewFragment.IMG_PREVIEW_MODE.SCROLL)
                    return;
            }

            // Only images step by tilt. The direction is fixed when the timer starts, so swinging
            // past the opposite cap without coming back in range keeps stepping the old way.
            if (!Utils.isInRange(rotValue, SCROLL_ITEM_ROT_CAP)) {
                if (frIndex == 0 &&
                        ((ImageGalleryItemPreviewFragment) fragment).getMode() !=
                                ImageGalleryItemPreviewFragment.IMG_PREVIEW_MODE.SCROLL &&
                        scrollItemsTimer == null) {
                    int direction = 0;
                    if (rotValue < -SCROLL_ITEM_ROT_CAP)
                        direction = PREV;
                    else if (rotValue > SCROLL_ITEM_ROT_CAP)
                        direction = NEXT;
                    final int dirPassed = direction;

                    waitIndicator1.startProgressAnim(SCROLL_INTERVAL_MS);
                    waitIndicator2.startProgressAnim(SCROLL_INTERVAL_MS);
                    // The first step comes after SCROLL_INTERVAL_MS and then every
                    // SCROLL_INTERVAL_MS; a tilt held 4000 ms steps at 1600 and 3200, two items.
                    // Steps run on the UI thread because Timer runs on its own thread.
                    scrollItemsTimer = new Timer();
                    scrollItemsTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    waitIndicator1.startProgressAnim(SCROLL_INTERVAL_MS);
                                    waitIndicator2.startProgressAnim(SCROLL_INTERVAL_MS);
                                    switchItem(dirPassed);
                                }
                            });
                        }
                    }, SCROLL_INTERVAL_MS, SCROLL_INTERVAL_MS);
                }
                
            } else if (scrollItemsTimer != null) {
                // Returning within the cap stops the stepping.
                scrollItemsTimer.cancel();
                scrollItemsTimer = null;
                waitIndicator1.stopProgressAnim();
                waitIndicator2.stopProgressAnim();
            }
        }
	}

	@Override
	public void rotY(float val) {
        if (isSensorOn) {
            float rotValue = 0f;
            if(rotManager.getOrientation() == Surface.ROTATION_270)
                rotValue = -val;
            else if(rotManager.getOrientation() == Surface.ROTATION_90)
                rotValue = val;

            // Tilting to -SCROLL_ITEM_ROT_CAP or beyond stops item stepping and starts a
            // GESTURE_WAIT_MS countdown that closes the preview.
            if (rotValue <= -SCROLL_ITEM_ROT_CAP) {
                if (scrollItemsTimer != null) {
                    scrollItemsTimer.cancel();
                    scrollItemsTimer = null;
                    waitIndicator1.stopProgressAnim();
                    waitIndicator2.stopProgressAnim();
                }

                // The null check keeps a held tilt from restarting the countdown.
                if (gestureTimer == null) {
                    waitIndicator1.startProgressAnim(GESTURE_WAIT_MS);
                    waitIndicator2.startProgressAnim(GESTURE_WAIT_MS);

                    gestureTimer = new Handler();
                    gestureTimer.postDelayed(new TimerTask() {
                        public void run() {
                            closeItemPreview();
                        }
                    }, GESTURE_WAIT_MS);

                }

            } else if (Utils.isInRange(rotValue, SCROLL_ITEM_ROT_CAP)) {
                // Coming back within range cancels a pending countdown of either direction.
                if (gestureTimer != null) {
                    gestureTimer.removeCallbacksAndMessages(null);
                    gestureTimer = null;
                    waitIndicator1.stopProgressAnim();
                    waitIndicator2.stopProgressAnim();
                }
            } else if (rotValue >= SCROLL_ITEM_ROT_CAP) {
                if (scrollItemsTimer != null) {
                    scrollItemsTimer.cancel();
                    scrollItemsTimer = null;
                    waitIndicator1.stopProgressAnim();
                    waitIndicator2.stopProgressAnim();
                }

                if (gestureTimer == null) {
                    waitIndicator1.startProgressAnim(GESTURE_WAIT_MS);
                    waitIndicator2.startProgressAnim(GESTURE_WAIT_MS);

                    gestureTimer = new Handler();
                    gestureTimer.postDelayed(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    waitIndicator1.stopProgressAnim();
                                    waitIndicator2.stopProgressAnim();
                                }
                            });
                            ((GalleryItemFragmentInterface) fragment).lookDownGesture();
                            gestureTimer.removeCallbacksAndMessages(null);
                            gestureTimer = null;
                        }

                    }, GESTURE_WAIT_MS);
                }

            }
        }
	}
	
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

    public void clickSendViaEmail(View v) {
		// Emails the item at the current index through Utils.
		Utils.sendImageEmail(this, pathList.get(current));
	}
    
    private Bitmap getBitmapFromPath(String path){
    	if(!path.startsWith("file://"))
    		throw new IllegalArgumentException("Parameter passed does not have \"file\" prefix! ");
    	
    	return BitmapFactory.decodeFile(path.substring(Const.Files.FILE_TAG_LENGTH));
    }

	public void clickExport2D(View v){
		Bitmap bitmap = getBitmapFromPath(pathList.get(current));

		//half the width
		Bitmap left_half = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()/2, bitmap.getHeight());
		
		String filename = Utils.setupScreenShotStorage(this, "", false);
			
	    if(Utils.saveBitmap(left_half, filename))
	    	Utils.makeToast(this, "Export 2D picture successful!");
	    else
	    	Utils.makeToast(this, "Export 2D picture failed!");
	    
        bitmap.recycle();
        left_half.recycle();
	}
	
	
	public void clickExport3D(View v){
		Bitmap bitmap = getBitmapFromPath(pathList.get(current));
		Bitmap resized;
		Matrix matrix = new Matrix();
		// Doubling only the height with filtering, 1920x540 becomes 1920x1080.
		matrix.postScale(1,2);
		resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		String filename = Utils.setupScreenShotStorage(this, "", false);
			
	    if(Utils.saveBitmap(resized, filename))
	    	Utils.makeToast(this, "Export 3DTV picture successful!");
	    else
	    	Utils.makeToast(this, "Export 3DTV picture failed!");
	    
        resized.recycle();
	}

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Back and the panel's back button both return the same result extra.
        returnIntent.putExtra("result", shouldClearCache);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
	public void closeItemPreview() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", shouldClearCache);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
	
	@Override
	public void removeItem() {
        // The item leaves the list even when the file delete fails. current is stepped back, then
        // switchItem(NEXT) shows whatever now sits at the old index. With [a,b,c], current 1,
        // deleting b leaves [a,c] and shows c at index 1; deleting the last item shows the one
        // before it, and deleting the only item closes the preview.
        File file = new File(pathList.get(current)
                .substring(Const.Files.FILE_TAG_LENGTH));
        // The path is dropped from the list before the file delete is tried.
        pathList.remove(current);
        boolean result = file.delete();
        if(!result)
            Utils.makeToast(getApplicationContext(), "File deletion failed");

        current--;
        if (!switchItem(NEXT))
            switchItem(0);
        shouldClearCache = true;
        if (pathList.isEmpty())
            closeItemPreview();
	}


    @Override
    public  int passOrientation(){
        return rotManager.getOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The landscape flag is refreshed first so the image fragment gets the new orientation.
        rotManager.setIsLandscape();
        if(frIndex == 0)
            ((ImageGalleryItemPreviewFragment)fragment).setOrientation(rotManager.getOrientation());
    }

	private void imageClick() {
        ((GalleryItemFragmentInterface) fragment).togglePanel(guiOff);
        topPanel.togglePanel(guiOff);
        guiOff = !guiOff;
    }
}
