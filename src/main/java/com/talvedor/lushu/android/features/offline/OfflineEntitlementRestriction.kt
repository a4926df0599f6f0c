/*
 * Tracks unfinished entitlement updates per downloaded package with two records: an in-memory set
 * of marker paths and a synced marker file in the package directory, which outlives the process.
 * prepare sets both records, finish clears them, and isBlocked reports true while either remains.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal object OfflineEntitlementRestriction {
    private val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Marker file inside the package directory that flags an unfinished entitlement update.
    private fun marker(context: Context, pkg: OfflineDownloadedPackage): File? {
        return offlinePackageDir(context, pkg)?.resolve(".entitlement-update-pending")
    }

    fun isBlocked(context: Context, pkg: OfflineDownloadedPackage): Boolean {
        val marker = marker(context, pkg) ?: return false
        // The set covers a prepare whose file write failed; the file covers a marker left by an
        // earlier process.
        return marker.absolutePath in pending || marker.exists()
    }

    fun prepare(context: Context, pkg: OfflineDownloadedPackage): Boolean {
        val marker = marker(context, pkg) ?: return false
        // The path is recorded before the write, so a failed write still blocks the package even
        // though prepare returns false.
        pending.add(marker.absolutePath)
        return try {
            FileOutputStream(marker).use { stream ->
                stream.write("pending".toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            true
        } catch (_: IOException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    fun finish(context: Context, pkg: OfflineDownloadedPackage): Boolean {
        val marker = marker(context, pkg) ?: return false
        return try {
            // A missing marker counts as removed; a failed delete leaves the path in the set, so
            // the package stays blocked.
            val removed = !marker.exists() || marker.delete()
            if (removed) pending.remove(marker.absolutePath)
            removed
        } catch (_: SecurityException) {
            false
        }
    }
}
