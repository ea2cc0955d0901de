package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.gallery.ActivityAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.ActivityCamera;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CandyEUGDPRFragment;
import com.elvaren.base.eugdpr.GdprConsent;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.noti.NotiActivity;

import java.io.File;
import java.time.Duration;

/**
 * The home screen from the app's start: the feature list (section header, feed ad, feature
 * tiles from feature.json and res/xml), a main button and a tile opening their screens, and the
 * curation banner's "download with ad" ending in the camera with the downloaded filter; the
 * gallery, filter, beauty and body buttons, a failing camera's message, start at camera, the exit
 * screen, the store at start, the notification entry and the EEA consent overlay. Writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class HomeScreenTest {

    /** Lets the background loads (feature list, ads) finish and their results reach the screen. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give the background loads about one second of real time. The idle
        // after each sleep lets whatever they have finished reach the screen, so a load that ends
        // late in that second is still seen.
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
        // Clears the cached EEA flag before the launch, so this start reads it again instead of
        // reusing an answer an earlier test left in the same JVM.
        newProcess();
        AppHost host = AppHost.launch();
        Activity home = host.top();
        assertEquals(HomeActivity.class, home.getClass());
        settle();
        assertNull(consentOverlay(home)); // a user outside the EEA is not asked for consent
        host.screenshot(new File("target/home.png"));

        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertNotNull(list.getAdapter());
        // header + feed ad + 15 features
        assertEquals(17, list.getAdapter().getItemCount());
        // getChildAt counts the laid-out children, so index 0 = header, 1 = feed ad and 2 = first
        // feature only while the list sits at its top.
        assertEquals("Edit features", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(list.getChildAt(1).findViewById(R.id.mv_content));
        View tile = list.getChildAt(2);
        assertEquals("Face lift", ((TextView) tile.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(tile.isShown());

        home.findViewById(R.id.btn_camera).performClick();
        settle();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so this proves the button put the extra
        // there.
        assertEquals(-1, camera.getIntExtra("manualFilter", 0));

        tile.performClick();
        settle();
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
        // The first tile opens the album with navigation 101. The default 0 again cannot pass by
        // accident.
        assertEquals(101, album.getIntExtra("navigation", 0));

        // The curation banner downloads its filter while an ad shows, then opens the camera on it.
        home.findViewById(R.id.view_overlay).performClick();
        // Advances the main looper's clock five seconds, so the delayed steps of the banner flow
        // run without real waiting. The settle that follows covers the background download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        // Defaults to false, so true shows the banner filter was stored as available before the
        // camera opens.
        assertTrue(home.getSharedPreferences(CameraSettings.prefsName, 0).getBoolean("isAvailableBannerFilter2", false));
        Intent filterCamera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), filterCamera.getComponent().getClassName());
        assertEquals(10004, filterCamera.getIntExtra("manualFilter", 0));
    }

    /** The user has allowed camera and storage before; the app starts and its home list loads. */
    private static AppHost startHome() throws Exception {
        newProcess();
        // Permissions and the flag reset only need to come before launch. Their order between
        // themselves does not matter.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = AppHost.launch();
        assertEquals(HomeActivity.class, host.top().getClass());
        settle();
        return host;
    }

    /** A new app process: GdprConsent reads the EEA flag once per process. */
    private static void newProcess() throws Exception {
        // Looked up by name: renaming the field in GdprConsent makes this throw
        // NoSuchFieldException at run time. The first null in set is the receiver, as the field is
        // static.
        java.lang.reflect.Field eea = GdprConsent.class.getDeclaredField("cachedEea");
        eea.setAccessible(true);
        eea.set(null, null);
    }

    private static android.support.v4.app.Fragment consentOverlay(Activity home) {
        // Null means no overlay: findFragmentByTag returns null when nothing with that tag is
        // added.
        return ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void aUserInTheEeaAgreesOnTheConsentOverlayOnce() throws Exception {
        Activity home = startHome().top();
        View overlay = consentOverlay(home).getView();
        assertEquals(R.id.frame_event, ((View) overlay.getParent()).getId());
        assertTrue(overlay.isShown());
        overlay.findViewById(R.id.btn_agree).performClick();
        // Lets the fragment removal that the agree button starts run before the overlay is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(consentOverlay(home));
        // The answer is kept: the next start asks no more.
        assertNull(consentOverlay(startHome().top()));
    }

    @Test
    public void galleryFilterBeautyAndBodyButtonsOpenTheAlbumInTheirModes() throws Exception {
        Activity home = startHome().top();
        // button, navigation (-1: none, the plain gallery)
        int[][] buttons = {{R.id.btn_gallery, -1}, {R.id.btn_filter, 200}, {R.id.btn_beauty, 100}, {R.id.btn_body, 112}};
        for (int[] button : buttons) {
            home.findViewById(button[0]).performClick();
            settle();
            ShadowActivity.IntentForResult album = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(ActivityAlbum.class.getName(), album.intent.getComponent().getClassName());
            // All four buttons start the album for result under request 1001.
            assertEquals(1001, album.requestCode);
            assertTrue(album.intent.getBooleanExtra("isFromCamera", false));
            assertEquals(button[1], album.intent.getIntExtra("navigation", -1));
        }
    }

    @Test
    public void aCameraThatFailsReturnsToHomeWithItsMessage() throws Exception {
        CameraScreenTest.cameraUsedBefore();
        AppHost host = startHome();
        Activity home = host.top();
        home.findViewById(R.id.btn_camera).performClick();
        host.follow();
        assertEquals(CameraActivity.class, host.top().getClass());
        // The camera device fails to open (the camera screen's own report of it).
        ((CameraActivity) host.top()).onCameraFailed("no preview size");
        // The camera must already be finishing, since returnResult hands the top activity's result
        // down to home.
        assertTrue(host.top().isFinishing());
        host.returnResult();
        settle();
        assertEquals(home, host.top());
        TextView toast = home.findViewById(R.id.toast_tv);
        assertEquals(home.getString(R.string.error_camera_restart), toast.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_toast).getVisibility());
    }

    @Test
    public void startAtCameraOpensTheCameraFirstAndHomeWhenItReturns() throws Exception {
        // The user, who has allowed camera and storage, switched "start at camera" on before.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the setting is stored before launch reads it.
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putBoolean("isStartAtCamera", true).commit();
        CameraScreenTest.cameraUsedBefore();
        AppHost host = AppHost.launch();
        assertEquals(CameraActivity.class, host.top().getClass());
        // Leaving the camera must bring up home as the next screen, with its camera button shown.
        host.top().finish();
        host.returnResult();
        settle();
        Activity home = host.top();
        assertEquals(HomeActivity.class, home.getClass());
        assertNotNull(home.findViewById(R.id.btn_camera));
        assertTrue(home.findViewById(R.id.btn_camera).isShown());
    }

    /** On a phone with Google Play services, Back asks to quit: Cancel stays on home, Quit leaves. Writes target/home-exit.png. */
    @Test
    public void backAsksToQuitWhereCancelStaysAndQuitLeaves() throws Exception {
        AppHost host = startHome();
        Activity home = host.top();
        home.onBackPressed();
        // Lets the transaction that adds ExitFragment run before looking it up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View sheet = ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG).getView();
        assertEquals(home.getString(R.string.exit_msg), ((TextView) sheet.findViewById(R.id.tv_msg)).getText().toString());
        host.screenshot(new File("target/home-exit.png"));
        sheet.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(((HomeActivity) home).getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Looked up from the activity, because the sheet found after the first Back was removed by
        // Cancel. This one belongs to the second Back.
        home.findViewById(R.id.btn_confirm).performClick();
        // No idle is needed: Quit finishes the activity within the click.
        assertTrue(home.isFinishing());
    }

    /** The store switched on before shows at start, with the candy button, before the camera has run. Writes target/home-store.png. */
    @Test
    public void theStoreSwitchedOnShowsAtStart() throws Exception {
        // Set before startHome, as home reads the store setting at start.
        AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0).edit().putBoolean("isSaveOrig", true).commit();
        AppHost host = startHome();
        Activity home = host.top();
        assertTrue(home.findViewById(R.id.iv_candy_store).isShown());
        // With the store on, the ad icon is gone and the same slot reads as the candy charge
        // button.
        assertEquals(View.GONE, home.findViewById(R.id.iv_ad).getVisibility());
        assertEquals(home.getString(R.string.home_btn_candy_charge), ((TextView) home.findViewById(R.id.tv_ad)).getText().toString());
        host.screenshot(new File("target/home-store.png"));
    }

    @Test
    public void theNotificationOpensTheCameraOnlyWhenTheAppIsNotShowing() throws Exception {
        CameraScreenTest.cameraUsedBefore();
        // The app is not running: the notification starts the camera launcher, which leads home.
        AppHost host = AppHost.startWith(new Intent(AppHost.app(), NotiActivity.class));
        assertEquals(HomeActivity.class, host.top().getClass());
        // The home screen is showing: the notification closes without a second camera.
        ActivityController<NotiActivity> shown = Robolectric.buildActivity(NotiActivity.class).setup();
        // With home showing, the notification activity finishes at once and starts nothing.
        assertTrue(shown.get().isFinishing());
        assertNull(shadowOf(shown.get()).getNextStartedActivity());
        // Takes the second notification activity through its ending so it does not stay alive into
        // the next step.
        shown.pause().stop().destroy();
        // The user left the app: the notification opens the camera launcher again.
        host.leave();
        NotiActivity back = Robolectric.buildActivity(NotiActivity.class).setup().get();
        // After the user leaves, the same entry starts the camera launcher again.
        assertEquals(ActivityCamera.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }
}
