/*
 * Caps user-typed trip plan titles at 28 UTF-16 chars. When the cut would split a surrogate pair,
 * it steps back one char, so the result can be 27 long.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanTitlePolicy {
    const val MAX_LENGTH = 28

    fun limitUserInput(value: String): String {
        if (value.length <= MAX_LENGTH) {
            return value
        }
        // Don't cut a surrogate pair in half at the limit.
        val end = if (
            value[MAX_LENGTH - 1].isHighSurrogate() &&
            value[MAX_LENGTH].isLowSurrogate()
        ) {
            MAX_LENGTH - 1
        } else {
            MAX_LENGTH
        }
        return value.substring(0, end)
    }
}
