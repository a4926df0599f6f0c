/*
 * Lists the two map modes that a mode presentation chooses between.
 */
package com.talvedor.lushu.android.features.routedetail.maps

enum class MapGameMode {
    RECOMMENDED,
    NICHE
}
