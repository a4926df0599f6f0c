package com.talvedor.lushu.android.features.offline

/** Pure offline visibility rules shared when mapping a package into RouteDetailData. */
object OfflineRouteDetailVisibility {
    /** The high-resolution map requires both route support and a tile config in the package. */
    fun highResolutionMapAvailable(routeHasHighResolutionMap: Boolean, tileConfigInPackage: Boolean): Boolean =
        routeHasHighResolutionMap && tileConfigInPackage

    /**
     * The PDF shows only when the route includes one and the package holds the file.
     */
    fun pdfAvailable(routeHasPdf: Boolean, pdfInPackage: Boolean): Boolean =
        routeHasPdf && pdfInPackage
}
