/*
 * Bundles a reorder input with its current and proposed drives.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40OrderPreview(val input: Trip40OrderInput, val current: Trip40Drive, val proposed: Trip40Drive)
