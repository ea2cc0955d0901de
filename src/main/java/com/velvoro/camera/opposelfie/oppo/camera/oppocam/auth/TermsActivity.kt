/*
 * Shows the sign-up terms and reports the user's answer as an activity result. Deny, close and
 * back set RESULT_CANCELED. Agree sends the agreement to the server under the current account,
 * saves the returned terms flag on that account and finishes with RESULT_OK. A progress layout is
 * shown during the request.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView
import com.elvaren.base.ui.ScaleImageView
import com.elvaren.base.ui.ScaleTextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.AppActivity
import org.json.JSONObject

public class TermsActivity : AppActivity() {

    override fun handleBackPressed() : Boolean {
        // While the progress layout is visible, back only returns true, so no result is set and
        // the screen stays during a request.
        if(findViewById<ConstraintLayout>(R.id.ly_progress).visibility == View.VISIBLE)
            return true
        setResult(Activity.RESULT_CANCELED)
        return super.handleBackPressed()
    }

    override fun getLayoutRes() : Int = R.layout.activity_terms

    override fun findViews() {

    }

    override fun init() {
        findViewById<TextView>(R.id.tv_terms).text = getString(R.string.offer_signup_terms)
        findViewById<ScaleTextView>(R.id.btn_deny).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<ScaleTextView>(R.id.btn_agree).setOnClickListener {
            // Progress is shown before the request and hidden again on error, so back and a retry
            // work.
            this.setProgress(true)
            val api = SignedAuthApi.obtain(this)
            // Throws if no account is current.
            val account = UserAccount.current()!!
            api.setTermsAgreement(account.userId, true, object : SignedAuthApi.UserCallback {
                override fun onTermsResult(agreed: Boolean) {
                }

                override fun onSuccess(response: String) {
                    val account = UserAccount.current()
                    // The terms flag is read from data.terms in the response, and a missing field
                    // throws JSONException. With no current account nothing is updated, but the
                    // result is still OK.
                    account?.apply { this.isTermsAccepted = JSONObject(response).getJSONObject("data").getBoolean("terms") }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onErrorCode(errorCode: Int) {
                    // Hiding the progress layout goes through runOnUiThread, while the toast is
                    // called directly from the callback.
                    runOnUiThread { setProgress(false) }
                    // Uses the same mapping as the sign-up callback: 1115 offline, 100 auth, 500
                    // server, and any other code a generic message that includes it.
                    when (errorCode) {
                        1115 -> this@TermsActivity.showToast(true, getString(R.string.err_offline))
                        100 -> this@TermsActivity.showToast(true, getString(R.string.server_auth_error))
                        500 -> this@TermsActivity.showToast(true, getString(R.string.server_error))
                        else -> this@TermsActivity.showToast(true, getString(R.string.api_callback_err, errorCode))
                    }
                }

                override fun onTokenExpired() {
                }

                override fun onRawResponse(result: String) {
                }
            })
        }
        findViewById<ScaleImageView>(R.id.btn_close).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden progress layout takes up no space.
     */
    private fun setProgress(visible: Boolean): Unit {
        this.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
