/*
 * Derives stable storage keys for a guide's annotation layer from its id, asset version and
 * sign-in state.
 */
package com.talvedor.lushu.android.features.routedetail.assets

/**
 * Identity for the route-map annotation layer of a guide's asset version.
 */
data class RouteMapAnnotationIdentity(
    val guideId: Long,
    val assetVersion: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val signedIn: Boolean
) {
    /**
     * For guideId 7 and a blank version this is route_map_route_7_default_layer.
     */
    val clientAnnotationId: String = listOf(
        "route_map",
        "route",
        guideId.toString(),
        assetVersion.ifBlank { "default" },
        "layer"
    ).joinToString("_")

    val storagePrefix: String = "${if (signedIn) "signed" else "anonymous"}.$clientAnnotationId"
}
