package com.talvedor.lushu.android.features.offline

import android.util.Log
import java.io.File
import kotlin.io.deleteRecursively

/**
 * Clean up the temporary directory and any uncommitted version left by a failed or
 * discarded download.
 */
internal suspend fun cleanUpDownloadLeftovers(
    tempDir: File,
    uncommittedFinal: DetachedOfflineRoute?,
    uncommittedFinalPath: File?,
) {
    // A failed temp cleanup is only logged as a warning.
    if (!OfflinePackageLifecycleLock.releaseTempDirectory(tempDir)) {
        Log.w("OfflinePackageCleanup", "Temporary package cleanup incomplete")
    }
    // When nothing was detached, only the temp directory is touched.
    uncommittedFinal?.let { detached ->
        if (detached.result == OfflinePackageDeleteResult.BytesPending) {
            // Bytes are still pending: delete the uncommitted directory directly.
            val cleaned = try {
                val resource = uncommittedFinalPath
                // A null path counts as not cleaned, and a path that is already gone counts as
                // cleaned.
                resource != null && (!resource.exists() || resource.deleteRecursively())
            } catch (exception: Exception) {
                // A delete that throws only produces a warning and is not rethrown.
                false
            }
            if (!cleaned) {
                Log.w("OfflinePackageCleanup", "Uncommitted version cleanup incomplete")
            }
        } else {
            // Otherwise the lifecycle lock deletes the detached bytes.
            val outcome = OfflinePackageLifecycleLock.deleteDetachedBytes(detached)
            // Any result other than Deleted is logged but not retried.
            if (outcome != OfflinePackageDeleteResult.Deleted) {
                Log.w("OfflinePackageCleanup", "Uncommitted version cleanup incomplete")
            }
        }
    }
}
