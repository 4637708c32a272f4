package com.melnovel.threedpixvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.melnovel.sbsvrlib.UILGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void eachButtonStartsItsScreen() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);

        activity.findViewById(R.id.btn_start_create).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCapture3DPixActivity.class.getName(), create.getComponent().getClassName());

        activity.findViewById(R.id.btn_start_howto).performClick();
        Intent howTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howTo.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/#!how-to/c1i6j"), howTo.getData());

        activity.findViewById(R.id.btn_start_buyvr).performClick();
        assertEquals(Uri.parse("http://www.vendor.example/"), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.btn_start_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(UILGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(false, gallery.getBooleanExtra("show_videos", true));
    }
}
