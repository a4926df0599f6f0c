/*
 * Holds one trip stop as a named point, longitude before latitude, with kind, status, coordinate,
 * access and identity flags and optional source day and version fields; every field except id,
 * name and position has a default, and poiId defaults to id.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Stop(
    val id: String,
    val name: String,
    val lng: Double,
    val lat: Double,
    val kind: String = "scenic",
    val status: String = "planned",
    val official: Boolean = false,
    val poiId: String = id,
    val route: String? = null,
    val officialDay: Int? = null,
    val description: String = "",
    val accessible: Boolean = true,
    val coordinateValid: Boolean = true,
    val gcj02: Boolean = false,
    val accessKnown: Boolean = true,
    val identityKnown: Boolean = true,
    val userNote: String = "",
    val stayMinutes: Int = 0,
    val sourceDayId: String? = null,
    val sourceContentVersion: String? = null,
    val officialOrderVersion: String? = null,
    val navigationEnabled: Boolean = true
) {
    /**
     * Computed from kind on each read, so it is true only when kind is exactly "stay"; the default
     * kind "scenic" gives false.
     */
    val hotel: Boolean get() = kind == "stay"
}
