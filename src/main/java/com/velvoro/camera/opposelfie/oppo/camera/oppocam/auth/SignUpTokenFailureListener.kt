/*
 * When fetching a token fails, logs the message and opens SignUpExtraActivity from the handler's
 * activity.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.content.Intent
import com.elvaren.base.util.log.Logger

class SignUpTokenFailureListener(private val handler : SignUpActivityHandler) {

    fun onFailure(e: Exception) {
        Logger.logFabric("Morgan token get failed : ${e.localizedMessage}")
        // The caller's requestCode extra, or -1 when it is absent, is forwarded both as an extra
        // and as the request code.
        handler.activity.startActivityForResult(
            Intent(handler.activity, SignUpExtraActivity::class.java).putExtra(
                "requestCode", handler.activity.intent.getIntExtra("requestCode", -1)
            ), handler.activity.intent.getIntExtra("requestCode", -1)
        )
    }
}
