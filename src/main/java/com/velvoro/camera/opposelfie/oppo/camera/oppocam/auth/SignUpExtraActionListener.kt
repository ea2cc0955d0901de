package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.view.View

/**
 * Click listener that calls SignUpExtraActivity.skip with its activity, whichever view was
 * clicked.
 */
class SignUpExtraActionListener(val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        SignUpExtraActivity.skip(activity)
    }
}
