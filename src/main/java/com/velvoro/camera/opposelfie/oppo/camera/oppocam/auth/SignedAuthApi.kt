/*
 * Signs and sends JSON POST requests to an account server for user registration, terms consent,
 * filter purchases, campaign history, rewards and token updates, and turns the server's replies
 * into callback events. The companion's obtain builds one shared instance and decrypts its HMAC
 * key from a raw resource, using an AES key supplied by the native library. Every public endpoint
 * method refuses to run until that key field is set. Each endpoint builds a JSON body, stamps a
 * UTC time and signs the method, a fixed path, the time and a body hash through buildSignature. It
 * then queues a Volley request whose overridden parse hooks call the caller's callback, while the
 * attached listeners do nothing. Error bodies carry a numeric code that is passed through when
 * listed and otherwise mapped to local codes such as 1110, 1111, 1112 or 1115.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

import android.content.Context
import android.util.Base64
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.joeware.android.jni.ImageNativeLibrary
import com.joeware.camerapi.core.security.SecureUtility
import com.elvaren.base.util.log.Logger
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper.RequestQueueManager
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the application context, the resolved base url and the decrypted key. Create it through
 * obtain rather than the constructor, because a directly constructed instance never loads its key
 * and every endpoint on it would throw from requireInitialized.
 */
