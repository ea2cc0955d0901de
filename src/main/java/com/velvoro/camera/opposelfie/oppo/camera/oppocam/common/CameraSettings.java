package com.velvoro.camera.opposelfie.oppo.camera.oppocam.common;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.elvaren.android.engine.config.EngineSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.FlashMode;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.ListHelper;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FaceDetectResult;

import java.util.ArrayList;

/**
 * Global mutable camera and layout state held in static fields, shared across all screens with no
 * synchronization.
 */
public class CameraSettings extends EngineSettings
{

    public static int IMAGE_QUALITY_MAX = 100;

    /**
     * Paths are worked out once, when the class loads, from external storage. Only defaultDirPath
     * can be reassigned later.
     */
    public static final String cacheDirPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/OppoCamGIF/";
    public static final String imageDirPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/OppoCam";
    public static String defaultDirPath = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/OppoCam";

    public static String saveFolderPath;

    public static Uri lastImageUri;
    public static boolean isFlipped;

    public static int previewWidth, previewHeight, sensorOrientation;
    public static String tempPath;
    public static String lastImagePath;

    public static enum QualityLevel { HIGH, MEDIUM, NORMAL };

    public static int quality;
    public static StartPage startPage = StartPage.START_PAGE_MAIN;
    public static QualityLevel qualityLevel = QualityLevel.HIGH;
    /**
     * -1 here and in focusX, focusY and defaultFilter means nothing has been chosen yet.
     */
    public static int zoomIndex = -1;

    public static String outputPath;
    public static String filterName;
    public static int lastIndex = 0, focusX = -1, focusY = -1, defaultFilter = -1;

    @Deprecated
    public static boolean legacyPath = false;

    public static float zoomLevel;
    public static boolean isPaused = false;
    public static boolean isAutoFocusEnabled = true;
    public static String galleryPath, videoPath;
    @Deprecated
    public static String legacyName = "";
    public static boolean isHdr, isSmile, isGrid, isFlashEnabled, isMirrored, isLocationOn,
            isFrontCamera, isAutoFocus, isSoundOn, isGifMode, isSaving = false, isLocked = false, isTimerOn = false,
            isVideoMode = false, isPreviewing = false, isCapturing = false, isEnabled = true, showGrid = true, showLevel = true;
    /**
     * delayMs is the timer delay in milliseconds; 3000 gives a 3 second countdown.
     */
    public static int jpegQuality, burstCount, delayMs = 3000, beautyLevel = 4;
    public static int selectedIndex = 0;
    /**
     * Holds the ordinal, not the enum, so reordering ListHelper.ListAddMode changes the meaning of
     * stored values.
     */
    public static int listAddMode = ListHelper.ListAddMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal();

    public static int shutterHeight = 0;
    public static FlashMode flashMode = FlashMode.OFF;
    public static Location lastLocation;
    /**
     * Ready only while the grid flag is set and the camera is not paused.
     */
    public static boolean isReady() { return isGrid && !isPaused; }
    public static Uri photoUri;
    public static ArrayList<String> photoNames;
    public static boolean isRecording, isSmileEnabled = false;
    public static int frameCount;
    public static Bitmap lastBitmap;
    public static ArrayList<FaceDetectResult> recentImages = null;
    public static final String fileSuffix = String.valueOf(33205);
    public static final String metaSuffix = String.valueOf(11221);

    public static boolean isLongScreen = false, isShortScreen = false;
    public static int topOffset = 0, centerY = 0;
    public static float horizontalOffset = 0.0f;
    public static boolean hasBottomBar = false;
    /**
     * ARGB colours; colorDarkTranslucent is colorDark at alpha 0x7f, about 50%.
     */
    public static int colorAccent = 0xff1ed8c5, colorDark = 0xff454545, colorDarkTranslucent = 0x7f454545;

    public enum StartPage {
        START_PAGE_MAIN,
        FILTER_CAMERA_BACK,
        BEAUTY_CAMERA_FRONT
    }

}
