/*
 * Drives the camera's sticker panel end to end under Robolectric with native graphics. openCamera
 * registers a back and a front camera and goes from home to CameraActivity, openStickers opens the
 * panel, tapItem lays out a list and taps one row, and shoot presses the shutter and returns the
 * single new JPEG. The checks either compare drawn bitmaps by the centre of their opaque pixels,
 * or count pixels that differ between two shots with marked, which drops columns and rows whose
 * edge strips changed as well. All tests share the app's save folder and CameraSettings statics,
 * and the date-stamp test restores the two statics it sets.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.android.sticker.base.StickerView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.sticker.StickerServer;

/**
 * The camera's sticker panel: the app starts, home's camera button opens the camera,
 * its sticker button shows FragmentSticker in frame_sticker; a sticker picked from a pack sits on
 * the preview, moves, turns and fades, and the shot carries it. Also the packs from the sticker
 * server a setting names, and the packs 1–3 locked until their apps are installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraStickerTest {

    /**
     * Each round runs AppHost.idle and then sleeps 50 ms in real time, so work that background
     * threads post back gets time to arrive; settle(20) waits about one second plus the idle time.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            AppHost.idle();
            Thread.sleep(50);
        }
    }

    /**
     * Ids 0 and 1 are registered as back and front before launch; the switch-camera check later
     * expects the saved id to become 1, which needs the second entry.
     */
    static AppHost openCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        return toCamera(AppHost.launch());
    }

    /** Home's camera button (the user allows what the camera asks). */
    static AppHost toCamera(AppHost host) throws Exception {
        CameraScreenTest.cameraUsedBefore();
        host.top().findViewById(R.id.btn_camera).performClick();
        host.follow();
        // Answers up to two permission explanations. Each round calls host.follow so that an
        // activity started meanwhile becomes top; a round with no such dialog only follows.
        for (int i = 0; i < 2; i++) {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_permission_ok) != null) {
                dialog.findViewById(R.id.btn_permission_ok).performClick();
            }
            host.follow();
        }
        // Checking the class here makes a failed navigation show up at once, not as a missing view
        // later.
        assertEquals(CameraActivity.class, host.top().getClass());
        settle(20);
        return host;
    }

    /** The camera's sticker button; returns the panel. */
    static FragmentSticker openStickers(FragmentActivity cam) throws Exception {
        cam.findViewById(R.id.btn_sticker).performClick();
        settle(20);
        // The panel is found by FragmentSticker.TAG and must be attached and visible, or the test
        // stops here.
        FragmentSticker panel = (FragmentSticker) cam.getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        assertNotNull(panel);
        assertTrue(panel.isVisible());
        return panel;
    }

    static void tapItem(View root, int listId, int position) throws Exception {
        RecyclerView list = root.findViewById(listId);
        // The list is measured at exactly 1080 wide and at most 1920 high, then laid out by hand,
        // so that findViewHolderForAdapterPosition has bound holders; without a layout it returns
        // null and the assertNotNull fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position, holder);
        holder.itemView.performClick();
        settle(10);
    }

    /**
     * Returns the first StickerView child of sticker_view and throws AssertionError when there is
     * none.
     */
    static StickerView layer(FragmentActivity cam) {
        android.view.ViewGroup container = cam.findViewById(R.id.sticker_view);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof StickerView) return (StickerView) container.getChildAt(i);
        }
        throw new AssertionError("no sticker layer");
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, and the meta state is 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Centre of the drawn (non-transparent) pixels. */
    static int[] centre(Bitmap b) {
        // Builds the bounding box of all pixels with alpha above 0. maxX stays -1 when nothing is
        // drawn, which the assert reports. The centre is the box midpoint by integer division,
        // e.g. x from 100 to 141 gives 120.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        assertTrue("a sticker is drawn", maxX >= 0);
        return new int[]{(minX + maxX) / 2, (minY + maxY) / 2};
    }

    /**
     * Pixels of the region (sampled every 2 px) that differ between two shots, leaving out the
     * columns that differ in the top tenth too and the rows that differ in the left tenth too (the
     * stand-in camera's moving bar, upright or turned with the picture).
     */
    static int marked(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        // Samples every second column of the region. For each column it first scans the top tenth
        // of the shot, and skips the whole column if any sampled pixel there differs. For each
        // sampled row it scans the left tenth, and counts the pixel only if that strip is
        // unchanged. Example: in a 1000 by 800 shot the strips are y below 80 and x below 100.
        int n = 0;
        for (int x = x0; x < x1; x += 2) {
            boolean bar = false;
            for (int y = 0; y < a.getHeight() / 10 && !bar; y += 2) bar = differs(a.getPixel(x, y), b.getPixel(x, y));
            if (bar) continue;
            for (int y = y0; y < y1; y += 2) {
                boolean row = false;
                for (int l = 0; l < a.getWidth() / 10 && !row; l += 2) row = differs(a.getPixel(l, y), b.getPixel(l, y));
                if (!row && differs(a.getPixel(x, y), b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    /**
     * The sum of absolute red, green and blue differences must exceed 60, and alpha is ignored.
     * For example (10,10,10) against (40,30,20) sums to exactly 60 and does not count.
     */
    static boolean differs(int p, int q) {
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 60;
    }

    static List<File> jpgs() {
        List<File> out = new ArrayList<>();
        File[] list = new File(CameraSettings.defaultDirPath).listFiles();
        // A missing folder makes listFiles return null, giving an empty list; only names ending in
        // .jpg count.
        if (list != null) for (File f : list) if (f.getName().endsWith(".jpg")) out.add(f);
        return out;
    }

    static File shoot(FragmentActivity cam) throws Exception {
        List<File> before = jpgs();
        // the stand-in camera's bar crosses the frame every two seconds: each shot takes it in the middle
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis((3000 - SystemClock.uptimeMillis() % 2000) % 2000));
        cam.findViewById(R.id.btn_shot).performClick();
        // Polls up to 200 single rounds, about ten seconds of real sleep, until the folder holds
        // more JPEGs than before. The old files are then removed from the list and exactly one new
        // file must remain.
        for (int i = 0; i < 200 && jpgs().size() <= before.size(); i++) settle(1);
        settle(10);
        List<File> now = jpgs();
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.get(0);
    }

    @Test
    public void stickerPickedOnCameraMovesFadesAndSwitchesCamera() throws Exception {
        AppHost host = openCamera();
        FragmentActivity cam = (FragmentActivity) host.top();
        FragmentSticker panel = openStickers(cam);
        View v = panel.getView();
        // the strip: 0 is "recent", 1 the app's own pack; its grid's first sticker
        tapItem(v, R.id.rv_package_list, 1);
        tapItem(v, R.id.rv_sticker_list, 0);
        StickerView layer = layer(cam);
        assertTrue(panel.hasStickers());
        // a drag from the sticker's middle moves it with the finger
        int w = layer.getWidth(), h = layer.getHeight();
        // drawTo renders the panel's stickers into a bitmap of the layer's size, so centre can
        // locate the sticker before and after the drag.
        Bitmap before = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        panel.drawTo(new android.graphics.Canvas(before));
        int[] c0 = centre(before);
        touch(layer, MotionEvent.ACTION_DOWN, c0[0], c0[1]);
        touch(layer, MotionEvent.ACTION_MOVE, c0[0] + 20, c0[1] + 15);
        touch(layer, MotionEvent.ACTION_MOVE, c0[0] + 40, c0[1] + 30);
        touch(layer, MotionEvent.ACTION_UP, c0[0] + 40, c0[1] + 30);
        Bitmap after = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        panel.drawTo(new android.graphics.Canvas(after));
        int[] c1 = centre(after);
        // The centre must follow the 40 by 30 px drag within 3 px on each axis.
        assertEquals(c0[0] + 40, c1[0], 3);
        assertEquals(c0[1] + 30, c1[1], 3);
        // opacity 50 % (as the bar's drag reports it)
        ((com.elvaren.base.ui.NumberSeekbar) v.findViewById(R.id.sb_alpha)).setValue(50d, true);
        // A value of 50 yields alpha 127, half of 255 rounded down.
        assertEquals(127, layer.getCurAlpha());
        // the panel's switch-camera button turns the camera (the saved camera id follows)
        tapItem(v, R.id.rv_package_list, 1);
        v.findViewById(R.id.btn_switch_cam).performClick();
        settle(20);
        // Reads cameraId from the app's preferences with 0 as the default, so the value stays 0 if
        // nothing was saved.
        assertEquals(1, AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).getInt("cameraId", 0));
    }

    @Test
    public void stickerPickedOnCameraIsCarriedByTheShot() throws Exception {
        FragmentActivity cam = (FragmentActivity) openCamera().top();
        // The plain shot is the reference that marked compares the stamped shot against.
        File plain = shoot(cam);
        // the shot's result page stays up; the shutter's next press only closes it
        cam.findViewById(R.id.btn_shot).performClick();
        settle(10);
        // With no FragmentLanding attached, the sticker button is reachable again.
        assertEquals(null, cam.getSupportFragmentManager().findFragmentByTag(com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.FragmentLanding.TAG));
        FragmentSticker panel = openStickers(cam);
        tapItem(panel.getView(), R.id.rv_package_list, 1);
        tapItem(panel.getView(), R.id.rv_sticker_list, 0);
        assertTrue(panel.hasStickers());
        File stamped = shoot(cam);
        Bitmap a = android.graphics.BitmapFactory.decodeFile(plain.getPath());
        Bitmap b = android.graphics.BitmapFactory.decodeFile(stamped.getPath());
        // Compares only the middle half in each direction, and more than 20 sampled differing
        // pixels count as the sticker.
        int m = marked(a, b, a.getWidth() / 4, a.getHeight() / 4, a.getWidth() * 3 / 4, a.getHeight() * 3 / 4);
        assertTrue("sticker pixels " + m, m > 20);
    }

    @Test
    public void packsComeFromTheStickerServerTheSettingNames() throws Exception {
        // The server is stopped in finally, so a failed assert leaves no server running.
        StickerServer server = new StickerServer().start();
        try {
            // The list has selected 0 and two entries: one of type pack with a package name, and
            // one of type local.
            server.setPackList("{\"selected\": 0, \"packs\": [{\"type\": \"pack\", \"name\": \"sticker_pack2\", \"count\": 12,"
                    + " \"package\": \"com.elvaren.android.sticker.pack2\"}, {\"type\": \"local\", \"name\": \"sticker_basic\", \"count\": 3}]}");
            // The server's base address is stored under stickerServer before launch, so the app
            // can read it when the panel opens.
            AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putString("stickerServer", server.base()).apply();
            FragmentActivity cam = (FragmentActivity) openCamera().top();
            FragmentSticker panel = openStickers(cam);
            // The panel must have requested PACK_LIST from the server.
            assertTrue(server.requests().contains(StickerServer.PACK_LIST));
            RecyclerView strip = panel.getView().findViewById(R.id.rv_package_list);
            // "recent" and the server's two packs (not the app's own four)
            assertEquals(3, strip.getAdapter().getItemCount());
            // the server's first pack is locked: its "get" names pack 2
            tapItem(panel.getView(), R.id.rv_package_list, 1);
            assertTrue(panel.isLockShown());
            assertTrue(((android.widget.TextView) panel.getView().findViewById(R.id.tv_lock)).getText().toString().contains("2"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void lockedPackOpensStoreAndUnlocksOnlyWhenInstalled() throws Exception {
        FragmentActivity cam = (FragmentActivity) openCamera().top();
        FragmentSticker panel = openStickers(cam);
        // the app's packs: recent, basic, pack1 (locked)
        tapItem(panel.getView(), R.id.rv_package_list, 2);
        assertTrue(panel.isLockShown());
        // Tapping tv_lock starts an activity for result, which the shadow records so the test can
        // read its intent.
        panel.getView().findViewById(R.id.tv_lock).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult store = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("market://details?id=com.elvaren.android.sticker.pack1", store.intent.getDataString());
        // back from the store without installing: still locked
        shadowOf(cam).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        settle(10);
        assertTrue(panel.isLockShown());
        // again, and this time the pack app is installed meanwhile
        panel.getView().findViewById(R.id.tv_lock).performClick();
        store = shadowOf(cam).getNextStartedActivityForResult();
        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.elvaren.android.sticker.pack1";
        // The pack's package is installed through the shadow package manager, and the result is
        // again RESULT_CANCELED. The unlock therefore comes from the installed package, not from
        // the result code.
        shadowOf(AppHost.app().getPackageManager()).installPackage(pack);
        shadowOf(cam).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        settle(10);
        assertFalse(panel.isLockShown());
    }

    @Test
    public void dateStampSetInSettingsIsOnTheCameraShot() throws Exception {
        // Both statics are saved here and restored in finally, so tests that run afterwards see
        // the values they had before.
        int lastIndex = CameraSettings.lastIndex;
        boolean enabled = CameraSettings.isFlashEnabled;
        try {
            CameraSettings.isFlashEnabled = false;
            // With lastIndex -1 the first shot is the plain reference; choosing the second style
            // later must set it to 1.
            CameraSettings.lastIndex = -1;
            AppHost host = openCamera();
            File plain = shoot((FragmentActivity) host.top());
            // a new start; home's settings: the date-stamp row, its list, the second style
            host = AppHost.launch();
            Activity home = host.top();
            home.findViewById(R.id.btn_setting).performClick();
            RecyclerView rows = null;
            // Polls up to 100 rounds until lv_navigation has an adapter with at least 6 rows.
            for (int i = 0; i < 100 && (rows == null || rows.getAdapter() == null || rows.getAdapter().getItemCount() < 6); i++) {
                settle(1);
                rows = home.findViewById(R.id.lv_navigation);
            }
            int row = -1;
            com.elvaren.base.ui.flexibleadapter.FlexibleAdapter<?> adapter = (com.elvaren.base.ui.flexibleadapter.FlexibleAdapter<?>) rows.getAdapter();
            // Keeps the last row whose setting key is watermark.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.SettingListItem
                        && "watermark".equals(((com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting.SettingListItem) item).getSetting().getKey())) row = i;
            }
            // Scrolling first binds the row's holder, so findViewHolderForAdapterPosition can
            // return it.
            rows.scrollToPosition(row);
            settle(10);
            rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.layout_item).performClick();
            settle(10);
            RecyclerView stamps = home.findViewById(R.id.lv_watermark);
            // Adapter position 2 of the stamp list is the style that sets lastIndex to 1.
            stamps.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.root).performClick();
            settle(10);
            assertEquals(1, CameraSettings.lastIndex);
            // home → camera → shutter
            FragmentActivity cam = (FragmentActivity) toCamera(host).top();
            File shot = shoot(cam);
            Bitmap a = android.graphics.BitmapFactory.decodeFile(plain.getPath());
            Bitmap b = android.graphics.BitmapFactory.decodeFile(shot.getPath());
            // the stamp is at the lower right, nothing changed at the upper left
            int w = a.getWidth(), h = a.getHeight();
            // The lower-right region spans x from w/2 and y from 3h/4 to the edges, and must show
            // more than 20 sampled changes.
            int m = marked(a, b, w / 2, h * 3 / 4, w, h);
            assertTrue("stamp pixels " + m, m > 20);
            // The upper-left check starts at h/10, below the top strip, and must find no change at
            // all.
            assertEquals(0, marked(a, b, 0, h / 10, w / 2, h / 2));
            // the saved picture reads back as already tagged (LogoSaveInfo)
            CameraSettings.lastImagePath = shot.getPath();
            com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager manager =
                    com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager.getInstance(cam);
            manager.checkSaveInfo(null);
            assertTrue(manager.isSaveTagged());
        } finally {
            CameraSettings.lastIndex = lastIndex;
            CameraSettings.isFlashEnabled = enabled;
        }
    }
}
