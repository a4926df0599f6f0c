/*
 * The three kinds an offline content row can have, named in package records as offeredKinds.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflinePackageItemKind { ROUTE_TILES, GUIDE_TEXT, HD_MAP_IMAGES }
