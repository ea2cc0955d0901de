package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.ShareFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen's jobs, each from the app's start: launcher → home → the camera
 * button → CameraActivity, then a user's taps: the shutter saves a JPEG with its media-store row,
 * the result card shares it, deletes it, and the album button opens the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    /** The camera screen opened by the running test. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> camera;

    /**
     * The camera screen of a finished test is closed, as Android would close it, so that its
     * subscriptions on the app's (static) event bus do not answer the next test's events.
     */
    @After
    public void closeCamera() {
        // Runs after every test, passed or failed, so a camera left open by a failing assertion is
        // still closed.
        close();
    }

    /**
     * Static, so other test classes that open the camera through openCamera can close it the same
     * way. Calling it twice does nothing, because camera is null after the first call.
     */
    static void close() {
        if (camera != null) {
            try {
                // The steps follow Android's own order. A controller already paused, stopped or
                // destroyed throws on the step it is past, and the catch takes that.
                camera.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
            // Cleared even when the teardown threw, so the next test never closes this screen
            // again.
            camera = null;
        }
    }

    /** Lets time pass on the main looper (animations end) while the camera's background work (Schedulers.io) goes on. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // idleFor moves Robolectric's clock on 50 ms and runs what is due on the main looper.
            // The Schedulers.io threads do not follow that clock, so real time is given too. For
            // example, settle(20) is 1 s of looper time and about 1 s of wall time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Installs a back and a front camera, launches the app and taps the home screen's camera button. */
    public static AppHost openCamera() throws Exception {
        return openCamera(null);
    }

    /** A user who has opened the camera before: no first-run filter guide (its hand loops until tapped). */
    public static void cameraUsedBefore() {
        // commit() writes before it returns, so the camera screen started next already reads
        // "isCameraFirst" as true.
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putBoolean("isCameraFirst", true).commit();
    }

    /** From the home screen of host (or of a new launch when null), as a user who has used the camera. */
    public static AppHost openCamera(AppHost home) throws Exception {
        cameraUsedBefore();
        return firstCamera(home);
    }

    /** Home's camera button, the user allowing what the camera asks. */
    static AppHost firstCamera(AppHost home) throws Exception {
        // The cameras are registered before the launch, because the camera screen looks them up
        // when it opens. Id 0 is the back camera and id 1 the front one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        AppHost host = home != null ? home : AppHost.launch();
        host.top().findViewById(R.id.btn_camera).performClick();
        host.follow();
        // Two rounds. allow() taps nothing when no explanation dialog is showing, so a second
        // round costs only a follow() if the camera asks just once.
        allow(host);
        allow(host);
        assertEquals(CameraActivity.class, host.top().getClass());
        // Kept so that closeCamera() shuts this screen after the test.
        camera = host.controller();

        // About 1 s of looper time and wall time for the preview to start before the first tap.
        settle(20);
        return host;
    }

    /** The app explains a permission it asks for; the user taps OK (and the host answers "allow"). */
    static void allow(AppHost host) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an older one that was dismissed, or a dialog of another kind.
        // OK is tapped only on a showing permission explanation.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_permission_ok) != null) {
            dialog.findViewById(R.id.btn_permission_ok).performClick();
        }
        // Runs even when no dialog was tapped, so the host still moves on after the permission
        // request.
        host.follow();
    }

    /**
     * Only the top level of the save folder is listed, matched by name suffix. A folder that is
     * missing or is not a directory gives an empty list, not null.
     */
    static List<File> files(String suffix) {
        List<File> out = new ArrayList<>();
        // The folder is read at each call, so a test that changes CameraSettings.defaultDirPath is
        // followed.
        File[] list = new File(CameraSettings.defaultDirPath).listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.getName().endsWith(suffix)) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** Waits for count new files (not in before) with the suffix in the save folder; returns the new ones. */
    static List<File> waitFiles(List<File> before, String suffix, int count) throws InterruptedException {
        List<File> now = files(suffix);
        // Polls up to 100 times with settle(2), about 10 s in all, until at least count more files
        // than before exist.
        for (int i = 0; i < 100 && now.size() - before.size() < count; i++) {
            settle(2);
            now = files(suffix);
        }
        // Extra time after the count is reached, so a late second file would show up and fail the
        // exact-count asserts of the callers.
        settle(10);
        now = files(suffix);
        // File.equals compares path names, so the files from before are removed by path.
        now.removeAll(before);
        return now;
    }

    static boolean hasRow(Uri table, File file) {
        // The row is found by the DATA column equal to the absolute path, so the saved row must
        // store exactly that path string. A null cursor skips the close of try-with-resources.
        try (Cursor c = AppHost.app().getContentResolver().query(table, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            // moveToFirst is false on an empty cursor, so no matching row gives false.
            return c != null && c.moveToFirst();
        }
    }

    /** A decoded picture with more than one colour: real pixels, not a blank. */
    static Bitmap decodeReal(File file) {
        // decodeFile returns null for a file it cannot decode, and the assert then fails with a
        // clear message.
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(b);
        int first = b.getPixel(0, 0);
        boolean varied = false;
        // Every 7th pixel in each direction is sampled, stopping at the first one that differs.
        // For example, a 640×480 picture gives 92 × 69 = 6348 samples at most.
        for (int y = 0; y < b.getHeight() && !varied; y += 7) {
            for (int x = 0; x < b.getWidth() && !varied; x += 7) {
                varied = b.getPixel(x, y) != first;
            }
        }
        assertTrue("the photo has varied pixels", varied);
        return b;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void tap(Activity a, int id) throws InterruptedException {
        View v = a.findViewById(id);
        // A missing view fails here with an assertion instead of a NullPointerException on the
        // click.
        assertNotNull(v);
        v.performClick();
        settle(4);
    }

    @Test
    public void shutterSavesPhotoWithRow() throws Exception {
        AppHost host = openCamera();
        List<File> before = files(".jpg");
        tap(host.top(), R.id.btn_shot);
        List<File> jpgs = waitFiles(before, ".jpg", 1);
        assertEquals(1, jpgs.size());
        byte[] head = java.nio.file.Files.readAllBytes(jpgs.get(0).toPath());
        // Bytes in Java are signed, so & 0xFF turns (byte) 0xFF, which is -1, back into 255. 0xFF
        // 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xD8, head[1] & 0xFF);
        decodeReal(jpgs.get(0));
        assertTrue(hasRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpgs.get(0)));
    }

    @Test
    public void shotIsRenderedWithTheChosenFilterAndStrength() throws Exception {
        AppHost host = openCamera();
        Activity cam = host.top();
        // the user picks "Clear" on the filter strip and turns its strength down
        CameraModesTest.touch(cam, cam.findViewById(R.id.btn_filter));
        android.view.ViewGroup strip = cam.findViewById(R.id.rv_filter);
        View clear = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            android.widget.TextView name = strip.getChildAt(i).findViewById(R.id.tv_filter);
            if (name != null && "Clear".contentEquals(name.getText())) {
                clear = strip.getChildAt(i).findViewById(R.id.btn_filter);
            }
        }
        CameraModesTest.touch(cam, clear);
        CameraModesTest.drag(cam, cam.findViewById(R.id.sb_strength), false, 0.1f);
        com.elvaren.android.engine.data.RenderParams chosen =
                com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect.FilterEffectHolder.getInstance().getRenderer().getConfig();
        assertTrue(chosen.strength < 100);
        // The log is cleared so that only lines written after this point count; a preview frame
        // drawn earlier with the same settings would otherwise match.
        org.robolectric.shadows.ShadowLog.clear();
        List<File> before = files(".jpg");
        CameraModesTest.touch(cam, cam.findViewById(R.id.btn_shot));
        assertEquals(1, waitFiles(before, ".jpg", 1).size());
        // the shot's final render drew with that filter at that strength
        boolean drawn = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("FilterRenderer")) {
            // The text must match the FilterRenderer log line exactly. One matching line is
            // enough.
            drawn |= item.msg.equals("filter " + chosen.filterId + " " + chosen.lutName + " blend " + chosen.blendMode
                    + " strength " + chosen.strength);
        }
        assertTrue(drawn);
    }

    @Test
    public void volumeKeyTakesPhoto() throws Exception {
        AppHost host = openCamera();
        List<File> before = files(".jpg");
        Activity cam = host.top();
        // Both key down and key up are sent, as a physical press would send them.
        cam.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        cam.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        List<File> jpgs = waitFiles(before, ".jpg", 1);
        assertEquals(1, jpgs.size());
        assertTrue(hasRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpgs.get(0)));
    }

    @Test
    public void resultCardSharesThroughFileProvider() throws Exception {
        // a user new since the first camera run (is533User), with "show result" on
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putBoolean("isPreviewPicture2", true)
                .putBoolean("is533User", true).apply();
        AppHost host = openCamera();
        FragmentActivity cam = (FragmentActivity) host.top();
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        List<File> jpgs = waitFiles(before, ".jpg", 1);
        assertEquals(1, jpgs.size());
        // the newer result card shows the shot
        FragmentLanding landing = (FragmentLanding) cam.getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        assertNotNull(landing);
        assertNotNull(((android.widget.ImageView) landing.getView().findViewById(R.id.iv_result)).getDrawable());
        tap(cam, R.id.btn_share);
        ShareFragment share = (ShareFragment) cam.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        assertNotNull(share);
        // the last target is "..." (the system's chooser)
        android.view.ViewGroup targets = share.getView().findViewById(R.id.layout_app_1);
        // The last child is taken, so the chooser must stay the last share target.
        targets.getChildAt(targets.getChildCount() - 1).performClick();
        settle(4);
        // getNextStartedActivity takes the intent off the queue, so a second read would return the
        // next intent, not this one.
        Intent send = shadowOf(cam).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority is tied to the package name plus ".provider", so changing either fails
        // here.
        assertEquals(AppHost.app().getPackageName() + ".provider", stream.getAuthority());
        // the shared stream holds the saved photo's bytes
        try (java.io.InputStream in = AppHost.app().getContentResolver().openInputStream(stream)) {
            // Only the byte count is compared, not the content.
            assertEquals(jpgs.get(0).length(), readAll(in).length);
        }
    }

    @Test
    public void resultCardDeletesShot() throws Exception {
        // a returning user: the older result card, with delete
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putBoolean("isPreviewPicture2", true)
                .putBoolean("isCameraFirst", true).apply();
        AppHost host = openCamera();
        FragmentActivity cam = (FragmentActivity) host.top();
        List<File> before = files(".jpg");
        tap(cam, R.id.btn_shot);
        List<File> jpgs = waitFiles(before, ".jpg", 1);
        assertEquals(1, jpgs.size());
        assertNotNull(cam.getSupportFragmentManager().findFragmentByTag(FragmentLandingOld.TAG));
        tap(cam, R.id.btn_delete);
        // Time for both the file and its media-store row to go before they are checked.
        settle(20);
        assertFalse(jpgs.get(0).exists());
        assertFalse(hasRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpgs.get(0)));
    }

    @Test
    public void albumButtonOpensGallery() throws Exception {
        AppHost host = openCamera();
        FragmentActivity cam = (FragmentActivity) host.top();
        tap(cam, R.id.btn_album);
        // the change-camera guide is shown once (and remembered), then the gallery opens for a result
        CameraUIFragment ui = (CameraUIFragment) cam.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG);
        assertNotNull(ui.getChildFragmentManager().findFragmentByTag("FragmentGuide"));
        assertTrue(AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).getBoolean("isCameraSecond", false));
        // The test fixes the gallery's request code; the camera screen must start the gallery with
        // 56.
        assertEquals(56, shadowOf(cam).peekNextStartedActivityForResult().requestCode);
        // The gallery is reached only after follow().
        host.follow();
        assertEquals(ActivityAlbum.class, host.top().getClass());
    }
}
