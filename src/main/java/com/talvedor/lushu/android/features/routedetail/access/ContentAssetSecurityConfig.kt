/*
 * Carries switches for saving and previewing content assets, plus the map delivery mode; the
 * defaults allow only PDF preview and leave the save policy unverified.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class ContentAssetSecurityConfig(
    val pdfPreviewEnabled: Boolean = true,
    val pdfSaveEnabled: Boolean = false,
    val routeMapOriginalSaveEnabled: Boolean = false,
    val routeMapOriginalPreviewEnabled: Boolean = false,
    val configContract: Int? = null,
    val savePolicyAvailable: Boolean = false,
    val mapAssetDelivery: MapAssetDelivery = MapAssetDelivery.UNKNOWN
) {
    /**
     * True only when configContract is exactly 2 and savePolicyAvailable is set, so a null
     * contract yields false.
     */
    val verifiedSavePolicy: Boolean
        get() = configContract == 2 && savePolicyAvailable

    companion object { val conservative = ContentAssetSecurityConfig() }
}
