/*
 * Static helpers with no shared state. setupScreenShotStorage joins getApplicationName and
 * getNewFilename to pick a free JPEG path on external storage. The others share an image through a
 * chooser, set an alarm that broadcasts to the temp-folder cleaner, measure a video's mean frame
 * gap, check free space, test ranges and extensions, join arrays and write a bitmap as JPEG.
 */
package com.melnovel.sbsvrlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Together with PICTURE_EXTENSION this gives names such as picture1.jpg and picture2.jpg.
     */
    private static final String PICTURE_NAME = "picture";
    private static final String PICTURE_EXTENSION = ".jpg";

    /**
     * The three results of isStorageAvailable: not mounted, mounted but with too few free bytes,
     * or enough room.
     */
    public enum StorageState {
        EXTERNAL_STORAGE_AVAILABLE, EXTERNAL_STORAGE_UNAVAILIABLE, EXTERNAL_STORAGE_NOT_SUFFICIENT
    }

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the path of a new JPEG: in the app's hidden temp folder when temp is set, else in
     * Pictures/folder ("" is Pictures itself). The folders are made.
     */
    public static String setupScreenShotStorage(Context context, String folder, boolean temp) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The temp folder is a dot folder named after the app label under the storage root;
        // otherwise the folder sits under Pictures.
        File dir = temp
                ? new File(root + File.separator + "." + getApplicationName(context) + File.separator + "temp")
                : new File(root + File.separator + Environment.DIRECTORY_PICTURES, folder);
        // This creates any missing parents and does nothing when the folder already exists.
        dir.mkdirs();
        // The free name is only checked, not reserved, so a second call made before the file is
        // written returns the same path.
        return new File(dir, getNewFilename(dir, PICTURE_NAME, PICTURE_EXTENSION)).getAbsolutePath();
    }

    /**
     * name + the smallest number from 1 not taken in dir + ext.
     */
    public static String getNewFilename(File dir, String name, String ext) {
        int i = 1;
        // For example, with picture1.jpg and picture3.jpg present, 1 is taken and 2 is free, so
        // the result is picture2.jpg: gaps are reused before higher numbers.
        while (new File(dir, name + i + ext).exists()) {
            i++;
        }
        return name + i + ext;
    }

    public static void sendImageEmail(Context context, String path) {
        if (path.startsWith("file://")) {
            path = path.substring(Const.Files.FILE_TAG_LENGTH);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, "Send picture"));
    }

    /**
     * Asks TempFolderCleanerService to empty the temp folder after the given minutes.
     */
    public static void scheduleTempWipe(Context context, int minutes) {
        Intent intent = new Intent(context, TempFolderCleanerService.class);
        // With the same request code and FLAG_UPDATE_CURRENT a later call gets the same
        // PendingIntent, so set replaces the earlier alarm and only the latest wipe time stays.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The multiplication is done in long, so large minute counts don't overflow int; for
        // example, 5 minutes is now + 300000 ms. RTC_WAKEUP wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L, pending);
    }

    /**
     * The mean gap in microseconds between the video track's sample times.
     */
    public static long getAvgVideoFrametime(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // The first track whose MIME type starts with video/ is selected, and the rest are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            long first = extractor.getSampleTime();
            long last = first;
            int gaps = 0;
            // advance returns false at the end of the track, and the time check also stops on a
            // negative time.
            while (extractor.advance() && extractor.getSampleTime() >= 0) {
                last = extractor.getSampleTime();
                gaps++;
            }
            // n samples give n-1 gaps. For example, 60 samples 33333 µs apart give (1966647 - 0) /
            // 59 = 33333. A single sample returns 0 instead of dividing by zero.
            return gaps == 0 ? 0 : (last - first) / gaps;
        } finally {
            // The extractor is released in finally, also when setDataSource throws.
            extractor.release();
        }
    }

    public static StorageState isStorageAvailable(long bytes) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return StorageState.EXTERNAL_STORAGE_UNAVAILIABLE;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The test is strict: exactly the requested number of free bytes still counts as
        // available.
        if (stat.getAvailableBytes() < bytes) {
            return StorageState.EXTERNAL_STORAGE_NOT_SUFFICIENT;
        }
        return StorageState.EXTERNAL_STORAGE_AVAILABLE;
    }

    /**
     * -cap < value < cap
     */
    public static boolean isInRange(float value, float cap) {
        // The interval is open. With cap 10, both -10 and 10 give false and 9.9 gives true; a
        // negative cap gives false for every value.
        return -cap < value && value < cap;
    }

    /**
     * min <= value <= max
     */
    public static boolean isInRange(float value, float min, float max) {
        return min <= value && value <= max;
    }

    public static boolean isImage(String path) {
        // Lower-casing makes the match case-insensitive, so "A.JPG" counts.
        String lower = path.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    /**
     * Either array may be null.
     */
    public static <T> T[] concatenate(T[] a, T[] b) {
        // When one array is null the other is returned itself, not a copy; when both are null the
        // result is null.
        if (a == null) return b;
        if (b == null) return a;
        // copyOf keeps a's runtime element type. For example, with a of length 2 and b of length 3
        // the result has length 5, with b at indices 2 to 4.
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Writes the bitmap as a JPEG; false on failure.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // The result of compress is returned at quality 95, and try-with-resources closes the
            // stream.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getApplicationName(Context context) {
        // This is the app label from the package manager; it names the hidden temp folder.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
