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
 * The camera's modes and controls (issue 5), each from the app's start (launcher → home → camera
 * button → CameraActivity) and driven by the user's taps on the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModesTest {

    @After
    public void closeCamera() {
        CameraScreenTest.close();
    }

    private static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0);
    }

    /** Opens the ratio panel and returns the view of one of its rows, laid out. */
    private static View ratioRow(Activity cam, int position, int childId) throws Exception {
        if (cam.findViewById(R.id.rv_ratio_collage).getVisibility() != View.VISIBLE) {
            tap(cam, R.id.btn_change_ratio);
        }
        RecyclerView list = cam.findViewById(R.id.rv_ratio_collage);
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
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).length() > 1000);
        assertTrue(hasRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos.get(0)));
    }

    @Test
    public void collageShotsMakeOneComposite() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        RatioAdapter adapter = (RatioAdapter) ((RecyclerView) cam.findViewById(R.id.rv_ratio_collage)).getAdapter();
        ratioRow(cam, adapter.getRatioCount(), R.id.img_collage).performClick();
        settle(10);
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
        ratioRow(cam, adapter.getRatioCount() - 2, R.id.iv_ratio).performClick();
        settle(10);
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
        assertEquals(1, prefs().getInt("cameraId", 0));
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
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
        assertEquals(CameraSettings.flashMode.ordinal(), prefs().getInt("flash_0", -1));
        int grid = prefs().getInt("mGridType", -1);
        tap(cam, R.id.btn_grid);
        assertNotEquals(grid, prefs().getInt("mGridType", -1));
        tap(cam, R.id.btn_timer);
        assertEquals(3, prefs().getInt("timer", 0));
        boolean touchShot = CameraSettings.touchShot;
        tap(cam, R.id.btn_touch_shot);
        assertEquals(!touchShot, prefs().getBoolean("isTouchShot", touchShot));
        tap(cam, R.id.btn_brightness);
        assertTrue(prefs().getBoolean("isBrightnessVisible", false));
    }

    @Test
    public void tapOnPreviewFocusesThere() throws Exception {
        AppHost host = openCamera();
        android.support.v4.app.FragmentActivity cam = (android.support.v4.app.FragmentActivity) host.top();
        View touch = cam.findViewById(R.id.layout_touch);
        long t = android.os.SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 150, 0));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 100, 150, 0));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // the camera device was asked to focus, on the tapped area
        CameraFragment preview = null;
        for (android.support.v4.app.Fragment f : cam.getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment) {
                preview = (CameraFragment) f;
            }
        }
        java.lang.reflect.Field view = CameraFragment.class.getDeclaredField("cameraView");
        view.setAccessible(true);
        android.hardware.Camera device = ((com.elvaren.android.engine.view.CameraView) view.get(preview)).getCameraHelper().getCamera();
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        assertEquals("auto", device.getParameters().getFocusMode());
        assertNotNull(device.getParameters().get("focus-areas"));
    }

    @Test
    public void beautySliderLevelIsSaved() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_beauty);
        settle(10);
        com.elvaren.base.ui.StartPointSeekBar bar = cam.findViewById(R.id.sb_beauty);
        int start = bar.getProgress();
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() * 0.2f, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, bar.getWidth() * 0.5f, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y, 0));
        settle(4);
        // the dragged level is kept for the back camera
        assertNotEquals(start, bar.getProgress());
        assertEquals(bar.getProgress(), prefs().getInt("newBeautyLevelBack", -1));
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
        assertEquals(before, files(".jpg"));
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
    }

    @Test
    public void geotagWritesLocationToExif() throws Exception {
        prefs().edit().putBoolean("isGeoTag", true).apply();
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) AppHost.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        AppHost host = openCamera();
        List<File> before = files(".jpg");
        tap(host.top(), R.id.btn_shot);
        List<File> shots = waitFiles(before, ".jpg", 1);
        assertEquals(1, shots.size());
        float[] latLong = new float[2];
        assertTrue(new android.media.ExifInterface(shots.get(0).getPath()).getLatLong(latLong));
        assertEquals(37.5665, latLong[0], 0.001);
        assertEquals(126.978, latLong[1], 0.001);
    }
}
