/*
 * Records a click on a node, with a version string and time in milliseconds.
 */
package com.talvedor.lushu.android.features.terms

data class TermsClickEvent(
    val version: String,
    val clickedAtMillis: Long,
    val node: String,
)
