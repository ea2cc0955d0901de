package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

import android.content.Context
import android.content.SharedPreferences
import com.elvaren.android.filter.FilterRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds filter sets from the loaded filter packs and keeps each set's user state (strength,
 * visibility, usability, favourite) and last used filter in the preferences, under
 * "pref_saved_filter_<set name>" and "pref_saved_last_filter_<set name>".
 */
object FilterSetStore {

    private const val PREF_KEY_SAVED_FILTER_ = "pref_saved_filter_"
    private const val PREF_KEY_SAVED_LAST_FILTER_ = "pref_saved_last_filter_"

    /** The one set the camera, the editor and the filter experience share. */
    const val DEFAULT_SET_NAME = "default"

    /**
     * The set definition: {"id":0,"filters":[filter id, ...]}, with every filter of every loaded
     * pack, packs in ascending id order and filters in their pack's order.
     */
    @JvmStatic
    fun toJson(id: Int): String {
        val ids = JSONArray()
        // Sorting the pack ids gives the same filter order whatever the map's iteration order.
        for (groupId in FilterRepository.groups.keys.sorted()) {
            val group = FilterRepository.groups[groupId] ?: continue
            for (filter in group.filtersAsCollection) {
                ids.put(filter.id)
            }
        }
        return JSONObject().put("id", id).put("filters", ids).toString()
    }

    /**
     * Builds the set named name from its definition json: ids that no loaded pack has are
     * skipped. The state saved for the set is then laid over its filters.
     */
    @JvmStatic
    fun fromJson(prefs: SharedPreferences, name: String, json: String): FilterSet {
        val filterSet: FilterSet
        val byId = HashMap<Int, com.elvaren.android.filter.group.Filter>()
        for (group in FilterRepository.groups.values) {
            for (filter in group.filtersAsCollection) {
                // If two packs share a filter id, the pack read last wins.
                byId[filter.id] = filter
            }
        }
        try {
            val jo = JSONObject(json)
            filterSet = FilterSet(jo.optInt("id", 0), name)
            val ids = jo.optJSONArray("filters") ?: JSONArray()
            for (i in 0 until ids.length()) {
                // Ids of packs no longer loaded are skipped, so a stored definition still builds.
                val filter = byId[ids.getInt(i)] ?: continue
                val group = FilterRepository.groups[filter.groupId]
                filterSet.filters.add(CandyFilter.CandyFilterBuilder(filter)
                        .fullName(if (group == null) filter.name else "${group.name} ${filter.name}")
                        .color(group?.color ?: "#c7c7c7")
                        .build())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Malformed json gives an empty set with id 0, and no saved state is laid over it.
            return FilterSet(0, name)
        }
        restoreState(filterSet, prefs.getString(PREF_KEY_SAVED_FILTER_ + name, null))
        return filterSet
    }

    /**
     * Lays saved entries ({id, strength, isVisible, isUsable, favor}, as CandyFilter.toJson
     * writes them) over the set's filters, and moves favoriteSerial past the highest favourite.
     */
    private fun restoreState(filterSet: FilterSet, saved: String?) {
        if (saved.isNullOrEmpty()) return
        try {
            val entries = JSONArray(saved)
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                // Entries for filters not in the set are ignored.
                val filter = filterSet.filters.firstOrNull { it.getId() == entry.optInt("id", -1) } ?: continue
                // A missing field keeps the filter's current value.
                filter.strength = entry.optInt("strength", filter.strength)
                filter.isVisible = entry.optBoolean("isVisible", filter.isVisible)
                filter.isUsable = entry.optBoolean("isUsable", filter.isUsable)
                filter.favor = entry.optInt("favor", filter.favor)
                // A favor of 0 or more marks a favourite. Saved favors 0, 3 and 1 give a
                // favoriteCount of 3 and a favoriteSerial of 3.
                if (filter.favor >= 0) {
                    filterSet.addFavorite()
                    if (filter.favor > filterSet.favoriteSerial) filterSet.favoriteSerial = filter.favor
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** The id of the filter last used with the set, or -1 when none was saved. */
    @JvmStatic
    fun getLastFilterId(name: String, prefs: SharedPreferences): Int {
        return prefs.getInt(PREF_KEY_SAVED_LAST_FILTER_ + name, -1)
    }

    /** Saves the state of every filter of the set, to be laid over it by the next fromJson. */
    @JvmStatic
    fun fromFilterSet(filterSet: FilterSet, prefs: SharedPreferences) {
        val entries = JSONArray()
        for (filter in filterSet.filters) {
            entries.put(filter.toJson())
        }
        // apply() writes in the background; the in-memory preferences change at once.
        prefs.edit().putString(PREF_KEY_SAVED_FILTER_ + filterSet.name, entries.toString()).apply()
    }

    /**
     * Builds the CandyFilterManager of the default set. initialFilterId is the filter to start
     * at, or -1 for the last one used.
     */
    object CandyFilterManagerFactory {
        @JvmStatic
        fun create(context: Context, listener: CandyFilterManager.FilterListener, initialFilterId: Int): CandyFilterManager {
            val sets = HashMap<String, String>()
            // The default definition is rebuilt from the loaded packs on every create, so newly
            // loaded packs show up.
            sets[DEFAULT_SET_NAME] = toJson(0)
            return CandyFilterManager(context, sets, initialFilterId, listener)
        }
    }
}
