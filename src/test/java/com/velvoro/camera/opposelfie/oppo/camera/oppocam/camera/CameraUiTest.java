package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvaren.base.util.EventBus;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera overlay (CameraUIFragment) and the result card (FragmentLanding) hosted in a plain
 * activity with a recording CameraCallback: the layout inflates and binds, clicks and bus events reach
 * the host, video recording, ratio panel, flash notice and guide run. Pictures go to target/camui-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUiTest {

    @Test
    public void overlay() throws Exception {
        CameraSettings.screenSize = new Point(1080, 1920);
        CameraSettings.itemSize = 300;
        CameraSettings.barHeight = 100;
        CameraSettings.horizontalOffset = 120;
        final List<String> calls = new ArrayList<>();
        CameraCallback cb = (CameraCallback) Proxy.newProxyInstance(CameraCallback.class.getClassLoader(),
                new Class[]{CameraCallback.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraUIFragment f = CameraUIFragment.newInstance(new Intent(), null, cb);
        f.setPictureRatio(PictureRatio.PIC_4X3).setFrontCamera(false);
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, CameraUIFragment.TAG).commitNow();
        idle();
        View root = f.getView();
        assertNotNull(root);
        System.out.println("calls after start: " + calls);

        root.findViewById(R.id.btn_shot).performClick(); idle();
        root.findViewById(R.id.btn_switch_cam).performClick(); idle();
        root.findViewById(R.id.btn_album).performClick(); idle();
        root.findViewById(R.id.btn_shot).performLongClick(); idle();
        System.out.println("calls after clicks: " + calls);
        assertTrue(calls.toString().contains("onShutterPressed"));
        assertTrue(calls.toString().contains("switchCamera"));
        assertTrue(calls.toString().contains("onAlbumClicked"));

        root.findViewById(R.id.btn_more).performClick(); idle();
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); }
        assertEquals(View.VISIBLE, root.findViewById(R.id.ly_more).getVisibility());
        root.findViewById(R.id.btn_flash).performClick(); idle();
        System.out.println("calls after flash: " + calls);

        EventBus.getInstance().post(new CameraModels.IdHolder(3)); idle();
        System.out.println("timer text: " + ((android.widget.TextView) root.findViewById(R.id.tv_timer)).getText()
                + " vis " + root.findViewById(R.id.tv_timer).getVisibility());

        writePng(act, "target/camui-overlay.png");
    }


    @Test
    public void videoRatioGuideAndBack() throws Exception {
        CameraSettings.screenSize = new Point(1080, 1920);
        CameraSettings.itemSize = 300;
        CameraSettings.barHeight = 100;
        CameraSettings.horizontalOffset = 120;
        final List<String> calls = new ArrayList<>();
        CameraCallback cb = (CameraCallback) Proxy.newProxyInstance(CameraCallback.class.getClassLoader(),
                new Class[]{CameraCallback.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        org.robolectric.android.controller.ActivityController<FragmentActivity> ctl = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity act = ctl.get();
        CameraUIFragment f = CameraUIFragment.newInstance(new Intent(), null, cb);
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, CameraUIFragment.TAG).commitNow();
        idle();
        View root = f.getView();
        // ratio from the host, then the ratio panel
        EventBus.getInstance().post(new CameraModels.ShotRatioInfo(PictureRatio.PIC_FULL, null)); idle();
        root.findViewById(R.id.btn_change_ratio).performClick(); settle();
        System.out.println("ratio list vis " + root.findViewById(R.id.rv_ratio_collage).getVisibility()
                + " items " + ((android.support.v7.widget.RecyclerView) root.findViewById(R.id.rv_ratio_collage)).getAdapter().getItemCount());
        assertTrue(f.onBackPressed()); settle();
        System.out.println("ratio list after back " + root.findViewById(R.id.rv_ratio_collage).getVisibility());
        // video mode and a recording
        EventBus.getInstance().post(new CameraModels.ModeEntry(CaptureMode.VIDEO, false)); settle();
        System.out.println("video shutter vis " + root.findViewById(R.id.btn_video_shot).getVisibility()
                + " shot alpha " + root.findViewById(R.id.btn_shot).getAlpha());
        root.findViewById(R.id.btn_video_shot).performClick(); settle();
        EventBus.getInstance().post(new CameraModels.RecordResultCallback()); settle();
        System.out.println("after start: mode " + ((com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView) root.findViewById(R.id.btn_video_shot)).getMode()
                + " timer " + ((android.widget.TextView) root.findViewById(R.id.tv_recording_infinite)).getText()
                + " save vis " + root.findViewById(R.id.btn_video_save).getVisibility());
        root.findViewById(R.id.btn_video_shot).performClick(); settle();
        EventBus.getInstance().post(new CameraModels.SaveCallback()); settle();
        root.findViewById(R.id.btn_video_shot).performClick(); settle();
        EventBus.getInstance().post(new CameraModels.RecordCallback()); settle();
        root.findViewById(R.id.btn_video_save).performClick(); settle();
        EventBus.getInstance().post(new CameraModels.RecordingFlag(false)); settle();
        System.out.println("after finish: mode " + ((com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.VideoShutterView) root.findViewById(R.id.btn_video_shot)).getMode());
        // zoom keys and a max zoom
        EventBus.getInstance().post(new CameraModels.DelayHolder(10)); idle();
        EventBus.getInstance().post(new CameraModels.CounterHolder(android.view.KeyEvent.KEYCODE_ZOOM_IN)); settle();
        // torch flash notice, change-camera guide
        EventBus.getInstance().post(new CameraModels.FlashRequest(FlashMode.TORCH, true)); settle();
        System.out.println("noti child: " + f.getChildFragmentManager().findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName()));
        assertTrue(f.onBackPressed()); settle();
        EventBus.getInstance().post(new CameraModels.OrientationCallback()); settle();
        System.out.println("guide: " + f.getChildFragmentManager().findFragmentByTag("FragmentGuide")
                + " frame_guide vis " + root.findViewById(R.id.frame_guide).getVisibility());
        // the activity pauses and comes back with the overlay in place
        ctl.pause().stop();
        ctl.start().resume();
        settle();
        System.out.println("calls: " + calls);
        writePng(act, "target/camui-guide.png");
    }


    @Test
    public void landing() throws Exception {
        CameraSettings.screenSize = new Point(1080, 1920);
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentLanding f = FragmentLanding.newInstance();
        final List<String> clicks = new ArrayList<>();
        f.setCallback((id, date, time) -> clicks.add(id + " " + date + " " + time));
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, FragmentLanding.TAG).commitNow();
        settle();
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        f.showResult(shot, 1700000000000L);
        f.showSaveSuccess();
        settle();
        f.getView().findViewById(R.id.btn_share).performClick();
        f.getView().findViewById(R.id.btn_back).performClick();
        System.out.println("landing clicks: " + clicks + " processing " + f.isProcessing());
        writePng(act, "target/camui-landing.png");
    }

    /** Draws the activity's window into a PNG file. */
    private static void writePng(FragmentActivity act, String path) throws Exception {
        View decor = act.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        File png = new File(path);
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
