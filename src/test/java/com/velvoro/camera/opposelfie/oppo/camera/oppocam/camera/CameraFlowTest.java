package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera screen's jobs on the stand-in camera device: a picture from the shutter, a video from
 * the video shutter, and a two-cell collage, each saved to the save folder (DCIM/OppoCam). Writes
 * target/camera.png with the screen after the shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFlowTest {

    private static void settle(int rounds, long sleepMs) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            AppHost.idle();
            Thread.sleep(sleepMs);
        }
    }

    private static List<String> files(File dir, String suffix) {
        List<String> out = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                if (n.endsWith(suffix)) {
                    out.add(n);
                }
            }
        }
        return out;
    }

    @Test
    public void shutterVideoAndCollageSave() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Not a first run: no first-run tasks wait on the startup stack.
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit()
                .putBoolean("isCameraFirst", true).putBoolean("isFristAlertSetting3", true).apply();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

        AppHost host = AppHost.startWith(new Intent(AppHost.app(), CameraActivity.class));
        assertEquals(CameraActivity.class, host.top().getClass());
        CameraCallback camera = (CameraCallback) host.top();
        settle(20, 50);

        // picture
        File dir = new File(CameraSettings.defaultDirPath);
        camera.onShutterPressed();
        for (int i = 0; i < 100 && files(dir, ".jpg").isEmpty(); i++) {
            settle(1, 100);
        }
        List<String> pictures = files(dir, ".jpg");
        System.out.println("pictures: " + pictures);
        assertEquals(1, pictures.size());
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(dir, pictures.get(0)).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        System.out.println("picture size: " + picture.getWidth() + "x" + picture.getHeight());
        assertTrue(picture.getWidth() > 0);
        settle(30, 100);

        // video
        camera.changeCaptureMode(CaptureMode.VIDEO, false);
        settle(20, 50);
        camera.onVideoShutterClicked();
        settle(20, 50);
        camera.onVideoSaveClicked();
        for (int i = 0; i < 100 && files(dir, ".avi").isEmpty(); i++) {
            settle(1, 100);
        }
        System.out.println("videos: " + files(dir, ".avi"));
        assertEquals(1, files(dir, ".avi").size());

        // collage: the first layout of collages.json has two cells
        camera.changeCaptureMode(CaptureMode.PICTURE, false);
        settle(20, 50);
        camera.selectRatio(PictureRatio.PIC_4X3, CameraSettings.recentImages.get(0), false);
        settle(20, 50);
        for (int shot = 0; shot < 2; shot++) {
            camera.onShutterPressed();
            settle(40, 100);
        }
        System.out.println("after collage: " + Arrays.toString(dir.list()));
        assertEquals(2, files(dir, ".jpg").size());
        host.screenshot(new File("target/camera.png"));
    }
}
