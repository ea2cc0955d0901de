package com.elvaren.android.filter

import kotlin.random.Random

/**
 * A start position of -1 or below is clamped to 0; larger values are kept as given, even past the
 * end.
 */
class FilterCursor(list: List<*>, startPosition: Int) {
    private var count: Int = 0
    var position: Int = 0
        set(value) {
            field = value
        }

    init {
        count = list.size
        position = if (startPosition <= -1) 0 else startPosition
    }

    /**
     * The position moves forward with the count while it stays below the new count.
     */
    fun add() {
        count++
        if (position < count) {
            position++
        }
    }

    fun remove() {
        count--
        if (position > 0) {
            position--
        }
    }

    /**
     * Wraps to 0 after the last index, so with count 3 the positions run 0, 1, 2, 0.
     */
    fun next(): Int {
        ++position
        if (position < 0 || position >= count) {
            position = 0
        }
        return position
    }

    /**
     * Wraps to count - 1 before the first index, so with count 3 the positions run 2, 1, 0, 2.
     */
    fun previous(): Int {
        --position
        if (position < 0 || position >= count) {
            position = count - 1
        }
        return position
    }

    /**
     * Jumps ahead by 1 to 10 places and wraps around the count. For example, with count 5,
     * position 3 and a roll of 4, the index is 8, which becomes 3. An empty list gives -1.
     */
    fun randomize(): Int {
        if (count <= 0) return -1
        val random = Random.nextInt(10)
        val randomIndex = random + position + 1
        position = randomIndex % count

        return position
    }

}
