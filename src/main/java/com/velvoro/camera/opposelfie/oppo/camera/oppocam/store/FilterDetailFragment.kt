/*
 * Shows one store filter pack and lets the user buy it with their reward balance. init binds the
 * view as owned or purchasable. A purchasable tap runs startPurchase, which checks for a local
 * user, accepted terms and enough reward, then shows a buy or charge alert in frame_alert.
 * Confirming a buy calls buyFilter with the progress overlay shown; success rebinds the view as
 * owned and stores the returned filters on the current account. Results the host must act on go
 * out through FilterDetailCallback, which newInstance must set along with item.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.elvaren.base.analytics.EventTracker
import com.elvaren.base.ui.ScaleConstraintLayout
import com.elvaren.base.util.log.Logger
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignedAuthApi
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.UserAccount
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall.OfferwallManager
import org.json.JSONException
import org.json.JSONObject

class FilterDetailFragment : CandyFragment() {
    companion object {
        fun newInstance(item: FilterItem, callback: FilterDetailCallback): FilterDetailFragment {
            val fragment = FilterDetailFragment()
            fragment.item = item
            fragment.callback = callback
            return fragment
        }
    }

    interface FilterDetailCallback {
        fun onDownloadRequested()
        fun onPurchaseChecked(showAlert: Boolean)
        fun onChargeRequested()
        fun onPurchaseSucceeded()
        fun onPurchaseFailed(itemCode: Int)
    }

    /**
     * Only newInstance assigns item; a fragment built any other way keeps it unset, and init then
     * binds nothing.
     */
    lateinit var item: FilterItem
        private set
    lateinit var callback: FilterDetailCallback

    /**
     * Used only for the local-user and terms checks in startPurchase; the purchase itself goes
     * through SignedAuthApi and UserAccount.
     */
    private val sessionManager = OfferwallManager()

    override fun init() {
        if (!::item.isInitialized)
            return

        if (item.isOwned) {
            bindOwnedState()
        } else {
            bindPurchasableState()
        }

        // Only image sets 0, 1 and 2 have pictures; any other value leaves iv_1 and iv_2 as the
        // layout defines them.
        when (item.imageSet) {
            0 -> {
                view?.findViewById<ImageView>(R.id.iv_1)?.setImageResource(R.drawable.store_img_bluehawaii_1 )
                view?.findViewById<ImageView>(R.id.iv_2)?.setImageResource(R.drawable.store_img_bluehawaii_2 )
            }
            1 -> {
                view?.findViewById<ImageView>(R.id.iv_1)?.setImageResource(R.drawable.store_img_limited_1 )
                view?.findViewById<ImageView>(R.id.iv_2)?.setImageResource(R.drawable.store_img_limited_2 )
            }
            2 -> {
                view?.findViewById<ImageView>(R.id.iv_1)?.setImageResource(R.drawable.store_img_newyork_1 )
                view?.findViewById<ImageView>(R.id.iv_2)?.setImageResource(R.drawable.store_img_newyork_2 )
            }
        }
    }

    /**
     * Back is consumed while the progress overlay shows, and closes only the alert when one is
     * open; otherwise the fragment removes itself and the base class gives the result. The forced
     * unwrap means the view must exist here.
     */
    override fun onBackPressed(): Boolean {
        val lyProgress = view?.findViewById<ConstraintLayout>(R.id.ly_progress)!!
        if (lyProgress.visibility == View.VISIBLE) {
            return true
        }
        val alertFragment = getAlertFragment()
        if (alertFragment != null) {
            alertFragment.remove()
            return true
        }
        remove()
        return super.onBackPressed()
    }

    override fun findViews(v: View) {
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_filter_detail
    }

    private fun startPurchase() {
        val context = context ?: return

        // Tracking failures go to Crashlytics and never stop the purchase flow.
        try {
            EventTracker.getInstance(context).logTypedEvent("filter_down_click",
                EventTracker.EventType.ACTION, "pack_id" , item.packId.toString())
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        // The host gets false when no local user exists and true when one exists but terms are not
        // accepted; no alert is shown in either case.
        if (sessionManager.getLocalUser(context) == null) {
            callback.onPurchaseChecked(false)
            return
        }

        val user = sessionManager.getLocalUser(context) ?: return
        if (!sessionManager.isTermsAccepted(context)) {
            callback.onPurchaseChecked(true)
            return
        }

        // An equal balance is enough: reward 50 with price 50 shows the buy alert, while reward 30
        // shows the charge alert.
        val reward = user.reward
        if (reward < item.itemPrice) {
            showChargeDialog()
            return
        } else {
            showBuyDialog()
        }
    }

    fun showBuyDialog() {
        val buyTitle = getString(R.string.alert_buy_title, item.itemName)
        val buySubTitle = getString(R.string.alert_buy_sub_title, item.itemPrice)

        // replace with a fixed tag keeps at most one alert in frame_alert and lets
        // getAlertFragment find it; allowing state loss lets the commit go through after state was
        // saved.
        childFragmentManager.beginTransaction()
            .replace(R.id.frame_alert, StoreAlertFragment.newInstance(
                StoreAlertFragment.Type.BUY,
                buyTitle, buySubTitle,
                object : StoreAlertFragment.Callback {
                    override fun onConfirm(fragment: StoreAlertFragment) {
                        // The alert is removed before the purchase starts, and the purchase is
                        // skipped if the fragment has lost its context by then.
                        fragment.remove()
                        val cont = context ?: return
                        purchaseItem(cont)
                    }

                    override fun onCancel(fragment: StoreAlertFragment) {
                        fragment.remove()
                    }
                }), StoreAlertFragment::class.java.simpleName).commitAllowingStateLoss()
    }

    private fun showChargeDialog() {
        val chargeTitle = getString(R.string.alert_charge_title)
        val chargeSubTitle = getString(R.string.alert_charge_sub_title)

        childFragmentManager.beginTransaction()
            .replace(R.id.frame_alert, StoreAlertFragment.newInstance(
                StoreAlertFragment.Type.CHARGE,
                chargeTitle, chargeSubTitle,
                object : StoreAlertFragment.Callback {
                    override fun onConfirm(fragment: StoreAlertFragment) {
                        callback.onChargeRequested()
                        fragment.remove()
                    }

                    override fun onCancel(fragment: StoreAlertFragment) {
                        fragment.remove()
                    }
                }), StoreAlertFragment::class.java.simpleName).commitAllowingStateLoss()
    }

    /**
     * UserAccount.current() must be non-null, since its id is unwrapped with !!. The overlay stays
     * up until a callback hides it, and back presses are consumed meanwhile.
     */
    fun purchaseItem(context: Context) {
        setProgressVisible(true)
        SignedAuthApi.obtain(context).buyFilter(
            UserAccount.current()!!.userId, item.packId, item.itemPrice,
            object : SignedAuthApi.FilterPurchaseCallback {
                override fun onSuccess(body: String) {
                    // Work is posted through ly_progress so it runs on that view's UI thread; if
                    // the view is gone, nothing is posted.
                    view?.findViewById<ConstraintLayout>(R.id.ly_progress)?.post {

                        // The view turns owned before the account is updated, so the host hears
                        // onPurchaseSucceeded before onDownloadRequested.
                        showDownloadStateAndNotify()
                        applyFilterData(body)

                        setProgressVisible(false)
                    }
                }

                override fun onErrorWithBody(code: Int, body: String) {
                    onErrorCode(code)
                }

                override fun onErrorCode(code: Int) {
                    Logger.error("Tobin buy Failed : $code")
                    // Codes with a known message show it as a toast; any other code is also sent
                    // to Crashlytics, then a generic message naming the code is shown.
                    when (code) {
                        100 -> {
                            showToast(true, getString(R.string.server_auth_error))
                        }
                        110 -> {
                            showToast(true, getString(R.string.api_callback_err, code))
                        }
                        111 -> {
                            showToast(true, getString(R.string.buy_filter_not_enough_reward))
                        }
                        113 -> {
                            showToast(true, getString(R.string.filter_already_purchsed))
                        }
                        500 -> {
                            showToast(true, getString(R.string.server_error))
                        }
                        1115 -> {
                            showToast(true, getString(R.string.err_offline))
                        }
                        else -> {
                            Crashlytics.logException(Exception("buy API Failed : $code"))
                            showToast(getString(R.string.api_callback_err, code))
                        }
                    }

                    // Hiding is posted as on the success path, so it is skipped once the view is
                    // destroyed.
                    view?.findViewById<ConstraintLayout>(R.id.ly_progress)?.post {

                        setProgressVisible(false)
                    }
                }
            })
    }

    // 구매 응답의 필터 데이터를 계정에 반영
    private fun applyFilterData(body: String) {
        // The response must hold a data array, which replaces the account's filter list before
        // loadFilters runs. A parse failure is only logged, so onDownloadRequested is not sent
        // though the view already shows the item as owned.
        try {
            val userAccount = UserAccount.current() ?: return
            userAccount.filters = JSONObject(body).getJSONArray("data")
            userAccount.loadFilters()
            callback.onDownloadRequested()
            Logger.error("Tobin put filter info: " + userAccount.toJson())
        } catch (e: JSONException) {
            Logger.error("Tobin filter down complete, json parse failed")
            e.printStackTrace()
        }

    }

    private fun bindOwnedState() {
        // Grays the button and hides the candy icon; bindPurchasableState does not undo these, so
        // it suits only a freshly built view.
        view?.findViewById<ScaleConstraintLayout>(R.id.btn_download)?.setBackgroundResource(R.drawable.gray_button_30)

        view?.findViewById<TextView>(R.id.tv_name)?.text = item.itemName
        view?.findViewById<TextView>(R.id.tv_count)?.text = getString(R.string.filter_store_item_count, item.itemCount)
        view?.findViewById<TextView>(R.id.tv_explain)?.text = item.itemExplain
        view?.findViewById<TextView>(R.id.tv_tag)?.text = item.itemTag
        view?.findViewById<ImageView>(R.id.iv_candy)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tv_download)?.text = getString(R.string.filter_capture_with_filter, item.itemName)
        // Replacing the listener means a pack rebound as owned after a purchase no longer starts
        // another purchase.
        view?.findViewById<ScaleConstraintLayout>(R.id.btn_download)?.setOnClickListener {
            requestDownload()
        }
    }

    private fun bindPurchasableState() {
        view?.findViewById<TextView>(R.id.tv_name)?.text = item.itemName
        view?.findViewById<TextView>(R.id.tv_count)?.text = getString(R.string.filter_store_item_count, item.itemCount)
        view?.findViewById<TextView>(R.id.tv_explain)?.text = item.itemExplain
        view?.findViewById<TextView>(R.id.tv_tag)?.text = item.itemTag
        view?.findViewById<TextView>(R.id.tv_download)?.text = getString(R.string.filter_download, item.itemPrice)
        view?.findViewById<ScaleConstraintLayout>(R.id.btn_download)?.setOnClickListener {
            startPurchase()
        }
    }

    private fun showDownloadStateAndNotify() {
        bindOwnedState()
        callback.onPurchaseSucceeded()
    }

    private fun requestDownload() {
        // Sends the pack's first filter id through onPurchaseFailed, the only place that callback
        // is used in this fragment.
        callback.onPurchaseFailed(item.firstFilterId)
    }

    fun getAlertFragment(): StoreAlertFragment? {
        return childFragmentManager.findFragmentByTag(StoreAlertFragment::class.java.simpleName) as StoreAlertFragment?
    }

    /**
     * Hiding uses GONE, and onBackPressed checks for VISIBLE to tell whether a purchase is
     * running.
     */
    private fun setProgressVisible(show: Boolean) {
        view?.findViewById<ConstraintLayout>(R.id.ly_progress)?.visibility =
            if (show) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
