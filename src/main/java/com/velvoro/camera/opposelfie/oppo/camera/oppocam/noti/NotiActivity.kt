/*
 * Opens the camera activity full screen, but only when the application's status is unknown or
 * BACKGROUND; with any other status it closes without launching anything.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.noti

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.elvaren.base.JPApplication
import com.elvaren.base.util.log.Logger
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyActivity
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.ActivityCamera

class NotiActivity : CandyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        Logger.error("Tobin " + (application as JPApplication).appStatus)
        // A null status falls through to the launch, the same as BACKGROUND.
        if ((application as JPApplication).appStatus != null) {
            if ((application as JPApplication).appStatus == JPApplication.AppStatus.BACKGROUND) {
            } else {
                finish()
                return
            }
        }

        startActivity(Intent(this, ActivityCamera::class.java))
        // Finishing right after the start keeps this screen off the back stack.
        finish()
    }

}
