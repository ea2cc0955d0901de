/*
 * Drives the photo editor under Robolectric with native graphics, starting from the app's launch.
 * openEditor writes a plain grey JPEG, records it in the media store and launches the host. It
 * then goes from the gallery button, accepting a permission dialog if one shows, to the album, and
 * opens grid cell 1 into the editor fragment. Tests then use tap for editor buttons and tapItem
 * for list cells, and saveNew saves a copy; each runs settle to run queued main-looper work.
 * changed counts sampled pixels that left the grey, so the saved file shows whether a stamp or
 * sticker was drawn. openEditor sets photo, album and edit, so it must run before the other
 * helpers.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.FragmentLogo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.sticker.FragmentStickerEdit;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.sticker.StickerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The editor's date stamp and sticker panel, from the app's start: home's gallery
 * button, the camera's picture in the grid, the editor over it; then the watermark button's
 * stamp picker, or the sticker button's panel; then save, and the saved file's pixels are checked.
 * The picture is 320x240 plain mid grey, so a stamp or sticker shows as changed pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampStickerEditorTest {

    /**
     * The source picture; saveNew treats any other file in its directory as a saved copy.
     */
    private File photo;
    private ActivityAlbum album;
    private FragmentEditImage edit;

    /**
     * Each step moves the main looper's clock 50 ms ahead, running posts that are due, then sleeps
     * 5 ms of real time so background threads can post their results; settle(20) covers 1 s of
     * looper time.
     */
    private static void settle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private void openEditor() throws Exception {
        AppHost.registerHostProviders();
        File dir = new File(CameraSettings.defaultDirPath);
        dir.mkdirs();
        // Emptying the directory leaves only this test's files, so saveNew cannot pick up a file
        // from an earlier test.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        photo = new File(dir, "IMG_1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Records the photo in the media store, giving it an entry the album can list.
        new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(), "IMG_1",
                photo.getName(), System.currentTimeMillis(), 0, photo.getPath(), photo.length(), null);
        AppHost host = AppHost.launch();
        settle(20);
        host.top().findViewById(R.id.btn_gallery).performClick();
        settle(5);
        // The permission dialog appears only in some runs, so its OK button is clicked only when
        // it is showing.
        Dialog permission = ShadowDialog.getLatestDialog();
        if (permission != null && permission.isShowing()) {
            permission.findViewById(R.id.btn_permission_ok).performClick();
        }
        host.follow();
        settle(40);
        album = (ActivityAlbum) host.top();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(100);
        edit = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        assertTrue(edit.isVisible());
    }

    /**
     * Looks the button up in the editor fragment's own view, then gives 40 steps (2 s of looper
     * time) for its panel or dialog to open.
     */
    private void tap(int id) throws Exception {
        View v = edit.getView().findViewById(id);
        assertNotNull(v);
        v.performClick();
        settle(40);
    }

    private static void tapItem(View root, int listId, int position) throws Exception {
        tapItem(root, listId, position, View.NO_ID);
    }

    /** Taps a list's item (or the item's child view that takes the tap). */
    private static void tapItem(View root, int listId, int position, int childId) throws Exception {
        RecyclerView list = root.findViewById(listId);
        // The list is measured 1080 wide and at most 1920 high, then laid out, so its rows are
        // bound; without a bound holder findViewHolderForAdapterPosition returns null and the
        // assertion below fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position, holder);
        (childId == View.NO_ID ? holder.itemView : holder.itemView.findViewById(childId)).performClick();
        settle(20);
    }

    /** Save, as a new file; returns it. */
    private File saveNew() throws Exception {
        tap(R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button chooses saving as a new file, so the original photo stays untouched.
        dialog.findViewById(R.id.btn_posi).performClick();
        settle(100);
        File found = null;
        // Picks the newest file other than the photo; with >= a tie goes to the file listed later.
        for (File f : photo.getParentFile().listFiles()) {
            if (!f.equals(photo) && (found == null || f.lastModified() >= found.lastModified())) found = f;
        }
        assertNotNull(found);
        return found;
    }

    /** Pixels (sampled every 2 px) that are no longer the picture's grey. */
    private static int changed(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int p = b.getPixel(x, y);
                // A sample counts as changed when its three channel distances from 128 add up to
                // more than 60. For example, (150, 140, 130) gives 22 + 12 + 2 = 36, within JPEG
                // noise and not counted. 320x240 sampled every 2 px gives 160x120 = 19200 samples.
                if (Math.abs(Color.red(p) - 128) + Math.abs(Color.green(p) - 128) + Math.abs(Color.blue(p) - 128) > 60) n++;
            }
        }
        return n;
    }

    @Test
    public void dateStampChosenInEditorIsSavedIntoThePixels() throws Exception {
        openEditor();
        tap(R.id.btn_watermark);
        FragmentLogo logo = (FragmentLogo) edit.getChildFragmentManager().findFragmentByTag("frag_logo");
        assertNotNull(logo);
        // the picker lists "off" and the date styles; the second cell is the first style
        tapItem(logo.getView(), R.id.rv_logo, 1, R.id.root);
        // List position 1 is selection index 0, because "off" takes position 0 but has no style
        // index.
        assertEquals(0, logo.getSelectedIndex());
        tap(R.id.btn_edit_ok);
        File saved = saveNew();
        Bitmap b = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, b.getWidth());
        // More than 20 changed samples means the stamp reached the saved pixels, not just the
        // preview.
        assertTrue("stamp pixels " + changed(b), changed(b) > 20);
        // the stamp sits at the lower right; the upper left stays grey
        assertEquals(0, changed(Bitmap.createBitmap(b, 0, 0, 160, 100)));
    }

    @Test
    public void editorOpenedFromTheGalleryAsksTheStickerServer() throws Exception {
        // A local server whose pack list is the JSON below; it records the paths it is asked for.
        StickerServer server = new StickerServer().start();
        try {
            server.setPackList("{\"selected\": 0, \"packs\": [{\"type\": \"pack\", \"name\": \"sticker_pack2\", \"count\": 12,"
                    + " \"package\": \"com.elvaren.android.sticker.pack2\"}, {\"type\": \"local\", \"name\": \"sticker_basic\", \"count\": 3}]}");
            // The server's base URL goes into the app's preferences before launch, so the sticker
            // panel asks it instead of any other address.
            AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putString("stickerServer", server.base()).apply();
            openEditor();
            tap(R.id.btn_edit_sticker);
            // The panel opens asynchronously: up to 100 rounds of 2 steps (10 s of looper time)
            // are allowed before the lookup below.
            for (int i = 0; i < 100 && edit.getChildFragmentManager().findFragmentByTag("frag_sticker") == null; i++) settle(2);
            FragmentStickerEdit panel = (FragmentStickerEdit) edit.getChildFragmentManager().findFragmentByTag("frag_sticker");
            RecyclerView strip = panel.getView().findViewById(R.id.rv_package_list);
            // The server's answer arrives off the main thread, so the strip is polled until it has
            // three items.
            for (int i = 0; i < 100 && strip.getAdapter().getItemCount() != 3; i++) settle(2);
            // Proves the pack list really was fetched, not built from local data alone.
            assertTrue(server.requests().contains(StickerServer.PACK_LIST));
            // "recent" and the server's two packs (not the app's own)
            assertEquals(3, strip.getAdapter().getItemCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void stickerPlacedInEditorIsSavedAndRemembered() throws Exception {
        openEditor();
        tap(R.id.btn_edit_sticker);
        // without a loaded picture the editor loads it first, then opens the panel
        for (int i = 0; i < 100 && edit.getChildFragmentManager().findFragmentByTag("frag_sticker") == null; i++) settle(2);
        // Without a loaded picture, the panel can open only after that picture finishes loading.
        FragmentStickerEdit panel = (FragmentStickerEdit) edit.getChildFragmentManager().findFragmentByTag("frag_sticker");
        // The message reports the button's visibility and the child fragments, to show why no
        // panel came up.
        assertNotNull("shown " + edit.getView().findViewById(R.id.btn_edit_sticker).isShown()
                + " fragments " + edit.getChildFragmentManager().getFragments(), panel);
        settle(20);
        // strip: 0 "recent", 1 the app's own pack; its first sticker
        tapItem(panel.getView(), R.id.rv_package_list, 1);
        // Filled only after the strip's pack tap above; tapping its cell 0 places that sticker on
        // the picture.
        RecyclerView grid = panel.getView().findViewById(R.id.rv_sticker_list);
        tapItem(panel.getView(), R.id.rv_sticker_list, 0);
        assertTrue("strip " + ((RecyclerView) panel.getView().findViewById(R.id.rv_package_list)).getAdapter().getItemCount()
                + " grid " + grid.getAdapter() + " " + grid.getAdapter().getItemCount(), panel.hasStickers());
        // the used sticker is remembered
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("recent_stickers", "").contains("sticker_basic_0"));
        // OK commits the sticker into the edited picture; saving before it would save the plain
        // grey.
        tap(R.id.btn_edit_ok);
        File saved = saveNew();
        Bitmap b = BitmapFactory.decodeFile(saved.getPath());
        // The sticker's own pixels must survive into the saved JPEG.
        assertTrue("sticker pixels " + changed(b), changed(b) > 20);
    }
}
