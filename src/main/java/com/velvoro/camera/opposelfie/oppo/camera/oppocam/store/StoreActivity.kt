/*
 * Runs the filter store screen, whose list comes from the bundled store_item.json asset. A pack is
 * marked owned when its filterPackId appears in the current account's filterKeys, copied into
 * ownedFilterIds. When OfferwallManager has a local user, a candy balance label is shown from the
 * cached reward, refreshed from the server by loadReward, and opens MyCampaignActivity when
 * tapped. Tapping a pack opens FilterDetailFragment, whose callbacks go to the offerwall's terms,
 * sign-up or offerwall screens or set result code 2002. After a download request or request 1004
 * returning RESULT_OK, ownedFilterIds is refilled and the adapter is attached again.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.elvaren.base.analytics.EventTracker
import com.elvaren.base.util.AssetUtil
import com.elvaren.base.util.log.Logger
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignedAuthApi
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.UserAccount
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.AppActivity
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall.OfferwallManager
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class StoreActivity : AppActivity() {
    lateinit var adapter: FilterListAdapter
    /**
     * One instance per activity, used both to read the local user and to open the terms, sign-up
     * and offerwall screens.
     */
    val offerwall = OfferwallManager()
    /**
     * Holds pack ids compared against each entry's filterPackId in items(), not against its id.
     */
    val ownedFilterIds = ArrayList<Int>()
    override fun getLayoutRes(): Int {
        return R.layout.activity_store
    }

    override fun findViews() {

    }

    override fun init() {

        // With no current account nothing is marked owned.
        val user = UserAccount.current()

        if (user != null) {
            ownedFilterIds.addAll(user.filterKeys)
        }

        // Hidden by default; only the local-user branch below or a successful loadReward shows it.
        findViewById<TextView>(R.id.tv_my_candy).visibility = View.GONE

        val luser = offerwall.getLocalUser(this)
        if (luser != null) {
            findViewById<TextView>(R.id.tv_my_candy).visibility = View.VISIBLE
            // The cached reward is shown first, then loadReward replaces it with the server value.
            // This branch also guarantees the non-null local user that loadReward asserts.
            findViewById<TextView>(R.id.tv_my_candy).text = luser.reward.toString()
            findViewById<TextView>(R.id.tv_my_candy).setOnClickListener {
                startActivity(Intent(this, MyCampaignActivity::class.java))
            }
            loadReward()
        }


        findViewById<TextView>(R.id.tv_av_candy).text = getString(R.string.candy_store_av)

        val lm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_filter).layoutManager = lm
        adapter = FilterListAdapter(this, object : FilterListAdapter.Listener {
            override fun onItemClick(storeItem: FilterItem) {
                try {
                    // Wrapped so a tracking failure is only reported to Crashlytics and never
                    // stops the detail view from opening.
                    EventTracker.getInstance(this@StoreActivity).logTypedEvent("filter_store_item_click",
                            EventTracker.EventType.ACTION,
                            "pack_id",
                            storeItem.packId.toString())
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
                // Replaces any open detail under the class-name tag; commitAllowingStateLoss lets
                // this run after state is saved, at the cost that the change may be lost if the
                // activity is recreated.
                supportFragmentManager.beginTransaction().replace(R.id.frame_item_detail,
                        FilterDetailFragment.newInstance(storeItem, object : FilterDetailFragment.FilterDetailCallback {
                            // A true flag opens the terms screen and a false one opens sign-up.
                            override fun onPurchaseChecked(isReq: Boolean) {
                                if (isReq) {
                                    offerwall.openTerms(this@StoreActivity)
                                } else {
                                    offerwall.openSignUp(this@StoreActivity)
                                }
                            }

                            override fun onChargeRequested() {
                                offerwall.openOfferwall(this@StoreActivity)
                            }

                            // Sets result 2002 with filterId -1 but leaves the screen open, while
                            // onPurchaseFailed sends the pack id and finishes.
                            override fun onPurchaseSucceeded() {
                                val intent = Intent()
                                intent.putExtra("filterId", -1)
                                setResult(2002, intent)
                            }

                            override fun onPurchaseFailed(packId: Int) {
                                val intent = Intent()
                                intent.putExtra("filterId", packId)
                                setResult(2002, intent)
                                finish()
                            }

                            override fun onDownloadRequested() {
                                // Cleared before refilling so ids no longer in filterKeys do not
                                // linger and repeated calls add no duplicates.
                                ownedFilterIds.clear()

                                val user = UserAccount.current()

                                if (user != null) {
                                    ownedFilterIds.addAll(user.filterKeys)
                                }

                                findViewById<RecyclerView>(R.id.rv_filter).adapter = adapter
                            }

                        }),
                        FilterDetailFragment::class.java.simpleName)
                        .commitAllowingStateLoss()
            }

            // The asset is read and parsed again on every call. Each entry must carry all eight
            // keys with matching types, or getInt or getString throws JSONException out of this
            // method.
            override fun items(): ArrayList<FilterItem> {
                val items = ArrayList<FilterItem>()

                val text = AssetUtil.readAsset(this@StoreActivity, "store_item.json")

                val jo = JSONObject(text)

                // An empty object, or one without "items", yields an empty list.
                if (jo.length() > 0) {
                    if (jo.has("items")) {
                        val items1 = jo.getJSONArray("items")
                        for (i in 0 until items1.length()) {
                            val firstObj = items1.getJSONObject(i)
                            if (firstObj != null) {
                                val _id = firstObj.getInt("id")
                                val _name = firstObj.getString("name")
                                val _count = firstObj.getInt("count")
                                val _explain = firstObj.getString("explain")
                                val _tag = firstObj.getString("tag")
                                val _price = firstObj.getInt("price")
                                val _firstId = firstObj.getInt("firstFilterId")
                                val _filterPackId = firstObj.getInt("filterPackId")

                                // With ownedFilterIds holding 3 and 7, an entry whose filterPackId
                                // is 7 gets isOwned true whatever its id.
                                items.add(FilterItem(id = _id,
                                        itemName = _name,
                                        itemCount = _count,
                                        itemExplain = _explain,
                                        itemTag = _tag,
                                        itemPrice = _price,
                                        firstFilterId = _firstId,
                                        packId = _filterPackId,
                                        isOwned = ownedFilterIds.contains(_filterPackId)))
                            }
                        }
                    }
                }

                return items
            }

        })
        findViewById<RecyclerView>(R.id.rv_filter).adapter = adapter


        findViewById<TextView>(R.id.btn_candy_store).setOnClickListener {
            offerwall.openOfferwall(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code or result is ignored. On a match the detail view is removed,
        // ownership is refreshed, and the balance is refetched only when a current account exists.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            if (findFragment(FilterDetailFragment::class.java) != null) {
                findFragment(FilterDetailFragment::class.java)!!.remove()
            }

            ownedFilterIds.clear()

            val user = UserAccount.current()

            if (user != null) {
                ownedFilterIds.addAll(user.filterKeys)
                //call candy api
                loadReward()
            }


            findViewById<RecyclerView>(R.id.rv_filter).adapter = adapter
        }

    }

    override fun handleBackPress(): Boolean {
        // Back first goes to an open detail view, and the activity's own handling runs only when
        // none is shown.
        if (findFragment(FilterDetailFragment::class.java) != null) {
            findFragment(FilterDetailFragment::class.java)!!.onBackPressed()
            return true
        } else {
            return super.handleBackPress()
        }
    }

    private fun loadReward() {
        val api = SignedAuthApi.obtain(this)
        // Requires a local user; the !! throws NullPointerException when OfferwallManager has
        // none.
        val user = offerwall.getLocalUser(this)!!
        api.getReward(user.userId, object : SignedAuthApi.ResultCallback {
            override fun onSuccess(response: String) {
                // Posting to the label runs the update on the UI thread.
                findViewById<TextView>(R.id.tv_my_candy).post {
                    var reward = 0
                    try {
                        // Expects a body shaped like {"data":{"rewards":15}}, which shows "15".
                        // Any other shape shows api_callback_err with 1112 and leaves the label as
                        // it was.
                        reward = JSONObject(response).getJSONObject("data").getInt("rewards")
                    } catch (e: JSONException) {
                        showToast(true, getString(R.string.api_callback_err,1112))
                        return@post
                    }

                    findViewById<TextView>(R.id.tv_my_candy).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_my_candy).text = reward.toString()
                    findViewById<TextView>(R.id.tv_my_candy).setOnClickListener {
                        startActivity(Intent(this@StoreActivity, MyCampaignActivity::class.java))
                    }
                    // Keeps the current account's cached reward in step with the value just shown.
                    UserAccount.current()?.reward = reward
                }
            }

            override fun onErrorCode(error: Int) {
                Logger.error("Alex getReward failed : $error")
                // Same code-to-message mapping as the history screen, except that code 114 has no
                // case here and falls to the generic message.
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
                    else -> {
                        showToast(true, getString(R.string.api_callback_err, error))
                    }
                }
            }


        })
    }
}
