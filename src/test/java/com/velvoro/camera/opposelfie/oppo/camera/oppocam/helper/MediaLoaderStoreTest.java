/*
 * Drives MediaLoader end to end under Robolectric: each test writes picture files under public
 * DCIM or Pictures folders, records them with EditController.insertMediaRecord, runs a loader and
 * checks what it filled. setUp registers the host providers before anything uses the content
 * resolver, and every test shares the DCIM/Camera folder and the one EditController built there.
 * Each load is followed by await, which pumps the main looper until a one-element flag array is
 * set by the loader's callback. Dates come from noonOf, so month sections and counts do not hinge
 * on the hour of day.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.AlbumHeaderItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ImageItem;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.model.FilterItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The gallery's MediaLoader against the host's MediaStore provider (stubs/com/android/providers/media),
 * registered as the app's start registers it: pictures saved through the camera's insert
 * (EditController.insertMediaRecord) come back as month sections, albums and, after the gallery's delete
 * through the Files uri, without the deleted picture and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderStoreTest {

    private File camera;
    private EditController editController;

    @Before
    public void setUp() {
        // Runs before any resolver use, so inserts, queries and deletes reach the host's
        // MediaStore provider.
        AppHost.registerHostProviders();
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // Only insertMediaRecord is called on this controller in these tests.
        editController = new EditController(AppHost.app(), null);
    }

    /** Writes a picture file of the given length and adds it to MediaStore as the camera does; its row id. */
    private long savePicture(File dir, String name, long takenMillis, int length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        // The title is the name up to its first dot, so "a.jpg" gives "a"; a name with no dot
        // would make indexOf return -1 and substring throw. Passing file.length() lets a
        // zero-length write produce a zero-size row.
        Uri uri = editController.insertMediaRecord(AppHost.app().getContentResolver(), name.substring(0, name.indexOf('.')),
                name, takenMillis, 0, file.getPath(), file.length(), null);
        assertNotNull(uri);
        // The row must land under the images content uri; its id is later reused with the Files
        // uri to delete it.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // parseId reads the last path segment as the row id, which the tests compare with
        // ImageItem.groupKey.
        return ContentUris.parseId(uri);
    }

    private static long noonOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's fields so only those set below count.
        c.clear();
        // Calendar months are zero-based, hence month - 1: noonOf(2019, 10, 5) is 5 October 2019,
        // 12:00 local time.
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    /** Idles the main looper until the flag is set (the loader queries on an io thread, then posts back). */
    private static void await(boolean[] done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds plus idling, before the
        // assertion fails.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        assertTrue("loader finished", done[0]);
    }

    private ArrayList<Object> loadImages(ArrayList<AlbumHeaderItem> headers) throws InterruptedException {
        // A one-element array, so the anonymous callback can set it while the local stays
        // effectively final.
        final boolean[] done = {false};
        ArrayList<Object> items = new ArrayList<>();
        // The loader fills the passed items and headers lists in place; nothing is returned from
        // load().
        new MediaLoader(AppHost.app())
                .setItems(items)
                .setHeaders(headers)
                .setItemClass(ImageItem.class)
                .setMediaType(MediaLoader.MediaType.IMAGES)
                .setLoadMode(MediaLoader.LoadMode.INIT)
                .setLoadCallback(new MediaLoader.OnLoadCallback() {
                    @Override
                    public void onLoadFinished() {
                        done[0] = true;
                    }

                    @Override
                    public void onFirstItemLoaded() {
                    }
                })
                .load();
        await(done);
        return items;
    }

    @Test
    public void imagesComeInMonthSectionsNewestFirst() throws Exception {
        long a = savePicture(camera, "a.jpg", noonOf(2019, 6, 10), 10);
        long b = savePicture(camera, "b.jpg", noonOf(2019, 6, 20), 20);
        long c = savePicture(camera, "c.jpg", noonOf(2019, 10, 5), 30);
        // a gif and an empty picture are in the store but not in the gallery's grid
        savePicture(camera, "d.gif", noonOf(2019, 10, 6), 40);
        savePicture(camera, "e.jpg", noonOf(2019, 10, 7), 0);

        ArrayList<AlbumHeaderItem> headers = new ArrayList<>();
        ArrayList<Object> items = loadImages(headers);

        // Three of five: d.gif and the zero-length e.jpg are left out, so October holds only c.
        assertEquals(3, items.size());
        assertEquals(2, headers.size());
        // Titles are year.month, with the newest month first.
        assertEquals("2019.10", headers.get(0).getTitle());
        assertEquals("2019.06", headers.get(1).getTitle());

        ImageItem first = (ImageItem) items.get(0);
        ImageItem second = (ImageItem) items.get(1);
        ImageItem third = (ImageItem) items.get(2);
        // groupKey holds the MediaStore row id, so the order c, b, a shows newest first by date
        // taken.
        assertEquals(c, first.groupKey);
        assertEquals(b, second.groupKey);
        assertEquals(a, third.groupKey);
        assertEquals(new File(camera, "c.jpg").getPath(), first.path);
        assertEquals("c", first.title);
        assertEquals("Camera", first.bucketName);
        // dateTaken is kept as a string of seconds: noonOf's milliseconds divided by 1000.
        assertEquals(String.valueOf(noonOf(2019, 10, 5) / 1000), first.dateTaken);
        // each month opens with a header; later items of the month carry its section id only
        assertEquals("2019.10", first.getSectionTitle());
        // c opens October with position 1; b and a in June both carry 2, and only b, the first of
        // June, links to its header.
        assertEquals(1, first.getPosition());
        assertEquals(headers.get(0), first.getHeader());
        assertEquals(2, second.getPosition());
        assertEquals(headers.get(1), second.getHeader());
        assertEquals(2, third.getPosition());
        assertNull(third.getHeader());

        assertEquals(2, MediaLoader.countModifiedSince(AppHost.app(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                noonOf(2019, 10, 5) / 1000));
    }

    @Test
    public void albumsGroupByBucketWithAllPhotosFirst() throws Exception {
        savePicture(camera, "a.jpg", noonOf(2020, 1, 10), 10);
        savePicture(camera, "b.jpg", noonOf(2020, 2, 10), 10);
        // A second bucket under public Pictures, named after its folder, Trip.
        savePicture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip"),
                "t.jpg", noonOf(2020, 3, 10), 10);

        final boolean[] done = {false};
        ArrayList<FilterItem> albums = new ArrayList<>();
        new MediaLoader(AppHost.app())
                .setItems(albums)
                .setItemClass(FilterItem.class)
                .setMediaType(MediaLoader.MediaType.IMAGES)
                .setCompleteListener(new MediaLoader.OnLoadedListener() {
                    @Override
                    public void onLoaded() {
                        done[0] = true;
                    }
                })
                .loadAlbums();
        await(done);

        // Three entries: the all-photos entry, then one per bucket.
        assertEquals(3, albums.size());
        assertEquals(MediaLoader.allAlbumName, albums.get(0).getDescription());
        // Position -1 marks the all-photos entry; getLevel carries its photo count, here all 3.
        assertEquals(-1, albums.get(0).position);
        assertEquals(3, albums.get(0).getLevel());
        // The order of the bucket entries after the first is not asserted, so their counts are
        // compared as a map.
        Map<String, Integer> counts = new HashMap<>();
        for (FilterItem album : albums.subList(1, albums.size())) {
            counts.put(album.getDescription(), album.getLevel());
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Camera", 2);
        expected.put("Trip", 1);
        assertEquals(expected, counts);
    }

    @Test
    public void galleryDeleteThroughFilesUriRemovesRowAndFile() throws Exception {
        long a = savePicture(camera, "a.jpg", noonOf(2021, 5, 1), 10);
        savePicture(camera, "b.jpg", noonOf(2021, 5, 2), 10);
        File fileA = new File(camera, "a.jpg");
        assertTrue(fileA.exists());

        // The Files uri with the images row id names the same row, as the gallery's delete does.
        Uri delUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), a);
        // Exactly one row goes, and the next line expects the provider to have removed the file on
        // disk too.
        assertEquals(1, AppHost.app().getContentResolver().delete(delUri, null, null));
        assertFalse(fileA.exists());

        ArrayList<Object> items = loadImages(new ArrayList<AlbumHeaderItem>());
        // Only b is left in the grid.
        assertEquals(1, items.size());
        assertEquals(new File(camera, "b.jpg").getPath(), ((ImageItem) items.get(0)).path);
    }
}
