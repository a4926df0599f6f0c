/*
 * Holds one keyed value's original, local and latest text, a conflict flag and a nullable
 * keep-local choice.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40DraftChoice(
    val key: String,
    val title: String,
    val original: String,
    val local: String,
    val latest: String,
    val conflict: Boolean,
    val useLocal: Boolean?,
)
