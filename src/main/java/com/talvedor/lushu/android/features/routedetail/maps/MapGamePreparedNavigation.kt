/*
 * Bundles navigation points with an offline flag, optional warning and notice texts, and an
 * authorization callback that returns true unless replaced.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.AmapNavigator

class MapGamePreparedNavigation(
    val points: List<AmapNavigator.NavPoint>,
    val offline: Boolean,
    val warning: String? = null,
    val notice: String? = null,
    val stillAuthorized: () -> Boolean = { true }
)
