package com.talvedor.lushu.android.features.offline

/** Availability of optional offline helper assets for one offline route. */
data class OfflineAssetAvailability(
    val textGuide: Boolean,
    val highResolutionMap: Boolean
) {
    /**
     * True when at least one helper asset is present.
     */
    val any: Boolean
        get() = textGuide || highResolutionMap

    companion object {
        val None = OfflineAssetAvailability(textGuide = false, highResolutionMap = false)
    }
}
