package com.elvaren.android.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Decodes the lookup images named by the loaded filters ahead of use, so that the first switch to
 * a filter does not wait on asset decoding. Each asset path is decoded once and shared by every
 * filter that names it.
 */
class FilterPreloader {

    /**
     * Runs on an io thread; lookups already cached are skipped, and a path whose asset cannot be
     * read is left out, so a later [getLookup] for it returns null.
     */
    fun load(context: Context) {
        val appContext = context.applicationContext ?: context
        val paths = LinkedHashSet<String>()
        for (group in FilterRepository.groups.values) {
            for (filter in group.filtersAsCollection) {
                if (filter.lookup.isNotEmpty()) paths.add(filter.lookup)
                if (filter.lookup2.isNotEmpty()) paths.add(filter.lookup2)
            }
        }
        Completable.fromAction {
            for (path in paths) {
                getLookup(appContext, path)
            }
        }.subscribeOn(Schedulers.io()).subscribe({}, { it.printStackTrace() })
    }

    companion object {
        private val lookups = ConcurrentHashMap<String, Bitmap>()

        /**
         * The decoded lookup image at the asset path, from the cache or decoded now; null when the
         * path is empty or the asset is missing or unreadable.
         */
        @JvmStatic
        fun getLookup(context: Context, path: String): Bitmap? {
            if (path.isEmpty()) return null
            lookups[path]?.let { return it }
            val bitmap: Bitmap? = try {
                context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
            if (bitmap != null) {
                lookups[path] = bitmap
            }
            return bitmap
        }
    }
}
