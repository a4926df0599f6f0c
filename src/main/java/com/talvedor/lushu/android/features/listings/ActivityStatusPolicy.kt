/*
 * Derives an activity's status from its start and end date strings against a given day, treating
 * unparseable dates as missing.
 */
package com.talvedor.lushu.android.features.listings

import java.time.LocalDate

object ActivityStatusPolicy {
    fun resolve(startDate: String, endDate: String, today: LocalDate = LocalDate.now()): ActivityStatus {
        val start = parse(startDate); val end = parse(endDate)
        return when {
            start != null && today.isBefore(start) -> ActivityStatus.Recruiting
            start != null && end != null && !today.isBefore(start) && !today.isAfter(end) -> ActivityStatus.Ongoing
            end != null && today.isAfter(end) -> ActivityStatus.Finished
            start != null && end == null -> ActivityStatus.Ongoing
            else -> ActivityStatus.Recruiting
        }
    }
    /**
     * Parses only the leading yyyy-MM-dd prefix, so timestamp strings also work; any parse failure
     * yields null.
     */
    private fun parse(value: String): LocalDate? = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}
