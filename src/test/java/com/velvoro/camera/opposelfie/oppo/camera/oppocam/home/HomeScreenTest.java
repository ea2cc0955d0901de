package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The home screen from the app's start: the feature list (section header, feed ad, feature
 * tiles from feature.json and res/xml), a main button and a tile opening their screens, and the
 * curation banner's "download with ad" ending in the camera with the downloaded filter.
 * Writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class HomeScreenTest {

    /** Lets the background loads (feature list, ads) finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
    }

    @Test
    public void homeShowsFeaturesAndOpensItsScreens() throws Exception {
        // The user has allowed camera and storage before.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = AppHost.launch();
        Activity home = host.top();
        assertEquals(HomeActivity.class, home.getClass());
        settle();
        host.screenshot(new File("target/home.png"));

        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertNotNull(list.getAdapter());
        // header + feed ad + 15 features
        assertEquals(17, list.getAdapter().getItemCount());
        assertEquals("Edit features", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(list.getChildAt(1).findViewById(R.id.mv_content));
        View tile = list.getChildAt(2);
        assertEquals("Face lift", ((TextView) tile.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(tile.isShown());

        home.findViewById(R.id.btn_camera).performClick();
        settle();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(-1, camera.getIntExtra("manualFilter", 0));

        tile.performClick();
        settle();
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
        assertEquals(101, album.getIntExtra("navigation", 0));

        // The curation banner downloads its filter while an ad shows, then opens the camera on it.
        home.findViewById(R.id.view_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertTrue(home.getSharedPreferences(CameraSettings.prefsName, 0).getBoolean("isAvailableBannerFilter2", false));
        Intent filterCamera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), filterCamera.getComponent().getClassName());
        assertEquals(10004, filterCamera.getIntExtra("manualFilter", 0));
    }
}
