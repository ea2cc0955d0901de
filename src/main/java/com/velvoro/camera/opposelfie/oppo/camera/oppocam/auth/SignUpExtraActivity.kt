package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.elvaren.base.ui.ScaleTextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.AppActivity
import org.json.JSONArray
import java.util.UUID

/**
 * The sign-up form: email (required), name, birth year and gender. Submitting creates the account
 * on the server; SignUpExtraCallback then stores it and checks the terms. Skip signs up with the
 * email alone.
 */
class SignUpExtraActivity : AppActivity() {

    companion object {
        private const val PREF_KEY_USER_ID = "signup_user_id"

        /** Signs up with the email only: name, year and gender are left out. */
        @JvmStatic
        fun skip(activity: SignUpExtraActivity) {
            activity.createUser(false)
        }

        /** Shows the document (a string resource, e.g. the terms) in a dialog. */
        @JvmStatic
        fun openDocument(activity: SignUpExtraActivity, resId: Int) {
            // A missing resource shows an error toast with the id instead of a dialog, and nothing
            // is opened.
            val text = try {
                activity.resources.getText(resId)
            } catch (e: Resources.NotFoundException) {
                activity.showMessage(true, activity.getString(R.string.api_callback_err, resId))
                return
            }
            AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
        }

        @JvmStatic
        fun showError(activity: SignUpExtraActivity, isError: Boolean, message: String) {
            // Runs showMessage on the UI thread, so this can be called from any thread.
            activity.runOnUiThread { activity.showMessage(isError, message) }
        }

        @JvmStatic
        fun isEmailValid(activity: SignUpExtraActivity, email: String): Boolean {
            // An empty string fails at once. Otherwise the whole string must match
            // Patterns.EMAIL_ADDRESS, not just contain an address.
            return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /** Signs up with every field of the form. */
        @JvmStatic
        fun submitForm(activity: SignUpExtraActivity) {
            activity.createUser(true)
        }

        /**
         * Makes the account the server returned the current one. The unnamed Int is the reward
         * the account starts with.
         */
        @JvmStatic
        fun updateUser(activity: SignUpExtraActivity, token: String?, name: String, email: String,
                       gender: Int, year: Int, reward: Int, terms: Boolean, filters: JSONArray) {
            // The id comes from userId(), so an account made again on this install keeps the same
            // id.
            UserAccount.setCurrent(activity, UserAccount(activity.userId(), name, email, token,
                    gender, year, reward, terms, filters))
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_sign_up_extra

    override fun findViews() {
    }

    override fun init() {
        findViewById<EditText>(R.id.edt_email).addTextChangedListener(SignUpExtraEmailWatcher(this))
        findViewById<EditText>(R.id.edt_year).addTextChangedListener(SignUpExtraYearWatcher(this))
        findViewById<ScaleTextView>(R.id.btn_skip).setOnClickListener(SignUpExtraActionListener(this))
        findViewById<ScaleTextView>(R.id.btn_submit).setOnClickListener(SignUpExtraSubmitListener(this))
        findViewById<ScaleTextView>(R.id.btn_doc_1).setOnClickListener(SignUpExtraButtonOneListener(this))
        findViewById<ScaleTextView>(R.id.btn_doc_2).setOnClickListener(SignUpExtraButtonTwoListener(this))
        // Skip is wired above but hidden here, so the form only offers submit.
        findViewById<ScaleTextView>(R.id.btn_skip).visibility = View.GONE
    }

    /** The TermsActivity result ends the sign-up with it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any code other than RESULT_OK, including a custom one, is reported as RESULT_CANCELED,
        // and the data is not passed on.
        setResult(if (resultCode == Activity.RESULT_OK) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    private fun showMessage(isError: Boolean, message: String) {
        showToast(isError, message)
    }

    /** The id this install signs up under, made once and kept. */
    private fun userId(): String {
        // This is the same file as UserAccount ("user_account") but under its own key. Signing out
        // with setCurrent(null) keeps this id.
        val prefs = getSharedPreferences("user_account", Context.MODE_PRIVATE)
        var id = prefs.getString(PREF_KEY_USER_ID, null)
        // The first call on this install makes a random UUID. apply() writes it in the background,
        // but the value is returned at once.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(PREF_KEY_USER_ID, id).apply()
        }
        return id
    }

    private fun createUser(withDetails: Boolean) {
        val email = findViewById<EditText>(R.id.edt_email).text.toString().trim()
        // An invalid email stops here, before the other fields are read or the progress overlay
        // shows.
        if (!isEmailValid(this, email)) {
            showMessage(true, getString(R.string.signup_email_invalid))
            return
        }
        val name = findViewById<EditText>(R.id.edt_name).text.toString().trim()
        // An empty or non-numeric year such as "19a0" becomes -1, the same "not given" value used
        // for gender and for skip.
        val year = findViewById<EditText>(R.id.edt_year).text.toString().trim().toIntOrNull() ?: -1
        // 0 is male, 1 is female, and -1 means neither button is checked.
        val gender = when {
            findViewById<RadioButton>(R.id.rb_male).isChecked -> 0
            findViewById<RadioButton>(R.id.rb_female).isChecked -> 1
            else -> -1
        }
        findViewById<ConstraintLayout>(R.id.ly_progress).visibility = View.VISIBLE
        // Without details the callback gets -1 for both gender and year, matching what is sent to
        // the server.
        val callback = SignUpExtraCallback(this, if (withDetails) gender else -1, if (withDetails) year else -1)
        // An empty name is sent as null, as is any name on skip.
        SignedAuthApi.obtain(this).createNewUser(userId(),
                if (withDetails && name.isNotEmpty()) name else null, email,
                if (withDetails) gender else -1, if (withDetails) year else -1, "", callback)
    }
}
