/*
 * Wraps a possibly null cover so the cache can record known absences.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal data class JourneyDayCoverEntry(val cover: ImageAssetSelection?)
