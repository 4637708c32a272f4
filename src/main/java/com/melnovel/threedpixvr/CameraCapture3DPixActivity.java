/*
 * Camera screen that always reopens SBS3DPixActivity and closes itself when capture ends. A
 * finished capture passes its movement and output path. A cancelled one passes -1 and an empty
 * path, and the editor then skips loading a file.
 */
package com.melnovel.threedpixvr;

import android.content.Intent;

import com.melnovel.sbsvrlib.CameraCaptureActivity;
import com.melnovel.sbsvrlib.Const;

public class CameraCapture3DPixActivity extends CameraCaptureActivity {
    @Override
    public void finnishWithResult() {
        Intent editorIntent = new Intent(CameraCapture3DPixActivity.this, SBS3DPixActivity.class);
        editorIntent.putExtra(Const.SBS.FOOTAGE_MOVEMENT, footageMovement);
        editorIntent.putExtra(Const.SBS.FOOTAGE_OUTPUT, filepath);
        // finish() right after startActivity keeps the camera screen from staying behind the
        // editor.
        startActivity(editorIntent);
        finish();
    }

    @Override
    protected void finnishWithoutResult() {
        Intent editorIntent = new Intent(CameraCapture3DPixActivity.this, SBS3DPixActivity.class);
        editorIntent.putExtra(Const.SBS.FOOTAGE_MOVEMENT, -1);
        editorIntent.putExtra(Const.SBS.FOOTAGE_OUTPUT, "");
        startActivity(editorIntent);
        finish();
    }

}
