package com.velvoro.camera.opposelfie.oppo.camera.oppocam.common;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.elvaren.android.engine.config.EngineSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.FlashMode;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.MediaLoader;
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

    /**
     * The picture quality chosen in settings (MEDIUM until one is chosen, as CameraActivity reads
     * it); the camera lowers HIGH and MEDIUM to NORMAL on low-end devices.
     */
    public static QualityLevel quality = QualityLevel.MEDIUM;
    public static StartPage startPage = StartPage.START_PAGE_MAIN;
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
            isKoreaLocale, isAutoFocus, isSoundOn, isGifMode, isSaving = false, isLocked = false, isTimerOn = false,
            isVideoMode = false, isPreviewing = false, isCapturing = false, isEnabled = true, showGrid = true, showLevel = true;
    /**
     * delayMs is the timer delay in milliseconds; 3000 gives a 3 second countdown.
     */
    public static int jpegQuality, burstCount, delayMs = 3000, beautyLevel = 4;
    public static int selectedIndex = 0;
    /**
     * Holds the ordinal, not the enum, so reordering MediaLoader.AddMode changes the meaning of
     * stored values.
     */
    public static int listAddMode = MediaLoader.AddMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal();

    public static int shutterHeight = 0;
    public static FlashMode flashMode = FlashMode.OFF;
    public static Location lastLocation;
    /**
     * Ready only while the settings' save-original flag (saveOriginal) is set and the camera is not paused.
     */
    public static boolean isReady() { return saveOriginal && !isPaused; }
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

    /**
     * Name of the shared preferences file every screen reads and writes.
     */
    public static String prefsName = "OppoCam";

    /**
     * Where pictures are saved when the chosen folder (defaultDirPath) cannot be written:
     * defaultSavePath is the fallback folder. (The output uri given by another app's capture
     * intent is lastImageUri.)
     */
    public static String defaultSavePath = imageDirPath;

    /**
     * Screen and layout metrics in pixels, worked out by ScreenLayoutHelper and the screens that
     * size their panels from them.
     */
    public static Point screenSize, displaySize = new Point(), previewSize = new Point(), startPoint;
    public static float topMargin, squareOffset, toastHeight;
    public static int navigationHeight, navigationBarHeight, softKeyHeight, screenHeightOffset, itemSize,
            barHeight, panelHeight, panelOffset, extraOffset, fullHeight, displayHeight, startOffset,
            toolbarHeight, topBarHeight, bottomBarHeight, bottomButtonsHeight, bottomHeight, bottomLayoutHeight,
            bottomMenuHeight, bottomOxHeight, bottomPanelHeight, bottomSpaceHeight, adBarHeight, absListHeight,
            packageListHeight, packageListMargin, MARGIN_BOTTOM, MARGIN_STATUS_BAR,
            dialogHeight, dialogHeightOffset, dialogBodyHeight, dialogButtonHeight, dialogTopHeight,
            dialogBottomHeight, dialogTopInset, dialogBottomInset;

    /**
     * Capture state: orientation is the device orientation in degrees, captureOrientation the one
     * snapshotted at the shutter press; collageIndex is the next collage cell and collageShotCount
     * the shots taken into the current collage.
     */
    public static int orientation, captureOrientation, collageIndex, collageShotCount;

    /**
     * Camera toggles read from preferences when the camera screen starts. gridType is -1 (off), 0
     * or 1; timer is the countdown in seconds; previewVignette and previewBlur are 0 when on and
     * -1 when off.
     */
    public static boolean autoRestartPreview, brightnessVisible, saveOriginal, saveToAlbum, isFlipLeft,
            flipDefault, touchShot, isGeoTag, isDefConShot, previewPicture, isCountdownActive, frontRecordingAllowed;
    public static int gridType = -1, timer, previewVignette = -1, previewBlur = -1;
    /**
     * Whether the result card is shown after a shot (preference "isPreviewPicture2").
     */
    public static boolean showResultPage;

    /**
     * Device, build and store flags. throttleEnabled, or a throttleCount above throttleLimit,
     * allows an immediate capture.
     */
    public static boolean supportsGles3, similEnabled = true, storageAlertEnabled, throttleEnabled,
            isSaveOrigSupported = true, skipUpdateCheck, isTStore, isSktBuild, isKorean, isDebuggable,
            showAdBox, isLogoEnabled, editSaved, lightTheme;
    public static int throttleCount, throttleLimit, maxQuality = 100, albumAdType;

    /**
     * Bitmaps handed from one editing screen to the next.
     */
    public static Bitmap editBitmap, sourceBitmap, sharedBitmap;

    /**
     * Text and accent colours for the camera and album screens (ARGB).
     */
    public static int accentColor = 0xff1ed8c5, textColor = 0xff454545, colorLight = 0xffffffff;

    public enum StartPage {
        START_PAGE_MAIN,
        FILTER_CAMERA_BACK,
        BEAUTY_CAMERA_FRONT
    }

}
