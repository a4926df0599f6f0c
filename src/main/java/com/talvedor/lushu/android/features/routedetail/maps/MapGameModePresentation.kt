/*
 * Describes which map modes are available, the default one, and titles for the switcher.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class MapGameModePresentation(
    val availableModes: Set<MapGameMode>,
    val defaultMode: MapGameMode,
    val showSwitcher: Boolean,
    val singleModeTitle: String?,
    val nicheTabTitle: String
) {
    /**
     * Maps any unavailable mode to defaultMode, e.g. NICHE becomes RECOMMENDED when only
     * RECOMMENDED is available.
     */
    fun normalized(mode: MapGameMode): MapGameMode = if (mode in availableModes) mode else defaultMode
}
