/*
 * Parses filter groups from JSON strings into a process-wide map keyed by group id and looks up
 * group names. loadGroups turns each string into a FilterGroup, fills it with Filter objects from
 * that group's "filters" array and stores it. After all strings are handled, it calls the
 * preloader once. Every caller shares the same map, through the object or its instance field.
 */
package com.elvaren.android.filter

import android.content.Context
import com.elvaren.android.filter.group.Filter
import com.elvaren.android.filter.group.FilterGroup
import org.json.JSONException
import org.json.JSONObject

object FilterRepository {

    /** The repository as Java callers reach it: FilterRepository.instance. */
    @JvmField
    val instance: FilterRepository = this

    /**
     * Keyed by group id. A later group with the same id replaces the earlier one, and every group
     * without an "id" shares key -1.
     */
    val groups: java.util.concurrent.ConcurrentHashMap<Int, FilterGroup> = java.util.concurrent.ConcurrentHashMap()
    private val preloader = FilterPreloader()

    val hasGroups: Boolean
        @JvmName("hasGroups") get() = groups.size > 0

    // Each argument is one group as JSON, holding its filters in "filters"
    fun loadGroups(context: Context, vararg filter: String) {
      for (i in filter.indices) {
          // The JSONObject is built outside the try. A malformed string therefore throws out of
          // loadGroups, which skips the remaining strings and the preload.
          val groupObject = JSONObject(filter[i])
          var groupId = -1
          var groupName = ""
          var color = "#c7c7c7";
          try {
              if (groupObject.has("name")) {
                  groupName = groupObject.getString("name")
              }

              if (groupObject.has("id")) {
                  groupId = groupObject.getInt("id")
              }

              if (groupObject.has("color")) {
                  color = groupObject.getString("color")
              }

              val filterGroup = FilterGroup(id = groupId, name = groupName, color = color)

              // getJSONArray throws when "filters" is missing. That group is then logged by the
              // catch and never stored.
              val filters = groupObject.getJSONArray("filters")

              filters?.let {
                  for (l in 0 until filters.length()) {
                      val filterObject = filters.getJSONObject(l)

                      // Missing fields fall back to defaults: filter id 0, and empty name and
                      // lookups. Each filter takes its group's id, which is -1 when the group has
                      // none.
                      val filterId = if (filterObject.has("id")) filterObject.getInt("id") else 0
                      var filterName = ""

                      if (filterObject.has("name")) {
                          filterName = filterObject.getString("name")
                      }
                      var filterLookup = ""

                      if (filterObject.has("lookup")) {
                          filterLookup = filterObject.getString("lookup")
                      }
                      var filterLookup2 = ""

                      if (filterObject.has("lookup2")) {
                          filterLookup2 = filterObject.getString("lookup2")
                      }

                      val filter = Filter.Builder()
                              .setId(filterId)
                              .setName(filterName)
                              .setGroupId(groupId)
                              .setLookup(filterLookup)
                              .setLookup2(filterLookup2)
                              .build()

                      filterGroup.addFilter(filter)
                  }
              }
              // The group is stored only after all of its filters parsed. One bad filter object
              // drops the whole group.
              groups.put(groupId, filterGroup)
          } catch (exception: JSONException) {
              exception.printStackTrace()
          }
      }
        // Runs even when no group was stored, as long as every string parsed as a JSON object.
        preloader.load(context)
    }

    fun getGroupName(groupId: Int): String {
        // An unknown id gives an empty string.
        val filterGroup = groups.get(groupId)
        if (filterGroup != null) {
            return filterGroup.name
        }
        return ""
    }
}
