package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in account of the reward store: who the user is, the reward balance, whether the
 * terms were accepted, and the filter packs the user owns (filters, as the server sends them, and
 * their pack ids in filterKeys). The current account is kept in memory and in the preferences.
 */
class UserAccount(
    val userId: String,
    var name: String?,
    var email: String?,
    var token: String?,
    var gender: Int,
    var year: Int,
    var reward: Int,
    var isTermsAccepted: Boolean,
    var filters: JSONArray
) {
    /** Pack ids of the owned filter packs, read from filters by loadFilters. */
    val filterKeys = ArrayList<Int>()

    /**
     * filterKeys is declared above this block, so it exists when loadFilters runs. Its save()
     * writes nothing yet, because an object under construction is not current.
     */
    init {
        loadFilters()
    }

    /**
     * Reads the owned pack ids from filters: each entry is a pack id, or an object with
     * "pack_id". Entries of any other shape are skipped.
     */
    fun loadFilters() {
        // Cleared first, so a call after filters is replaced keeps no old ids.
        filterKeys.clear()
        for (i in 0 until filters.length()) {
            val entry = filters.opt(i)
            val packId = when (entry) {
                is Number -> entry.toInt()
                is JSONObject -> if (entry.has("pack_id")) entry.optInt("pack_id") else null
                else -> null
            }
            // A repeated id is kept once, in first-seen order. filters itself stays as the server
            // sent it.
            if (packId != null && !filterKeys.contains(packId)) {
                filterKeys.add(packId)
            }
        }
        // Writes only when this is the current account.
        save()
    }

    fun toJson(): JSONObject {
        return JSONObject()
                .put("user_id", userId)
                .put("name", name ?: JSONObject.NULL)
                .put("email", email ?: JSONObject.NULL)
                .put("token", token ?: JSONObject.NULL)
                .put("gender", gender)
                .put("year", year)
                .put("reward", reward)
                .put("terms", isTermsAccepted)
                .put("filters", filters)
    }

    /** Writes the account to the preferences when it is the current one. */
    private fun save() {
        // Also writes nothing until load or setCurrent has set prefs.
        if (current === this) {
            prefs?.edit()?.putString(PREF_KEY_ACCOUNT, toJson().toString())?.apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "user_account"
        private const val PREF_KEY_ACCOUNT = "account"

        /**
         * Kept for the life of the process. prefs comes from the application context, so no
         * activity is held here.
         */
        private var current: UserAccount? = null
        private var prefs: android.content.SharedPreferences? = null

        /** The signed-in account, or null when nobody signed in (or load was not called yet). */
        @JvmStatic
        fun current(): UserAccount? = current

        /**
         * Reads the account saved in the preferences and makes it current; returns it, or null
         * when none was saved.
         */
        @JvmStatic
        fun load(context: Context): UserAccount? {
            val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs = preferences
            // Once an account is in memory the file is not read again, and later calls return that
            // same object.
            if (current == null) {
                val saved = preferences.getString(PREF_KEY_ACCOUNT, null) ?: return null
                // Broken JSON or a missing user_id leaves no current account. The saved string
                // stays, so the next load tries again.
                current = try {
                    fromJson(JSONObject(saved))
                } catch (e: JSONException) {
                    null
                }
            }
            return current
        }

        /** Makes account the signed-in one and saves it; null signs out. */
        @JvmStatic
        fun setCurrent(context: Context, account: UserAccount?) {
            val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs = preferences
            current = account
            if (account == null) {
                // Only the account key is removed. The sign-up id under "signup_user_id" stays.
                preferences.edit().remove(PREF_KEY_ACCOUNT).apply()
            } else {
                // current is already account here, so save() writes.
                account.save()
            }
        }

        private fun fromJson(json: JSONObject): UserAccount {
            return UserAccount(
                    json.getString("user_id"),
                    if (json.isNull("name")) null else json.optString("name"),
                    if (json.isNull("email")) null else json.optString("email"),
                    if (json.isNull("token")) null else json.optString("token"),
                    json.optInt("gender", -1),
                    json.optInt("year", -1),
                    json.optInt("reward", 0),
                    json.optBoolean("terms", false),
                    json.optJSONArray("filters") ?: JSONArray())
        }
    }
}
