package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.content.Intent
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.AppActivity

/**
 * Entry of the reward-store sign-up. It first asks for a sign-in token; no sign-in provider is
 * built into the app, so the token step fails and the extra sign-up form takes over, under the
 * caller's requestCode. Its result is handed back to the caller.
 */
class SignUpActivity : AppActivity() {

    override fun getLayoutRes(): Int = R.layout.activity_sign_up

    override fun findViews() {
    }

    override fun init() {
        SignUpTokenFailureListener(SignUpActivityHandler(this))
                .onFailure(IllegalStateException("no sign-in provider"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that comes back is handed to the caller unchanged, code and data alike, and
        // this screen then closes.
        setResult(resultCode, data)
        finish()
    }
}
