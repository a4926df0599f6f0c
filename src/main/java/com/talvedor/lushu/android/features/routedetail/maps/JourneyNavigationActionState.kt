package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.AmapNavigator

/**
 * Defaults are the idle state: not loading, no points (null), no message, not offline.
 */
data class JourneyNavigationActionState(
  val isLoading: Boolean = false,
  val points: List<AmapNavigator.NavPoint>? = null,
  val message: String? = null,
  val offline: Boolean = false,
)
