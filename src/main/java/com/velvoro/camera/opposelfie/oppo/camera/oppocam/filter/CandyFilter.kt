/*
 * Wraps a library Filter together with the settings a user can change for it: strength,
 * visibility, usability, favorite order, colour and an offset into a headered display list.
 * Instances are made either from a bare Filter with default settings or through
 * CandyFilterBuilder, whose values the secondary constructor copies field by field. getInfo turns
 * the wrapped filter and the current strength into a FilterInfo for a renderer. copy gives a
 * locked clone used for favorite entries, and toJson gives the saved form of the settings.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

import com.elvaren.android.filter.FilterRepository
import com.elvaren.android.filter.group.Filter
import com.elvaren.android.filter.group.FilterItem
import org.json.JSONObject

class CandyFilter(private val filter: Filter) : FilterItem {
    /**
     * Count of extra slots ahead of this entry in a list that also shows headers;
     * CandyFilterManager.buildDisplayList sets it and currentOffset adds it to the entry's list
     * index.
     */
    var offset: Int = 0
    /**
     * Only copy() sets this to true, so it marks a favorite clone; the manager skips locked
     * entries when matching by id and when picking a random filter.
     */
    var isLocked: Boolean = false
        private set
    var strength = 100
    var fullName = ""
        private set
    private var visible = true
    var isVisible: Boolean
        get() = visible
        set(visible) {
            this.visible = visible
        }
    private var usable = true
    var isUsable: Boolean
        get() = usable
        set(usable) {
            this.usable = usable
        }
    /**
     * -1 means not a favorite; a value of 0 or more orders the favorites, lowest first.
     */
    var favor = -1
    var color = "#c7c7c7"
        private set

    /**
     * Takes every setting from the builder; offset stays 0 and isLocked stays false.
     */
    constructor(filter: Filter, builder: CandyFilterBuilder) : this(filter) {
        this.strength = builder.strength
        this.fullName = builder.fullName
        this.visible = builder.isVisible
        this.usable = builder.isUsable
        this.favor = builder.favor
        this.color = builder.color
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * Group id of the wrapped filter; the same number names its pack through FilterRepository.
     */
    val type: Int
        get() = getFilter().groupId

    /** The filter's own name, e.g. "Soft". */
    val name: String
        get() = getFilter().name

    /** The name of the pack the filter belongs to; empty for the "Original" filter. */
    val tag: String
        get() = FilterRepository.getGroupName(type)

    /** Raw video and text resources of the filter's guide; -1 means the filter has none. */
    val guideVideo: Int
        get() = -1
    val guideOption: Int
        get() = -1

    /**
     * What a renderer needs to draw this filter: the lookup image(s), the pack type, how the
     * second lookup blends (BLEND_NONE when there is none) and the current strength.
     */
    fun getInfo(): FilterInfo {
        // For example, a filter with an empty lookup2 gets BLEND_NONE, and one with two lookups
        // gets BLEND_NORMAL.
        val filter = getFilter()
        return FilterInfo(filter.lookup, filter.lookup2, type,
                if (filter.lookup2.isEmpty()) FilterInfo.BLEND_NONE else FilterInfo.BLEND_NORMAL, strength)
    }

    class FilterInfo(val lutName: String, val lutName2: String, val type: Int, val blendMode: Int, val strength: Int) {
        companion object {
            const val BLEND_NONE = 0
            const val BLEND_NORMAL = 1
        }
    }

    /**
     * Carries every builder setting but not offset, and is a new object, so changes to the clone's
     * strength or offset leave this filter as it was.
     */
    fun copy(): CandyFilter {
        val newFilter = CandyFilterBuilder(getFilter())
                .strength(strength)
                .fullName(fullName)
                .visible(visible)
                .usable(usable)
                .color(color)
                .favor(favor)
                .build()
        newFilter.isLocked = true
        return newFilter
    }

    /**
     * Only the id and four settings are written; fullName and color are not saved.
     */
    fun toJson(): JSONObject {
        return JSONObject()
                .put("id", getId())
                .put("strength", strength)
                .put("isVisible", visible)
                .put("isUsable", usable)
                .put("favor", favor)
    }

    /**
     * Starts with the same defaults as a bare CandyFilter; each setter returns the builder so
     * calls can be chained before build().
     */
    class CandyFilterBuilder(private val filter: Filter) {
        var strength = 100
            private set
        var fullName = ""
            private set
        var isVisible = true
            private set
        var isUsable = true
            private set
        var favor = -1
            private set
        var color = "#c7c7c7"
            private set

        fun strength(strength: Int): CandyFilterBuilder {
            this.strength = strength
            return this
        }

        fun color(color: String): CandyFilterBuilder {
            this.color = color
            return this
        }

        fun fullName(fullName: String): CandyFilterBuilder {
            this.fullName = fullName
            return this
        }

        fun visible(visible: Boolean): CandyFilterBuilder {
            this.isVisible = visible
            return this
        }

        fun usable(usable: Boolean): CandyFilterBuilder {
            this.isUsable = usable
            return this
        }

        fun favor(favor: Int): CandyFilterBuilder {
            this.favor = favor
            return this
        }

        fun build(): CandyFilter {
            return CandyFilter(filter, this)
        }
    }
}
