/*
 * Pairs a route id with its delete result and, optionally, a trash file.
 */
package com.talvedor.lushu.android.features.offline

import java.io.File

internal data class DetachedOfflineRoute(
    val routeId: Int,
    val result: OfflinePackageDeleteResult,
    val trash: File? = null
)
