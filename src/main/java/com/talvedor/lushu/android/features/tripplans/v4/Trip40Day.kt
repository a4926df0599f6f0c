/*
 * Describes one day of a trip plan as a data-class value: its stops, guides, sources and optional
 * official distance and time figures, with a derived view of its planned stops.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID

/**
 * The id default makes a fresh random UUID string for each construction, so two days built with
 * the default never share an id, while copy() keeps the existing one.
 */
data class Trip40Day(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val stops: List<Trip40Stop> = emptyList(),
    val sources: List<Int> = emptyList(),
    val guides: List<Trip40Guide> = emptyList(),
    val free: Boolean = false,
    val stayAgain: Boolean = false,
    val season: List<Int>? = null,
    val officialKm: Double? = null,
    val officialMinutes: Double? = null,
    val sourceDayId: String? = null,
    val sourceContentVersion: String? = null,
    val officialOrderVersion: String? = null,
    val serverDerived: Boolean = false,
    val originStopId: String? = null,
    val effectiveLodgingStopId: String? = null,
    val returnStopId: String? = null,
    val note: String? = null,
    val startTime: String? = null,
    val sourceRefs: List<Trip40SourceRef> = emptyList(),
    val sourceSummaries: List<Trip40SourceInfo> = emptyList(),
    val canImport: Boolean = true,
) {
    /**
     * This is recomputed on every read and keeps the stops' order; only a status exactly equal to
     * "planned" counts.
     */
    val planned: List<Trip40Stop>
        get() = stops.filter { it.status == "planned" }
}
