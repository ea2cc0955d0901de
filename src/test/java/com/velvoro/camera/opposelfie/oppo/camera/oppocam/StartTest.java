package com.velvoro.camera.opposelfie.oppo.camera.oppocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyApplication;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start, as the README's start command runs it: the launcher activity hands on to the home
 * screen, which shows its buttons. Prints the top activity and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherReachesHomeScreen() throws Exception {
        // The application class is checked before launch, so a wrong one fails first.
        assertTrue(AppHost.app() instanceof CandyApplication);
        AppHost host = AppHost.launch();
        System.out.println("Top activity: " + host.top().getClass().getName());
        // Written before the checks, so the screen image exists even when they fail; the system
        // property start.png overrides the path.
        File png = host.screenshot(new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("Screen: " + png.getAbsolutePath());

        assertEquals(HomeActivity.class, host.top().getClass());
        View camera = host.top().findViewById(R.id.btn_camera);
        assertNotNull(camera);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // isShown also needs every ancestor to be visible.
        assertTrue(camera.isShown());
    }
}
