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
        System.out.println("RATIO vis " + list.getVisibility() + " count " + list.getAdapter().getItemCount() + " holder " + holder + " size " + list.getWidth() + "x" + list.getHeight());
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
        host.follow();
        settle(20);
        VideoShutterView shutter = cam.findViewById(R.id.btn_video_shot);
        System.out.println("VIDEO mode " + shutter.getMode());
        tap(cam, R.id.btn_video_shot);
        settle(10);
        System.out.println("VIDEO mode after pause " + shutter.getMode());
        tap(cam, R.id.btn_video_shot);
        settle(10);
        System.out.println("VIDEO mode after resume " + shutter.getMode());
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
        System.out.println("COLLAGE cells " + cells);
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
        System.out.println("SQUARE " + photo.getWidth() + "x" + photo.getHeight());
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
        System.out.println("FLASH " + flash + " -> " + CameraSettings.flashMode + " pref " + prefs().getAll());
        assertNotEquals(flash, CameraSettings.flashMode);
        int grid = prefs().getInt("mGridType", -1);
        tap(cam, R.id.btn_grid);
        assertNotEquals(grid, prefs().getInt("mGridType", -1));
        tap(cam, R.id.btn_timer);
        assertEquals(3, prefs().getInt("timer", 0));
    }

    @Test
    public void timerCountsDownThenShoots() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        tap(cam, R.id.btn_more);
        tap(cam, R.id.btn_timer);
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        settle(10);
        assertEquals(0, files(".jpg").size() - before.size());
        System.out.println("TIMER text " + ((android.widget.TextView) cam.findViewById(R.id.tv_timer)).getText() + " vis " + cam.findViewById(R.id.tv_timer).getVisibility());
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
    }
}
