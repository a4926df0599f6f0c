/*
 * Three-valued marker whose UNKNOWN case is kept apart from LEGACY and AUTHENTICATED.
 */
package com.talvedor.lushu.android.features.routedetail.access

enum class MapAssetDelivery {
    UNKNOWN,
    LEGACY,
    AUTHENTICATED,
}
