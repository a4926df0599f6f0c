/*
 * Removes account-private local state: account-scoped preference files, cached route-guide files,
 * trip recovery stores and, unless retained, offline package data. Preference files are cleared
 * with synchronous commits, and any failure is reported through check. Offline bytes are removed
 * in two phases: under OfflinePackageLifecycleLock the live package root is renamed to a uniquely
 * named deleting directory, then it is deleted outside the lock. Per-directory latches let one
 * caller delete while others wait. offlinePurgePending and offlinePurgeEpoch let a purge pass
 * report completion only if no newer clear happened meanwhile, and scheduleOfflineBytesDeletion
 * retries in the background.
 */
package com.talvedor.lushu.android.core.config

import android.content.Context
import android.util.Log

import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore
import com.talvedor.lushu.android.features.offline.offlinePackagesRoot
import com.talvedor.lushu.android.features.offline.OfflinePackageLifecycleLock

import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AccountScopedStores {
    const val CACHED_FILE_PREFIX = "route-guide-"
    /**
     * Incremented under the lock on each fully successful offline clear in clearAll, and compared
     * by purge passes to detect a clear that happened while they ran.
     */
    private var offlinePurgeEpoch = 0L
    @Volatile
    private var offlinePurgePending = false
    /**
     * Maps a staged directory's absolute path to the latch its owning pass counts down when done;
     * read and written only under OfflinePackageLifecycleLock.
     */
    private val activePurgeDirectories = mutableMapOf<String, CountDownLatch>()
    /**
     * Matches staged directory names: the fixed prefix followed by a UUID in its lowercase
     * 8-4-4-4-12 hex string form, as produced by UUID.randomUUID().
     */
    private val purgeName = Regex(
        "^offline-packages\\.deleting-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
    )
    /**
     * SupervisorJob keeps one failed retry job from cancelling other launched jobs.
     */
    private val purgeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val NAMES = listOf(
        "search_history", "hz_share_consent",
        "wechat_app_payment", "wechat_app_payment_requests",
        "signup_commerce_intents", "activity_signup_recovery",
        "trip40_drafts",
        "trip40_commands",
        "commerce_pending_operations",
        "benefit_payment_versions",
        "gift_arrival_notice",
        "route_map_annotations",
        "ptls_pdf_reading_position",
        "ptls_route_map_reading_position",
        "offline_downloaded_packages",
        "offline_account_binding",
    )

    /**
     * Subset of NAMES that clearAll skips in its first pass and clears only when offline packages
     * are not kept.
     */
    private val OFFLINE_PACKAGE_STORES =
        setOf("offline_downloaded_packages", "offline_account_binding")

    /**
     * Listed only for allKnownStores; clearAll never touches these.
     */
    private val DEVICE_SCOPED = listOf(
        "ptls_usage_analytics",
        "display_preferences",
        "ptls_privacy_consent",
        "ptls_notification_permission",
        "ptls_push_opt_in",
        "first_run_guides",
        "location_permission_primer",
        "home_featured_snapshot",
        "home_featured_cover_cache",
        "ptls_legacy_uni_migration",
        "ptls_app_update_prompt",
        "ptls_installation_identity",
        "ptls_ugc_hidden",
    )

    /** Trip recovery stores that [clearAll] can optionally retain. */
    private val TRIP_RECOVERY_STORES = setOf("trip40_drafts", "trip40_commands")
    /** All known stores, both account-scoped and device-scoped. */
    internal fun allKnownStores(): List<String> = NAMES + DEVICE_SCOPED

    /**
     * Remove account-private local state. Device-scoped preferences are left untouched.
     */
    fun clearAll(
        context: Context,
        keepOfflinePackages: Boolean = false,
        deferOfflineBytes: Boolean = false,
        keepTripRecovery: Boolean = false,
    ) {
        // Keeping trip recovery requires keeping offline packages. For example,
        // keepTripRecovery=true with keepOfflinePackages=false throws IllegalArgumentException
        // before anything is cleared.
        require(!keepTripRecovery || keepOfflinePackages) {
            "Recovery requires retaining its stable account binding"
        }
        val appContext = context.applicationContext
        // Collects the names whose commit returned false, without stopping, so every store is
        // still attempted before failures are reported.
        val failed = NAMES
            .filter { it !in OFFLINE_PACKAGE_STORES && it !in TRIP_RECOVERY_STORES }
            .mapNotNull { name ->
            name.takeIf {
                !appContext.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }.toMutableList()
        // clearTripRecovery throws on its first failed store, which aborts before the cache files
        // are deleted.
        if (!keepTripRecovery) clearTripRecovery(appContext)
        // Delete cached route guide files.
        appContext.cacheDir?.listFiles()
            ?.filter { it.name.startsWith(CACHED_FILE_PREFIX) }
            ?.forEach { it.delete() }
        // With offline packages kept, the package stores, pending flag, epoch and bytes are all
        // left alone, but earlier failures still throw.
        if (keepOfflinePackages) {
            check(failed.isEmpty()) {
                "\u8d26\u53f7\u672c\u5730\u6570\u636e\u672a\u80fd\u6e05\u9664: ${failed.joinToString()}"
            }
            return
        }
        // The offline stores are cleared and the epoch advanced inside the lock, so a concurrent
        // purge pass sees either the old state or the new one, never a mix.
        OfflinePackageLifecycleLock.withLock {
            for (name in OFFLINE_PACKAGE_STORES) {
                if (!appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) failed += name
            }
            // The purge is marked only if every store cleared; otherwise the check below throws
            // and no byte deletion starts.
            if (failed.isEmpty()) {
                offlinePurgePending = true
                offlinePurgeEpoch += 1
            }
        }
        check(failed.isEmpty()) { "\u8d26\u53f7\u672c\u5730\u6570\u636e\u672a\u80fd\u6e05\u9664: ${failed.joinToString()}" }
        // With deferOfflineBytes the pending flag stays set for a later
        // finishPendingOfflineDeletion call. Otherwise one synchronous attempt runs, and
        // background retries follow if it does not complete.
        if (!deferOfflineBytes && !finishPendingOfflineDeletion(appContext)) {
            scheduleOfflineBytesDeletion(appContext)
        }
    }

    /**
     * Runs under the package lifecycle lock and throws on the first store whose commit fails,
     * leaving any later store uncleared.
     */
    internal fun clearTripRecovery(context: Context) {
        OfflinePackageLifecycleLock.withLock {
            for (name in TRIP_RECOVERY_STORES) {
                val cleared = context.applicationContext
                    .getSharedPreferences(name, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()
                check(cleared) { "\u884c\u7a0b\u6062\u590d\u8d44\u6599\u672a\u80fd\u6e05\u9664" }
            }
        }
    }

    fun scheduleOfflineBytesDeletion(context: Context) {
        val app = context.applicationContext
        purgeScope.launch {
            // Up to 20 attempts 500 ms apart, about 10 seconds in all. After that it only logs a
            // warning, and the pending flag stays set.
            repeat(20) {
                if (finishPendingOfflineDeletion(app)) return@launch
                delay(500)
            }
            Log.w("OfflinePackageCleanup", "Signed-out package cleanup incomplete")
        }
    }

    fun finishPendingOfflineDeletion(context: Context): Boolean =
        finishPendingOfflineDeletionWithByteCleanup(context, File::deleteRecursively)

    /**
     * deleteBytes is a parameter so the byte deletion can be swapped. The result is true only if
     * every claimed directory is gone, no staged directory remains, and the epoch did not change
     * during the pass.
     */
    internal fun finishPendingOfflineDeletionWithByteCleanup(
        context: Context,
        deleteBytes: (File) -> Boolean,
    ): Boolean {
        val appContext = context.applicationContext
        val ownedPurgeDirectories = mutableListOf<Pair<File, CountDownLatch>>()
        val waitingPurgeDirectories = mutableListOf<Pair<File, CountDownLatch>>()
        val plan = OfflinePackageLifecycleLock.withLock {
            // If filesDir cannot be listed, the pass claims nothing and reports false, keeping the
            // current epoch.
            val root = appContext.filesDir.listFiles() ?: return@withLock false to offlinePurgeEpoch
            val canonical = offlinePackagesRoot(appContext)
            val noStoredRoutes = OfflineDownloadedPackageStore.storedRouteIds(appContext).isEmpty()
            val hasActiveTempDirectories = OfflinePackageLifecycleLock.hasActiveTempDirectories()
            // A purge is chosen either by the explicit pending flag or when nothing references
            // packages: no stored routes, no active temp directories and no uncertain record
            // commits.
            val purgeSelected = offlinePurgePending ||
                (noStoredRoutes &&
                    !hasActiveTempDirectories &&
                    !OfflinePackageLifecycleLock.hasUncertainRecordCommits())
            // Staged directories left by earlier interrupted passes are collected whether or not a
            // new purge is selected.
            val roots = root.filter { sibling ->
                sibling.name.matches(purgeName)
            }.toMutableList()
            // Stage the live package root under a unique purge name before deleting its bytes.
            val quiesced = if (purgeSelected && canonical.exists()) {
                // While temp directories are active, the live root is not moved and the pass
                // reports false so that a later attempt retries.
                if (hasActiveTempDirectories) {
                    false
                } else {
                    val staged = File(
                        appContext.filesDir,
                        "offline-packages.deleting-${UUID.randomUUID()}",
                    )
                    // If the rename fails, the live root stays in place and the pass reports
                    // false.
                    if (canonical.renameTo(staged)) {
                        roots += staged
                        true
                    } else false
                }
            } else true
            // The first pass to see a directory owns its deletion; a pass that finds an existing
            // latch waits on it instead of deleting concurrently.
            roots.forEach { directory ->
                val key = directory.absolutePath
                val latch = activePurgeDirectories[key]
                if (latch != null) {
                    waitingPurgeDirectories += directory to latch
                } else {
                    val purgeLatch = CountDownLatch(1)
                    activePurgeDirectories[key] = purgeLatch
                    ownedPurgeDirectories += directory to purgeLatch
                }
            }
            quiesced to offlinePurgeEpoch
        }
        var success = plan.first
        val purgeEpoch = plan.second
        // Deletion runs outside the lock so slow I/O does not block other lock users. An exception
        // counts as failure, and the finally block releases the claim even on failure so waiters
        // are never stuck.
        ownedPurgeDirectories.forEach { (directory, latch) ->
            try {
                if (directory.exists()) success = deleteBytes(directory) && success
            } catch (_: Exception) {
                success = false
            } finally {
                OfflinePackageLifecycleLock.withLock {
                    activePurgeDirectories.remove(directory.absolutePath)
                    latch.countDown()
                }
            }
        }
        // A waiting pass blocks until the owner finishes, then only checks that the directory is
        // gone.
        waitingPurgeDirectories.forEach { (directory, latch) ->
            latch.await()
            success = !directory.exists() && success
        }
        // The final check is made under the lock. For example, if clearAll runs again during the
        // deletion, the epoch moves from 3 to 4, done is false, and the pending flag stays set for
        // the next pass.
        val deletionCompleted = OfflinePackageLifecycleLock.withLock {
            val remainingRoots = appContext.filesDir.listFiles()
            val noRemainingRoots = remainingRoots != null &&
                remainingRoots.none { it.name.matches(purgeName) }
            val done = success && noRemainingRoots &&
                (!offlinePurgePending || !offlinePackagesRoot(appContext).exists()) &&
                purgeEpoch == offlinePurgeEpoch
            if (done) offlinePurgePending = false
            done
        }
        return deletionCompleted
    }

    /**
     * Returns only the account-scoped names, without the device-scoped list.
     */
    internal fun names(): List<String> = NAMES
}
