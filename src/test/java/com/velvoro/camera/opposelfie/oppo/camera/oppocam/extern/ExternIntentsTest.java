/*
 * Sends intents to the app as other apps would, through AppHost.startWith, so the manifest's
 * filters choose the activity, and then acts as the user. allow answers permission dialogs, settle
 * advances the main looper and real time together, and waitFinish polls until an activity
 * finishes. host.returnResult then hands a finished activity's result to the activity that started
 * it, and the tests read the caller's result code and intent. Photos come from photo(), which
 * writes a one-colour JPEG with a media-store row, and editor checks read
 * CameraSettings.lastBitmap and lastImagePath. Capture tests call cameraDevice before starting.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ImageItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Intents from other apps, each sent as another app would send it and resolved through the
 * manifest's intent filters; the test then acts as the user and checks what the calling app gets back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternIntentsTest {

    /**
     * Each round moves the main looper clock 50 ms and sleeps 50 ms in real time, then
     * AppHost.idle runs once, so settle(20) covers about a second of each.
     */
    private static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        AppHost.idle();
    }

    /** The user taps OK on the app's permission explanation (the host then answers "allow"). */
    private static void allow(AppHost host) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Acts only if the latest dialog is showing and has btn_permission_ok, and otherwise does
        // nothing, so calling it when no dialog is up does no harm.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_permission_ok) != null) {
            dialog.findViewById(R.id.btn_permission_ok).performClick();
            host.follow();
        }
    }

    /** A back camera, and not the camera's first run. */
    private static void cameraDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Both preference flags are written before launch, so the camera reads them on start.
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit()
                .putBoolean("isCameraFirst", true).putBoolean("isFristAlertSetting3", true).apply();
    }

    /** Waits (as the user would) until the activity has finished itself. */
    private static void waitFinish(Activity activity) {
        // Up to 100 rounds of settle(2), roughly ten seconds of real sleep, before the assert
        // reports which activity failed to finish.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            settle(2);
        }
        assertTrue(activity.getClass().getSimpleName() + " finished", activity.isFinishing());
    }

    /** A JPEG of one colour in the save folder with its media-store row; returns the row's uri. */
    private static Uri photo(String name, int color) throws Exception {
        // The host providers are registered before insertMediaRecord uses the content resolver.
        AppHost.registerHostProviders();
        File dir = new File(CameraSettings.defaultDirPath);
        dir.mkdirs();
        File file = new File(dir, name);
        // A 640 by 480 picture is what assertEditing checks for, with its centre at (320, 240).
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The title is the name up to its first dot, e.g. IMG_pick.jpg gives IMG_pick; a name
        // without a dot makes indexOf return -1 and substring throw.
        Uri uri = new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(),
                name.substring(0, name.indexOf('.')), name, System.currentTimeMillis(), 0, file.getPath(), file.length(), null);
        assertNotNull(uri);
        return uri;
    }

    private static String pathOf(Uri uri) {
        // Queries only the DATA column; moveToFirst must succeed, so an unknown row fails here,
        // and try-with-resources closes the cursor.
        try (Cursor c = AppHost.app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The editor's picture is the given photo: its size, and the colour at its centre (JPEG-close). */
    private static void assertEditing(int color) {
        Bitmap bitmap = CameraSettings.lastBitmap;
        assertNotNull(bitmap);
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        int pixel = bitmap.getPixel(320, 240);
        // Shifts 0, 8 and 16 check blue, green and red, and alpha is not checked. Each channel may
        // differ by up to 11 for JPEG loss, e.g. red 0xCC (204) must read between 193 and 215.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(String.format("pixel %08x vs %08x", pixel, color), Math.abs((pixel >> shift & 0xFF) - (color >> shift & 0xFF)) < 12);
        }
    }

    /** The activities that Android's chooser lists for an implicit intent. */
    private static List<String> chooser(Intent intent) {
        List<String> names = new ArrayList<>();
        // queryIntentActivities matches the manifest's filters; each name is cut to the simple
        // class name after its last dot.
        for (ResolveInfo info : AppHost.app().getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void imageCaptureWritesTheShotToTheCallersOutput() throws Exception {
        cameraDevice();
        // The caller's output is a file in the cache dir, passed as a file uri in EXTRA_OUTPUT.
        File out = new File(AppHost.app().getCacheDir(), "caller_shot.jpg");

        AppHost host = AppHost.startWith(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        Activity extern = host.top();
        assertEquals(ActivityExternCamera.class, extern.getClass());
        // The first allow is answered on ActivityExternCamera, the second after CameraActivity is
        // on top.
        allow(host);
        assertEquals(CameraActivity.class, host.top().getClass());
        allow(host);
        Activity camera = host.top();
        settle(20);
        camera.findViewById(R.id.btn_shot).performClick();
        // The camera finishes itself after the shot; returnResult passes its result to the extern
        // activity, which must then finish with RESULT_OK.
        waitFinish(camera);
        host.returnResult();

        waitFinish(extern);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        Bitmap shot = BitmapFactory.decodeFile(out.getPath());
        assertNotNull("a JPEG in the caller's output file", shot);
        assertTrue(shot.getWidth() > 0 && shot.getHeight() > 0);
    }

    @Test
    public void imageCaptureWithoutOutputReturnsTheShotsUri() throws Exception {
        cameraDevice();

        AppHost host = AppHost.startWith(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Activity extern = host.top();
        allow(host);
        allow(host);
        Activity camera = host.top();
        assertEquals(CameraActivity.class, camera.getClass());
        settle(20);
        camera.findViewById(R.id.btn_shot).performClick();
        waitFinish(camera);
        host.returnResult();

        waitFinish(extern);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        // Without EXTRA_OUTPUT in the request, the shot's uri comes back as that extra in the
        // result intent, and its file must lie directly in defaultDirPath.
        Uri uri = shadowOf(extern).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(uri);
        File shot = new File(uri.getPath());
        assertEquals(new File(CameraSettings.defaultDirPath), shot.getParentFile());
        assertNotNull("a JPEG at the returned uri", BitmapFactory.decodeFile(shot.getPath()));
    }

    @Test
    public void videoCaptureReturnsTheRecordingsUri() throws Exception {
        cameraDevice();

        AppHost host = AppHost.startWith(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        Activity extern = host.top();
        assertEquals(ActivityExternVideo.class, extern.getClass());
        allow(host);
        assertEquals(CameraActivity.class, host.top().getClass());
        allow(host);
        Activity camera = host.top();
        settle(30);
        // The first button starts recording and the second saves it after 30 rounds.
        camera.findViewById(R.id.btn_video_shot).performClick();
        settle(30);
        camera.findViewById(R.id.btn_video_save).performClick();
        waitFinish(camera);
        host.returnResult();

        waitFinish(extern);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        Uri uri = shadowOf(extern).getResultIntent().getData();
        assertNotNull(uri);
        // The returned data is resolved through pathOf to the file, which must exist and be
        // non-empty.
        File video = new File(pathOf(uri));
        assertTrue(video + " recorded", video.isFile() && video.length() > 0);
    }

    @Test
    public void getContentReturnsTheTappedPhoto() throws Exception {
        Uri row = photo("IMG_pick.jpg", 0xFF3366CC);
        String path = pathOf(row);

        AppHost host = AppHost.startWith(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE));
        Activity extern = host.top();
        assertEquals(ActivityExternAlbum.class, extern.getClass());
        allow(host);
        ActivityAlbum album = (ActivityAlbum) host.top();
        FragmentGridAlbum grid = null;
        // Polls up to 100 rounds until the grid fragment exists and lists items.
        for (int i = 0; i < 100 && (grid == null || grid.getItemCount() == 0); i++) {
            settle(2);
            grid = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        }
        settle(20);
        RecyclerView list = grid.getView().findViewById(R.id.recycler_view);
        View cell = null;
        for (int i = 0; i < grid.getItemCount() && cell == null; i++) {
            // Other items can precede the photo, so the cell is chosen by the file path from its
            // media-store row.
            if (grid.getItem(i) instanceof ImageItem && ((ImageItem) grid.getItem(i)).path.equals(path)) {
                cell = list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        assertNotNull("a cell for " + path, cell);
        cell.performClick();
        waitFinish(album);
        host.returnResult();

        waitFinish(extern);
        assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
        // The caller gets a file uri of the photo's path, not the media-store row's uri.
        assertEquals(Uri.fromFile(new File(path)), shadowOf(extern).getResultIntent().getData());
    }

    @Test
    public void sharedImageOpensTheEditorAtTheChosenTools() throws Exception {
        Uri row = photo("IMG_share.jpg", 0xFFCC6633);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, row);
        // Android's chooser lists each of the app's editors; the user picks the face editor
        assertTrue(chooser(send).containsAll(java.util.Arrays.asList("ActivityExternEdit", "ActivityExternBeautyEdit",
                "ActivityExternBodyEdit", "ActivityExternEditEffect", "ActivityExternEditFilter")));
        send.setClassName(AppHost.app(), ActivityExternBeautyEdit.class.getName());

        AppHost host = AppHost.startWith(send);
        FragmentActivity extern = (FragmentActivity) host.top();
        assertEquals(ActivityExternBeautyEdit.class, extern.getClass());
        allow(host);
        settle(60);
        Fragment editor = extern.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        assertTrue(editor instanceof FragmentEditImage);
        // The editor is told which tool set to open through its navFunction argument.
        assertEquals("nav_face_edit", editor.getArguments().getString("navFunction"));
        assertEquals(pathOf(row), CameraSettings.lastImagePath);
        assertEditing(0xFFCC6633);
        // the face editor's tools are open
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.layout_edit_beauty).getVisibility());
    }

    @Test
    public void sharedImageOfARefusedTypeShowsItsMessageAndCloses() throws Exception {
        // A GIF, sent as image/gif straight to ActivityExternEdit.
        Uri row = photo("IMG_anim.gif", 0xFF999999);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, row);
        send.setClassName(AppHost.app(), ActivityExternEdit.class.getName());

        AppHost host = AppHost.startWith(send);
        FragmentActivity extern = (FragmentActivity) host.top();
        allow(host);
        settle(60);
        // The toast joins gif and the not-supported string with a space; the activity must also
        // finish without adding an editor.
        assertEquals("gif " + extern.getString(R.string.image_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(extern.isFinishing());
        assertEquals(null, extern.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT"));
    }

    @Test
    public void partnerAppEditOpensTheEditorOnTheSentImage() throws Exception {
        Uri row = photo("IMG_partner.jpg", 0xFF33CC66);

        // This custom action must resolve to ActivityJPEdit through the manifest's filter.
        AppHost host = AppHost.startWith(new Intent("com.elvaren.edit.SEND").setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, row));
        FragmentActivity extern = (FragmentActivity) host.top();
        assertEquals(ActivityJPEdit.class, extern.getClass());
        allow(host);
        settle(60);
        Fragment editor = extern.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        assertTrue(editor instanceof FragmentEditImage);
        assertTrue(editor.isVisible());
        assertEquals(pathOf(row), CameraSettings.lastImagePath);
        assertEditing(0xFF33CC66);

        // a second image from the partner app reaches the editor on top (singleTop: onNewIntent)
        Uri second = photo("IMG_partner2.jpg", 0xFF6633CC);
        Intent again = new Intent("com.elvaren.edit.SEND").setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, second);
        // Checks that the second intent resolves to the same activity before
        // controller().newIntent delivers it.
        assertEquals(ActivityJPEdit.class.getName(), again.resolveActivity(AppHost.app().getPackageManager()).getClassName());
        host.controller().newIntent(again);
        settle(60);
        assertEquals(pathOf(second), CameraSettings.lastImagePath);
        assertEditing(0xFF6633CC);
        // ly_edit: the layout's, and the one container showFragment adds with the editor (once)
        assertEquals(2, countIds(extern.getWindow().getDecorView(), R.id.ly_edit));
    }

    /** How many views in the tree have the id. */
    private static int countIds(View view, int id) {
        // Counts the view itself, then recurses into every child of a ViewGroup.
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                n += countIds(((android.view.ViewGroup) view).getChildAt(i), id);
            }
        }
        return n;
    }
}
