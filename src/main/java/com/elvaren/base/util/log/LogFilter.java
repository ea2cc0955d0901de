package com.elvaren.base.util.log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tags whose ordinary log lines are held back while a block for that tag is being printed (see
 * JsonLogPrinter), so other lines of the same tag do not land inside the block.
 */
class LogFilter {

    /**
     * Synchronized, so adds, removes and lookups from different threads do not corrupt the set.
     */
    private static final Set<String> filteredTags = Collections.synchronizedSet(new HashSet<String>());

    static void setFilterEnabled(String tag, boolean enabled) {
        if (tag == null) {
            return;
        }
        if (enabled) {
            filteredTags.add(tag);
        } else {
            filteredTags.remove(tag);
        }
    }

    static boolean isFiltered(String tag) {
        // A null tag is never filtered.
        return tag != null && filteredTags.contains(tag);
    }
}
