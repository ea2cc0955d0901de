package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

import android.content.Context
import com.elvaren.android.filter.FilterRepository
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Loads the filter packs from the assets into FilterRepository off the main thread, then runs the
 * listener on the main thread. Packs already loaded are not read again.
 */
class FilterLoader private constructor(private var listener: Runnable?) {

    companion object {
        /** The seven bundled packs, in the order every screen loads them. */
        @JvmField
        val PACK_ASSETS = arrayOf(
                "filter_pack_premium.json",
                "filter_pack_selfie.json",
                "filter_pack_basic.json",
                "filter_pack_yummy.json",
                "filter_pack_bluehawaii.json",
                "filter_pack_limitededition.json",
                "filter_pack_newyork.json")

        private var instance: FilterLoader? = null

        /** The one loader; a later call replaces the listener it runs. */
        @JvmStatic
        @Synchronized
        fun getInstance(listener: Runnable): FilterLoader {
            // At most one loader exists; each call points it at the newest listener.
            val loader = instance ?: FilterLoader(listener)
            loader.listener = listener
            instance = loader
            return loader
        }
    }

    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        Completable.fromAction {
            // The lock and the check inside it keep two overlapping inits from loading the packs
            // twice.
            synchronized(FilterRepository) {
                if (!FilterRepository.hasGroups) {
                    val packs = PACK_ASSETS.map { name ->
                        appContext.assets.open(name).bufferedReader().use { it.readText() }
                    }
                    FilterRepository.loadGroups(appContext, *packs.toTypedArray())
                }
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listener?.run() }, { it.printStackTrace() })
    }
}
