/*
 * Tells whether a plan is exactly one day with no content: its title is blank or one of the two
 * day-one labels, it has no stops, sources or guides, and every official or source field is unset.
 */
package com.talvedor.lushu.android.features.tripplans.v4

/**
 * With zero days or with two or more, singleOrNull gives null, and null == true is false.
 */
fun Trip40Plan.hasInitialBlankPlaceholder(): Boolean =
    days.singleOrNull()?.let { day ->
        day.title in setOf("", "第1天", "第 1 天") &&
            day.stops.isEmpty() &&
            day.note.isNullOrEmpty() &&
            day.startTime.isNullOrEmpty() &&
            !day.free &&
            !day.stayAgain &&
            day.sourceDayId.isNullOrEmpty() &&
            day.sourceContentVersion.isNullOrEmpty() &&
            day.officialOrderVersion.isNullOrEmpty() &&
            day.sourceRefs.isEmpty() &&
            day.sourceSummaries.isEmpty() &&
            day.sources.isEmpty() &&
            day.guides.isEmpty() &&
            day.season.isNullOrEmpty() &&
            day.officialKm == null &&
            day.officialMinutes == null
    } == true
