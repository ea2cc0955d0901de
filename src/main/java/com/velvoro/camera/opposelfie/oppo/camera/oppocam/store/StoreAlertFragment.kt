/*
 * Confirm alert over the store's pack detail. newInstance stores the type, the texts and the
 * callback on the new instance, and init writes them into fragment_store_alert. The confirm
 * button, the cancel button and Back all report to the Callback, and the fragment never closes
 * itself.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment

/**
 * The store's confirm alert over the pack detail: buy the pack (BUY) or go charge reward
 * (CHARGE). The host removes it from the callback.
 */
class StoreAlertFragment : CandyFragment() {

    /**
     * BUY shows the candy icon and CHARGE the caution icon, and nothing else in this class depends
     * on the type.
     */
    enum class Type { BUY, CHARGE }

    interface Callback {
        fun onConfirm(fragment: StoreAlertFragment)
        fun onCancel(fragment: StoreAlertFragment)
    }

    companion object {
        /**
         * JvmStatic lets Java callers write StoreAlertFragment.newInstance(...) without going
         * through Companion.
         */
        @JvmStatic
        fun newInstance(type: Type, title: String, subTitle: String, callback: Callback): StoreAlertFragment {
            return StoreAlertFragment().apply {
                this.type = type
                this.title = title
                this.subTitle = subTitle
                this.callback = callback
            }
        }
    }

    private var type = Type.BUY
    private var title = ""
    private var subTitle = ""
    /**
     * Stays null unless newInstance sets it, and then the safe calls make taps and Back do
     * nothing.
     */
    private var callback: Callback? = null

    override fun getLayoutRes(): Int = R.layout.fragment_store_alert

    /**
     * The views are looked up in init instead.
     */
    override fun findViews(root: View) {
    }

    override fun init() {
        // Fills nothing when the view has not been created yet.
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_title).text = title
        root.findViewById<TextView>(R.id.tv_sub_title).text = subTitle
        root.findViewById<ImageView>(R.id.iv_icon).setImageResource(
                if (type == Type.BUY) R.drawable.alert_ic_candy else R.drawable.alert_ic_caution)
        root.findViewById<TextView>(R.id.btn_confirm).setOnClickListener { callback?.onConfirm(this) }
        root.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { callback?.onCancel(this) }
    }

    /**
     * Back counts as cancel, and the method returns true whether or not a callback is set.
     */
    override fun onBackPressed(): Boolean {
        callback?.onCancel(this)
        return true
    }
}
