/*
 * On any broadcast it receives, deletes the entries directly inside a hidden temp folder named
 * after the app on external storage, then logs. The deletion does not recurse, and File.delete
 * fails on non-empty directories, so subfolders that hold files stay.
 */
package com.melnovel.sbsvrlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class TempFolderCleanerService extends BroadcastReceiver {
    public TempFolderCleanerService() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String appName =Utils.getApplicationName(context);
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String tempFolderPath = sdcardPath + "/." + appName + "/temp";
        File tempFolder = new File(tempFolderPath);
        // A missing folder, or a plain file at that path, is skipped, and the log line is still
        // written.
        if(tempFolder.isDirectory()) {
            String[] children = tempFolder.list();
            // list() gives null when the folder cannot be read
            if (children != null)
                for (String child : children) {
                    new File(tempFolder, child).delete();
                }
        }
        Log.d("TempFolderCleaner","temp folder cleared");
    }
}
