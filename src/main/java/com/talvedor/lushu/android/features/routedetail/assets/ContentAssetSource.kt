/*
 * Describes a guide asset to export and the values to check against it; only guideId and kind are
 * required, and delivery defaults to AUTHENTICATED.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.routedetail.access.MapAssetDelivery

data class ContentAssetSource(
    val guideId: Int,
    val kind: ContentAssetExportKind,
    val revisionSha256: String? = null,
    val expectedBytes: Long? = null,
    val expectedMime: String? = null,
    val delivery: MapAssetDelivery = MapAssetDelivery.AUTHENTICATED,
    val legacyOriginalUrl: String? = null,
    val watermarkText: String? = null
)
