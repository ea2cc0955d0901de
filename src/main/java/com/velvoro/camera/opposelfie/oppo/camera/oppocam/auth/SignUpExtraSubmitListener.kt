/*
 * Click listener that hands its activity to SignUpExtraActivity.submitForm, whichever view was
 * clicked.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.view.View

class SignUpExtraSubmitListener(val activity: SignUpExtraActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        SignUpExtraActivity.submitForm(activity)
    }
}
