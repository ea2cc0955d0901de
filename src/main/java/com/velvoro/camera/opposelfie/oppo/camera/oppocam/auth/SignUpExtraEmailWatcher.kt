/*
 * Text watcher that shows the skip button only while the email field holds an address that
 * isEmailValid accepts.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.elvaren.base.ui.ScaleTextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R

class SignUpExtraEmailWatcher(val activity: SignUpExtraActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the email field directly rather than s. Each keystroke revalidates, so the button
        // can appear or vanish on any change.
        activity.findViewById<ScaleTextView>(R.id.btn_skip).visibility =
            if (SignUpExtraActivity.isEmailValid(
                    activity,
                    activity.findViewById<EditText>(R.id.edt_email).text.toString()
                )
            ) View.VISIBLE else View.GONE
    }
}
