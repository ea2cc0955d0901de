/*
 * Text watcher that shows the year label once the year field has any text and hides it when the
 * field is empty.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R

class SignUpExtraYearWatcher(val activity: SignUpExtraActivity) : TextWatcher{
    override fun afterTextChanged(editable: Editable?) {
        // Runs after each edit. A null editable becomes the string "null" through toString, which
        // also shows the label.
        activity.findViewById<TextView>(R.id.tv_year).visibility =
            if ((editable.toString().length > 0)) View.VISIBLE else View.GONE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

}
