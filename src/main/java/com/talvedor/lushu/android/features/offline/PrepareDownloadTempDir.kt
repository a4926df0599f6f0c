/*
 * Asks the lifecycle lock for a route's temp directory, returning its nullable File unchanged.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import java.io.File

internal suspend fun prepareDownloadTempDir(context: Context, routeId: Int, storageVersion: String): File? {
    return OfflinePackageLifecycleLock.prepareTempDirectory(context, routeId, storageVersion)
}
