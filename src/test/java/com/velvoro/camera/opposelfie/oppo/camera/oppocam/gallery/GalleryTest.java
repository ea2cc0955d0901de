/*
 * Drives the album screen end to end on Robolectric with native graphics. setUp writes three JPEGs
 * and one video, each with a media store row and a fixed date taken, and records the store ids
 * that later tests use to build share URIs. Each test opens the album through the home screen's
 * gallery button and the storage permission dialog, then uses settle to advance the main looper
 * clock while background loaders run on real time. The checks read the grid fragment's items, the
 * viewer and editor fragments looked up by tag, the store's rows and the files on disk.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditImage;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentEditVideo;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.SaveFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.ShareFragment;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.EditController;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.ShareAppManager;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.DrawableHolder;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.CustomInfoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The gallery from the app's start: photos and a video in the save folder and the media store,
 * the home screen's gallery button, then the album's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * The camera's save folder from CameraSettings, where the june, october, video and paging
     * photos are written.
     */
    private File saveDir;
    /**
     * A "Trip" folder under the public Pictures directory, which gives the folder picker a second
     * folder.
     */
    private File tripDir;
    /**
     * The fixture files; each path matches the DATA column of its media store row, and the grid
     * assertions compare against these paths.
     */
    private File june;
    private File october;
    private File trip;
    private File video;
    /**
     * Store ids read back by path, used to build the files-table URIs that the share intents are
     * expected to carry.
     */
    private long juneId;
    private long octoberId;

    /**
     * Dates are set so the photos fall in different months: june (2025.06), trip (2025.08), the
     * video (2025.09) and october (2025.10).
     */
    @Before
    public void setUp() throws Exception {
        // The host's content providers must be registered before any insert or query below reaches
        // the media store.
        AppHost.registerHostProviders();
        saveDir = new File(CameraSettings.defaultDirPath);
        tripDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        june = savePhoto(saveDir, "IMG_june.jpg", noonOf(2025, 6, 10), 0xFF3366CC);
        juneId = idOf(june);
        october = savePhoto(saveDir, "IMG_october.jpg", noonOf(2025, 10, 5), 0xFFCC6633);
        octoberId = idOf(october);
        trip = savePhoto(tripDir, "IMG_trip.jpg", noonOf(2025, 8, 1), 0xFF33CC66);
        // The video is dated September, between trip and october, but it appears only in the video
        // mode of the grid.
        video = saveVideo(saveDir, "VID_clip.mp4", noonOf(2025, 9, 1));
    }

    /**
     * Builds noon, local time, of a day given with a month from 1 to 12.
     */
    private static long noonOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and two calls with
        // the same date return equal times.
        c.clear();
        // Calendar months start at 0, so noonOf(2025, 6, 10) sets month index 5, which is June 10
        // at 12:00.
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** A JPEG written to dir and its row in the media store, as the camera's save does. */
    private static File savePhoto(File dir, String name, long taken, int color) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A 120 by 90 picture filled with one colour, so a decoded pixel from its centre can be
        // compared with the colour later.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The title is the name up to its first dot, so "IMG_june.jpg" becomes "IMG_june".
        Uri uri = new EditController(AppHost.app(), null).insertMediaRecord(AppHost.app().getContentResolver(),
                name.substring(0, name.indexOf('.')), name, taken, 0, file.getPath(), file.length(), null);
        assertNotNull(uri);
        // Set after the row is inserted, so the file's modification time also equals the date
        // taken.
        file.setLastModified(taken);
        return file;
    }

    /**
     * A video file and its media-store row. The host cannot decode video, so its decoder (Robolectric's
     * MediaMetadataRetriever) is told the clip's length, size and frames.
     */
    private static File saveVideo(File dir, String name, long taken) throws Exception {
        // The video's frames and metadata are not read from this file's bytes.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes; the file only has to exist with a non-zero size for the SIZE column
            // and for the delete test.
            out.write(new byte[2048]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, "VID_clip");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        // DATE_TAKEN is in milliseconds, but DATE_ADDED and DATE_MODIFIED are in seconds, hence
        // the division by 1000.
        values.put(MediaStore.Video.Media.DATE_ADDED, taken / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, taken / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, 2000);
        Uri uri = AppHost.app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        assertNotNull(uri);
        // The row id is needed so the frames can be keyed to the files-table URI that the app may
        // read frames from.
        long id = ContentUris.parseId(uri);
        // Metadata is registered under the file path, while frames are registered under the URI
        // below, so both lookups are answered.
        DataSource path = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        Uri fileUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
        // The same files-table URI form that filesUri builds, here pointing at the video's own
        // row.
        DataSource byUri = DataSource.toDataSource(AppHost.app(), fileUri);
        // Adds frames at 0, 400, 800, 1200, 1600 and 2000 ms, six in all; the time is given in
        // microseconds, hence ms * 1000.
        for (long ms = 0; ms <= 2000; ms += 400) {
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            // Frames before 1000 ms get the first colour and later frames get the second, so the
            // three early and three late frames can be told apart.
            frame.eraseColor(ms < 1000 ? 0xFFFF0000 : 0xFF0000FF);
            ShadowMediaMetadataRetriever.addFrame(byUri, ms * 1000, frame);
        }
        return file;
    }

    /**
     * Steps the main looper forward in 50 ms slices and sleeps 10 ms of real time between slices,
     * so background threads can post their results; for example, settle(400) runs 8 slices.
     */
    private static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // A final idle runs whatever the last slice posted.
        AppHost.idle();
    }

    /** Launches the app, taps the home screen's gallery button (allowing storage access) and waits for the grid. */
    private static ActivityAlbum openGallery(AppHost host) {
        // The gallery button first shows a storage permission dialog; its OK button leads on to
        // the album activity.
        host.top().findViewById(R.id.btn_gallery).performClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_ok).performClick();
        // follow() moves the host to the started activity, which the cast on the next line
        // requires to be ActivityAlbum.
        host.follow();
        ActivityAlbum album = (ActivityAlbum) host.top();
        waitForGrid(album);
        return album;
    }

    /**
     * The grid fragment is found by its tag, so it is null until the album has added it.
     */
    private static FragmentGridAlbum grid(ActivityAlbum album) {
        return (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
    }

    /**
     * Polls up to 200 times at 50 ms each; the grid counts as ready when it has items and the
     * loading view is hidden. If that never happens it returns without failing, and the test's own
     * assertions report the problem.
     */
    private static void waitForGrid(ActivityAlbum album) {
        for (int i = 0; i < 200; i++) {
            settle(50);
            FragmentGridAlbum grid = grid(album);
            if (grid != null && grid.getItemCount() > 0 && album.findViewById(R.id.loading).getVisibility() != View.VISIBLE) {
                // Thumbnails and a possible second load pass may still arrive after the first
                // items, so the grid gets a further 1.5 s.
                settle(1500);
                return;
            }
        }
    }

    /** The grid's paths in grid order (photos and videos only). */
    private static List<String> gridPaths(ActivityAlbum album) {
        // Grid items mix AlbumHeaderItem month headers with ImageItem entries; only the ImageItem
        // paths are kept, in adapter order.
        List<String> paths = new ArrayList<>();
        FragmentGridAlbum grid = grid(album);
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getItem(i) instanceof ImageItem) {
                paths.add(((ImageItem) grid.getItem(i)).path);
            }
        }
        return paths;
    }

    /**
     * Month titles in adapter order, such as "2025.10", one for each section.
     */
    private static List<String> gridHeaders(ActivityAlbum album) {
        List<String> titles = new ArrayList<>();
        FragmentGridAlbum grid = grid(album);
        for (int i = 0; i < grid.getItemCount(); i++) {
            Object item = grid.getItem(i);
            if (item instanceof AlbumHeaderItem) {
                titles.add(((AlbumHeaderItem) item).getTitle());
            }
        }
        return titles;
    }

    /**
     * Scrolls the item into view and settles so its view holder is bound; it fails if the path is
     * missing or the cell never binds.
     */
    private static View cell(ActivityAlbum album, String path) {
        FragmentGridAlbum grid = grid(album);
        RecyclerView rv = grid.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getItem(i) instanceof ImageItem && ((ImageItem) grid.getItem(i)).path.equals(path)) {
                rv.scrollToPosition(i);
                settle(100);
                // findViewHolderForAdapterPosition returns null until a layout pass has placed the
                // row, which is what the settle above allows.
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
                assertNotNull("cell of " + path, holder);
                return holder.itemView;
            }
        }
        throw new AssertionError("no cell for " + path);
    }

    /**
     * Sends a real down and up at (5, 5), 50 ms apart, so touch listeners on the view run rather
     * than only its click listener.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle(600);
    }

    /**
     * Looks up a path in the files table, which covers images and videos alike; the file must
     * already have a row.
     */
    private static long idOf(File file) {
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * The URI form expected in share intents: the files table with the store id appended.
     */
    private static Uri filesUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    private static Fragment fragment(ActivityAlbum album, String tag) {
        return album.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of a view tree, in order. */
    private static List<String> texts(View view) {
        // Depth first: a TextView's own text is added before its children are searched, so the
        // result follows layout order.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the share sheet's "..." target (the system chooser). */
    private static void shareToOthers(ActivityAlbum album) {
        // Share targets are children of layout_app_1, each tagged with its index into
        // ShareAppManager's share items.
        Fragment sheet = fragment(album, ShareFragment.TAG);
        assertNotNull(sheet);
        ViewGroup targets = sheet.getView().findViewById(R.id.layout_app_1);
        List<DrawableHolder> holders = ShareAppManager.getInstance().getShareItems();
        View others = null;
        for (int i = 0; i < targets.getChildCount(); i++) {
            int index = (int) targets.getChildAt(i).getTag();
            // The last target labelled "..." is the one kept; starting it opens the system chooser
            // that the tests read back.
            if (holders.get(index).getLabel().equals("...")) {
                others = targets.getChildAt(i);
            }
        }
        assertNotNull(others);
        others.performClick();
        settle(200);
    }

    /**
     * Counts the rows in the given table whose DATA column equals the path; 0 means the row is
     * gone.
     */
    private static int rows(Uri uri, String path) {
        try (Cursor c = AppHost.app().getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, null)) {
            return c.getCount();
        }
    }

    /**
     * The grid's default mode shows the photos of every folder under the "all" title, and the mode
     * switch shows the video alone.
     */
    @Test
    public void albumGridShowsMonthSectionsAndSwitchesToVideos() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());

        // newest first, one header per month, every folder in "All photos"
        assertEquals(Arrays.asList(october.getPath(), trip.getPath(), june.getPath()), gridPaths(album));
        assertEquals(Arrays.asList("2025.10", "2025.08", "2025.06"), gridHeaders(album));
        assertEquals(album.getString(R.string.album_all),
                ((TextView) album.findViewById(R.id.tv_title_header)).getText().toString());

        // The switch reloads the grid, so it is waited for again.
        album.findViewById(R.id.btn_mode_switch).performClick();
        waitForGrid(album);
        assertEquals(Collections.singletonList(video.getPath()), gridPaths(album));
        assertEquals(Collections.singletonList("2025.09"), gridHeaders(album));
        // Item 0 is the "2025.09" header, so the video is item 1; its 2000 ms clip reads as a
        // duration of 2.
        assertEquals(2, ((ImageItem) grid(album).getItem(1)).duration);
    }

    /**
     * 110 more photos bring the total to 113, more than one load pass brings in, so scrolling to
     * the end must fetch the rest.
     */
    @Test
    public void albumGridLoadsTheNextPageWhenScrolledToItsEnd() throws Exception {
        for (int i = 0; i < 110; i++) {
            // Dated March 2024, one minute apart and older than every fixture photo, so IMG_many0
            // is the oldest of all.
            savePhoto(saveDir, "IMG_many" + i + ".jpg", noonOf(2024, 3, 1) + i * 60000L, 0xFF808080);
        }
        ActivityAlbum album = openGallery(AppHost.launch());
        // a load pass stops at 99 pictures
        assertEquals(99, gridPaths(album).size());

        // Scrolling to the last item is what triggers the next page.
        RecyclerView rv = grid(album).getView().findViewById(R.id.recycler_view);
        rv.scrollToPosition(grid(album).getItemCount() - 1);
        // Polls up to 400 times at 100 ms each, about 40 s, until the count moves past 99.
        for (int i = 0; i < 400 && gridPaths(album).size() == 99; i++) {
            settle(100);
        }
        // every picture once, the oldest last
        List<String> paths = gridPaths(album);
        // The HashSet check below also rules out duplicates between the two passes.
        assertEquals(113, paths.size());
        assertEquals(113, new java.util.HashSet<>(paths).size());
        // Newest first, so the oldest photo, IMG_many0, sits at the last index, 112.
        assertEquals(new File(saveDir, "IMG_many0.jpg").getPath(), paths.get(112));
    }

    /**
     * A row with no folder name must still load and sort with the others.
     */
    @Test
    public void photoWithoutBucketNameStillShowsWithTheOthers() throws Exception {
        // the store gives no folder name for one picture (as for a file at the storage's top)
        ContentValues noBucket = new ContentValues();
        // putNull stores an explicit SQL NULL in the column rather than leaving it out of the
        // update.
        noBucket.putNull(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        // Exactly one row, june's, is changed; the assertion guards that the id still matches.
        assertEquals(1, AppHost.app().getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, juneId), noBucket, null, null));
        ActivityAlbum album = openGallery(AppHost.launch());
        assertEquals(Arrays.asList(october.getPath(), trip.getPath(), june.getPath()), gridPaths(album));
    }

    @Test
    public void folderPickerShowsAnotherFoldersItems() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        // The title header button opens the folder sheet.
        album.findViewById(R.id.btn_title_header).performClick();
        settle(1000);

        AlbumFolderFragment sheet = album.folderFragment;
        assertNotNull(sheet);
        assertTrue(sheet.isVisible());
        // Rows are read from the attached child views, which works because the list is short
        // enough to fit on screen.
        RecyclerView list = sheet.getView().findViewById(R.id.lv_folder);
        View tripRow = null;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.tv_folder)).getText().toString();
            names.add(name);
            if (name.equals("Trip")) {
                // The row's background view takes the touch, so tap() is sent to it rather than to
                // the row itself.
                tripRow = list.getChildAt(i).findViewById(R.id.btn_background);
            }
        }
        // The all-photos entry comes first, and the folders follow by their folder names.
        assertEquals(album.getString(R.string.album_all), names.get(0));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Trip", "OppoCam")));

        tap(tripRow);
        waitForGrid(album);
        // Only the Trip folder's photo remains, and the title switches to the folder name.
        assertEquals(Collections.singletonList(trip.getPath()), gridPaths(album));
        assertEquals("Trip", ((TextView) album.findViewById(R.id.tv_title_header)).getText().toString());
    }

    /**
     * Deletes june through select mode and checks the disk, the store, the grid and its headers.
     */
    @Test
    public void selectAndDeleteRemovesFilesRowsAndCells() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        // the first tap on delete only starts selecting
        album.findViewById(R.id.btn_go_del).performClick();
        settle(400);
        // The file is still on disk, so the first tap removed nothing.
        assertTrue(grid(album).isSelectMode());
        assertTrue(june.exists());

        // A click on a cell in select mode marks it instead of opening the viewer.
        cell(album, june.getPath()).performClick();
        settle(400);
        // The second tap on delete, with a cell now selected, removes it.
        album.findViewById(R.id.btn_go_del).performClick();
        settle(2000);

        assertFalse(june.exists());
        // The row is gone from the images table as well as the file from disk.
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, june.getPath()));
        assertTrue(october.exists());
        assertEquals(Arrays.asList(october.getPath(), trip.getPath()), gridPaths(album));
        // June was the only photo of 2025.06, so that section's header goes with it.
        assertEquals(Arrays.asList("2025.10", "2025.08"), gridHeaders(album));
        // The grid leaves select mode once the delete is done.
        assertFalse(grid(album).isSelectMode());
    }

    /**
     * Two pictures selected through the share button must leave as one ACTION_SEND_MULTIPLE inside
     * the chooser.
     */
    @Test
    public void selectAndShareSendsTheSelectedUris() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        album.findViewById(R.id.btn_go_share).performClick();
        settle(400);
        // June is selected before october.
        cell(album, june.getPath()).performClick();
        settle(400);
        cell(album, october.getPath()).performClick();
        settle(400);
        album.findViewById(R.id.btn_go_share).performClick();
        settle(1000);

        shareToOthers(album);

        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The expected order is october then june, the grid's order, even though june was tapped
        // first; the URIs are files-table URIs built from the store ids.
        assertEquals(Arrays.asList(filesUri(octoberId), filesUri(juneId)), uris);
    }

    /**
     * With a single selection the intent is a plain ACTION_SEND whose EXTRA_STREAM is one URI, not
     * a list.
     */
    @Test
    public void shareOfOnePictureSendsItAlone() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        album.findViewById(R.id.btn_go_share).performClick();
        settle(400);
        cell(album, june.getPath()).performClick();
        settle(400);
        album.findViewById(R.id.btn_go_share).performClick();
        settle(1000);
        shareToOthers(album);

        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(filesUri(juneId), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the viewer on trip and checks its pages, its decoded picture and the info dialog.
     */
    @Test
    public void detailViewerPagesThePhotosAndShowsFileInfo() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        cell(album, trip.getPath()).performClick();
        settle(1500);

        FragmentAlbumDetail detail = (FragmentAlbumDetail) fragment(album, "frag_album_detail");
        assertNotNull(detail);
        // a page per photo (no month headers), opened at the tapped one, its picture decoded
        assertEquals(3, detail.getDataList().size());
        // Grid order is october, trip, june, so trip is page 1.
        assertEquals(1, detail.getCurrentPage());
        assertEquals(trip.getPath(), ((ImageItem) detail.getDataList().get(1)).path);
        // The centre pixel is compared with trip's fill colour. The 0xF0F0F0 mask drops alpha and
        // the low four bits of each channel, so small JPEG rounding errors do not fail the check.
        Bitmap page = detail.getPageBitmap(1);
        assertNotNull(page);
        assertEquals(0xFF33CC66 & 0xF0F0F0, page.getPixel(page.getWidth() / 2, page.getHeight() / 2) & 0xF0F0F0);

        // The info button opens a CustomInfoDialog whose text rows are compared as formatted
        // strings.
        detail.getView().findViewById(R.id.btn_content_info).performClick();
        settle(300);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof CustomInfoDialog);
        assertTrue(info.isShowing());
        List<String> rows = texts(info.getWindow().getDecorView());
        // The rows must include the name, the containing folder's path and the 120 by 90
        // resolution written by savePhoto.
        assertTrue(rows.toString(), rows.contains(album.getString(R.string.gallery_info_name, "IMG_trip.jpg")));
        assertTrue(rows.toString(), rows.contains(album.getString(R.string.gallery_info_path, tripDir.getPath())));
        assertTrue(rows.toString(), rows.contains(album.getString(R.string.gallery_info_resolution, 120, 90)));
    }

    /**
     * Checks the picture drawn on screen, paging by swipe, and zoom by double tap.
     */
    @Test
    public void viewerShowsThePhotoAndTakesSwipeAndDoubleTap() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        cell(album, october.getPath()).performClick();
        settle(1500);
        FragmentAlbumDetail detail = (FragmentAlbumDetail) fragment(album, "frag_album_detail");
        // October is the newest photo, so it opens at page 0.
        assertEquals(0, detail.getCurrentPage());
        // the screen's middle shows the photo (the editor over the viewer draws nothing there)
        View screen = album.getWindow().getDecorView();
        // The whole window is drawn into a bitmap and sampled at its centre with the same masked
        // compare.
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shown));
        assertEquals(0xFFCC6633 & 0xF0F0F0, shown.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xF0F0F0);
        // a finger swiped to the left pages to the next photo
        float y = screen.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Nine events 20 ms apart, with x going from 90% to 10% of the width: a leftward drag from
        // down to up.
        for (int k = 0; k <= 8; k++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, k == 0 ? MotionEvent.ACTION_DOWN
                    : k == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, screen.getWidth() * (0.9f - k * 0.1f), y, 0));
        }
        settle(1000);
        assertEquals(1, detail.getCurrentPage());
        // a double tap zooms that photo in
        t = SystemClock.uptimeMillis();
        float x = screen.getWidth() / 2f;
        // Two down and up pairs 60 ms apart at the centre count as a double tap.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int k = 0; k < 4; k++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t + k * 60, t + k * 60, actions[k], x, y, 0));
        }
        settle(500);
        float zoom = 0;
        // Pages keep their PhotoViewAttacher in the image view's tag, and the largest scale among
        // them is taken, whichever page is current.
        ViewGroup pager = detail.getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.image);
            if (image != null && image.getTag() instanceof PhotoViewAttacher) {
                zoom = Math.max(zoom, ((PhotoViewAttacher) image.getTag()).getScale());
            }
        }
        // The double tap must raise the scale past 1.2.
        assertTrue("zoom " + zoom, zoom > 1.2f);
    }

    /**
     * The viewer adds a photo editor for a photo and a video editor for a video, each under its
     * own fragment tag.
     */
    @Test
    public void viewerOpensThePhotoEditorOrTheVideoEditor() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        cell(album, october.getPath()).performClick();
        settle(1500);
        Fragment photoEditor = fragment(album, "TAG_FRAG_EDIT");
        assertTrue(photoEditor instanceof FragmentEditImage);
        assertTrue(photoEditor.isAdded());
        // No video editor exists alongside the photo editor.
        assertEquals(null, fragment(album, "frag_edit_video"));

        // Back returns to the grid so the mode can be switched to videos.
        album.onBackPressed();
        settle(800);
        album.findViewById(R.id.btn_mode_switch).performClick();
        waitForGrid(album);
        cell(album, video.getPath()).performClick();
        settle(1500);
        Fragment videoEditor = fragment(album, "frag_edit_video");
        assertTrue(videoEditor instanceof FragmentEditVideo);
        assertTrue(videoEditor.isAdded());
    }

    /**
     * The GIF button writes the clip as a GIF into the cache folder and adds an image row for it.
     */
    @Test
    public void videoEditBarSavesTheClipAsGif() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        album.findViewById(R.id.btn_mode_switch).performClick();
        waitForGrid(album);
        cell(album, video.getPath()).performClick();
        settle(1500);

        // The GIF is named after the clip and placed in CameraSettings.cacheDirPath.
        File gif = new File(CameraSettings.cacheDirPath, "VID_clip.gif");
        assertFalse(gif.exists());
        fragment(album, "frag_edit_video").getView().findViewById(R.id.btn_save_gif).performClick();
        // Polls up to 400 times at 100 ms each, about 40 s, until the images table has a row for
        // the GIF's path.
        for (int i = 0; i < 400 && rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif.getPath()) == 0; i++) {
            settle(100);
        }

        assertTrue(gif.exists());
        // The first six bytes are the GIF file signature.
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gif)) {
            assertEquals(6, in.read(head));
        }
        assertEquals("GIF89a", new String(head, "US-ASCII"));
        // One row in the images table, and the query below confirms its MIME type.
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif.getPath()));
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + " = ?", new String[]{gif.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/gif", c.getString(0));
        }
    }

    /**
     * The delete button asks for confirmation; confirming removes the file, its row and the
     * viewer's last page.
     */
    @Test
    public void videoEditBarDeletesAfterConfirmation() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        album.findViewById(R.id.btn_mode_switch).performClick();
        waitForGrid(album);
        cell(album, video.getPath()).performClick();
        settle(1500);

        fragment(album, "frag_edit_video").getView().findViewById(R.id.btn_delete).performClick();
        settle(300);
        // Nothing is deleted while the dialog is still open.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(video.exists());

        // btn_posi is the dialog's confirm button.
        confirm.findViewById(R.id.btn_posi).performClick();
        settle(2000);
        assertFalse(video.exists());
        assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getPath()));
        // the page is gone from the viewer and, the album now empty, the album says so
        assertEquals(0, ((FragmentAlbumDetail) fragment(album, "frag_album_detail")).getDataList().size());
        // The album's own item list is empty too, and its empty-content view becomes visible.
        assertEquals(0, album.items.size());
        assertEquals(View.VISIBLE, album.findViewById(R.id.tv_empty_content).getVisibility());
    }

    /**
     * A delete whose store row has vanished must report failure and leave the grid as it was.
     */
    @Test
    public void deleteOfAPictureGoneFromTheStoreFailsAndKeepsTheGrid() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        album.findViewById(R.id.btn_go_del).performClick();
        settle(400);
        cell(album, june.getPath()).performClick();
        settle(400);
        // another app removes the picture's row meanwhile: nothing is deleted, the grid stays
        AppHost.app().getContentResolver().delete(filesUri(juneId), null, null);
        // June is still selected at this point, so the tap attempts its delete.
        album.findViewById(R.id.btn_go_del).performClick();
        settle(2000);

        assertEquals(Arrays.asList(october.getPath(), trip.getPath(), june.getPath()), gridPaths(album));
        assertTrue(october.exists());
        // The failure message is found anywhere under the content view by its string.
        assertTrue(texts(album.findViewById(android.R.id.content)).contains(album.getString(R.string.gallery_item_delete_fail)));
    }

    /**
     * Counts every row in the images table; the save test compares this count before and after.
     */
    private static int imageRows() {
        try (Cursor c = AppHost.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Saves an edited picture and checks that the result screen's home button ends the album with
     * result code 2000.
     */
    @Test
    public void saveResultScreenGoesHomeWithResult2000() throws Exception {
        ActivityAlbum album = openGallery(AppHost.launch());
        cell(album, october.getPath()).performClick();
        settle(1500);
        // the album's editor decodes its picture when a tool is opened (here beauty), then saves it
        // (a fresh process holds no photo; the test before may have left its own in CameraSettings)
        CameraSettings.lastBitmap = null;
        // The photo editor was added when the cell was opened, under TAG_FRAG_EDIT.
        Fragment editor = fragment(album, "TAG_FRAG_EDIT");
        editor.getView().findViewById(R.id.btn_edit_beauty).performClick();
        // Polls up to 300 times, each a 200 ms settle plus 50 ms of sleep, until the editor
        // publishes its decoded bitmap.
        for (int i = 0; i < 300 && CameraSettings.lastBitmap == null; i++) {
            settle(200);
            Thread.sleep(50);
        }
        settle(1000);
        // Taken only once the picture is decoded, so the saved picture must add exactly one row to
        // it.
        int before = imageRows();
        editor.getView().findViewById(R.id.btn_save).performClick();
        settle(300);
        // The save asks for confirmation first; the result fragment appears only after that.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        String tag = SaveFragment.TAG;
        for (int i = 0; i < 300 && fragment(album, tag) == null; i++) {
            settle(200);
            Thread.sleep(50);
        }

        Fragment result = fragment(album, tag);
        assertNotNull(result);
        // Exactly one new image row comes from the save.
        assertEquals(before + 1, imageRows());
        result.getView().findViewById(R.id.btn_home).performClick();
        settle(500);
        assertTrue(album.isFinishing());
        // The home button finishes the album with result code 2000.
        assertEquals(2000, shadowOf(album).getResultCode());
    }
}
