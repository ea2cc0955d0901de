package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraCallback;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.FragmentFilterExperience;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter.FilterExActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The settings panel from the home screen's settings button: its rows come from res/xml/setting.xml,
 * and each option is saved under the preference (and CameraSettings field) that the camera reads.
 * Writes target/settings*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPanelTest {

    /** Screenshots go to target/ of the working directory (or the settings.out system property). */
    private static final File OUT = new File(System.getProperty("settings.out", "target"));

    private AppHost host;

    // CameraSettings is process-wide: the fields these tests change are put back afterwards, so
    // tests that run later in the same JVM start from the same state.
    private boolean saveOriginal, isFlipLeft, showResultPage, isGeoTag, isFlashEnabled;
    private CameraSettings.QualityLevel quality;
    private String defaultDirPath;
    private int lastIndex;

    @Before
    public void keepCameraSettings() throws Exception {
        // each test is a new app process: the date-stamp manager (a singleton) is made on this test's app
        java.lang.reflect.Field logo = com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo.LogoDateManager.class.getDeclaredField("instance");
        logo.setAccessible(true);
        logo.set(null, null);
        saveOriginal = CameraSettings.saveOriginal;
        isFlipLeft = CameraSettings.isFlipLeft;
        showResultPage = CameraSettings.showResultPage;
        isGeoTag = CameraSettings.isGeoTag;
        isFlashEnabled = CameraSettings.isFlashEnabled;
        quality = CameraSettings.quality;
        defaultDirPath = CameraSettings.defaultDirPath;
        lastIndex = CameraSettings.lastIndex;
    }

    @After
    public void restoreCameraSettings() {
        CameraSettings.saveOriginal = saveOriginal;
        CameraSettings.isFlipLeft = isFlipLeft;
        CameraSettings.showResultPage = showResultPage;
        CameraSettings.isGeoTag = isGeoTag;
        CameraSettings.isFlashEnabled = isFlashEnabled;
        CameraSettings.quality = quality;
        CameraSettings.defaultDirPath = defaultDirPath;
        CameraSettings.lastIndex = lastIndex;
    }

    @Test
    public void optionsAreSavedUnderTheKeysTheCameraReads() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        assertEquals(HomeActivity.class, home.getClass());
        SharedPreferences prefs = home.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE);

        View settingButton = home.findViewById(R.id.btn_setting);
        assertNotNull(settingButton);
        settingButton.performClick();
        RecyclerView list = waitForRows(home);
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        System.out.println("Settings rows: " + adapter.getItemCount());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SettingListItem) {
                FragmentSetting.SettingItem s = ((SettingListItem) item).getSetting();
                System.out.println("  row " + i + " key=" + s.getKey() + " type=" + s.getType() + " title=" + s.getTitle()
                        + " value=" + s.getValueText());
            } else {
                System.out.println("  row " + i + " " + item.getClass().getSimpleName());
            }
        }
        host.screenshot(new File(OUT, "settings.png"));

        // save original: CameraSettings.saveOriginal and pref isSaveOrig (read by CameraActivity)
        boolean before = CameraSettings.saveOriginal;
        tap(list, "isSaveOrig", -1);
        assertEquals(!before, CameraSettings.saveOriginal);
        assertEquals(!before, prefs.getBoolean("isSaveOrig", before));

        // flip left: CameraSettings.isFlipLeft and pref isFlipLeft
        before = CameraSettings.isFlipLeft;
        tap(list, "isFlipLeft", -1);
        assertEquals(!before, CameraSettings.isFlipLeft);
        assertEquals(!before, prefs.getBoolean("isFlipLeft", before));

        // show result after a shot: CameraSettings.showResultPage and pref isPreviewPicture2
        before = CameraSettings.showResultPage;
        tap(list, "isAutoSave", -1);
        settle();
        assertEquals(!before, CameraSettings.showResultPage);
        assertEquals(!before, prefs.getBoolean("isPreviewPicture2", before));

        // start at camera: pref isStartAtCamera (read by HomeActivity and CameraActivity)
        before = prefs.getBoolean("isStartAtCamera", false);
        tap(list, "startActivity", -1);
        settle();
        assertEquals(!before, prefs.getBoolean("isStartAtCamera", before));

        // picture quality: CameraSettings.quality and pref isPicQuality (read by CameraActivity)
        tap(list, "isPicQuality", 2);
        assertEquals(CameraSettings.QualityLevel.NORMAL, CameraSettings.quality);
        assertEquals(2, prefs.getInt("isPicQuality", -1));
        tap(list, "isPicQuality", 0);
        assertEquals(CameraSettings.QualityLevel.HIGH, CameraSettings.quality);
        assertEquals(0, prefs.getInt("isPicQuality", -1));

        // save folder: the custom row opens the system folder picker (request 2488); its answer
        // becomes CameraSettings.defaultDirPath (where CameraWorker saves) and pref imageSavePath
        tap(list, "imageSavePathVisible", 1);
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Mine");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Intent answer = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3APictures%2FMine"));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, answer);
        settle();
        System.out.println("Chosen folder: " + CameraSettings.defaultDirPath + " / shown " + prefs.getString("imageSavePathVisible", null));
        assertEquals(folder.getAbsolutePath(), CameraSettings.defaultDirPath);
        assertEquals(folder.getAbsolutePath(), prefs.getString("imageSavePath", null));
        assertEquals(folder.getAbsolutePath(), prefs.getString("imageSavePathVisible", null));
        host.screenshot(new File(OUT, "settings-folder.png"));

        tap(list, "imageSavePathVisible", 0);
        assertEquals(CameraSettings.imageDirPath, CameraSettings.defaultDirPath);
        assertEquals(CameraSettings.imageDirPath, prefs.getString("imageSavePath", null));

        // date stamp: the stamp row opens the stamp list; a pick becomes CameraSettings.lastIndex
        // and isFlashEnabled (read by CameraWorker) and pref isTimestampIndex (read back by
        // LogoDateManager)
        int logoRow = position(list, "watermark");
        list.scrollToPosition(logoRow);
        settle();
        RecyclerView.ViewHolder logoHolder = list.findViewHolderForAdapterPosition(logoRow);
        assertNotNull(logoHolder);
        logoHolder.itemView.findViewById(R.id.layout_item).performClick();
        settle();
        RecyclerView stamps = home.findViewById(R.id.lv_watermark);
        assertEquals(View.VISIBLE, stamps.getVisibility());
        System.out.println("Stamps: " + stamps.getAdapter().getItemCount() + " shown " + stamps.getChildCount());
        host.screenshot(new File(OUT, "settings-stamps.png"));
        RecyclerView.ViewHolder stamp = stamps.findViewHolderForAdapterPosition(2);
        assertNotNull(stamp);
        stamp.itemView.findViewById(R.id.root).performClick();
        settle();
        assertEquals(1, CameraSettings.lastIndex);
        assertTrue(CameraSettings.isFlashEnabled);
        assertEquals(1, prefs.getInt("isTimestampIndex", -1));
        host.screenshot(new File(OUT, "settings-stamp-chosen.png"));
    }

    /** With nothing stored, the drawer from home checks Medium picture quality, the quality the camera takes then. */
    @Test
    public void pictureQualityShowsMediumAsTheCameraTakesIt() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        assertFalse(((android.widget.CheckBox) row(list, "isPicQuality", 0).findViewById(R.id.btn_setting_check)).isChecked());
        assertTrue(((android.widget.CheckBox) row(list, "isPicQuality", 1).findViewById(R.id.btn_setting_check)).isChecked());
    }

    /**
     * From home's drawer: the save-location switch asks for the location permission (request 9);
     * once it is granted, with the network location on, geotagging is on and the row's permission
     * hint goes.
     */
    @Test
    public void saveLocationFromHomeGoesOnOnceAllowed() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        String needsPermission = home.getString(R.string.setting_isgeotag_permission);
        assertEquals(needsPermission, ((android.widget.TextView) row(list, "isGeoTag", -1).findViewById(R.id.tv_setting_item_hint)).getText().toString());
        allowLocation(list);
        assertTrue(CameraSettings.isGeoTag);
        View geo = row(list, "isGeoTag", -1);
        assertFalse(needsPermission.contentEquals(((android.widget.TextView) geo.findViewById(R.id.tv_setting_item_hint)).getText()));
        assertTrue(((android.widget.Checkable) geo.findViewById(R.id.btn_setting_switch)).isChecked());
    }

    /**
     * Location allowed, but the network location off: the save-location switch opens the location
     * settings, and geotagging stays off, shown and stored alike.
     */
    @Test
    public void saveLocationWithTheNetworkLocationOffStaysOff() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host = AppHost.launch();
        Activity home = host.top();
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        tap(list, "isGeoTag", -1);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(CameraSettings.isGeoTag);
        assertFalse(home.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE).getBoolean("isGeoTag", false));
        assertFalse(((android.widget.Checkable) row(list, "isGeoTag", -1).findViewById(R.id.btn_setting_switch)).isChecked());
    }

    /**
     * On the camera screen: the panel's save-original switch and chosen folder are what the next
     * shot uses (CameraSettings.saveOriginal, CameraSettings.defaultDirPath).
     */
    @Test
    public void cameraShotFollowsTheSettings() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SharedPreferences prefs = AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0);
        // Not a first run: no first-run tasks wait on the startup stack.
        prefs.edit().putBoolean("isCameraFirst", true).putBoolean("isFristAlertSetting3", true).apply();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        host = AppHost.startWith(new Intent(AppHost.app(), CameraActivity.class));
        Activity camera = host.top();
        assertEquals(CameraActivity.class, camera.getClass());
        settle();
        assertEquals(false, CameraSettings.saveOriginal);

        ((CameraCallback) camera).onSettingClicked();
        RecyclerView list = waitForRows(camera);
        tap(list, "isSaveOrig", -1);
        assertTrue(CameraSettings.saveOriginal);
        assertTrue(prefs.getBoolean("isSaveOrig", false));

        // geotag: the switch asks for the location permission (request 9); once granted, with the
        // network location on, CameraSettings.isGeoTag and pref isGeoTag are set and the row's
        // permission hint goes
        LocationManager locations = (LocationManager) camera.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int geoRow = position(list, "isGeoTag");
        FragmentSetting.SettingItem geo = ((SettingListItem) ((FlexibleAdapter<?>) list.getAdapter()).getItem(geoRow)).getSetting();
        assertNotNull(geo.getPermissions());
        allowLocation(list);
        assertTrue(CameraSettings.isGeoTag);
        assertTrue(prefs.getBoolean("isGeoTag", false));
        assertEquals(null, geo.getPermissions());

        tap(list, "imageSavePathVisible", 1);
        Intent picker = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Shots");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3APictures%2FShots")));
        settle();
        assertEquals(folder.getAbsolutePath(), CameraSettings.defaultDirPath);
        // the panel shows the chosen folder on the custom row
        FragmentSetting.SettingItem custom = ((SettingListItem) ((FlexibleAdapter<?>) list.getAdapter())
                .getItem(position(list, "imageSavePathVisible") + 1)).getSetting();
        assertEquals(folder.getAbsolutePath(), custom.getValueText());
        host.screenshot(new File(OUT, "settings-camera.png"));

        // close the panel (the shutter waits while it is open)
        FragmentSetting panel = (FragmentSetting) ((CameraActivity) camera).getSupportFragmentManager()
                .findFragmentByTag(FragmentSetting.TAG);
        panel.handleBack();
        for (int i = 0; i < 40 && ((CameraActivity) camera).getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG) != null; i++) {
            settle();
        }
        if (((CameraActivity) camera).getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG) != null) {
            // the slide-out animation ends only when drawn; remove the panel as its end would
            ((CameraActivity) camera).getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
        }

        ((CameraCallback) camera).onShutterPressed();
        String[] saved = null;
        for (int i = 0; i < 100; i++) {
            settle();
            saved = folder.list();
            if (saved != null && saved.length > 0) {
                break;
            }
        }
        settle();
        saved = folder.list();
        System.out.println("saved in chosen folder: " + java.util.Arrays.toString(saved));
        assertNotNull(saved);
        assertTrue(saved.length >= 1);
    }

    /**
     * The link rows start their pages: rate (store), share (text with the store link), website;
     * privacy, terms and open source keep the blank address the code gives them; Instagram and
     * Facebook (the copyright row's buttons) take the code's not-installed path.
     */
    @Test
    public void linkRowsStartTheirPages() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        tap(list, "give", -1);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());
        tap(list, "tell", -1);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id="));
        tap(list, "OPPOCAM", -1);
        assertEquals("http://www.camera-studio.example/", shadowOf(home).getNextStartedActivity().getDataString());
        for (String key : new String[]{"privacy", "agreement", "opensource"}) {
            tap(list, key, -1);
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(key, Intent.ACTION_VIEW, page.getAction());
            assertEquals(key, "", page.getDataString());
        }
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        settle();
        View copyright = list.findViewHolderForAdapterPosition(last).itemView;
        copyright.findViewById(R.id.btn_insta).performClick();
        Intent insta = shadowOf(home).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals("", insta.getDataString());
        copyright.findViewById(R.id.btn_facebook).performClick();
        Intent facebook = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("", facebook.getDataString());
    }

    /** The experience row opens the filter experience (request 1002) on the filter packs; Back leaves it. */
    @Test
    public void experienceRowOpensTheFilterExperienceAndBackLeavesIt() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        home.findViewById(R.id.btn_setting).performClick();
        tap(waitForRows(home), "experience", -1);
        assertEquals(1002, shadowOf(home).peekNextStartedActivityForResult().requestCode);
        host.follow();
        FilterExActivity experience = (FilterExActivity) host.top();
        assertTrue(com.elvaren.android.filter.FilterRepository.instance.hasGroups());
        assertNotNull(experience.getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG));
        experience.onBackPressed();
        settle();
        assertTrue(experience.isFinishing());
    }

    /** FAQ: the dialog lists the questions; "ask a question" sends a feedback mail with the device line. */
    @Test
    public void faqAsksByFeedbackMail() throws Exception {
        host = AppHost.launch();
        Activity home = host.top();
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        tap(list, "faq", -1);
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        RecyclerView questions = faq.findViewById(R.id.lv_faq);
        assertTrue(questions.getAdapter().getItemCount() > 0);
        faq.findViewById(R.id.btn_posi).performClick();
        settle();
        assertFalse(faq.isShowing());
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + android.os.Build.MODEL + " / "));
    }

    /** In the EEA the privacy row offers to withdraw the ads consent, then to give it again; each is saved. */
    @Test
    public void consentWithdrawAndAcceptAreSaved() throws Exception {
        SharedPreferences defaults = android.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        defaults.edit().putBoolean("isEEA", true).apply();
        // a fresh process: the region is read again at start
        java.lang.reflect.Field eea = com.elvaren.base.eugdpr.GdprConsent.class.getDeclaredField("cachedEea");
        eea.setAccessible(true);
        eea.set(null, null);
        host = AppHost.launch();
        Activity home = host.top();
        home.findViewById(R.id.btn_setting).performClick();
        RecyclerView list = waitForRows(home);
        int row = position(list, "privacy");
        list.scrollToPosition(row);
        settle();
        android.widget.TextView withdraw = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_withdraw);
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        assertEquals(home.getString(R.string.eugdpr_withdraw), withdraw.getText().toString());
        withdraw.performClick();
        assertFalse(defaults.getBoolean("gdprConsent", true));
        assertEquals(home.getString(R.string.eugdpr_accept), withdraw.getText().toString());
        withdraw.performClick();
        assertTrue(defaults.getBoolean("gdprConsent", false));
        assertEquals(home.getString(R.string.eugdpr_withdraw), withdraw.getText().toString());
    }

    /**
     * The storage guard on each resume (CandyActivity.checkSavePath): a saved folder on a full
     * storage brings the clear-storage dialog, whose buttons close it so the next resume checks
     * again; a folder on a memory card (a document tree on another volume) that is not free, with
     * room inside, brings the move dialog, whose OK saves the last inside folder (recentSavePath).
     * Robolectric has one storage volume, so the dialog offering the memory card is not reached.
     */
    @Test
    public void storageGuardOnResumeShowsItsDialogs() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File inside = new File(storage, "Pictures/Mine");
        assertTrue(inside.isDirectory() || inside.mkdirs());
        SharedPreferences prefs = AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0);
        prefs.edit().putString("imageSavePath", inside.getAbsolutePath()).apply();
        ShadowStatFs.registerStats(storage, 100000, 0, 0);
        host = AppHost.launch();
        Activity home = host.top();
        assertEquals(HomeActivity.class, home.getClass());
        Dialog clear = storageDialog(home, R.string.clear_storage_alert);
        clear.findViewById(R.id.btn_posi).performClick();
        assertFalse(clear.isShowing());
        resume();
        Dialog again = storageDialog(home, R.string.clear_storage_alert);
        assertTrue(again != clear);
        again.findViewById(R.id.btn_nega).performClick();
        assertFalse(again.isShowing());

        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        prefs.edit().putString("imageSavePath", "content://com.android.externalstorage.documents/tree/"
                + "1234-5678%3APictures/document/1234-5678%3APictures")
                .putString("recentSavePath", inside.getAbsolutePath()).apply();
        resume();
        Dialog move = storageDialog(home, R.string.move_to_external_alert);
        move.findViewById(R.id.btn_posi).performClick();
        assertFalse(move.isShowing());
        assertEquals(inside.getAbsolutePath(), CameraSettings.defaultDirPath);
        assertEquals(inside.getAbsolutePath(), prefs.getString("imageSavePath", null));
        // the inside folder has room: no dialog on the next resume
        resume();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == home);
        }
    }

    /**
     * The memory card taken out (MEDIA_EJECT with its file: address) while the app is in front puts
     * the save folder back to the default one; a left app no longer listens.
     */
    @Test
    public void memoryCardTakenOutResetsTheSaveFolder() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        SharedPreferences prefs = AppHost.app().getSharedPreferences(CameraSettings.prefsName, 0);
        prefs.edit().putString("imageSavePath", "/storage/1234-5678/DCIM").apply();
        host = AppHost.launch();
        assertEquals("/storage/1234-5678/DCIM", CameraSettings.defaultDirPath);
        Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/1234-5678"));
        host.leave();
        AppHost.app().sendBroadcast(eject);
        settle();
        assertEquals("/storage/1234-5678/DCIM", prefs.getString("imageSavePath", null));
        host.controller().restart().resume();
        settle();
        AppHost.app().sendBroadcast(eject);
        settle();
        assertEquals(CameraSettings.imageDirPath, prefs.getString("imageSavePath", null));
        assertEquals(CameraSettings.imageDirPath, CameraSettings.defaultDirPath);
    }

    /** The showing storage dialog of the activity with the given message. */
    private static Dialog storageDialog(Activity owner, int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.widget.TextView text = d.findViewById(R.id.tv_msg);
            if (d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == owner && text != null
                    && owner.getString(message).contentEquals(text.getText())) {
                return d;
            }
        }
        throw new AssertionError("no dialog " + owner.getString(message));
    }

    /** The user leaves the app and comes back to the top activity. */
    private void resume() {
        host.leave();
        host.controller().restart().resume();
        settle();
    }

    /** Clicks the row of the key (and option value, or -1) the way a finger does. */
    private void tap(RecyclerView list, String key, int value) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SettingListItem) {
                FragmentSetting.SettingItem s = ((SettingListItem) item).getSetting();
                if (key.equals(s.getKey()) && (value == -1 || matches(s, value))) {
                    list.scrollToPosition(i);
                    settle();
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    assertNotNull("no holder for " + key, holder);
                    View row = holder.itemView.findViewById(R.id.btn_item);
                    long t = SystemClock.uptimeMillis();
                    row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                    row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + key + " " + value);
    }

    /** The row of the key (and option value, or -1) as the list shows it. */
    /** Taps the save-location switch and allows the location permission it asks for. */
    private void allowLocation(RecyclerView list) throws Exception {
        tap(list, "isGeoTag", -1);
        // the app's permission explanation comes first; the user goes on with its OK button
        Dialog explanation = ShadowDialog.getLatestDialog();
        if (explanation != null && explanation.isShowing() && explanation.findViewById(R.id.btn_permission_ok) != null) {
            explanation.findViewById(R.id.btn_permission_ok).performClick();
        }
        host.follow();
        settle();
    }

    private View row(RecyclerView list, String key, int value) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SettingListItem) {
                FragmentSetting.SettingItem s = ((SettingListItem) item).getSetting();
                if (key.equals(s.getKey()) && (value == -1 || matches(s, value))) {
                    list.scrollToPosition(i);
                    settle();
                    return list.findViewHolderForAdapterPosition(i).itemView;
                }
            }
        }
        throw new AssertionError("no row " + key + " " + value);
    }

    private static int position(RecyclerView list, String key) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SettingListItem && key.equals(((SettingListItem) item).getSetting().getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static boolean matches(FragmentSetting.SettingItem s, int value) {
        try {
            java.lang.reflect.Field f = FragmentSetting.SettingItem.class.getDeclaredField("value");
            f.setAccessible(true);
            return f.getInt(s) == value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView waitForRows(Activity home) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            settle();
            RecyclerView list = home.findViewById(R.id.lv_navigation);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 5) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("settings rows never appeared");
    }

    /** Lets background work (Rx io/computation) finish and the main looper run what it posted. */
    private void settle() {
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AppHost.idle();
    }
}
