/*
 * Click listener that calls SignUpExtraActivity.openDocument with its activity and a fixed integer
 * constant.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.view.View

class SignUpExtraButtonOneListener(val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        SignUpExtraActivity.openDocument(activity, 2131296384)
    }
}
