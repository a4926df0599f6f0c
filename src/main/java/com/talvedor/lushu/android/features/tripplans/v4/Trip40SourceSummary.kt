package com.talvedor.lushu.android.features.tripplans.v4

/** Compact source explanation: identity, title, kind and reason. */
data class Trip40SourceSummary(
    val id: String,
    val title: String,
    val kind: String,
    val reason: String
)
