package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.FragmentGridAlbum;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ImageItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The user's way to a beauty or body tool and back, shared by the tool tests: a photo saved as the
 * camera saves it, home's beauty/body button, the album in navigation mode, the photo, the editor's
 * menu button of the tool, touches and slides, the editor's OK and save.
 */
public final class ToolFlow {
    public final AppHost host;
    public final FragmentEditImage edit;
    /** Whether the first-use guide showed when the last tool opened. */
    public boolean guideShown;
    /** The photo as the editor loaded it, before any tool. */
    public final Bitmap before;

    private ToolFlow(AppHost host, FragmentEditImage edit) {
        this.host = host;
        this.edit = edit;
        // The copy keeps the untouched photo when later tools change or recycle the editor's
        // bitmap.
        this.before = CameraSettings.lastBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Runs in 50 ms looper steps: 300 ms is 6 steps, and any ms from 1 to 49 is one step.
     * AppHost.idle runs even when ms is 0.
     */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        AppHost.idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** A textured gradient photo (every pixel differs from its neighbours). */
    public static Bitmap gradient() {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Red follows x and green follows y, each 0..254 (319*255/320 = 254). Blue is
                // (x+y)%32*8, a sawtooth of 0..248 with steps of 8, so neighbours always differ.
                b.setPixel(x, y, 0xff000000 | ((x * 255 / 320) << 16) | ((y * 255 / 240) << 8) | ((x + y) % 32 * 8));
            }
        }
        return b;
    }

    /** Writes the picture as a JPEG into the save folder with its media-store row, as the camera's save does. */
    public static File savePhoto(Bitmap picture) throws Exception {
        AppHost.registerHostProviders();
        File dir = new File(CameraSettings.defaultDirPath);
        dir.mkdirs();
        // The name is always IMG_1.jpg. save() excludes this name when it looks for the new file.
        File f = new File(dir, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The album lists photos from the media store, so the row must exist.
        assertNotNull(new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(),
                "IMG_1", f.getName(), System.currentTimeMillis(), 0, f.getPath(), f.length(), null));
        return f;
    }

    /**
     * A fresh process for each test: the app's statics (Glide's and the album's image loader
     * singletons with their loaders, the editor's photo) would otherwise live on from the test
     * before, in the same class loader.
     */
    public static void freshProcess() {
        com.bumptech.glide.Glide.tearDown();
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
        // Cleared so open's wait loop waits for this test's photo, not one left from the test
        // before.
        CameraSettings.lastBitmap = null;
    }

    /** Launches the app, taps home's button (btn_beauty / btn_body), allows storage, picks the photo. */
    public static ToolFlow open(Bitmap picture, int homeButton) throws Exception {
        freshProcess();
        savePhoto(picture);
        AppHost host = AppHost.launch();
        host.top().findViewById(homeButton).performClick();
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog can be another dialog, so it is answered only when it has the
        // permission button.
        if (d != null && d.isShowing() && d.findViewById(R.id.btn_permission_ok) != null) {
            d.findViewById(R.id.btn_permission_ok).performClick();
        }
        host.follow();
        ActivityAlbum album = (ActivityAlbum) host.top();
        FragmentGridAlbum grid = null;
        // Polls up to 100 times until the grid fragment exists and holds items.
        for (int i = 0; i < 100 && (grid == null || grid.getItemCount() == 0); i++) {
            settle(50);
            Thread.sleep(50);
            grid = (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
        }
        settle(1000);
        RecyclerView rv = grid.getView().findViewById(R.id.recycler_view);
        // Items that are not ImageItem are skipped; the first ImageItem is the photo.
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getItem(i) instanceof ImageItem) {
                rv.findViewHolderForAdapterPosition(i).itemView.performClick();
                break;
            }
        }
        // the photo is decoded on a background thread: wait in real time too
        for (int i = 0; i < 300 && CameraSettings.lastBitmap == null; i++) {
            // Up to 300 tries, each 100 ms of looper time plus at least 50 ms of real time.
            settle(100);
            Thread.sleep(50);
        }
        settle(1000);
        FragmentEditImage edit = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
        assertNotNull("editor", edit);
        assertNotNull("photo", CameraSettings.lastBitmap);
        return new ToolFlow(host, edit);
    }

    /** Taps the tool's button in the editor's menu; the first-use guide shows and is tapped away. */
    public Fragment tool(int button, String tag) {
        View b = edit.getView().findViewById(button);
        // isShown is false if the button or any parent is hidden.
        assertTrue("menu button shown", b.isShown());
        b.performClick();
        settle(1500);
        Fragment tool = edit.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, tool);
        View guide = edit.getView().findViewById(R.id.ly_guide);
        // Read before the guide is tapped away, which would hide it.
        guideShown = guide.isShown();
        if (guideShown) {
            guide.performClick();
            settle(500);
        }
        return tool;
    }

    public static void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last is UP and the ones between are MOVE. A single pair
            // gives DOWN only, because i == 0 is checked first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            // i steps by 2, so points are 40 ms apart in event time.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[i], xy[i + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle(300);
    }

    /** Presses (down) or lifts (up) a finger on a view. */
    public static void press(View v, boolean down) {
        long t = SystemClock.uptimeMillis();
        // (5, 5) lies inside the view at its top-left.
        MotionEvent e = MotionEvent.obtain(t, t, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        settle(200);
    }

    /** Slides a seek bar with a finger from its left end to a fraction of its width. */
    public static void slide(SeekBar bar, float fraction) {
        float y = bar.getHeight() / 2f;
        // The track excludes the padding. On a 500 px track, fraction 0.8 goes from left through
        // left+200 to left+400.
        float left = bar.getPaddingLeft(), w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, left, y, left + w * fraction / 2, y, left + w * fraction, y);
        settle(500);
    }

    /** A finger stroke across a tool view, through points given relative to the view (0..1). */
    public static void stroke(View v, float... rel) {
        float[] xy = new float[rel.length];
        // rel must hold x, y pairs. An odd length throws at xy[i + 1].
        for (int i = 0; i < rel.length; i += 2) {
            xy[i] = rel[i] * v.getWidth();
            xy[i + 1] = rel[i + 1] * v.getHeight();
        }
        touch(v, xy);
    }

    /** Confirms the tool with the editor's OK and waits for the edited photo (made on a background thread). */
    public Bitmap confirm() {
        edit.getView().findViewById(R.id.btn_edit_ok).performClick();
        // A fixed wait with no polling: 30 rounds of 100 ms looper time plus 50 ms real sleep.
        for (int i = 0; i < 30; i++) {
            settle(100);
            sleep(50);
        }
        return CameraSettings.lastBitmap;
    }

    /** Taps save, answers the dialog with "new file", and returns the new file's picture. */
    public Bitmap save() {
        File dir = new File(CameraSettings.defaultDirPath);
        // The count taken before saving; afterwards exactly one more file must exist.
        int count = dir.listFiles().length;
        edit.getView().findViewById(R.id.btn_save).performClick();
        settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        for (int i = 0; i < 30; i++) {
            settle(100);
            sleep(50);
        }
        File newest = null;
        for (File f : dir.listFiles()) {
            // Strictly newer wins, so of equal timestamps the first one listed is kept.
            if (!f.getName().equals("IMG_1.jpg") && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        assertEquals("one new file", count + 1, dir.listFiles().length);
        return BitmapFactory.decodeFile(newest.getPath());
    }

    /** Mean channel difference of two same-size pictures in the box (relative 0..1). */
    public static double meanDiff(Bitmap a, Bitmap b, float l, float t, float r, float btm) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        double sum = 0;
        int n = 0;
        // Bounds are truncated to pixels: t = 0.3 on 240 rows starts at row 72. An empty box gives
        // 0/0, which is NaN.
        for (int y = (int) (t * a.getHeight()); y < (int) (btm * a.getHeight()); y++) {
            for (int x = (int) (l * a.getWidth()); x < (int) (r * a.getWidth()); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255)) + Math.abs((p & 255) - (q & 255));
                n++;
            }
        }
        return sum / (3.0 * n);
    }

    /** The box around a point (relative) with a half size (relative). */
    public static double meanDiffAround(Bitmap a, Bitmap b, float cx, float cy, float half) {
        // Clamped to 0..1, so a box near an edge shrinks rather than leaving the picture.
        return meanDiff(a, b, Math.max(0, cx - half), Math.max(0, cy - half), Math.min(1, cx + half), Math.min(1, cy + half));
    }

    /**
     * The edited photo changed around (cx, cy) and not in the top-left corner, and the saved file
     * holds the edited photo.
     */
    public void assertEditedAround(Bitmap edited, float cx, float cy, float half) {
        // the editor lets go of (recycles) its photo when it saves
        Bitmap after = edited.copy(Bitmap.Config.ARGB_8888, false);
        double inside = meanDiffAround(before, after, cx, cy, half);
        // The corner box is 25x19 pixels (0.08 of 320 and of 240, truncated).
        double corner = meanDiff(before, after, 0, 0, 0.08f, 0.08f);
        System.out.println("edited: around " + inside + " corner " + corner);
        assertTrue("changed where the tool works: " + inside, inside > 2);
        assertEquals("untouched corner", 0, corner, 0.01);
        Bitmap saved = save();
        double savedVsEdited = meanDiff(saved, after, 0, 0, 1, 1);
        double savedVsBefore = meanDiffAround(saved, before, cx, cy, half);
        System.out.println("saved: vs edited " + savedVsEdited + " vs before " + savedVsBefore);
        // Below 4 allows the save's JPEG error while still showing the file is the edited photo.
        assertTrue("the file is the edited photo: " + savedVsEdited, savedVsEdited < 4);
        assertTrue("the file holds the change: " + savedVsBefore, savedVsBefore > 2);
    }
}
