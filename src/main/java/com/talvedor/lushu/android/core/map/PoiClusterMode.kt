package com.talvedor.lushu.android.core.map

/**
 * How per-POI markers aggregate when they compete for the same screen space.
 */
sealed interface PoiClusterMode {
    /**
     * Carries no parameters, so one shared instance serves every use.
     */
    data object Legacy : PoiClusterMode

    /**
     * Leader clustering: pins closer than [minimumCenterDistanceDp] to a
     * cluster leader are merged into it.
     */
    data class Leader(val minimumCenterDistanceDp: Float) : PoiClusterMode
}
