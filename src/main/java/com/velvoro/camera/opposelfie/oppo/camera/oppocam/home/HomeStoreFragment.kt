/*
 * Shows a store overlay on the home screen with its candy-store button hidden, and passes a tap on
 * view_click to the host through HomeStoreCallback so the host can close it; enterAnim only runs
 * the pre and post hooks and exitAnim does nothing.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.home

import android.animation.AnimatorListenerAdapter
import android.view.View
import com.elvaren.base.ui.ScaleConstraintLayout
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.base.CandyFragment

class HomeStoreFragment : CandyFragment() {
    companion object {
        fun newInstance(callback: HomeStoreCallback): HomeStoreFragment {
            val fragment = HomeStoreFragment()
            // callback is lateinit, so a fragment created any other way throws when the view_click
            // listener set in init fires.
            fragment.callback = callback
            return fragment
        }
    }

    interface HomeStoreCallback {
        fun onCloseRequested()
    }

    lateinit var callback: HomeStoreCallback

    override fun init() {
        view?.findViewById<ScaleConstraintLayout>(R.id.btn_candy_store)?.visibility = View.GONE
        view?.findViewById<View>(R.id.view_click)?.setOnClickListener {
            callback.onCloseRequested()
        }
    }

    override fun enterAnim(listener: AnimatorListenerAdapter?) {
        onPreEnterAnim()
        onPostEnterAnim()
    }

    override fun exitAnim(listener: AnimatorListenerAdapter?) {
    }

    override fun findViews(v: View) {
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_home_store
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
