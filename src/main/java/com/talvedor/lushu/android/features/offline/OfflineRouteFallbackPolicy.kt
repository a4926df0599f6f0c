package com.talvedor.lushu.android.features.offline

/** The package is used only after an offline failure and when it opened successfully. */
object OfflineRouteFallbackPolicy {
    /**
     * A Ready package is still ignored unless the online request failed.
     */
    fun shouldUsePackage(isOfflineFailure: Boolean, opened: OfflineOpenResult): Boolean =
        isOfflineFailure && opened is OfflineOpenResult.Ready
}
