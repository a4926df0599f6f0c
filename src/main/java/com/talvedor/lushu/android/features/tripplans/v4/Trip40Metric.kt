/*
 * Holds one day's road metric: distance and duration with their source labels, an estimated flag,
 * the optional leg from the previous night's origin, and capture identifiers.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Metric(
    val status: String,
    val estimated: Boolean,
    val meters: Double?,
    val seconds: Double?,
    val distanceSource: String,
    val durationSource: String,
    val connectionMeters: Double?,
    val inputHash: String?,
    val connectionSeconds: Double? = null,
    val planId: String? = null,
    val dayId: String? = null,
    val revisionAtCapture: String? = null,
    val officialContentVersion: String? = null,
)
