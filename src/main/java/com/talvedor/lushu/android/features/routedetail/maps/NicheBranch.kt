/*
 * Internal pairing of a niche route with an integer group number.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal data class NicheBranch(
    val route: MapGameNicheRoute,
    val groupNumber: Int,
)
