package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraUtils;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes pictures for the camera and the photo editor: JPEG encoding, EXIF (shot date, GPS and
 * the logo tag that LogoDateManager reads back), the MediaStore record, the date marker, and the
 * edit bitmap handed between the edit screens. The last controller made is the one getInstance
 * returns; the camera asks it whether saves are still running and which captured bitmaps it
 * still holds.
 */
public class EditController {

    /** Message sent when a save over the edited picture finished; obj is the save time (Long). */
    public static final int MSG_SAVED = 4000;
    /** Message that ends the blocking period around a save. */
    public static final int MSG_SAVE_UNBLOCK = 9911;

    /** The editor learns here where a new picture was written (uri null on failure). */
    public interface EditCallback {
        void onImageSaved(Uri uri, Bitmap result);
    }

    /** Receives a rendered bitmap, or null when rendering failed. */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /** Screens that follow the controller's saves register here. */
    public interface Listener {
    }

    /**
     * Each new controller replaces this, so getInstance returns the latest one even while an older
     * one is still running saves.
     */
    private static EditController instance;

    private final Context context;
    private final MessageHandler messageHandler;
    private Bitmap bitmap;

    /**
     * Raised before a save's thread starts and lowered in its finally, so a failed save also
     * counts as finished.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    /** Bitmaps of a capture kept for the camera's result screen; false until they were shown. */
    private final ConcurrentHashMap<Bitmap, Boolean> capturedBitmaps = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public EditController(Context context, MessageHandler messageHandler) {
        // Keeps the application context when there is one, so the instance held in a static field
        // does not keep an Activity alive. Otherwise it keeps the given context, which may be
        // null.
        this.context = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.messageHandler = messageHandler;
        setInstance(this);
    }

    public static EditController create(Context context, MessageHandler messageHandler) {
        return new EditController(context, messageHandler);
    }

    private static synchronized void setInstance(EditController controller) {
        instance = controller;
    }

    /** The controller made last, or null before any. */
    public static synchronized EditController getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Number of saves started and not finished yet. */
    public int getPendingCount() {
        return pendingCount.get();
    }

    public ConcurrentHashMap<Bitmap, Boolean> getCapturedBitmaps() {
        return capturedBitmaps;
    }

    // ---- the edit bitmap ----

    /** The picture the edit screens work on now. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Hands a mutable copy of source to the callback on the main thread. The shader itself is
     * drawn by the edit screen's engine view; the copy carries the pixels as they are now.
     */
    public void renderBitmap(final Bitmap source, final BitmapCallback callback) {
        // No callback means there is nothing to report, so no thread is started.
        if (callback == null) {
            return;
        }
        new Thread(() -> {
            Bitmap result = null;
            try {
                if (source != null && !source.isRecycled()) {
                    result = source.copy(Bitmap.Config.ARGB_8888, true);
                }
            } catch (Throwable e) {
                // Throwable also covers an OutOfMemoryError from copy. The callback then gets
                // null, as it does for a null or recycled source.
                Logger.error("renderBitmap failed : " + e);
            }
            final Bitmap rendered = result;
            // The callback runs exactly once, whatever happened above.
            post(() -> callback.onBitmap(rendered));
        }).start();
    }

    // ---- saving from the editor ----

