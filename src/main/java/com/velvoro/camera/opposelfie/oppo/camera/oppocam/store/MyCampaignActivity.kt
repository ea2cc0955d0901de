/*
 * Shows the signed-in user's campaign history. It loads the saved account, asks SignedAuthApi for
 * that user's history and turns each JSON entry into a CampaignHistoryItem stored in historyItems.
 * The list is bound only after parsing, through an adapter that reads historyItems itself. Each
 * callback does its view work inside runOnUiThread and hides the progress view, and the
 * empty-state text appears when no account is saved or the server reports code 114.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elvaren.base.util.log.Logger
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignedAuthApi
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.UserAccount
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.AppActivity
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.ui.circleprogress.CandyCircleProgress
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class MyCampaignActivity : AppActivity() {
    /**
     * Only onHistory adds to this list, by appending, and nothing in this class clears it; the
     * adapter reads this same instance.
     */
    val historyItems = ArrayList<CampaignHistoryItem>()
    /**
     * Assigned only in setupHistoryList, so reading it before a history reply has been parsed
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: CampaignHistoryAdapter

    override fun getLayoutRes(): Int {
        return R.layout.activity_my_campaign
    }

    override fun findViews() {

    }

    override fun init() {
        val api = SignedAuthApi.obtain(this)
        // The saved account is read when none is current (a restored screen); with none saved, the
        // empty state is shown and no history is requested.
        val user = UserAccount.load(this) ?: run {
            findViewById<CandyCircleProgress>(R.id.progress).visibility = View.GONE
            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            return
        }
        // The reply arrives through exactly one of onHistory, onSuccess or onErrorCode.
        api.getUserCampaignHistory(user.userId, object : SignedAuthApi.CampaignHistoryCallback {
            override fun onHistory(response: JSONObject) {
                runOnUiThread {

                    Logger.error("Alex success : $response")
                    val jo = response

                    // Each top-level key is one campaign entry. A value that is not an object
                    // ends the loop early.
                    for (key in jo.keys()) {
                        val json = jo.optJSONObject(key) ?: break
                        // Each field falls back on its own when missing or of the wrong type, so
                        // an entry holding only "title":"A" becomes ("A", the date of time 0,
                        // "0").
                        var title = "unknown"
                        var reward = "0"
                        var lastTime = 0L
                        try {
                            title = json.getString("title")
                        } catch (e: JSONException) {
                        }
                        try {
                            reward = json.getString("reward")
                        } catch (e: JSONException) {
                        }
                        try {
                            // The value is used as epoch milliseconds by Date, so a missing
                            // lastTime formats as the epoch start in the device time zone.
                            lastTime = json.getLong("lastTime")
                        } catch (e: JSONException) {
                        }

                        // Gives a four-digit year, two-digit month and two-digit day joined by
                        // dots; a new formatter is built for every entry.
                        val s = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
                        historyItems.add(CampaignHistoryItem(title, s.format(Date(lastTime)), reward))


                    }

                    // Called after the loop so the adapter is created over the complete list.
                    setupHistoryList()

                    findViewById<CandyCircleProgress>(R.id.progress).visibility = View.GONE

                }
            }

            // This path only hides the progress view and leaves the list and empty state
            // untouched.
            override fun onSuccess(response: String) {
                runOnUiThread {
                    Logger.error("sam success $response")
                    findViewById<CandyCircleProgress>(R.id.progress).visibility = View.GONE
                }
            }


            override fun onErrorCode(error: Int) {
                // Logged on the calling thread, before the switch to the UI thread.
                Logger.error("Alex failed : $error")
                runOnUiThread {
                    findViewById<CandyCircleProgress>(R.id.progress).visibility = View.GONE
                    // Codes 100, 1115 and 500 each map to their own message string, 114 shows the
                    // empty state instead of a toast, and any other code is passed into
                    // api_callback_err.
                    when (error) {
                        100 -> {
                            showToast(true, getString(R.string.server_auth_error))
                        }
                        1115 -> {
                            showToast(true, getString(R.string.err_offline))
                        }
                        500 -> {
                            showToast(true, getString(R.string.server_error))
                        }
                        114 -> {
                            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                        }
                        else -> {
                            showToast(true, getString(R.string.api_callback_err, error))
                        }
                    }

                    if (error == 114) {
                        findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                    }

                }
            }

        })
    }

    fun setupHistoryList() {
        // Each call installs a fresh vertical, non-reversed layout manager and a fresh adapter.
        findViewById<RecyclerView>(R.id.rv_history).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // The provider hands back the field itself, not a copy, so the adapter sees any later
        // additions.
        adapter = CampaignHistoryAdapter(this, object : CampaignHistoryAdapter.ItemsProvider {
            override fun items(): ArrayList<CampaignHistoryItem> {
                return historyItems
            }

        })
        findViewById<RecyclerView>(R.id.rv_history).adapter = adapter

    }
}
