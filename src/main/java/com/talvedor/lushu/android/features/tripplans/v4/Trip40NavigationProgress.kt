/*
 * Holds the navigation state for one key: section index, launch result, message and a changed
 * flag.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40NavigationProgress(
    val key: Trip40NavigationKey,
    val index: Int = 0,
    val opened: Boolean = false,
    val message: String? = null,
    val changed: Boolean = false
)
