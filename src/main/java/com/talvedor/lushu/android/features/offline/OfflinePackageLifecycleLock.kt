/*
 * Coordinates the lifecycle of offline package directories behind one process-wide monitor.
 * Bookkeeping changes and renames into trash happen inside withLock, while recursive byte deletion
 * usually runs after the lock is released. A directory is first detached by renaming it to a
 * uniquely named ".deleting-<routeId>-<uuid>" entry, which is recorded in activeTrashDirectories.
 * That entry is then deleted and unregistered. Temp directories stay registered from
 * prepareTempDirectory until releaseTempDirectory, and in-flight temp cleanups publish a
 * TempCleanup latch so that later sweeps wait for them. Route generations and the uncertain-commit
 * set let callers detect a racing deletion and keep orphan cleanup away from routes whose record
 * deletion may not have committed.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** Serializes preparation, deletion and cleanup of offline package directories. */
internal object OfflinePackageLifecycleLock {
    /**
     * Guards every collection below; touch them only through withLock.
     */
    private val monitor = Any()
    /**
     * Counter bumped once per detachRoute call; a missing entry reads as 0, so a route detached
     * twice reads 2.
     */
    private val routeGenerations = mutableMapOf<Int, Long>()
    /**
     * Absolute paths of temp directories handed out and not yet released; cleanupInterruptedTemps
     * skips them.
     */
    private val activeTempDirectories = mutableSetOf<String>()
    /**
     * Temp cleanups whose bytes are still being deleted; a new sweep snapshots these and waits on
     * their latches.
     */
    private val activeTempCleanups = mutableSetOf<TempCleanup>()
    /**
     * Trash paths that some operation is currently deleting; cleanupOrphanedPackages adopts only
     * trash that is not listed here.
     */
    private val activeTrashDirectories = mutableSetOf<String>()
    /**
     * Route ids whose record deletion has not been confirmed as committed; cleanupOrphanedPackages
     * leaves their directories alone.
     */
    private val uncertainRecordCommits = mutableSetOf<Int>()
    private val trashName = Regex("""^\.deleting-[0-9]+-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    /**
     * A random UUID per call gives repeated detaches of the same route distinct trash names under
     * the same root.
     */
    private fun trashFor(
        root: File,
        routeId: Int,
    ): File = File(root, ".deleting-$routeId-${UUID.randomUUID()}")

    /**
     * synchronized is reentrant, so methods that already hold the lock can call
     * detachUncommittedDirectory or withLock again.
     */
    fun <T> withLock(block: () -> T): T = synchronized(monitor, block)

    fun routeGeneration(routeId: Int): Long = withLock { routeGenerations[routeId] ?: 0L }

    /**
     * Callers pass a value read earlier from routeGeneration; any detachRoute in between makes
     * this false.
     */
    fun routeGenerationIsCurrent(
        routeId: Int,
        generation: Long,
    ): Boolean = withLock { (routeGenerations[routeId] ?: 0L) == generation }

    fun hasActiveTempDirectories(): Boolean = withLock { activeTempDirectories.isNotEmpty() || activeTempCleanups.isNotEmpty() }

    /**
     * Returns true only if the route was not already marked.
     */
    fun markRecordCommitUncertain(routeId: Int): Boolean = withLock { uncertainRecordCommits.add(routeId) }

    fun clearRecordCommitUncertain(routeId: Int): Boolean = withLock { uncertainRecordCommits.remove(routeId) }

    fun hasUncertainRecordCommits(): Boolean = withLock { uncertainRecordCommits.isNotEmpty() }

    /**
     * Renames orphans into trash in one locked pass, then deletes them unlocked; the result is
     * true only if every rename and every deletion succeeded.
     */
    fun cleanupOrphanedPackages(
        context: Context,
        deleteBytes: (File) -> Boolean = File::deleteRecursively,
    ): Boolean {
        val detachedOrphans = mutableListOf<File>()
        val detachSucceeded = withLock {
            val root = offlinePackagesRoot(context)
            if (!root.exists()) {
                return@withLock true
            }
            if (!root.isDirectory) {
                return@withLock false
            }
            // A route that appears in storedRouteIds but has no listed record is skipped at the
            // check below rather than treated as orphaned.
            val activeRecords = OfflineDownloadedPackageStore.list(context).associateBy { it.routeId }
            val storedRouteIds = OfflineDownloadedPackageStore.storedRouteIds(context)
            val children = root.listFiles() ?: return@withLock false
            var allDetached = true
            for (child in children) {
                if (trashName.matches(child.name)) {
                    // Adopt trash left behind by an interrupted deletion; the active-path
                    // check skips trash still owned by another operation.
                    if (child.absolutePath !in activeTrashDirectories) {
                        activeTrashDirectories += child.absolutePath
                        detachedOrphans += child
                    }
                    continue
                }
                // Entries whose names are not integers are ignored, so unrelated files survive.
                val routeId = child.name.toIntOrNull() ?: continue
                if (!child.isDirectory || routeId in uncertainRecordCommits) {
                    continue
                }
                val activeRecord = activeRecords[routeId]
                // The record exists but is not active, so its bytes are left in place.
                if (activeRecord == null && routeId in storedRouteIds) {
                    continue
                }
                val packageDir = activeRecord?.let { offlinePackageDir(context, it) }
                // An active record whose package directory cannot be resolved is skipped rather
                // than risk removing live bytes.
                if (activeRecord != null && packageDir == null) {
                    continue
                }
                // With no record, the whole route directory goes; with a record, only its sibling
                // storage-version entries go.
                val cleanupTargets = if (activeRecord == null) {
                    listOf(child)
                } else {
                    val storageVersionDirs = child.listFiles()
                    if (storageVersionDirs == null) {
                        allDetached = false
                        continue
                    }
                    storageVersionDirs.filter { storageDirectory ->
                        when {
                            // If the record names no storage version directory, every subdirectory
                            // with a valid storage-version name is removed; otherwise every entry
                            // except packageDir is removed, including plain files.
                            activeRecord.storageVersionDir == null ->
                                storageDirectory.isDirectory && isOfflineStorageVersion(storageDirectory.name)
                            else -> storageDirectory != packageDir
                        }
                    }
                }
                for (target in cleanupTargets) {
                    val trash = trashFor(root, routeId)
                    // A failed rename leaves that target in place, marks the pass partial and
                    // moves on to the next target.
                    if (!target.renameTo(trash)) {
                        allDetached = false
                        continue
                    }
                    activeTrashDirectories += trash.absolutePath
                    detachedOrphans += trash
                }
            }
            allDetached
        }

        var allDeleted = true
        // Deletion runs outside the lock; finally unregisters each trash path even if deleteBytes
        // throws.
        detachedOrphans.forEach { trash ->
            try {
                if (trash.exists() && !deleteBytes(trash)) {
                    allDeleted = false
                }
            } finally {
                withLock { activeTrashDirectories -= trash.absolutePath }
            }
        }
        return detachSucceeded && allDeleted
    }

    /**
     * Child names parse a route id from the text before the first '-', so "42-v3" gives 42 and
     * "tmp" gives 0; detached temps go to trash under the packages root.
     */
    fun cleanupInterruptedTemps(
        context: Context,
        deleteBytes: (File) -> Boolean = File::deleteRecursively,
    ): Boolean {
        val detachedOrphans = mutableListOf<DetachedOfflineRoute>()
        val waitingCleanups = mutableListOf<TempCleanup>()
        var cleanupSpan: TempCleanup? = null
        var detachSucceeded = withLock {
            // The snapshot is taken before this sweep registers its own span, so it never waits on
            // itself.
            waitingCleanups += activeTempCleanups
            val root = offlineTempRoot(context)
            if (!root.exists()) {
                return@withLock true
            }
            if (!root.isDirectory) {
                return@withLock false
            }
            val children = root.listFiles() ?: return@withLock false
            var allDetached = true
            for (child in children) {
                if (child.absolutePath in activeTempDirectories) {
                    continue
                }
                val detached = detachUncommittedDirectory(
                    context,
                    child.name.substringBefore('-').toIntOrNull() ?: 0,
                    child,
                )
                if (detached.result == OfflinePackageDeleteResult.Deleted) {
                    detachedOrphans += detached
                } else {
                    allDetached = false
                }
            }
            // A latch is registered only when there are bytes to delete.
            if (detachedOrphans.isNotEmpty()) {
                TempCleanup().also { cleanup ->
                    cleanupSpan = cleanup
                    activeTempCleanups += cleanup
                }
            }
            allDetached
        }
        try {
            for (detached in detachedOrphans) {
                if (deleteDetachedBytes(detached, deleteBytes) != OfflinePackageDeleteResult.Deleted) {
                    detachSucceeded = false
                }
            }
        } finally {
            // succeeded is written before countDown, so any waiter released by the latch reads the
            // final value.
            cleanupSpan?.let { cleanup ->
                cleanup.succeeded = detachSucceeded
                withLock {
                    activeTempCleanups -= cleanup
                    cleanup.done.countDown()
                }
            }
        }
        // Wait for cleanups that were already running when this sweep started.
        for (cleanup in waitingCleanups) {
            // Blocks until the other cleanup finishes; this must run without holding the lock,
            // since finishing cleanups need the lock to count down.
            cleanup.done.await()
            if (!cleanup.succeeded) {
                detachSucceeded = false
            }
        }
        return detachSucceeded
    }

    /**
     * Returns null when the sweep fails, the temp root cannot be created, or the directory already
     * exists; route 7 with storage version "v2" gets "7-v2".
     */
    fun prepareTempDirectory(
        context: Context,
        routeId: Int,
        storageVersion: String,
    ): File? {
        if (!cleanupInterruptedTemps(context)) {
            return null
        }
        return withLock {
            val tempRoot = offlineTempRoot(context)
            if (!tempRoot.isDirectory && !tempRoot.mkdirs()) {
                return@withLock null
            }
            // mkdirs returns false for an existing directory, so a second concurrent prepare for
            // the same route and version gets null.
            File(tempRoot, "$routeId-$storageVersion").takeIf(File::mkdirs)?.also { directory ->
                activeTempDirectories += directory.absolutePath
            }
        }
    }

    fun releaseTempDirectory(
        directory: File,
        deleteBytes: (File) -> Boolean = File::deleteRecursively,
    ): Boolean {
        var cleanupSpan: TempCleanup? = null
        // A directory that is already missing needs no cleanup span, so the method returns true at
        // the null-span check.
        val detached = withLock {
            if (!directory.exists()) {
                activeTempDirectories -= directory.absolutePath
                return@withLock DetachedOfflineRoute(0, OfflinePackageDeleteResult.Deleted)
            }
            TempCleanup().also { cleanup ->
                cleanupSpan = cleanup
                activeTempCleanups += cleanup
            }
            // Trash goes under the temp directory's grandparent, falling back to its parent and
            // then to the directory itself.
            detachUncommittedDirectory(
                root = directory.parentFile?.parentFile
                    ?: directory.parentFile
                    ?: directory,
                routeId = directory.name.substringBefore('-').toIntOrNull() ?: 0,
                directory = directory,
            ).also { result ->
                if (result.result == OfflinePackageDeleteResult.Deleted) {
                    activeTempDirectories -= directory.absolutePath
                }
            }
        }
        // The span is null only when the directory was already missing.
        val cleanup = cleanupSpan ?: return true
        var released = false
        try {
            // Keep the cleanup registered until the bytes are gone so concurrent
            // sweeps wait for it.
            released = if (detached.trash != null) {
                deleteDetachedBytes(detached, deleteBytes) == OfflinePackageDeleteResult.Deleted
            } else {
                // The rename into trash failed, so the bytes are deleted in place.
                !directory.exists() || deleteBytes(directory)
            }
            return released
        } catch (_: Exception) {
            released = false
            return false
        } finally {
            // Set before countDown so that sweeps waiting on this cleanup see the outcome.
            cleanup.succeeded = released
            withLock {
                activeTempDirectories -= directory.absolutePath
                activeTempCleanups -= cleanup
                cleanup.done.countDown()
            }
        }
    }

    fun detachUncommittedDirectory(
        context: Context,
        routeId: Int,
        directory: File,
    ): DetachedOfflineRoute = detachUncommittedDirectory(offlinePackagesRoot(context), routeId, directory)

    /**
     * If exists() throws, the directory is treated as present so a rename is attempted; a failed
     * rename is reported as BytesPending.
     */
    private fun detachUncommittedDirectory(
        root: File,
        routeId: Int,
        directory: File,
    ): DetachedOfflineRoute = withLock {
        val exists = try {
            directory.exists()
        } catch (_: Exception) {
            true
        }
        if (!exists) {
            return@withLock DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.Deleted)
        }
        val trash = trashFor(root, routeId)
        val moved = try {
            directory.renameTo(trash)
        } catch (_: Exception) {
            false
        }
        if (!moved) {
            return@withLock DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.BytesPending)
        }
        activeTrashDirectories += trash.absolutePath
        DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.Deleted, trash)
    }

    /**
     * Runs entirely under the lock, so the generation bump, the record deletion and the move to
     * trash are atomic with respect to other lock users.
     */
    fun detachRoute(
        context: Context,
        routeId: Int,
        persistDeletion: (Context, Int) -> Boolean = OfflineDownloadedPackageStore::deleteCommitted,
        moveToTrash: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
    ): DetachedOfflineRoute = withLock {
        // The generation is bumped first, so callers holding the old generation see the change
        // even if the later steps fail.
        routeGenerations[routeId] = (routeGenerations[routeId] ?: 0L) + 1L
        // The route stays marked uncertain until its record deletion is known to have committed.
        uncertainRecordCommits += routeId
        val persisted = try {
            persistDeletion(context, routeId)
        } catch (_: Exception) {
            false
        }
        // RecordFailed leaves the route in uncertainRecordCommits, so orphan cleanup keeps
        // skipping its directory.
        if (!persisted) {
            return@withLock DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.RecordFailed)
        }
        uncertainRecordCommits -= routeId
        val routeDir = offlineRouteDir(context, routeId)
        // No bytes exist on disk, so there is no trash to return.
        if (!routeDir.exists()) {
            return@withLock DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.Deleted)
        }
        val trash = trashFor(offlinePackagesRoot(context), routeId)
        val moved = try {
            moveToTrash(routeDir, trash)
        } catch (_: Exception) {
            false
        }
        if (!moved) {
            return@withLock DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.BytesPending)
        }
        activeTrashDirectories += trash.absolutePath
        DetachedOfflineRoute(routeId, OfflinePackageDeleteResult.Deleted, trash)
    }

    fun deleteDetachedBytes(
        detached: DetachedOfflineRoute,
        deleteBytes: (File) -> Boolean = File::deleteRecursively,
    ): OfflinePackageDeleteResult {
        // Without trash the detach result passes through unchanged, for example RecordFailed or
        // BytesPending.
        val trash = detached.trash ?: return detached.result
        return try {
            if (deleteBytes(trash)) {
                OfflinePackageDeleteResult.Deleted
            } else {
                OfflinePackageDeleteResult.BytesPending
            }
        } catch (error: AssertionError) {
            // An assertion failure only counts as deleted when the bytes are already gone.
            if (trash.exists()) {
                throw error
            }
            OfflinePackageDeleteResult.Deleted
        } catch (_: Exception) {
            OfflinePackageDeleteResult.BytesPending
        } finally {
            // Once this path is unregistered, any bytes left behind can be adopted by a later
            // cleanupOrphanedPackages pass.
            withLock { activeTrashDirectories -= trash.absolutePath }
            if (trash.exists()) {
                Log.w("OfflinePackageCleanup", "Route ${detached.routeId} bytes pending after record deletion")
            }
        }
    }

    /**
     * Detaches the route under the lock, then deletes its trash outside the lock.
     */
    fun deleteRoute(
        context: Context,
        routeId: Int,
        persistDeletion: (Context, Int) -> Boolean = OfflineDownloadedPackageStore::deleteCommitted,
        moveToTrash: (File, File) -> Boolean = { source, target -> source.renameTo(target) },
        deleteBytes: (File) -> Boolean = File::deleteRecursively,
    ): OfflinePackageDeleteResult = deleteDetachedBytes(detachRoute(context, routeId, persistDeletion, moveToTrash), deleteBytes)

    /**
     * Each cleanup counts its latch down exactly once, in the finally block of its owner.
     */
    private class TempCleanup {
        @Volatile
        var succeeded = false
        val done = CountDownLatch(1)
    }
}
