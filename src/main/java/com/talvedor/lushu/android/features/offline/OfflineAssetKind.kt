/*
 * Names the two optional helper asset types an offline route may offer.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineAssetKind {
    TEXT_GUIDE,
    HIGH_RESOLUTION_MAP
}
