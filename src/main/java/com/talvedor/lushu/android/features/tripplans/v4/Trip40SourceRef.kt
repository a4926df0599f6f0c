package com.talvedor.lushu.android.features.tripplans.v4

/**
 * Immutable source identity: the source day and the content and order versions it was taken from.
 */
data class Trip40SourceRef(
    val sourceDayId: String,
    val contentVersion: String,
    val orderVersion: String
)
