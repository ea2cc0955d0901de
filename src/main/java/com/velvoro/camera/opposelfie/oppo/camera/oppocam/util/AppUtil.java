package com.velvoro.camera.opposelfie.oppo.camera.oppocam.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by the home, camera, gallery and intent screens: device checks,
 * image fitting, memory check, media path lookup and the month label of the gallery sections.
 */
public class AppUtil {

    /**
     * Static helpers only; no instances.
     */
    private AppUtil() {
    }

    /**
     * The background "similar" camera service cannot keep running once Android limits background
     * services (8.0, API 26, and later), so it is not started there.
     */
    public static boolean isNotSupportedSimilar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** LG Sol Prime: its front camera needs the collage/flip handling of the capture path. */
    public static boolean isSolPrimeDevice() {
        // MODEL may be null. Upper-casing with Locale.US keeps the match independent of the device
        // language; in Turkish, for example, "i" would become a dotted capital.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
        return model.contains("SOL PRIME");
    }

    /** Models whose front sensor is mounted upside down; none is known to the app. */
    public static boolean isFrontCameraFlipModel() {
        return false;
    }

    /** Models whose back sensor is mounted upside down (Nexus 5X). */
    public static boolean isBackCameraFlipModel() {
        // Whole-model match, ignoring case; models such as "Nexus 5X (variant)" do not match.
        return "Nexus 5X".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Size of an image of imageWidth x imageHeight scaled to fit inside boxWidth x boxHeight with
     * its aspect ratio kept; null when any size is not positive.
     */
    public static Point adjustImageScaling(int boxWidth, int boxHeight, int imageWidth, int imageHeight) {
        if (boxWidth <= 0 || boxHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        // The smaller ratio makes the image fit both ways: box 1080x1920 and image 4000x3000 give
        // 0.27 against 0.64, so the result is 1080x810.
        float scale = Math.min((float) boxWidth / imageWidth, (float) boxHeight / imageHeight);
        return new Point(Math.round(imageWidth * scale), Math.round(imageHeight * scale));
    }

    /** Whether a width x height bitmap of bytesPerPixel fits in the memory the VM can still give. */
    public static boolean checkBitmapFitsInMemory(long width, long height, int bytesPerPixel) {
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable is the maximum minus the heap in use: max 256 MB, total 100 MB and
        // free 20 MB leave 176 MB.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // Long arithmetic keeps large sizes from overflowing int; a bitmap needing exactly the
        // available amount is refused.
        return width * height * bytesPerPixel < available;
    }

    /**
     * File path of a content or file uri: the MediaStore DATA column for content uris, the path
     * itself for file uris, null when it cannot be found.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // File uris need no query; their path is the answer.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor and allows a null one; any failure, such as a
        // SecurityException, ends in null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider has no DATA column.
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Year-month label ("2019.05") of a MediaStore DATE_MODIFIED value, which is in seconds; the
     * gallery groups its items into one section per label.
     */
    public static String paserTimeToYM(long dateModifiedSeconds) {
        // Seconds times 1000 gives milliseconds. A new formatter is made on each call because
        // SimpleDateFormat is not thread-safe; the month follows the device's time zone.
        return new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(new Date(dateModifiedSeconds * 1000L));
    }
}
