package com.elvaren.android.filter.group

/**
 * One filter of a pack as read from its JSON: the id, the display name, the id of the pack it
 * belongs to and the asset paths of its lookup images. Built only through [Builder].
 */
class Filter private constructor(
    val id: Int,
    val name: String,
    val groupId: Int,
    val lookup: String,
    val lookup2: String
) {

    /**
     * Fields left unset keep their defaults: id 0, empty name and lookups, and group 0, which is
     * no pack (the "Original" filter is built this way).
     */
    class Builder {
        private var id = 0
        private var name = ""
        private var groupId = 0
        private var lookup = ""
        private var lookup2 = ""

        fun setId(id: Int): Builder {
            this.id = id
            return this
        }

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        fun setGroupId(groupId: Int): Builder {
            this.groupId = groupId
            return this
        }

        fun setLookup(lookup: String): Builder {
            this.lookup = lookup
            return this
        }

        fun setLookup2(lookup2: String): Builder {
            this.lookup2 = lookup2
            return this
        }

        fun build(): Filter {
            return Filter(id, name, groupId, lookup, lookup2)
        }
    }
}
