/*
 * Drives the photo editor end to end under Robolectric with native graphics, so decoded and
 * rendered bitmaps hold real pixels that the tests can measure. Each test calls openEditor, which
 * runs savePhoto to write the checkered JPEG and its media-store row, launches the app, walks from
 * a home button through the album grid, and stores the album activity and the editor fragment in
 * fields. The other helpers (tap, tool, engine, save, frame) read those fields, so openEditor must
 * run before any of them. Between user steps, settle moves the main looper on, and the tests then
 * check pixels, files, media rows, shaders or which fragments are shown.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.engine.filter.AdjustParams;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.SmoothFilterGroup;
import com.elvaren.android.engine.render.FilterRenderer;
import com.elvaren.android.engine.view.EngineView;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterEffect;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.ui.FilterAdapter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentAlbumDetail;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ImageItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The photo editor's jobs as a user reaches them: the app starts, home's gallery button opens the
 * album, a tap on a picture the camera saved opens the detail viewer with the editor
 * (FragmentEditImage, "TAG_FRAG_EDIT") over it; then one tool, its OK, and where the tool changes
 * pixels, a save whose file is checked.
 * The picture is 320x240 in four coloured quadrants (red, green / blue, white) under a 4 px
 * black checker, so turns, crops and blocks show in the pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFlowTest {

    /**
     * The JPEG that savePhoto writes. newestOtherFile treats any other file in its folder as a
     * saved copy, and the tests compare its width against 320 to show it was left alone.
     */
    private File photo;
    /**
     * Set by openEditor from host.top(). frame, onBackPressed and the fragment lookups all act on
     * this activity.
     */
    private ActivityAlbum album;
    /**
     * Found by its tag in openEditor. tap, tool and engine look up views under its view, so they
     * only work once openEditor has run.
     */
    private FragmentEditImage edit;

    /** Lets time pass as a user does between taps (the app refuses taps that come too fast). */
    private static void settle(int steps) throws Exception {
        // Each step moves the looper clock on by 50 ms and also sleeps 5 ms of real time. For
        // example, settle(40) advances the looper by 2000 ms.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static int quadrantColor(int x, int y) {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        // Index = 0 for the top half or 2 for the bottom half, plus 1 for the right half. For
        // example, (40, 40) gives 0 (red), (200, 40) gives 1 (green) and (200, 200) gives 3
        // (white).
        return colors[(y < 120 ? 0 : 2) + (x < 160 ? 0 : 1)];
    }

    /** The camera's save: a JPEG in the save folder and its media-store row. */
    private void savePhoto() throws Exception {
        // Registered before the media-store insert below, which goes through the app's content
        // resolver.
        AppHost.registerHostProviders();
        File dir = new File(CameraSettings.defaultDirPath);
        dir.mkdirs();
        // the save folder's path is worked out once per run, so earlier tests' files are there
        for (File old : dir.listFiles()) {
            old.delete();
        }
        photo = new File(dir, "IMG_1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The checker cell's parity picks the colour. At (0, 0), 0/4 + 0/4 = 0 is even, so
                // the pixel takes the quadrant colour (red). At (4, 0), 1 + 0 = 1 is odd, so it is
                // black. About half of each area is black, which darkShare relies on.
                bitmap.setPixel(x, y, ((x / 4 + y / 4) % 2 == 0) ? quadrantColor(x, y) : Color.BLACK);
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // At the highest quality the JPEG stays close to the drawn pixels, but later checks
            // still use averages and thresholds, not exact colours.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The row records the file's path, which is what hasMediaRow matches on and what the album
        // grid lists.
        new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(), "IMG_1",
                photo.getName(), System.currentTimeMillis(), 0, photo.getPath(), photo.length(), null);
    }

    /** Start → home's gallery button (allowing storage) → the picture in the grid → the editor. */
    private void openEditor() throws Exception {
        openEditor(R.id.btn_gallery);
    }

    /** The same from another home button, which opens the album with a navigation code. */
    private void openEditor(int homeButton) throws Exception {
        // The photo and its row must exist before launch so that the album shows it.
        savePhoto();
        AppHost host = AppHost.launch();
        settle(20);
        host.top().findViewById(homeButton).performClick();
        settle(5);
        // A storage dialog may or may not appear. Its OK is clicked only when one is showing.
        Dialog permission = ShadowDialog.getLatestDialog();
        if (permission != null && permission.isShowing()) {
            permission.findViewById(R.id.btn_permission_ok).performClick();
        }
        host.follow();
        settle(40);
        // The cast holds only if the home button's click ended with the album on top.
        album = (ActivityAlbum) host.top();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        // The saved picture is expected at adapter position 1. If that row is not laid out,
        // findViewHolderForAdapterPosition returns null and the test stops with a
        // NullPointerException.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(100);
        // One tap must leave both fragments in place: the detail viewer and the editor over it.
        assertNotNull(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
        edit = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        assertTrue(edit.isVisible());
    }

    /** Draws a frame of the screen, as the device does before the user can touch what it shows. */
    private void frame() {
        View root = album.getWindow().getDecorView();
        // The throwaway bitmap takes the decor view's laid-out size, so this needs a window that
        // has been measured; createBitmap rejects a width or height of zero.
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void tap(int id) throws Exception {
        edit.getView().findViewById(id).performClick();
        // The 2000 ms of looper time after each click keeps taps from coming too close together.
        settle(40);
    }

    /** A view of the open tool (a child fragment of the editor). */
    private View tool(int id) {
        // The first child fragment whose view holds the id wins. If none does, the AssertionError
        // names the missing id.
        for (Fragment f : edit.getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no tool view " + id);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; drag sends its events one after another with no
        // time between them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves at tenths of the way. For example, from 50 to 95 px they land at 54.5, 59, …,
        // 95, and then the up comes at the end point.
        for (int k = 1; k <= 10; k++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        settle(20);
    }

    private EngineView engine() {
        return edit.getView().findViewById(R.id.surfaceView);
    }

    /** Mean colour of a square of the bitmap. */
    private static int mean(Bitmap b, int cx, int cy, int r) {
        long red = 0, green = 0, blue = 0, n = 0;
        // The square runs from c - r to c + r - 1 on each axis. With r = 16 that is 32 x 32 = 1024
        // pixels. Callers must keep it inside the bitmap, or getPixel throws.
        for (int y = cy - r; y < cy + r; y++) {
            for (int x = cx - r; x < cx + r; x++) {
                int c = b.getPixel(x, y);
                red += Color.red(c);
                green += Color.green(c);
                blue += Color.blue(c);
                n++;
            }
        }
        // Integer division per channel, so the mean rounds down.
        return Color.rgb((int) (red / n), (int) (green / n), (int) (blue / n));
    }

    /** Share of near-black pixels in a square: the checker gives about half. */
    private static float darkShare(Bitmap b, int cx, int cy, int r) {
        int dark = 0, n = 0;
        for (int y = cy - r; y < cy + r; y++) {
            for (int x = cx - r; x < cx + r; x++) {
                int c = b.getPixel(x, y);
                // A channel sum under 120 counts as dark. Black JPEG pixels fall in, while pure
                // red, green or blue (sum 255) and white (765) do not.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 120) dark++;
                n++;
            }
        }
        // The cast to float keeps the fraction; integer division would give 0 for any share below
        // 1.
        return dark / (float) n;
    }

    private static boolean isReddish(int c) {
        // The red quadrant's checker averages to about red 127 with green and blue near 0. That
        // passes the test of more than 80 red and under 40 for the others; the white or blue
        // quadrants fail it.
        return Color.red(c) > 80 && Color.green(c) < 40 && Color.blue(c) < 40;
    }

    /** Taps save and one of the dialog's buttons (positive: new file, negative: overwrite). */
    private void save(int button) throws Exception {
        tap(R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Save must bring up the choice dialog; getLatestDialog would otherwise return an older
        // dialog or null.
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        settle(100);
    }

    private File newestOtherFile() {
        File found = null;
        for (File f : photo.getParentFile().listFiles()) {
            // Using >= means a later-listed file wins a tie. The result is null when only the
            // photo is left in the folder.
            if (!f.equals(photo) && (found == null || f.lastModified() >= found.lastModified())) found = f;
        }
        return found;
    }

    private static boolean hasMediaRow(File file) {
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()}, null)) {
            // Exactly one row must hold the file's path, so a duplicate insert fails this just as
            // a missing row does.
            return c != null && c.getCount() == 1;
        }
    }

    @Test
    public void pictureTappedInGalleryOpensInEditor() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        Bitmap shown = engine().getImage();
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        // The 32 px square centred at (40, 40) lies inside the top-left quadrant (x < 160, y <
        // 120), so the image is shown unturned.
        assertTrue(isReddish(mean(shown, 40, 40, 16)));
        assertTrue(edit.getView().findViewById(R.id.btn_crop).isShown());
    }

    @Test
    public void rotateClockwiseSavedAsNewFileShowsSaveScreen() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_rotate);
        tool(R.id.btn_rotate_cw).performClick();
        settle(20);
        // OK is pressed before save: the turn is applied, then written.
        tap(R.id.btn_edit_ok);
        save(R.id.btn_posi);

        File saved = newestOtherFile();
        assertNotNull(saved);
        Bitmap b = BitmapFactory.decodeFile(saved.getPath());
        // A quarter turn swaps the sides: 320 x 240 becomes 240 x 320.
        assertEquals(240, b.getWidth());
        assertEquals(320, b.getHeight());
        // the red top-left quadrant is now top-right
        assertTrue(isReddish(mean(b, 200, 40, 16)));
        assertTrue(hasMediaRow(saved));
        // The positive answer writes a new file, so the original keeps its 320 px width.
        assertEquals(320, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        // After the new file is written, the album holds the save screen fragment.
        assertNotNull(album.getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG));
    }

    @Test
    public void cropSquareRatioOverwritesPicture() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_crop);
        tool(R.id.btn_ratio_insta_1x1).performClick();
        settle(20);
        tap(R.id.btn_edit_ok);
        save(R.id.btn_nega);

        // The negative answer rewrites the photo itself, so no other file appears beside it.
        assertNull(newestOtherFile());
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        // A 1:1 crop of 320 x 240 keeps the shorter side: 240 x 240.
        assertEquals(240, b.getWidth());
        assertEquals(240, b.getHeight());
    }

    @Test
    public void straightenTurnsPicture() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        // An immutable copy keeps the pixels from before the tilt, whatever the engine later does
        // with its own image.
        Bitmap before = engine().getImage().copy(Bitmap.Config.ARGB_8888, false);
        tap(R.id.btn_edit_tilt);
        tool(R.id.btn_straighten).performClick();
        View bar = tool(R.id.sb_value);
        // From the bar's centre to 95% of its width, so the angle moves well away from zero.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.95f, bar.getHeight() / 2f);
        tap(R.id.btn_edit_ok);

        Bitmap after = engine().getImage();
        assertEquals(320, after.getWidth());
        int changed = 0;
        // Sampling every 4th pixel gives 80 x 60 = 4800 points. A point counts as changed when its
        // summed channel difference is over 150, such as red against black or a quadrant edge that
        // has moved.
        for (int y = 0; y < 240; y += 4) {
            for (int x = 0; x < 320; x += 4) {
                int a = before.getPixel(x, y), c = after.getPixel(x, y);
                if (Math.abs(Color.red(a) - Color.red(c)) + Math.abs(Color.green(a) - Color.green(c)) + Math.abs(Color.blue(a) - Color.blue(c)) > 150) changed++;
            }
        }
        // 80 * 60 / 10 = 480, so at least a tenth of the samples must change.
        assertTrue("changed " + changed, changed > 80 * 60 / 10);
    }

    @Test
    public void horizontalTiltAtMaximumLeavesNoBlackCorner() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_edit_tilt);
        tool(R.id.btn_horizontal).performClick();
        View bar = tool(R.id.sb_value);
        // Dragging to the bar's full width gives the largest horizontal tilt.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth(), bar.getHeight() / 2f);
        tap(R.id.btn_edit_ok);

        // the shortened left edge is zoomed past the frame: its corners show the red/white checker, not black
        Bitmap after = engine().getImage();
        // The 8 x 8 square at the top-left corner must average reddish; a black fill there would
        // fail it.
        assertTrue("top left " + Integer.toHexString(mean(after, 4, 4, 4)), isReddish(mean(after, 4, 4, 4)));
        // Bottom-left rows 231–238 must be under 80% dark; the checker alone gives about half.
        assertTrue("bottom left " + darkShare(after, 4, 235, 4), darkShare(after, 4, 235, 4) < 0.8f);
    }

    @Test
    public void mosaicStrokeUndoRedoMakesBlocks() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_mosaic);
        View canvas = tool(R.id.layout_mosaic);
        // The screen is drawn once before the stroke, so the mosaic canvas has been drawn as it
        // would be before a finger lands.
        frame();
        drag(canvas, canvas.getWidth() * 0.2f, canvas.getHeight() / 2f, canvas.getWidth() * 0.8f, canvas.getHeight() / 2f);
        View undo = tool(R.id.btn_undo);
        // The stroke is undone, then redone, so the result after OK must still hold the stroke.
        // Both buttons get raw down and up touches rather than performClick.
        touch(undo, MotionEvent.ACTION_DOWN, 5, 5);
        touch(undo, MotionEvent.ACTION_UP, 5, 5);
        View redo = tool(R.id.btn_redo);
        touch(redo, MotionEvent.ACTION_DOWN, 5, 5);
        touch(redo, MotionEvent.ACTION_UP, 5, 5);
        settle(10);
        tap(R.id.btn_edit_ok);

        Bitmap after = engine().getImage();
        // the checker is about half black off the stroke, and averaged into blocks under it
        float off = darkShare(after, 160, 20, 12);
        float on = darkShare(after, 160, 120, 12);
        // Off the stroke the share stays near the checker's half (above 0.3). Blocks average black
        // into colour, which drops the share below 0.2.
        assertTrue("off " + off, off > 0.3f);
        assertTrue("on " + on, on < 0.2f);
    }

    @Test
    public void adjustBrightnessSliderDrivesShader() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_color_setting);
        View bar = tool(R.id.sb_brightness);
        drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.9f, bar.getHeight() / 2f);

        // The brightness value is read while the tool is still open, straight from the engine's
        // shader.
        AdjustShader shader = (AdjustShader) engine().getShader();
        // Dragging from the centre to 90% must give a brightness above zero.
        assertTrue(shader.getAdjustParams().getValue(AdjustParams.Type.BRIGHTENESS) > 0);
        tap(R.id.btn_edit_ok);
        assertTrue(edit.getView().findViewById(R.id.btn_save).isShown());
    }

    @Test
    public void outOfFocusWhiteningAndSmoothingSetTheirFilters() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_outfocusing);
        // Out-of-focus puts a filter group on the engine and shows its drawing view.
        assertTrue(engine().getShader() instanceof FilterGroup);
        assertTrue(edit.getView().findViewById(R.id.mEditDrawView).isShown());
        tap(R.id.btn_edit_ok);

        // Each beauty tool is closed with OK before the next opens, and smoothing uses its own
        // filter group type.
        tap(R.id.btn_edit_beauty);
        tap(R.id.btn_whitenning);
        assertTrue(engine().getShader() instanceof FilterGroup);
        tap(R.id.btn_edit_ok);
        tap(R.id.btn_smoothskin);
        assertTrue(engine().getShader() instanceof SmoothFilterGroup);
        tap(R.id.btn_edit_ok);
    }

    @Test
    public void backAfterEditAsksBeforeLeaving() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_rotate);
        tool(R.id.btn_rotate_cw).performClick();
        settle(20);
        tap(R.id.btn_edit_ok);
        // the first back closes the tool strip, the second asks before leaving the edit
        album.onBackPressed();
        settle(20);
        // The first back only hides the tool strip; the editor is still open.
        assertFalse(edit.getView().findViewById(R.id.btn_crop).isShown());
        album.onBackPressed();
        settle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the negative answer drops the edit and hides the editor: the photo's viewer shows it again
        TextView toPhoto = dialog.findViewById(R.id.btn_nega);
        // The negative button is the one labelled for going back to the photo.
        assertEquals(album.getString(R.string.album_exit_to_photo), toPhoto.getText().toString());
        toPhoto.performClick();
        settle(40);
        assertFalse(dialog.isShowing());
        assertFalse(edit.isVisible());
        FragmentAlbumDetail viewer = (FragmentAlbumDetail) album.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        assertTrue(viewer.isVisible());
        // The viewer's page still has red at top-left, so the turn was dropped.
        assertTrue(isReddish(mean(viewer.getPageBitmap(viewer.getCurrentPage()), 40, 40, 16)));
        // Leaving without saving leaves the file at its original width.
        assertEquals(320, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    @Test
    public void leaveAnswerAfterEditReturnsToTheAlbum() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_rotate);
        tool(R.id.btn_rotate_cw).performClick();
        settle(20);
        tap(R.id.btn_edit_ok);
        album.onBackPressed();
        settle(20);
        album.onBackPressed();
        settle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the positive answer finishes the edit: the album takes the editor and the viewer away, asking nothing more
        TextView toAlbum = dialog.findViewById(R.id.btn_posi);
        assertEquals(album.getString(R.string.album_exit_to_album), toAlbum.getText().toString());
        toAlbum.performClick();
        settle(40);
        assertFalse(dialog.isShowing());
        // The same latest dialog shows that finishing did not open a second prompt.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(edit.isVisible());
        // The viewer fragment is removed, and the grid is what shows.
        assertNull(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
        assertTrue(album.findViewById(R.id.recycler_view).isShown());
    }

    @Test
    public void secondPhotoFromTheGridOpensInTheEditor() throws Exception {
        // a second, blue photo in another folder: the album lists it after the camera's one
        File other = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Other/IMG_2.jpg");
        other.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(other)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        AppHost.registerHostProviders();
        new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(), "IMG_2",
                other.getName(), System.currentTimeMillis() - 60000, 0, other.getPath(), other.length(), null);
        openEditor();
        tap(R.id.btn_edit_edit);
        assertEquals(320, engine().getImage().getWidth());
        // back closes the tool strip, then the editor and the viewer; the grid's second photo
        album.onBackPressed();
        settle(20);
        album.onBackPressed();
        settle(40);
        FragmentGridAlbum grid = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        int cell = 0;
        // Linear search for the ImageItem with the second file's path. If it is not there, cell
        // ends at getItemCount() and the view holder lookup returns null.
        while (cell < grid.getItemCount() && !(grid.getItem(cell) instanceof ImageItem && ((ImageItem) grid.getItem(cell)).path.equals(other.getPath()))) {
            cell++;
        }
        ((RecyclerView) album.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(cell).itemView.performClick();
        settle(100);
        assertTrue(edit.isVisible());
        tap(R.id.btn_edit_edit);
        Bitmap shown = engine().getImage();
        assertNotNull(shown);
        // Width 200 shows that the second file was loaded, not the 320 px photo.
        assertEquals(200, shown.getWidth());
        int c = mean(shown, 100, 50, 16);
        // The centre stays strongly blue: blue over 200 and red under 40.
        assertTrue(Color.blue(c) > 200 && Color.red(c) < 40);
    }

    @Test
    public void filterTabSwipeAndStrengthThenOkBakesFilter() throws Exception {
        openEditor();
        tap(R.id.btn_edit_filter);
        FilterAdapter strip = (FilterAdapter) ((RecyclerView) tool(R.id.rv_filter)).getAdapter();
        // The strip's selection and the renderer's filter id are recorded before the swipe, so the
        // swipe must change both.
        int row = strip.getSelectedPosition();
        int id = ((FilterRenderer) engine().getShader()).getConfig().filterId;
        // a leftward fling on the photo moves to the next filter: the strip and the renderer follow
        View photo = edit.getView().findViewById(R.id.layout_camera);
        long t = SystemClock.uptimeMillis();
        // Six events 20 ms apart. x runs 0.9, 0.75, 0.6, 0.45, 0.3 and 0.15 of the width, a
        // leftward swipe of three quarters of the view in 100 ms.
        for (int k = 0; k <= 5; k++) {
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, k == 0 ? MotionEvent.ACTION_DOWN
                    : k == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, photo.getWidth() * (0.9f - k * 0.15f), photo.getHeight() / 2f, 0));
        }
        settle(20);
        assertNotEquals(row, strip.getSelectedPosition());
        assertNotEquals(id, ((FilterRenderer) engine().getShader()).getConfig().filterId);
        // the strength bar sets the strength of the filter on the photo
        View bar = edit.getView().findViewById(R.id.sb_strength);
        // Dragged from 90% down to 30% of the bar, which must leave a strength between 1 and 59.
        drag(bar, bar.getWidth() * 0.9f, bar.getHeight() / 2f, bar.getWidth() * 0.3f, bar.getHeight() / 2f);
        int strength = FilterEffect.FilterEffectHolder.getInstance().getStrength();
        assertTrue("strength " + strength, strength > 0 && strength < 60);
        // The shared holder's strength and the renderer's config must agree.
        assertEquals(strength, ((FilterRenderer) engine().getShader()).getConfig().strength);
        // OK renders the photo through the filter and leaves the plain shader on the result
        tap(R.id.btn_edit_ok);
        // OK removes the filter strip's fragment; the shader that stays is a plain filter group.
        assertNull(edit.getChildFragmentManager().findFragmentByTag("frag_filter"));
        assertTrue(engine().getShader() instanceof FilterGroup);
        assertTrue(edit.getView().findViewById(R.id.btn_save).isShown());
    }

    @Test
    public void adBoxIconStandsBesideTabsWhileAdsAreOn() throws Exception {
        openEditor();
        View adBox = edit.getView().findViewById(R.id.layout_iconAdPresent);
        assertTrue(adBox.isShown());
        // its tap asks AdManager.showAd for the home ad, which only a DisabledAdProvider answers (with nothing); the editor stays
        adBox.performClick();
        settle(20);
        assertTrue(edit.isVisible());
    }

    @Test
    public void shareAfterSaveSendsSavedPicture() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_rotate);
        tool(R.id.btn_rotate_cw).performClick();
        settle(20);
        tap(R.id.btn_edit_ok);
        save(R.id.btn_posi);
        // This call takes and drops any activity start from before the share tap, so the next call
        // returns the share's intent.
        shadowOf(album).getNextStartedActivity();
        tap(R.id.btn_share);
        android.content.Intent send = shadowOf(album).getNextStartedActivity();
        assertNotNull(send);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The stream URI must resolve in the resolver to the newly saved file's path.
        try (Cursor c = AppHost.app().getContentResolver().query(stream, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(newestOtherFile().getPath(), c.getString(0));
        }
    }

    @Test
    public void deleteRemovesPictureAndItsRow() throws Exception {
        openEditor();
        tap(R.id.btn_delete);
        // The longer settle leaves time for both the file and its media row to go.
        settle(60);
        assertFalse(photo.exists());
        assertFalse(hasMediaRow(photo));
    }

    @Test
    public void whiteningShowsItsGuideOnFirstUseAndReplaysOnTitleTap() throws Exception {
        openEditor();
        tap(R.id.btn_edit_beauty);
        tap(R.id.btn_whitenning);
        View guide = edit.getView().findViewById(R.id.ly_guide);
        assertTrue(guide.isShown());
        // back closes the guide only; the tool's title plays it again
        album.onBackPressed();
        settle(20);
        assertFalse(guide.isShown());
        assertNotNull(edit.getView().findViewById(R.id.ly_beauty_title));
        tap(R.id.ly_beauty_title);
        assertTrue(guide.isShown());
    }

    @Test
    public void editorButtonsTurnWithTheDevice() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        // The private orientation listener is read from the activity's base class by reflection,
        // and 90 degrees is fed to it as if from the sensor.
        java.lang.reflect.Field sensor = com.elvaren.base.JPActivity.class.getDeclaredField("orientationListener");
        sensor.setAccessible(true);
        ((android.view.OrientationEventListener) sensor.get(album)).onOrientationChanged(90);
        settle(20);
        // Buttons turn by -90 degrees against the device's 90, so the share button turns with the
        // tool buttons.
        assertEquals(-90f, edit.getView().findViewById(R.id.btn_rotate).getRotation(), 0.01f);
        assertEquals(-90f, edit.getView().findViewById(R.id.btn_share).getRotation(), 0.01f);
    }

    @Test
    public void homeFilterButtonOpensEditorOnTheFilterStrip() throws Exception {
        // home's filter button opens the album with navigation code 200: the photo, on the filter strip
        openEditor(R.id.btn_filter);
        settle(20);
        assertEquals(320, engine().getImage().getWidth());
        // The filter strip is open without any tab tap.
        assertNotNull(edit.getChildFragmentManager().findFragmentByTag("frag_filter"));
        FilterAdapter strip = (FilterAdapter) ((RecyclerView) tool(R.id.rv_filter)).getAdapter();
        assertTrue(strip.getItemCount() > 1);
        // OK renders the photo through the filter; save is offered
        tap(R.id.btn_edit_ok);
        assertNull(edit.getChildFragmentManager().findFragmentByTag("frag_filter"));
        assertTrue(edit.getView().findViewById(R.id.btn_save).isShown());
    }

    @Test
    public void homeBeautyButtonOpensEditorOnBeautyTools() throws Exception {
        // home's beauty button opens the album with navigation code 100: the beauty tab
        openEditor(R.id.btn_beauty);
        settle(20);
        // The beauty tools show and the edit strip's crop does not.
        assertTrue(edit.getView().findViewById(R.id.btn_whitenning).isShown());
        assertFalse(edit.getView().findViewById(R.id.btn_crop).isShown());
    }

    /** The save dialog's box holds its message and buttons (its height comes from the screen layout). */
    @Test
    public void saveDialogShowsItsMessageAndButtonsInItsBox() throws Exception {
        openEditor();
        tap(R.id.btn_edit_edit);
        tap(R.id.btn_rotate);
        tool(R.id.btn_rotate_cw).performClick();
        settle(20);
        tap(R.id.btn_edit_ok);
        tap(R.id.btn_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLocationInWindow fills x then y, and only index 1 (y) is compared.
        int[] box = new int[2], message = new int[2], button = new int[2];
        View boxView = dialog.findViewById(R.id.ly_dialog);
        boxView.getLocationInWindow(box);
        dialog.findViewById(R.id.tv_title).getLocationInWindow(message);
        View posi = dialog.findViewById(R.id.btn_posi);
        posi.getLocationInWindow(button);
        assertTrue("message in the box", message[1] > box[1]);
        // The button must have a height and end no lower than the box's bottom edge.
        assertTrue("button " + posi.getHeight() + " in the box " + boxView.getHeight(),
                posi.getHeight() > 0 && button[1] + posi.getHeight() <= box[1] + boxView.getHeight());
    }

    /** A finger on the Filter tab opens the filter strip: the cancel/OK row is off the tab row until a tool opens. */
    @Test
    public void fingerOnFilterTabOpensFilterStrip() throws Exception {
        openEditor();
        // Drawn first so the touch meets a screen that has been drawn once, as on a device.
        frame();
        View tab = edit.getView().findViewById(R.id.btn_edit_filter);
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        View window = album.getWindow().getDecorView();
        // The touch goes to the decor view at the tab's centre in window coordinates, so it passes
        // through the whole view tree, unlike performClick.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + tab.getWidth() / 2f, at[1] + tab.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + tab.getWidth() / 2f, at[1] + tab.getHeight() / 2f);
        settle(40);
        assertTrue(edit.isVisible());
        assertNotNull(edit.getChildFragmentManager().findFragmentByTag("frag_filter"));
    }
}
