/*
 * Holds one adjustment run's inputs and results; groups hold indices into the from..to days, and
 * sourceDays counts those days.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.ranges.IntRange

internal data class Trip40AdjustmentPresentation(
    val source: Trip40Plan,
    val target: Int,
    val from: Int,
    val to: Int,
    val preview: Trip40Preview,
    val drive: List<Trip40Drive>,
    val groups: List<IntRange>,
    val merged: Int,
    val single: Int,
    val minimum: Int,
    val sourceDays: Int,
)
