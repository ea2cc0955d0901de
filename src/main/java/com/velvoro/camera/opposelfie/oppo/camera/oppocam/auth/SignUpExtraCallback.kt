/*
 * Handles sign-up API results for SignUpExtraActivity and carries the gender and year the user
 * entered. A raw response stores the user through updateUser. It then asks the server whether
 * terms were accepted, passing itself so that the answer comes back to onTermsResult. An agreed
 * result closes the activity, and otherwise TermsActivity opens. Errors hide the progress layout
 * and show a message.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.view.View
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SignUpExtraCallback(
    val activity: SignUpExtraActivity,
    private val gender: Int,
    private val year: Int
) : SignedAuthApi.UserCallback {
    override fun onErrorCode(errorCode: Int) {
        // post queues the hide on the view, so it runs on the UI thread.
        activity.findViewById<ConstraintLayout>(R.id.ly_progress).post {
            activity.findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.GONE
        }
        // Codes 1115, 100 and 500 map to the offline, auth and server messages. Any other code is
        // formatted into a generic message.
        when (errorCode) {
            1115 ->
                SignUpExtraActivity.showError(activity, true, activity.getString(R.string.err_offline))
            100 ->
                SignUpExtraActivity.showError(activity, true, activity.getString(R.string.server_auth_error))
            500 ->
                SignUpExtraActivity.showError(activity, true, activity.getString(R.string.server_error))
            else ->
                SignUpExtraActivity.showError(activity, true, activity.getString(R.string.api_callback_err, errorCode))
        }
    }

    override fun onTokenExpired() {
    }

    override fun onSuccess(response: String) {
    }

    override fun onTermsResult(agreed: Boolean) {
        if (agreed) {
            activity.finish()
        }
        else {
            // Forwards the incoming requestCode extra, or -1 when it is absent, both as an extra
            // and as the request code.
            activity.startActivityForResult(
                Intent(activity, TermsActivity::class.java).putExtra(
                    "requestCode", activity.intent.getIntExtra("requestCode", -1)
                ), activity.intent.getIntExtra("requestCode", -1)
            )
        }
    }

    override fun onRawResponse(result: String) {
        val json = JSONObject(result).getJSONObject("data")
        // A missing filters array becomes empty and a missing token becomes null. Name, email and
        // terms are required and throw JSONException when absent.
        val filters = try {
            json.getJSONArray("filters")
        } catch (json_err: JSONException) {
            JSONArray()
        }
        val token: String? = try {
            json.getString("token")
        } catch (json_err: JSONException) {
            null
        }
        val name = json.getString("name")
        val email = json.getString("email")
        // The 0 is passed as a fixed argument after gender and year.
        SignUpExtraActivity.updateUser(
            activity, token, name, email, gender, year, 0,
            json.getBoolean("terms"), filters
        )
        val api = SignedAuthApi.obtain(activity)
        // UserAccount.current() must be non-null here, or !! throws.
        api.checkAgreeTerms(UserAccount.current()!!.userId, this)
    }

}
