package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.decodeReal;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.files;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.hasRow;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.openCamera;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.settle;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.tap;
import static com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest.waitFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The camera's modes and controls, each from the app's start (launcher → home → camera
 * button → CameraActivity) and driven by the user's taps on the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModesTest {

    /**
     * Every test opens the camera through CameraScreenTest; JUnit calls this after each one,
     * passed or failed.
     */
    @After
    public void closeCamera() {
        CameraScreenTest.close();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file named by CameraSettings.prefsName holds every key these
        // tests read.
        return AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0);
    }

    /** A finger's tap at the middle of v as the user sees it: the window hands it to whatever is on top there. */
    static void touch(Activity cam, View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates, so a view covering v takes the tap instead of v.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View window = cam.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down, so it is a tap and not a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(4);
    }

    /** Opens the ratio panel and returns the view of one of its rows, laid out. */
    private static View ratioRow(Activity cam, int position, int childId) throws Exception {
        // The button is touched only while the panel is hidden, so a second call reuses the open
        // panel.
        if (cam.findViewById(R.id.rv_ratio_collage).getVisibility() != View.VISIBLE) {
            touch(cam, cam.findViewById(R.id.btn_change_ratio));
        }
        RecyclerView list = cam.findViewById(R.id.rv_ratio_collage);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out; scrolling to
        // it first gives it a holder.
        list.scrollToPosition(position);
        settle(10);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(childId);
    }

    @Test
    public void videoRecordsPausesResumesAndSaves() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        List<File> before = files(".avi");
        // a long press on the shutter turns to video; the video shutter starts recording
        cam.findViewById(R.id.btn_shot).performLongClick();
        settle(10);
        tap(cam, R.id.btn_video_shot);
        CameraScreenTest.allow(host);
        settle(20);
        // recording: the shutter offers pause; paused: it offers resume; resumed: pause again
        VideoShutterView shutter = cam.findViewById(R.id.btn_video_shot);
        assertEquals(VideoShutterView.ModeVideoShutter.PAUSE, shutter.getMode());
        tap(cam, R.id.btn_video_shot);
        settle(10);
        assertEquals(VideoShutterView.ModeVideoShutter.RESUME, shutter.getMode());
        tap(cam, R.id.btn_video_shot);
        settle(10);
        assertEquals(VideoShutterView.ModeVideoShutter.PAUSE, shutter.getMode());
        tap(cam, R.id.btn_video_save);
        List<File> videos = waitFiles(before, ".avi", 1);
        // Exactly one new video, over 1000 bytes so an empty file fails.
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).length() > 1000);
        assertTrue(hasRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos.get(0)));
    }

    @Test
    public void collageShotsMakeOneComposite() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        RatioAdapter adapter = (RatioAdapter) ((RecyclerView) cam.findViewById(R.id.rv_ratio_collage)).getAdapter();
        // The adapter lists the ratios first, then collages; position getRatioCount is the first
        // collage.
        touch(cam, ratioRow(cam, adapter.getRatioCount(), R.id.img_collage));
        settle(10);
        // One shot per cell of the chosen collage; together they make one file.
        int cells = CameraSettings.recentImages.get(0).regions.size();
        List<File> before = files(".jpg");
        for (int i = 0; i < cells; i++) {
            tap(cam, R.id.btn_shot);
            settle(40);
        }
        List<File> shots = waitFiles(before, ".jpg", 1);
        assertEquals(1, shots.size());
        decodeReal(shots.get(0));
    }

    @Test
    public void squareRatioShapesThePhotoAndIsKept() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        RatioAdapter adapter = (RatioAdapter) ((RecyclerView) cam.findViewById(R.id.rv_ratio_collage)).getAdapter();
        // The second-to-last ratio row is the 1:1 square, as the next check shows.
        touch(cam, ratioRow(cam, adapter.getRatioCount() - 2, R.id.iv_ratio));
        settle(10);
        // Kept as the ordinal under rearPicMode; -1 means it was never written.
        assertEquals(PictureRatio.PIC_1X1.ordinal(), prefs().getInt("rearPicMode", -1));
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        List<File> shots = waitFiles(before, ".jpg", 1);
        assertEquals(1, shots.size());
        Bitmap photo = decodeReal(shots.get(0));
        assertEquals(photo.getWidth(), photo.getHeight());
    }

    @Test
    public void switchCameraTurnsToFront() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_switch_cam);
        settle(20);
        // Both the saved choice and the device opened are camera 1, the front.
        assertEquals(1, prefs().getInt("cameraId", 0));
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
    }

    @Test
    public void frontScreenFlashLightsTheScreenForTheShot() throws Exception {
        // the front camera has no flash of its own (it offers only "off"); the camera opens on it, the one used last
        android.hardware.Camera probe = android.hardware.Camera.open(1);
        android.hardware.Camera.Parameters p = probe.getParameters();
        p.set("flash-mode-values", "off");
        probe.setParameters(p);
        probe.release();
        // Saved before opening, so the camera starts on the front.
        prefs().edit().putInt("cameraId", 1).apply();
        AppHost host = openCamera();
        android.support.v4.app.FragmentActivity cam = (android.support.v4.app.FragmentActivity) host.top();
        tap(cam, R.id.btn_more);
        tap(cam, R.id.btn_flash);
        // its flash is the screen, and a notice says so once
        assertEquals(FlashMode.TORCH, CameraSettings.flashMode);
        CameraUIFragment ui = (CameraUIFragment) cam.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        assertNotNull(ui.getChildFragmentManager().findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName()));
        tap(cam, R.id.btn_noti_ok);
        List<File> before = files(".jpg");
        // Clicked directly and settled only briefly, so the lit screen is checked before the shot
        // ends.
        cam.findViewById(R.id.btn_shot).performClick();
        settle(4);
        // the screen lights up (the white layer, the window's brightness) until the shot is taken
        assertEquals(View.VISIBLE, cam.findViewById(R.id.flash_view).getVisibility());
        // flash_bright is a percentage: the default 50 gives a window brightness of 0.5.
        assertEquals(prefs().getInt("flash_bright", 50) / 100f, cam.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
        assertEquals(View.GONE, cam.findViewById(R.id.flash_view).getVisibility());
    }

    @Test
    public void flashGridAndTimerToggles() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_more);
        settle(10);
        FlashMode flash = CameraSettings.flashMode;
        tap(cam, R.id.btn_flash);
        assertNotEquals(flash, CameraSettings.flashMode);
        // The new flash mode is saved as its ordinal under flash_0.
        assertEquals(CameraSettings.flashMode.ordinal(), prefs().getInt("flash_0", -1));
        int grid = prefs().getInt("mGridType", -1);
        tap(cam, R.id.btn_grid);
        assertNotEquals(grid, prefs().getInt("mGridType", -1));
        tap(cam, R.id.btn_timer);
        // One tap from the default sets a 3 s timer.
        assertEquals(3, prefs().getInt("timer", 0));
        boolean touchShot = CameraSettings.touchShot;
        tap(cam, R.id.btn_touch_shot);
        assertEquals(!touchShot, prefs().getBoolean("isTouchShot", touchShot));
        // If it was on, it is now off and dimmed to 0.4; if it was off, it is now on at full
        // alpha.
        assertEquals(touchShot ? 0.4f : 1f, cam.findViewById(R.id.btn_touch_shot).getAlpha(), 0.01);
        tap(cam, R.id.btn_brightness);
        assertTrue(prefs().getBoolean("isBrightnessVisible", false));
    }

    @Test
    public void gridButtonDrawsTheGridAndTurnsItsIcon() throws Exception {
        // a user who had the grid on: it is drawn from the start
        prefs().edit().putInt("mGridType", 0).apply();
        AppHost host = openCamera();
        Activity cam = host.top();
        View grid = cam.findViewById(R.id.layout_guide);
        assertTrue(grid instanceof com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.GuideOverlayView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        touch(cam, cam.findViewById(R.id.btn_more));
        android.widget.TextView button = cam.findViewById(R.id.btn_grid);
        // Index 1 is the top drawable; its ConstantState is compared so the image, not the object,
        // has to change.
        android.graphics.drawable.Drawable icon = button.getCompoundDrawables()[1];
        // on to the circle grid: another icon; then off: no grid, the icon dimmed
        touch(cam, button);
        assertEquals(1, prefs().getInt("mGridType", -1));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotEquals(icon.getConstantState(), button.getCompoundDrawables()[1].getConstantState());
        assertEquals(1f, button.getAlpha(), 0.01);
        touch(cam, button);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(0.4f, button.getAlpha(), 0.01);
    }

    @Test
    public void randomButtonPicksAFilter() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect effect =
                com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect.FilterEffectHolder.getInstance();
        com.elvaren.android.engine.render.FilterRenderer before = effect.getRenderer();
        android.widget.TextView label = cam.findViewById(R.id.tv_filter_label);
        String name = label.getText().toString();
        touch(cam, cam.findViewById(R.id.btn_random));
        // the live filter is another one, never the original (id 999), and its name was shown
        assertNotEquals(before, effect.getRenderer());
        assertNotEquals(999, effect.getRenderer().getConfig().filterId);
        assertNotEquals(name, label.getText().toString());
    }

    /** A finger's tap on the preview (the camera UI's touch layer), then the time a single tap needs to be confirmed. */
    static void tapPreview(Activity cam, float x, float y) {
        View touch = cam.findViewById(R.id.layout_touch);
        long t = android.os.SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Ten 100 ms steps move the main looper's clock 1 s, past the wait that tells a single tap
        // from a double one.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The camera device the preview runs on. */
    static android.hardware.Camera device(Activity cam) throws Exception {
        // The last CameraFragment found is used; with none, reading its field throws
        // NullPointerException.
        CameraFragment preview = null;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) cam).getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment) {
                preview = (CameraFragment) f;
            }
        }
        java.lang.reflect.Field view = CameraFragment.class.getDeclaredField("cameraView");
        view.setAccessible(true);
        return ((com.elvaren.android.engine.view.CameraView) view.get(preview)).getCameraHelper().getCamera();
    }

    @Test
    public void tapOnPreviewFocusesThere() throws Exception {
        AppHost host = openCamera();
        tapPreview(host.top(), 100, 150);
        // the camera device was asked to focus, on the tapped area
        android.hardware.Camera device = device(host.top());
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        assertEquals("auto", device.getParameters().getFocusMode());
        assertNotNull(device.getParameters().get("focus-areas"));
    }

    @Test
    public void touchShotTapOnPreviewShoots() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_more);
        tap(cam, R.id.btn_touch_shot);
        assertTrue(CameraSettings.touchShot);
        // before is taken after this tap, so only the second tap's photo counts.
        tapPreview(cam, 100, 150);  // closes the "more" panel
        List<File> before = files(".jpg");
        tapPreview(cam, 100, 150);
        // the device reports the tapped area in focus: the shot follows
        android.hardware.Camera device = device(cam);
        shadowOf(device).invokeAutoFocusCallback(true, device);
        List<File> shots = waitFiles(before, ".jpg", 1);
        assertEquals(1, shots.size());
        assertTrue(hasRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shots.get(0)));
    }

    /** Fingers on the preview's touch layer: count of them, on a diagonal a apart from the middle each way. */
    private static void fingers(View touch, long t, int action, int count, float a) {
        // Pointer 0 sits at the middle minus a on both axes, pointer 1 at plus a: a = 60 puts them
        // 120 px apart on each axis, about 170 px apart.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = touch.getWidth() / 2f + (i == 0 ? -a : a);
            coords[i].y = touch.getHeight() / 2f + (i == 0 ? -a : a);
        }
        // Precision 1 on both axes, no meta state, buttons, device or flags; the source marks it
        // as a touchscreen.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void zoomKeysAndPinchZoomTheDevice() throws Exception {
        // the back camera zooms: its parameters say so, as a phone's do
        android.hardware.Camera probe = android.hardware.Camera.open(0);
        android.hardware.Camera.Parameters p = probe.getParameters();
        // Zoom support and a top zoom of 30 are set before the app opens camera 0.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "30");
        probe.setParameters(p);
        probe.release();
        AppHost host = openCamera();
        Activity cam = host.top();
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        settle(4);
        assertTrue(device(cam).getParameters().getZoom() > 0);
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT));
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_OUT));
        settle(4);
        // One zoom-in step and one zoom-out step land back at 0.
        assertEquals(0, device(cam).getParameters().getZoom());
        // two fingers move apart on the preview
        View touch = cam.findViewById(R.id.layout_touch);
        long t = android.os.SystemClock.uptimeMillis();
        fingers(touch, t, MotionEvent.ACTION_DOWN, 1, 60);
        // The second finger lands as pointer index 1, shifted into the action's index bits.
        fingers(touch, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 60);
        for (int i = 1; i <= 6; i++) {
            // a grows 80, 100 … 180 in 20 ms steps, spreading the fingers from about 170 to 509 px
            // apart.
            fingers(touch, t + 20 * i, MotionEvent.ACTION_MOVE, 2, 60 + 20 * i);
        }
        fingers(touch, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 180);
        fingers(touch, t + 220, MotionEvent.ACTION_UP, 1, 180);
        settle(4);
        assertTrue(device(cam).getParameters().getZoom() > 0);
    }

    @Test
    public void beautySliderOverTheFilterStripSetsTheEffect() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        // the filter strip's row offers beauty; its panel opens above the strip
        touch(cam, cam.findViewById(R.id.btn_filter));
        touch(cam, cam.findViewById(R.id.btn_beauty));
        settle(10);
        com.elvaren.base.ui.StartPointSeekBar bar = cam.findViewById(R.id.sb_beauty);
        drag(cam, bar, false, 1f);
        // dragged to the end: the top level, kept for the back camera; the effect gets full beauty (1)
        assertEquals(5, bar.getProgress());
        assertEquals(5, prefs().getInt("newBeautyLevelBack", -1));
        assertEquals(1f, com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect.FilterEffectHolder.getInstance().getBeauty(), 0.001);
    }

    /**
     * A finger drags along the bar as the user sees it, from a fifth of the way to end (across a
     * flat bar, up an upright one), through the window.
     */
    static void drag(Activity cam, View bar, boolean upright, float end) throws InterruptedException {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        View window = cam.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down a fifth of the way along, then moves and lifts at end.
        float[] along = {0.2f, end, end};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // A flat bar's x stops at width − 1, so end 1f stays on the bar; an upright bar counts
            // from its bottom, y = height × (1 − along), at least 1: height 500 and end 0.8 give y
            // 100.
            float x = upright ? bar.getWidth() / 2f : Math.min(bar.getWidth() * along[i], bar.getWidth() - 1);
            float y = upright ? Math.max(bar.getHeight() * (1 - along[i]), 1) : bar.getHeight() / 2f;
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], at[0] + x, at[1] + y, 0));
        }
        settle(4);
    }

    @Test
    public void blingAndExposureSlidersReachTheEffect() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        // bling: the filter strip's row offers it; its panel's slider, above the strip, turns the
        // sparkle on, fed from the camera's preview frames
        touch(cam, cam.findViewById(R.id.btn_filter));
        touch(cam, cam.findViewById(R.id.btn_cykik));
        settle(10);
        drag(cam, cam.findViewById(R.id.sb_cykik), false, 0.8f);
        com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect effect =
                com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect.FilterEffectHolder.getInstance();
        assertTrue(effect.isEnabled());
        // exposure: the upright bar beside the preview, hidden until the user turns it on, sets the effect's exposure
        com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VerticalSeekBar exposure = cam.findViewById(R.id.sb_exposure);
        assertEquals(View.GONE, exposure.getVisibility());
        tap(cam, R.id.btn_more);
        tap(cam, R.id.btn_brightness);
        assertEquals(View.VISIBLE, exposure.getVisibility());
        settle(4);
        int start = exposure.getProgress();
        drag(cam, exposure, true, 0.8f);
        assertNotEquals(start, exposure.getProgress());
        // The effect gets the bar's progress unchanged.
        assertEquals(exposure.getProgress(), effect.getExposure());
    }

    @Test
    public void vignetteAndShowResultTogglesAreSavedAndShown() throws Exception {
        // a user who turned the vignette on before: its icon is lit at the start
        prefs().edit().putInt("isPreviewVinnet", 0).apply();
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_more);
        View vignette = cam.findViewById(R.id.btn_vignette);
        View touchShot = cam.findViewById(R.id.btn_touch_shot);
        float touchShotAlpha = touchShot.getAlpha();
        assertEquals(1f, vignette.getAlpha(), 0.01);
        tap(cam, R.id.btn_vignette);
        // off: saved, the live effect has none, its icon (and only its icon) dims
        assertEquals(-1, prefs().getInt("isPreviewVinnet", 0));
        assertEquals(-1, com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect.FilterEffectHolder.getInstance().getVignette());
        assertEquals(0.4f, vignette.getAlpha(), 0.01);
        assertEquals(touchShotAlpha, touchShot.getAlpha(), 0.01);
        tap(cam, R.id.btn_vignette);
        assertEquals(0, prefs().getInt("isPreviewVinnet", -1));
        assertEquals(1f, vignette.getAlpha(), 0.01);
        // "show result after a shot": off by default; on, it is saved, its icon is lit and the shot path reads it
        tap(cam, R.id.btn_show_result);
        assertTrue(prefs().getBoolean("isPreviewPicture2", false));
        assertTrue(CameraSettings.showResultPage);
        assertEquals(1f, cam.findViewById(R.id.btn_show_result).getAlpha(), 0.01);
        tap(cam, R.id.btn_show_result);
        // The default is true, so a key that was never written fails the check.
        assertEquals(false, prefs().getBoolean("isPreviewPicture2", true));
        assertEquals(0.4f, cam.findViewById(R.id.btn_show_result).getAlpha(), 0.01);
    }

    @Test
    public void deviceMovedAfterTapFocusReturnsToContinuousFocus() throws Exception {
        // a phone with an orientation sensor, whose back camera focuses continuously or on a spot
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) AppHost.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor orientation = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION);
        // Added before the camera opens, so the app finds an orientation sensor.
        shadowOf(sensors).addSensor(orientation);
        android.hardware.Camera probe = android.hardware.Camera.open(0);
        android.hardware.Camera.Parameters p = probe.getParameters();
        // Both focus modes are offered, so the app can go from continuous to auto and back.
        p.set("focus-mode-values", "auto,continuous-picture");
        probe.setParameters(p);
        probe.release();
        AppHost host = openCamera();
        Activity cam = host.top();
        tapPreview(cam, 100, 150);
        android.hardware.Camera device = device(cam);
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // held about still: the tapped spot keeps the focus
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{10, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{20, 5, 0}).build());
        settle(4);
        // Readings of 10° and then 20° keep the tapped focus.
        assertEquals("auto", device.getParameters().getFocusMode());
        // turned: focus goes back to continuous at once (well before the 5 s fallback)
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{70, 5, 0}).build());
        settle(4);
        // A turn to 70° brings continuous focus back.
        assertEquals("continuous-picture", device.getParameters().getFocusMode());
    }

    @Test
    public void secondDisplayShowsAlertWhilePaused() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        // Added before the pause, so the pause sees two displays.
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w480dp-h800dp");
        View alert = cam.findViewById(R.id.tv_dual_display_alert);
        // paused with a second display attached: the alert covers the screen a second later
        CameraScreenTest.camera.pause();
        settle(4);
        // Still hidden right after the pause; the alert comes later.
        assertEquals(View.GONE, alert.getVisibility());
        settle(20);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // back: it is hidden
        CameraScreenTest.camera.resume();
        settle(4);
        assertEquals(View.GONE, alert.getVisibility());
    }

    @Test
    public void timerCountsDownThenShoots() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_more);
        tap(cam, R.id.btn_timer);
        assertEquals(3, CameraSettings.timer);
        List<File> before = files(".jpg");
        cam.findViewById(R.id.btn_shot).performClick();
        // the countdown shows 3 and nothing is shot yet; about three seconds later the shot is saved
        android.widget.TextView count = cam.findViewById(R.id.tv_timer);
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        // No new photo yet while the countdown runs.
        assertEquals(before, files(".jpg"));
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
    }

    @Test
    public void geotagWritesLocationToExif() throws Exception {
        // Geotagging is turned on and location permissions granted before the camera opens.
        prefs().edit().putBoolean("isGeoTag", true).apply();
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) AppHost.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());
        // The network provider's last known fix, stamped with the current time, is the one the
        // shot gets.
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        AppHost host = openCamera();
        List<File> before = files(".jpg");
        tap(host.top(), R.id.btn_shot);
        List<File> shots = waitFiles(before, ".jpg", 1);
        assertEquals(1, shots.size());
        float[] latLong = new float[2];
        assertTrue(new android.media.ExifInterface(shots.get(0).getPath()).getLatLong(latLong));
        // EXIF keeps coordinates as rationals, hence the 0.001 tolerance.
        assertEquals(37.5665, latLong[0], 0.001);
        assertEquals(126.978, latLong[1], 0.001);
    }

    @Test
    public void firstRunShowsTheFilterGuide() throws Exception {
        // the guide's hand loops until tapped: the host holds frames so that its idling ends
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        android.support.v4.app.FragmentActivity cam = (android.support.v4.app.FragmentActivity) CameraScreenTest.firstCamera(null).top();
        settle(10);
        CameraUIFragment ui = (CameraUIFragment) cam.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        assertNotNull(ui.getChildFragmentManager().findFragmentByTag(
                com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.fragment.FragmentGuide.TAG));
        // The first camera run is recorded under isCameraFirst.
        assertTrue(prefs().getBoolean("isCameraFirst", false));
    }
}
