/*
 * Bundles a navigation entry's label, its enabled state and the callback run on click.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameDrawerNavigation(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