class SignedAuthApi (
    private val context: Context
) {
    companion object {
        /**
         * Shared for the whole process; it is null until obtain succeeds and null again after
         * clearInstance.
         */
        private var instance: SignedAuthApi? = null
        /**
         * Returns null before the first successful obtain, so code that may run early should call
         * obtain instead.
         */
        fun getInstance() = instance

        private fun setInstance(inst: SignedAuthApi?) {
            instance = inst
        }

        /**
         * Later calls return the cached instance and ignore the context passed in. Only the
         * application context is stored, so the shared object never holds an Activity. If key
         * loading throws, for example because the resource is missing or the AES key has the wrong
         * size, nothing is cached and the next call tries again.
         */
        fun obtain(context: Context): SignedAuthApi {
            if (getInstance() == null) {
                val api = SignedAuthApi(context.applicationContext)
                // loadHmacKey returns the same object, so the instance is published only after its
                // key field has been set.
                setInstance(api.loadHmacKey())
            }
            return getInstance()!!
        }

        /** Preference that points the client at another account server, e.g. a local one. */
        const val PREF_KEY_API_PATH_PREFIX = "auth_api_path_prefix"
    }

    /**
     * Base of every request url: the preference when set, otherwise the string resource
     * auth_api_path_prefix.
     */
    private val apiPathPrefix: String = context.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE)
            .getString(PREF_KEY_API_PATH_PREFIX, null) ?: context.getString(R.string.auth_api_path_prefix)

    /**
     * Null means the key was never loaded. requireInitialized only tests for null, so the empty
     * string stored when the native key is absent still counts as loaded.
     */
    private var hmacKey: String? = null

    /**
     * Only drops the shared reference; this object keeps its key, and the next obtain builds and
     * decrypts a fresh instance.
     */
    fun clearInstance() {
        instance = null
    }

    // Reads the raw key resource and decrypts it with the native key
    private fun loadHmacKey(): SignedAuthApi {
        // A null result from the native library skips the resource entirely and leaves the key as
        // an empty string.
        val saltKey = ImageNativeLibrary.loadFilterStringKey()
        val key = if (saltKey != null) {
            // The resource is looked up by name at runtime, so it must exist in the raw folder
            // under exactly this name. Otherwise getIdentifier returns 0 and openRawResource
            // throws Resources.NotFoundException.
            val resId = context.resources.getIdentifier(
                "offerwall_hmac_key", "raw", context.packageName
            )
            val inputStream = context.resources.openRawResource(resId)
            val data = ByteArray(inputStream.available())
            inputStream.read(data)
            inputStream.close()
            // Decryption failures such as bad padding or a wrong key length propagate out of
            // obtain as exceptions.
            val decrypted = decryptKey(saltKey, data)
            // Decodes the plaintext with the platform default charset, which is UTF-8 on Android.
            // This text, not the raw bytes, later becomes the HMAC key through toByteArray.
            String(decrypted)
        } else {
            ""
        }

        hmacKey = key
        return this
    }

    /**
     * Guard called at the top of every public endpoint, before any request is built; it throws
     * IllegalStateException when no key was ever stored.
     */
    private fun requireInitialized() {
        if (hmacKey == null) {
            throw IllegalStateException("call init() first!! init 먼저 호출해야함")
        }
    }

    /**
     * The bare "AES" transformation leaves the mode and padding to the provider's defaults, so the
     * resource must have been encrypted with the same settings. saltKey must be 16, 24 or 32 bytes
     * long, or init throws InvalidKeyException.
     */
    private fun decryptKey(saltKey: ByteArray, input: ByteArray): ByteArray {
        val secretKeySpec = SecretKeySpec(saltKey, "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)
        return cipher.doFinal(input)
    }


    // Public callback interfaces
    interface ResultCallback {
        /**
         * Receives the raw response body from the endpoints that report plain success:
         * setTermsAgreement, buyFilter, getReward and setFirebaseToken.
         */
        fun onSuccess(response: String)
        /**
         * Receives either a code copied from the server's error body or a local code. The local
         * codes are 1110 for a success reply without body bytes, 1111 for an unlisted server code,
         * 1112 for an unreadable error body and 1115 for a failure with no HTTP response. Campaign
         * history parsing also reports 114 here.
         */
        fun onErrorCode(code: Int)
    }

    /**
     * Used by checkUser, createNewUser, checkAgreeTerms and setTermsAgreement, each of which fires
     * only the members that fit its endpoint.
     */
    interface UserCallback : ResultCallback {
        /**
         * Only checkUser raises this, for server code 104; the other endpoints that list 104
         * report it through onErrorCode.
         */
        fun onTokenExpired()
        /**
         * Only checkAgreeTerms calls this, passing the boolean read from data.terms in the success
         * body.
         */
        fun onTermsResult(isAgreenTerms: Boolean)
        /**
         * checkUser and createNewUser deliver their whole success body here instead of through
         * onSuccess, leaving parsing to the caller.
         */
        fun onRawResponse(response: String)
    }

    interface FilterPurchaseCallback : ResultCallback {
        /**
         * buyFilter uses this for server code 113 alone, passing the full error body so the caller
         * can read extra fields from it.
         */
        fun onErrorWithBody(code: Int, body: String)
    }

    interface CampaignHistoryCallback : ResultCallback {
        /**
         * Receives only the nested data object of the success body, not the whole reply.
         */
        fun onHistory(response: JSONObject)
    }

    /**
     * Posts the user id with platform 1. Results reach callback on Volley's worker thread, because
     * parseNetworkResponse and parseNetworkError run there, so callers that touch the UI must
     * switch threads themselves.
     */
    fun checkUser(
        uid: String,
        callback: UserCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}checkUser"
        val data = JSONObject().apply {
            put("user_id", uid)
            put("platform", 1)
        }

        // The UTC pattern yields an ISO-8601 style timestamp, and the UK locale keeps the digits
        // ASCII whatever the device locale is. This one string is used both in the signature and
        // in the X-Hmac-Datetime header, so both must come from the same value.
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        // The signed path is fixed and does not depend on apiPathPrefix. The body hash comes from
        // data.toString(), which JsonObjectRequest also uses to serialize the body it sends, so
        // changing data after this line would make the hash disagree with the body.
        val signing = buildSignature(hmacKey!!, "POST", "/api/checkUser", dateTime, data.toString())

        // The four-argument constructor chooses POST because the body is non-null, which matches
        // the method that was signed.
        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            CheckUserSuccessListener,
            CheckUserErrorListener
        ) {
            // Runs for successful HTTP replies. The callback fires before the superclass parses
            // the JSON, so a non-JSON body still reaches onRawResponse, and the resulting parse
            // error goes only to the no-op listener.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    Logger.debug("Robin res : ${String(response.data)}")
                    callback.onRawResponse(String(response.data))
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            // Receives HTTP error replies as well as timeouts and connection failures; only HTTP
            // error replies carry networkResponse. The error body is expected to be JSON with an
            // integer code field, and a missing or non-integer field throws inside the try and
            // becomes 1112.
            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        val json = JSONObject(String(volleyError.networkResponse.data))
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        Logger.error("Robin res : $json")
                        val errorCode = json.getInt("code")
                        // For example, code 104 calls onTokenExpired, code 101 is passed on as
                        // onErrorCode(101), and code 107 falls to the else branch and becomes
                        // 1111.
                        when (errorCode) {
                            100 -> callback.onErrorCode(100)
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onTokenExpired()
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onErrorCode(1112)
                    }
                } else {
                    Logger.error("Robin " + volleyError?.networkResponse + " " + volleyError?.message)
                    callback.onErrorCode(1115)
                }
                // The callback has already been told; the returned error only reaches the no-op
                // error listener.
                return super.parseNetworkError(volleyError)
            }

            // Returns the values captured when checkUser was called, so a Volley retry resends the
            // same timestamp and signature instead of fresh ones.
            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        // Hands the request to the shared queue and returns at once; results arrive later through
        // callback.
        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    /**
     * These listener objects are shared singletons that ignore their input, and every outcome is
     * delivered from the parse overrides instead. Logic added here would run in addition to the
     * callback, on Volley's delivery thread rather than the worker thread.
     */
    private object CheckUserSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object CheckUserErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * name and email are put even when null, and JSONObject.put removes the key for a null value,
     * so they are then absent from the body. token, gender and year are optional through
     * sentinels: an empty token or -1 skips the field. For example, gender 2 with year -1 sends
     * gender only.
     */
    fun createNewUser(
        uid: String,
        name: String?,
        email: String?,
        gender: Int,
        year: Int,
        token: String,
        callback: UserCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}createNewUser"
        val user = JSONObject().apply {
            put("user_id", uid)
            put("name", name)
            put("email", email)
            put("platform", 1)
            if (token.isNotEmpty()) put("fbtoken", token)
            if (gender != -1) put("gender", gender)
            if (year != -1) put("year", year)
        }

        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        // Signed over user.toString() after every optional field has been added, so the hash
        // covers the exact body that is sent.
        val signing = buildSignature(hmacKey!!, "POST", "/api/createNewUser", dateTime, user.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            user,
            CreateNewUserSuccessListener,
            CreateNewUserErrorListener
        ) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    callback.onRawResponse(String(response.data))
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        val json = JSONObject(String(volleyError.networkResponse.data))

                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val code = json.getInt("code")
                        // Only 101, 102, 106 and 109 are passed through here; 104 is not special
                        // for this endpoint and, like any other unlisted code, becomes 1111.
                        when (code) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            106 -> callback.onErrorCode(106)
                            109 -> callback.onErrorCode(109)
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object CreateNewUserSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }

    private object CreateNewUserErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Asks the server whether the user has accepted the terms and delivers the answer through
     * onTermsResult instead of a raw body.
     */
    fun checkAgreeTerms(
        uid: String,
        callback: UserCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}checkAgreeTerms"
        val data = JSONObject().apply {
            put("user_id", uid)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing = buildSignature(hmacKey!!, "POST", "/api/checkAgreeTerms", dateTime, data.toString())
        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            CheckAgreeTermsSuccessListener,
            CheckAgreeTermsErrorListener
        ) {
            // Expects a body shaped like {"data":{"terms":true}}. A missing data object, or a
            // terms value that cannot be read as a boolean, throws and is reported as 1112.
            // Because the catch covers Exception, an exception thrown by onTermsResult itself is
            // also reported as 1112.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    try {
                        val json = JSONObject(String(response.data))
                        val agreeTerms = json.getJSONObject("data").getBoolean("terms")
                        callback.onTermsResult(agreeTerms)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        val json = JSONObject(String(volleyError.networkResponse.data))
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        when (json.getInt("code")) {
                            101 -> callback.onErrorCode(101);
                            102 -> callback.onErrorCode(102);
                            104 -> callback.onErrorCode(104);
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object CheckAgreeTermsSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object CheckAgreeTermsErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Sends the user's consent choice as the terms field and passes the raw success body to
     * onSuccess.
     */
    fun setTermsAgreement(
        uid: String,
        isAgreenTerms: Boolean,
        callback: UserCallback
    ) {
        val url = "${apiPathPrefix}setTermsAgreement"
        requireInitialized()
        val data = JSONObject().apply {
            put("user_id", uid)
            put("terms", isAgreenTerms)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing =
            buildSignature(hmacKey!!, "POST", "/api/setTermsAgreement", dateTime, data.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            SetTermsSuccessListener,
            SetTermsErrorListener
        ) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    callback.onSuccess(String(response.data))
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        val json = JSONObject(String(volleyError.networkResponse.data))
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val code = json.getInt("code")
                        when (code) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onErrorCode(104)
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object SetTermsSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object SetTermsErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Posts a purchase of pack packId at the given price for the user, with platform 1. Whether
     * the purchase succeeds is decided by the server, whose listed rejection codes reach the
     * callback unchanged.
     */
    fun buyFilter(
        uid: String,
        packId: Int,
        price: Int,
        callback: FilterPurchaseCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}buyFilter"
        val data = JSONObject().apply {
            put("user_id", uid)
            put("price", price)
            put("pack_id", packId)
            put("platform", 1)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing =
            buildSignature(hmacKey!!, "POST", "/api/buyFilter", dateTime, data.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            BuyFilterSuccessListener,
            BuyFilterErrorListener
        ) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    callback.onSuccess(String(response.data))
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val json = JSONObject(String(volleyError.networkResponse.data))
                        // For example, code 110 becomes onErrorCode(110), code 113 becomes
                        // onErrorWithBody, and code 103 becomes 1111.
                        when (json.getInt("code")) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onErrorCode(104)
                            105 -> callback.onErrorCode(105)
                            110 -> callback.onErrorCode(110)
                            111 -> callback.onErrorCode(111)
                            112 -> callback.onErrorCode(112)
                            // Code 113 is the only one that carries the body onward, as
                            // onErrorWithBody(113, raw JSON text).
                            113 -> callback.onErrorWithBody(113, String(volleyError.networkResponse.data))
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // When the error body cannot be read, it is also passed to
                        // Logger.logFabric before 1112 is reported.
                        if (volleyError.networkResponse != null) Logger.logFabric("req : " + String(volleyError.networkResponse.data))
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }
        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object BuyFilterSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object BuyFilterErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Fetches the user's campaign history with platform 1; the caller receives the nested data
     * object through onHistory.
     */
    fun getUserCampaignHistory(
        uid: String,
        callback: CampaignHistoryCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}getUserCampaignHistory"
        val data = JSONObject().apply {
            put("user_id", uid)
            put("platform", 1)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing =
            buildSignature(hmacKey!!, "POST", "/api/getUserCampaignHistory", dateTime, data.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            CampaignHistorySuccessListener,
            CampaignHistoryErrorListener
        ) {
            // A body without a data object throws JSONException and is reported as 114, the same
            // number the server can send as an error code. Only JSONException is caught here, so
            // other exceptions from onHistory are not turned into an error code.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    try {
                        Logger.debug("Robin " + String(response.data) + ")")
                        val json = JSONObject(String(response.data))
                        callback.onHistory(json.getJSONObject("data"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onErrorCode(114)
                    }
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val json = JSONObject(String(volleyError.networkResponse.data))
                        // Code 114 from the server and the local parse failure above reach the
                        // caller as the same onErrorCode(114).
                        when (json.getInt("code")) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onErrorCode(104)
                            105 -> callback.onErrorCode(105)
                            114 -> callback.onErrorCode(114)
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.logFabric("req : " + String(volleyError.networkResponse.data))
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object CampaignHistorySuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object CampaignHistoryErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Posts only the user id and forwards the raw success body through onSuccess without parsing
     * it.
     */
    fun getReward(
        uid: String,
        callback: ResultCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}getReward"
        val data = JSONObject().apply {
            put("user_id", uid)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing = buildSignature(hmacKey!!, "POST", "/api/getReward", dateTime, data.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            GetRewardSuccessListener,
            GetRewardErrorListener
        ) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    try {
                        Logger.debug("Robin " + String(response.data) + ")")
                        callback.onSuccess(String(response.data))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onErrorCode(114)
                    }
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val json = JSONObject(String(volleyError.networkResponse.data))
                        when (json.getInt("code")) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onErrorCode(104)
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.logFabric("req : " + String(volleyError.networkResponse.data))
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object GetRewardSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object GetRewardErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    /**
     * Posts token against the user id. Unlike createNewUser, no field is skipped, so an empty
     * token is sent as it is.
     */
    fun setFirebaseToken(
        uid: String,
        token: String,
        callback: ResultCallback
    ) {
        requireInitialized()
        val url = "${apiPathPrefix}setFirebaseToken"

        val data = JSONObject().apply {
            put("user_id", uid)
            put("token", token)
        }
        val change = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK)
        change.timeZone = TimeZone.getTimeZone("UTC")
        val dateTime = change.format(Date().time)
        val signing =
            buildSignature(hmacKey!!, "POST", "/api/setFirebaseToken", dateTime, data.toString())

        val request: JsonObjectRequest = object : JsonObjectRequest(
            url,
            data,
            SetFirebaseTokenSuccessListener,
            SetFirebaseTokenErrorListener
        ) {
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject?> {
                if (response?.data != null) {
                    try {
                        callback.onSuccess(String(response.data))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.onErrorCode(114)
                    }
                } else {
                    callback.onErrorCode(1110)
                }

                return super.parseNetworkResponse(response)
            }

            override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                if (volleyError?.networkResponse != null) {
                    try {
                        Logger.error("Robin " + String(volleyError.networkResponse.data) + " " + volleyError.networkResponse.statusCode)

                        val json = JSONObject(String(volleyError.networkResponse.data))
                        when (json.getInt("code")) {
                            101 -> callback.onErrorCode(101)
                            102 -> callback.onErrorCode(102)
                            104 -> callback.onErrorCode(104)
                            else -> callback.onErrorCode(1111)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.logFabric("req : " + String(volleyError.networkResponse.data))
                        callback.onErrorCode(1112)
                    }
                } else {
                    callback.onErrorCode(1115)
                }
                return super.parseNetworkError(volleyError)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["X-Hmac-Datetime"] = dateTime
                map["X-Hmac-Signature"] = signing
                return map
            }
        }

        RequestQueueManager.getInstance().addToRequestQueue(context, request)
    }

    private object SetFirebaseTokenSuccessListener : Response.Listener<JSONObject?> {
        override fun onResponse(response: JSONObject?) = handleResponse(response)
        private fun handleResponse(response: JSONObject?) {
            // noop
        }
    }
    private object SetFirebaseTokenErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) = handleError(error)
        private fun handleError(error: VolleyError?) {
            // noop
        }
    }

    // Hmac-sha256 Signature
    private fun buildSignature (
        key: String,
        method: String,
        path: String,
        dateTime: String,
        body: String,
    ): String {
        // The canonical string joins the method, the path, the timestamp, an empty line and the
        // hex SHA-256 of the body with newline characters. For example: POST, /api/getReward, the
        // timestamp, a blank line, then the body hash. The server must rebuild exactly this layout
        // for the signature to match.
        val data = "$method\n$path\n$dateTime\n\n${sha256Hex(body)}"
        // Stays empty if any step throws, for example when SecretKeySpec rejects the key; the
        // request then goes out with an empty X-Hmac-Signature header.
        var result = ""

        try {
            // HMAC-SHA256 keyed with the bytes of the decrypted key text always yields 32 bytes.
            val hmac = hmacSha256("HmacSHA256", key.toByteArray(), data.toByteArray()) // byte[]
            val hex = toHex(hmac) // String(Hex)
            val hexBytes = hex.toByteArray() // byte[]
            // Base64 is applied to the ASCII hex text, not to the raw MAC. The 64 hex characters
            // from the 32 MAC bytes encode to 88 Base64 characters without line breaks, and that
            // string is the header value.
            val encoded = Base64.encodeToString(hexBytes, Base64.NO_WRAP) // String(Base64)

            result = encoded.trim()
        } catch (e: Exception) {
            // noop
        }

        return result
    }

    /**
     * Hashes the body as UTF-8 and returns an empty string only when the platform has no SHA-256
     * implementation.
     */
    private fun sha256Hex(input: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(input.toByteArray(Charsets.UTF_8))
            val digest = md.digest()
            return SecureUtility.bytesToHexString(digest)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * One algorithm name serves both for the Mac instance and for tagging the key spec, so callers
     * pass it only once.
     */
    private fun hmacSha256(algorithm: String, key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        return mac.doFinal(message)
    }

    /**
     * Each byte, negative ones included, is formatted as two lowercase hex digits; for example,
     * byte -1 becomes ff. The output is therefore exactly twice the input length, which is the
     * size the StringBuilder is given up front.
     */
    private fun toHex(input: ByteArray): String {
        val sb = StringBuilder(input.size * 2)
        for (b in input) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
