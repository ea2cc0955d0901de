/*
 * Static helpers for taking and saving shots: checks on the screen's aspect ratio, a cap on
 * picture size, and rendering a bitmap through a filter with the rotation and flips each camera
 * orientation needs. They also build file names and paths for saved shots and turn a file Uri into
 * a FileProvider content Uri for sharing. The five-argument rotateBitmap chains the others: it
 * turns (and may mirror) the bitmap with the Matrix-based rotateBitmap, then passes the result to
 * applyFilterToBitmap with orientation -1, so the filter pass adds no further turn. The rest of
 * the app's state is read from CameraSettings (preference file name, screen size, default
 * directory) and from DeviceConfig.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.elvaren.android.engine.base.EngineConstants;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.config.DeviceConfig;
import com.elvaren.android.engine.data.RenderParams;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.render.OffscreenBuffer;
import com.elvaren.android.engine.view.FilterRenderer;
import com.elvaren.base.util.log.Logger;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.ScreenLayoutHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CameraUtils {

    /**
     * Needs both the preference (true when it was never stored) and a screen aspect ratio of at
     * least 16/9, about 1.778. An 18:9 screen gives 2.0 and passes; a 16:10 screen gives 1.6 and
     * fails.
     */
    public static boolean supportsFullRatio(Context context) {
        return context.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE).getBoolean(
                "pref_support_full_ratio", true
        )
                && ScreenLayoutHelper.getInstance(context).getScreenAspectRatio(context) >= 16f / 9f;
    }


    /**
     * Changes the Point in place: when either side reaches PIC_SIZE_LIMIT, both sides are scaled
     * by the same factor, so the longer side becomes MAX_PIC_SIZE and the aspect ratio is kept.
     * For example, with MAX_PIC_SIZE at 3000, a 4000x3000 size gives a ratio of 0.75 and becomes
     * 3000x2250.
     */
    public static void limitPictureSize(Point size) {
        int MAX_PIC_SIZE = (int) (EngineConstants.PIC_SIZE_LIMIT * 0.803125f);

        if (size.x < EngineConstants.PIC_SIZE_LIMIT && size.y < EngineConstants.PIC_SIZE_LIMIT) {
            return;
        }

        float ratio;

        // The ratio is taken from the longer side; when the sides are equal the y branch is used,
        // which gives the same factor.
        if (size.x > size.y) {
            ratio = (float) MAX_PIC_SIZE / size.x;
        } else {
            ratio = (float) MAX_PIC_SIZE / size.y;
        }

        // The casts truncate, so a side can come out one pixel short of the exact scaled value.
        size.x = (int) (size.x * ratio);
        size.y = (int) (size.y * ratio);

        Logger.error("C.MAX_PIC_SIZE : " + EngineConstants.MAX_PIC_SIZE + " C.MAX_TEX_SIZE : " + EngineConstants.MAX_TEX_SIZE + " " + size.x + ", " + size.y + " ratio : " + ratio);
    }

    /**
     * Renders origin offscreen through the filter, with the rotation and flips chosen from
     * orientate, the camera facing and photo versus video. It returns null when the offscreen
     * buffer is not available. An orientate other than 0, 90, 180 or 270 leaves NORMAL with no
     * flips and the original width and height. The renderer passed in is initialised here and
     * destroyed before returning, so the caller must not reuse it.
     */
    public static Bitmap applyFilterToBitmap(Bitmap origin, int orientate, boolean isFrontCam, boolean isVideo, ImageFilter renderer) {

        Logger.logFabric("trace crash getBitmapWithFilterApplied1");
        if (renderer != null) {
            renderer.init();
        }
        FilterRenderer fRenderer = new FilterRenderer(renderer);
        Rotation rotation = Rotation.NORMAL;
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        int width = origin.getWidth();
        int height = origin.getHeight();

        Logger.error("getBitmapWithFilterApplied orientate : " + orientate);
        Logger.logFabric("trace crash getBitmapWithFilterApplied2 : " + orientate);

        // Each of the four cases has three branches: a front-camera photo, a front-camera video,
        // and the back camera. For example, at 0 degrees a front photo keeps NORMAL with a
        // vertical flip, while the back camera turns 180 degrees with a vertical flip.
        switch (orientate) {
            case 0:
                // The single & evaluates both operands, but for these booleans it gives the same
                // result as &&.
                if (isFrontCam & !isVideo) {
                    rotation = Rotation.NORMAL;
                    flipVertical = true;
                    flipHorizontal = false;
                } else if (isFrontCam) {
                    rotation = Rotation.ROTATION_180;
                    flipVertical = true;
                    flipHorizontal = true;
                } else {
                    rotation = Rotation.ROTATION_180;
                    flipVertical = true;
                    flipHorizontal = false;
                }
                break;
            case 90:
                if (isFrontCam & !isVideo) {
                    flipVertical = false;
                    flipHorizontal = true;
                } else if (isFrontCam) {
                    flipVertical = false;
                    flipHorizontal = false;
                } else {
                    flipVertical = false;
                    flipHorizontal = true;
                }
                // A quarter turn swaps the sides, so the offscreen buffer gets the bitmap's height
                // as its width.
                height = origin.getWidth();
                width = origin.getHeight();
                rotation = Rotation.ROTATION_270;
                break;
            case 180:
                if (isFrontCam & !isVideo) {
                    rotation = Rotation.ROTATION_180;
                    flipVertical = true;
                    flipHorizontal = false;
                } else if (isFrontCam) {
                    rotation = Rotation.NORMAL;
                    flipVertical = true;
                    flipHorizontal = true;
                } else {
                    rotation = Rotation.NORMAL;
                    flipVertical = true;
                    flipHorizontal = false;
                }
                break;
            case 270:
                if (isFrontCam & !isVideo) {
                    flipVertical = false;
                    flipHorizontal = true;
                } else if (isFrontCam) {
                    flipVertical = false;
                    flipHorizontal = false;
                } else {
                    flipVertical = false;
                    flipHorizontal = true;
                }
                // As in the 90 case, the output swaps width and height, but it turns by
                // ROTATION_90 instead of ROTATION_270.
                width = origin.getHeight();
                height = origin.getWidth();
                rotation = Rotation.ROTATION_90;
                break;
        }

        Logger.logFabric("trace crash getBitmapWithFilterApplied3 : " + orientate);

        fRenderer.setRotation(rotation, flipVertical, flipHorizontal);

        Logger.logFabric("trace crash getBitmapWithFilterApplied4");

        // The buffer is sized from the width and height after any swap, so its shape matches the
        // turned output.
        OffscreenBuffer engine = new OffscreenBuffer(width, height);
        engine.setRenderer(fRenderer);

        Bitmap takenBitmap = null;

        Logger.logFabric("trace crash getBitmapWithFilterApplied5");

        fRenderer.setImageBitmap(origin, false);

        Logger.logFabric("trace crash getBitmapWithFilterApplied6");

        // Because && binds tighter than ||, this reads as (API 19 or later and mutable) or
        // recycled; those cases keep origin and pass it to getBitmap.
        if (Build.VERSION.SDK_INT >= 19 && origin.isMutable() ||
                origin.isRecycled()) {
            if (engine.isAvailable()) {
                takenBitmap = engine.getBitmap(origin);
            }
        } else {
            // In every other case origin is recycled before rendering, so the caller must not use
            // it after this call returns.
            origin.recycle();
            if (engine.isAvailable()) {
                takenBitmap = engine.getBitmap();
            }
        }

        Logger.error("getBitmapWithFilterApplied takenTimeBitmap");

        Logger.logFabric("trace crash getBitmapWithFilterApplied7");

        // The buffer, the FilterRenderer and the caller's renderer are all released before the
        // bitmap is returned.
        engine.destroy();

        fRenderer.destroy();

        if (renderer != null) {
            renderer.destroy();
        }

        Logger.logFabric("trace crash getBitmapWithFilterApplied8");

        return takenBitmap;
    }

    /**
     * Returns origin turned by degree; for the front camera it is also mirrored left to right,
     * unless DeviceConfig.skipFrontFlip is set. Origin itself is never recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap origin, int degree, boolean isFrontCam) {

        if (isFrontCam && !DeviceConfig.skipFrontFlip) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap bmpOriginal = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);

            Matrix matrix2 = new Matrix();
            Bitmap resultBitmap = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas comboImage = new Canvas(resultBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A scale of -1 on x about the centre mirrors the image horizontally while keeping it
            // inside the new bitmap's bounds.
            matrix2.setScale(-1, 1, resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2);
            comboImage.drawBitmap(bmpOriginal, matrix2, paint);

            // The rotated copy is only a step on the way, so it is freed, but only when
            // Bitmap.createBitmap made a new object and did not hand back origin.
            if (bmpOriginal != null && bmpOriginal != origin && !bmpOriginal.isRecycled()) {
                bmpOriginal.recycle();
            }

            return resultBitmap;
        } else {

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Bitmap.createBitmap may return origin itself, for example when degree is 0, so the
            // result can share origin's pixels.
            Bitmap bmpOriginal = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);

            return bmpOriginal;
        }
    }

    /**
     * The shot's final render: rotates by degree, mirrors a front-camera picture when mirror is
     * set, then draws it through the filter renderer with the chosen filter's parameters (its
     * lookup, blend mode and strength).
     */
    public static Bitmap rotateBitmap(Bitmap origin, int degree, boolean isFrontCam, boolean mirror, RenderParams params) {
        // The picture is mirrored only when it is from the front camera and mirror is set, and
        // even then only when skipFrontFlip is off. The turned bitmap may then be recycled by
        // applyFilterToBitmap.
        Bitmap rotated = rotateBitmap(origin, degree, isFrontCam && mirror);
        // The picture is already turned, so the filter pass keeps it as it is (an orientation
        // outside 0, 90, 180 and 270 means no turn and no flip).
        return applyFilterToBitmap(rotated, -1, isFrontCam, false,
                new com.elvaren.android.engine.render.FilterRenderer(params));
    }

    /**
     * Divides the screen height by the screen width times the ratio's aspect (16:9 for PIC_FULL,
     * 4:3 for PIC_4X3, 1 otherwise), with the product truncated to an int. On a 1080x1920 screen,
     * PIC_FULL gives 1920/1920 = 1.0, PIC_4X3 gives 1920/1439 ≈ 1.334, and any other ratio gives
     * 1920/1080 ≈ 1.778.
     */
    public static float getPictureRatioScale(PictureRatio ratio) {
        float scale = (float) CameraSettings.screenSize.y / (int) ((double) CameraSettings.screenSize.x * (ratio == PictureRatio.PIC_FULL ? 1.77777777777778 : (ratio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1)));
        return scale;
    }

    /**
     * From API 24 on, a file Uri is swapped for a FileProvider content Uri under the authority
     * package name plus ".provider". A file on secondary storage is first copied into the cache;
     * any other file is mapped relative to external storage. On API levels below 24, and when the
     * copy fails, the Uri given is returned unchanged.
     */
    public static Uri convertUriForSharing(Activity activity, Uri uri) {
        if (Build.VERSION.SDK_INT >= 24) {
            String secondStorage = StorageUtils.getSecondaryStoragePath(activity);
            // The check looks at the whole Uri string, so any Uri that contains the secondary
            // storage path is treated as coming from the SD card.
            boolean fromSdCard = uri.toString().contains(secondStorage);

            Logger.error("robin Nougat file share, is from Sd ? " + fromSdCard);

            if (fromSdCard) {
                // Only a name ending in .png keeps that extension; everything else is shared as
                // .jpg.
                String extension = uri.toString().endsWith(".png") ? ".png" : ".jpg";

                if (copyToShareCache(activity, uri, extension)) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(activity.getCacheDir(), "/" + "sharedPicture" + extension));
                } else {
                    Logger.error("robin fail to create file");
                }
            } else {
                //for internal storage
                String path = Environment.getExternalStorageDirectory().toString();
                // String.split reads the path as a regular expression, and the last piece is taken
                // as the file's location under external storage.
                String[] dir = uri.toString().split(path);
                if (dir != null && dir.length > 0)
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), dir[dir.length - 1]));
                else
                    Logger.error("robin fail to make content uri");
            }
            Logger.debug("robin converted uri : " + uri);
        }
        return uri;
    }

    @TargetApi(24)
    private static boolean copyToShareCache(Context context, @NonNull Uri fromFileUri, @NonNull String extension) {
        String fromPathStr = fromFileUri.getPath();
        String toPathStr = context.getCacheDir() + "/" + "sharedPicture" + extension;

        File shareFile = new File(context.getCacheDir(), "sharedPicture" + extension);
        // Any earlier shared file with the same name is deleted first, so only the newest shared
        // picture is kept for each extension.
        if (shareFile.exists()) {
            Logger.error("robin delete old shared file");
            shareFile.delete();
        }

        BufferedInputStream f = null;
        BufferedOutputStream t = null;
        try {
            f = new BufferedInputStream(new FileInputStream(fromPathStr));
            // Passing false opens the output in overwrite mode, so the copy never appends to older
            // content.
            t = new BufferedOutputStream(new FileOutputStream(toPathStr, false));

            // Copies in 1024-byte chunks until read returns -1 at the end of the file.
            byte[] content = new byte[1024];
            int read = f.read(content);
            while (read != -1) {
                t.write(content, 0, read);
                read = f.read(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
                if (t != null) {
                    t.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the path from CameraSettings.defaultDirPath and the name made from dateTaken with
     * .jpg added.
     */
    public static String getImageFilePath(long dateTaken) {
        String fileName = createImageFileName(dateTaken) + ".jpg";
        String directory = CameraSettings.defaultDirPath;
        directory = fileName.equals("") ? Uri.parse(directory).getPath() : directory;
        return directory + "/" + fileName;
    }

    /**
     * Uses the same timestamp name as getImageFilePath with _2 added, so the two files for one
     * shot sort next to each other.
     */
    public static String getSecondImageFilePath(long dateTaken) {
        String fileName = createImageFileName(dateTaken) + "_2.jpg";
        String directory = CameraSettings.defaultDirPath;
        directory = fileName.equals("") ? Uri.parse(directory).getPath() : directory;
        return directory + "/" + fileName;
    }

    @SuppressLint("SimpleDateFormat")
    public static String createImageFileName(long dateTaken) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        return "IMG_" + fmt.format(calendar.getTime());
    }

    /**
     * Maps progress from 0 to 5 linearly onto min to max; for example, progress 2 with min 0 and
     * max 10 gives 4. Values outside 0 to 5 extrapolate past the ends.
     */
    public static float interpolate(int progress, float min, float max) {
        float delta = max - min;
        return (delta * progress / 5.0f) + min;
    }


}