    /**
     * Writes bitmap over the edited picture at path (same name), with its EXIF and MediaStore
     * record, in the background. When done, MSG_SAVED carries currentTime and MSG_SAVE_UNBLOCK
     * ends the blocking period.
     */
    public void save(Context activity, final long currentTime, final Bitmap bitmap, final ContentResolver resolver,
                     final Location location, final String path, final String outputName,
                     final LogoDateManager.LogoSaveInfo saveInfo, final float logoScale, final String timeStamp,
                     final boolean logoVisible) {
        pendingCount.incrementAndGet();
        new Thread(() -> {
            try {
                if (bitmap != null && !bitmap.isRecycled() && path != null) {
                    File file = new File(path);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        // A folder that cannot be made shows up as FileOutputStream throwing, and
                        // the save then ends in the catch.
                        dir.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The stamped copy is written, never the caller's bitmap, which stays
                        // unchanged for the editor.
                        writeBitmap(withLogo(bitmap, saveInfo, logoScale, logoVisible), out);
                    }
                    // EXIF is written after the JPEG is complete, because ExifInterface rewrites
                    // the existing file. Orientation 0 writes ORIENTATION_NORMAL.
                    writeExif(file, formatShotDate(currentTime), 0, location);
                    // The logo tag is written only while the logo is visible; otherwise the user
                    // comment is cleared to "".
                    updateSavedImage(path, logoVisible ? saveInfo : null, logoVisible && saveInfo != null && saveInfo.isTagged());
                    // Runs last so the recorded size includes the EXIF data.
                    updateMediaRecord(resolver, path, currentTime, file.length());
                }
            } catch (Exception e) {
                Logger.error("save over " + path + " failed : " + e);
            } finally {
                pendingCount.decrementAndGet();
                // Sent from finally, so the messages also arrive after a failure or a skipped save
                // (null or recycled bitmap, null path), and the waiting screen is always released.
                sendMessage(MSG_SAVED, Long.valueOf(currentTime));
                sendMessage(MSG_SAVE_UNBLOCK, null);
            }
        }).start();
    }

    /**
     * Writes bitmap as a new picture dirPath/displayName, with its EXIF and MediaStore record, in
     * the background, then reports the new uri (null on failure) to callback on the main thread.
     */
    public void save(final Bitmap bitmap, final ContentResolver resolver, final String title, final long currentTime,
                     final Location location, final String dirPath, final String displayName,
                     final EditCallback callback, final LogoDateManager.LogoSaveInfo saveInfo, final float logoScale,
                     final boolean logoVisible) {
        pendingCount.incrementAndGet();
        new Thread(() -> {
            Uri uri = null;
            try {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // A null dirPath falls back to CameraSettings.defaultSavePath.
                    File dir = new File(dirPath != null ? dirPath : CameraSettings.defaultSavePath);
                    // A folder that cannot be made fails here, with a message naming it.
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("mkdir failed : " + dir);
                    }
                    File file = new File(dir, displayName);
                    try (OutputStream out = new FileOutputStream(file)) {
                        writeBitmap(withLogo(bitmap, saveInfo, logoScale, logoVisible), out);
                    }
                    writeExif(file, formatShotDate(currentTime), 0, location);
                    updateSavedImage(file.getPath(), logoVisible ? saveInfo : null, logoVisible && saveInfo != null && saveInfo.isTagged());
                    // The title loses its extension: "IMG_1.jpg" gives "IMG_1". A title with no
                    // dot, or a null title, is used as it is.
                    String name = title != null && title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title;
                    uri = insertMediaRecord(resolver, name, displayName, currentTime, 0, file.getPath(), file.length(), location);
                    if (uri == null) {
                        // When MediaStore refuses the record, the caller still gets a usable file
                        // uri.
                        uri = Uri.fromFile(file);
                    }
                }
            } catch (Exception e) {
                Logger.error("save " + displayName + " failed : " + e);
            } finally {
                pendingCount.decrementAndGet();
                // This overload sends no MSG_SAVED; the result reaches the editor only through the
                // callback.
                sendMessage(MSG_SAVE_UNBLOCK, null);
            }
            final Uri saved = uri;
            if (callback != null) {
                // Called on failure too, with a null uri. It receives the original bitmap, not the
                // stamped copy.
                post(() -> callback.onImageSaved(saved, bitmap));
            }
        }).start();
    }

    // ---- saving from the camera ----

    /**
     * Saves the original of a capture (before filter) next to the picture, as IMG_..._2.jpg, and
     * returns its MediaStore uri (or file uri). The bitmap is kept for the result screen.
     */
    public Uri saveToResolver(long dateAdded, Bitmap origin, ContentResolver resolver, String savePath, Location location) throws IOException {
        // Returns null without counting a pending save.
        if (origin == null || origin.isRecycled()) {
            return null;
        }
        pendingCount.incrementAndGet();
        // Runs on the caller's thread and passes IO errors on to it; the count still drops in
        // finally.
        try {
            String name = CameraUtils.createImageFileName(dateAdded) + "_2";
            File dir = new File(savePath != null ? savePath : CameraSettings.defaultSavePath);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("mkdir failed : " + dir);
            }
            // The original is written as given, with no logo stamped on it.
            File file = new File(dir, name + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                writeBitmap(origin, out);
            }
            writeExif(file, formatShotDate(dateAdded), 0, location);
            // Kept only once the file and its EXIF are written, so a failed save leaves nothing
            // for the result screen.
            capturedBitmaps.put(origin, false);
            Uri uri = insertMediaRecord(resolver, name, file.getName(), dateAdded, 0, file.getPath(), file.length(), location);
            return uri != null ? uri : Uri.fromFile(file);
        } finally {
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Saves the original of a single shot; the same file and record as saveToResolver. The camera
     * facing, mute, collage and camera id only tell where the picture came from.
     */
    public Uri saveWithResolver(long dateAdded, Bitmap origin, ContentResolver resolver, boolean isFront,
                                boolean isOneShotMute, boolean collage, int cameraId, String savePath,
                                Location location) throws IOException {
        // The extra parameters are only logged; they change nothing in the file or the record.
        Logger.debug("saveWithResolver front " + isFront + " mute " + isOneShotMute + " collage " + collage + " camera " + cameraId);
        return saveToResolver(dateAdded, origin, resolver, savePath, location);
    }

    /**
     * Draws the date marker onto the bottom-right corner of bitmap, its size scaled by scaleBy
     * (picture pixels per preview pixel). Returns whether it was drawn. When keepInside is set
     * the marker is shrunk to fit a picture smaller than it.
     */
    public boolean applyMarker(Bitmap bitmap, Drawable marker, float scaleBy, boolean keepInside) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || marker == null) {
            return false;
        }
        // Math.max covers drawables without an intrinsic size, which report -1. Example: a 100x40
        // marker at scaleBy 2 is 200x80 with a 32 px margin, so on a 1000x800 picture its bounds
        // run from 768,688 to 968,768.
        int width = Math.round(Math.max(1, marker.getIntrinsicWidth()) * scaleBy);
        int height = Math.round(Math.max(1, marker.getIntrinsicHeight()) * scaleBy);
        int margin = Math.round(16 * scaleBy);
        if (keepInside && (width + margin > bitmap.getWidth() || height + margin > bitmap.getHeight())) {
            // Example: that 200x80 marker on a 150x1000 picture gives fit = min(118/200, 968/80) =
            // 0.59. The marker becomes 118x47 and ends exactly at the left edge.
            float fit = Math.min((float) (bitmap.getWidth() - margin) / width, (float) (bitmap.getHeight() - margin) / height);
            // A picture no larger than the margin leaves no room, so nothing is drawn.
            if (fit <= 0) {
                return false;
            }
            width = Math.round(width * fit);
            height = Math.round(height * fit);
        }
        // The bounds are restored afterwards, so the drawable keeps the placement the caller gave
        // it.
        Rect old = new Rect(marker.getBounds());
        marker.setBounds(bitmap.getWidth() - margin - width, bitmap.getHeight() - margin - height,
                bitmap.getWidth() - margin, bitmap.getHeight() - margin);
        // A Canvas needs a mutable bitmap, hence the isMutable check above.
        marker.draw(new Canvas(bitmap));
        marker.setBounds(old);
        return true;
    }

    /**
     * The picture the editor writes: while the placed logo (the stamp the logo panel put on the
     * picture) is shown and tagged, a copy carrying it at its corner; otherwise bitmap itself.
     */
    private Bitmap withLogo(Bitmap bitmap, LogoDateManager.LogoSaveInfo saveInfo, float logoScale, boolean logoVisible) {
        if (!logoVisible || saveInfo == null || !saveInfo.isTagged()) {
            return bitmap;
        }
        // The placed logo wins over the date drawable when both exist.
        Drawable logo = saveInfo.getDrawable() != null ? saveInfo.getDrawable() : saveInfo.getDate();
        if (logo == null) {
            return bitmap;
        }
        // Stamps a copy, so the bitmap the editor still shows is not touched. If the marker does
        // not fit, the copy is returned unstamped.
        Bitmap stamped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        applyMarker(stamped, logo, logoScale, true);
        return stamped;
    }

    /** JPEG at the highest quality. */
    public void writeBitmap(Bitmap bitmap, OutputStream out) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("bitmap is null or recycled");
        }
        // A failed encode throws, so no partly written file is treated as saved.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, CameraSettings.IMAGE_QUALITY_MAX, out)) {
            throw new IOException("jpeg encoding failed");
        }
        // Closing stays with the caller, which owns the stream.
        out.flush();
    }

    /** Shot date, orientation (degrees) and, when known, the GPS position. */
    public void writeExif(File file, String shotDate, int orientation, Location location) throws IOException {
        // saveAttributes rewrites the file, so the file must already hold the complete JPEG.
        ExifInterface exif = new ExifInterface(file.getPath());
        if (shotDate != null) {
            exif.setAttribute(ExifInterface.TAG_DATETIME, shotDate);
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(toExifOrientation(orientation)));
        if (location != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
            // The sign goes into the reference tag; the rational holds the absolute value.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
        }
        exif.saveAttributes();
    }

    /**
     * Marks the saved picture with the logo tag LogoDateManager.checkSaveInfo reads back: the EXIF
     * user comment holds "L" when a logo or date was stamped.
     */
    public void updateSavedImage(String path, LogoDateManager.LogoSaveInfo saveInfo, boolean isDateAdded) {
        if (path == null) {
            return;
        }
        try {
            // Either flag tags the picture. On the overwrite path, an untagged save clears an
            // earlier "L".
            boolean tagged = isDateAdded || (saveInfo != null && saveInfo.isTagged());
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, tagged ? "L" : "");
            exif.saveAttributes();
        } catch (Exception e) {
            // Errors are only logged, so a save still goes on to its MediaStore record.
            Logger.error("updateSavedImage " + path + " : " + e);
        }
    }

    /** Adds the picture to MediaStore; returns its content uri, or null when the insert failed. */
    public Uri insertMediaRecord(ContentResolver resolver, String title, String displayName, long dateTaken,
                                 int orientation, String path, long size, Location location) {
        if (resolver == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        // DATE_TAKEN is in milliseconds; DATE_ADDED and DATE_MODIFIED are in seconds. For example,
        // 1234567 ms gives 1234.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        try {
            // A throwing insert is logged and reported as null, like a refused one.
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.error("insertMediaRecord " + path + " : " + e);
            return null;
        }
    }

    /** Refreshes the record of a picture written over, or adds one when it has none. */
    private void updateMediaRecord(ContentResolver resolver, String path, long dateModified, long size) {
        if (resolver == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified / 1000);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        try {
            // Finds the record by its file path.
            int rows = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Images.ImageColumns.DATA + " = ?", new String[]{path});
            // If no record matches, a new one is added. It takes the file name without its
            // extension as title, the modification time as date taken, and no location.
            if (rows == 0) {
                String name = new File(path).getName();
                insertMediaRecord(resolver, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
                        name, dateModified, 0, path, size, null);
            }
        } catch (Exception e) {
            Logger.error("updateMediaRecord " + path + " : " + e);
        }
    }

    /**
     * MediaStore uri of a picture written through a document (SAF) uri, found by its file path;
     * the document uri itself when the picture is not indexed.
     */
    public static Uri getMediaUri(Context context, Uri documentUri) {
        String path = null;
        try {
            String docId = DocumentsContract.getDocumentId(documentUri);
            // Limit 2 keeps colons inside the path: "primary:DCIM/a:b.jpg" gives "DCIM/a:b.jpg".
            String[] split = docId.split(":", 2);
            // Only the primary volume maps to a file path; other volumes return the document uri
            // unchanged.
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                path = android.os.Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } catch (Exception e) {
            Logger.error("getMediaUri " + documentUri + " : " + e);
        }
        if (path != null) {
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + " = ?",
                    new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The _ID of the first matching row is appended to the images content uri.
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
                }
            } catch (Exception e) {
                Logger.error("getMediaUri query : " + e);
            }
        }
        return documentUri;
    }

    /** EXIF date text, "yyyy:MM:dd HH:mm:ss". */
    public static String formatShotDate(long dateTaken) {
        // Locale.US keeps the ASCII digits EXIF expects, whatever the device locale. A new format
        // is made per call because SimpleDateFormat is not thread-safe and saves run on several
        // threads. The time zone is the device default.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(dateTaken));
    }

    private static int toExifOrientation(int degrees) {
        // Negatives are normalised first: -90 gives 270 and so ROTATE_270. Anything but 90, 180 or
        // 270 gives NORMAL.
        switch ((degrees % 360 + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** Degrees as the EXIF rational "d/1,m/1,s/1000". */
    private static String toRational(double value) {
        // Example: 37.5665 gives 37 degrees. Then 0.5665 × 60 = 33.99, so 33 minutes, and 0.99 ×
        // 60 = 59.4 s, written "37/1,33/1,59400/1000".
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60;
        int minutes = (int) minutesFull;
        int seconds = (int) Math.round((minutesFull - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    private void sendMessage(int what, Object obj) {
        // Without a handler the message is dropped.
        if (messageHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            messageHandler.sendMessage(msg);
        }
    }

    private void post(Runnable runnable) {
        if (messageHandler != null) {
            messageHandler.post(runnable);
        } else {
            // Without a handler the runnable still runs, on the main looper.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
        }
    }
}
