/*
 * Ties offline packages to one account by storing a SHA-256 hex key of a prefixed, trimmed phone
 * in private preferences. bindFromProfile only records that key under OfflinePackageLifecycleLock.
 * onLogin first finishes pending and orphaned deletions, then under the lock detaches every known
 * route the key does not own and saves the key, and it deletes the detached bytes once the lock is
 * released. sessionStillCurrent is checked again between steps, so a session change aborts the
 * work without saving the key.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import android.content.SharedPreferences
import com.talvedor.lushu.android.core.config.AccountScopedStores
import java.io.File
import java.security.MessageDigest

/** Binds offline packages to the hashed key of the signed-in account. */
object OfflineAccountBinding {
    private const val PreferencesName = "offline_account_binding"
    private const val KeyActive = "active_account_key"
    /**
     * Accepts only 11 digits starting with 1; anything else makes bindFromProfile return null.
     */
    private val FullPhone = Regex("""^1\d{10}$""")

    /** Stable opaque account scope; the phone is not stored by this offline cache. */
    fun keyForPhone(phone: String): String = MessageDigest.getInstance("SHA-256")
        .digest("ptls-offline-account-v1:${phone.trim()}".toByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }

    /**
     * An empty stored value counts as unbound, just like a missing one.
     */
    fun current(context: Context): String? =
        preferences(context).getString(KeyActive, null)?.takeIf { it.isNotEmpty() }

    fun bindFromProfile(
        context: Context,
        phone: String?,
        sessionStillCurrent: () -> Boolean
    ): String? {
        val accountKey = phone?.trim()
            ?.takeIf { it.matches(FullPhone) }
            ?.let(::keyForPhone)
            ?: return null
        return OfflinePackageLifecycleLock.withLock {
            if (!sessionStillCurrent()) return@withLock null
            // The key is returned only if the session is still current inside the lock and the
            // commit succeeded.
            if (preferences(context).edit().putString(KeyActive, accountKey).commit()) accountKey else null
        }
    }

    fun onLogin(
        context: Context,
        phone: String,
        sessionStillCurrent: () -> Boolean
    ) {
        // Production deletes detached bytes recursively; the internal overload lets another
        // deleter be passed in.
        onLoginWithByteCleanup(context, phone, sessionStillCurrent, File::deleteRecursively)
    }

    internal fun onLoginWithByteCleanup(
        context: Context,
        phone: String,
        sessionStillCurrent: () -> Boolean,
        deleteBytes: (File) -> Boolean
    ) {
        val accountKey = keyForPhone(phone)
        if (!sessionStillCurrent()) return
        // Both checks throw, before the lock is taken, while an earlier account's deletion is
        // unfinished.
        check(AccountScopedStores.finishPendingOfflineDeletion(context)) { "旧账号离线内容尚未清理完成" }
        check(OfflinePackageLifecycleLock.cleanupOrphanedPackages(context)) { "旧账号离线内容尚未清理完成" }
        val detachedRoutes = mutableListOf<DetachedOfflineRoute>()
        val committed = try {
            OfflinePackageLifecycleLock.withLock {
                if (!sessionStillCurrent()) return@withLock false
                if (current(context) != accountKey) AccountScopedStores.clearTripRecovery(context)
                val packages = OfflineDownloadedPackageStore.list(context).associateBy { it.routeId }
                // Route ids are the integer-named entries under the packages root, joined with
                // both store views so that a record or folder missing from one side is still
                // found.
                val packageRouteIds = offlinePackagesRoot(context)
                    .takeIf { it.exists() }
                    ?.let { root -> checkNotNull(root.listFiles()) { "离线目录无法读取" } }
                    ?.mapNotNull { it.name.toIntOrNull() }
                    .orEmpty()
                (OfflineDownloadedPackageStore.storedRouteIds(context) + packageRouteIds + packages.keys).forEach { routeId ->
                    if (!sessionStillCurrent()) return@withLock false
                    // Routes with no package record are detached too, since a null key never
                    // equals accountKey.
                    if (packages[routeId]?.accountKey != accountKey) {
                        val detached = OfflinePackageLifecycleLock.detachRoute(context, routeId)
                        detachedRoutes += detached
                        check(detached.result == OfflinePackageDeleteResult.Deleted) { "旧账号离线内容尚未清理完成" }
                    }
                }
                if (!sessionStillCurrent()) return@withLock false
                check(preferences(context).edit().putString(KeyActive, accountKey).commit()) { "离线账号绑定未能保存" }
                true
            }
        } catch (error: Throwable) {
            // On any failure, bytes already detached are still deleted before the error is
            // rethrown.
            detachedRoutes.forEach { route ->
                OfflinePackageLifecycleLock.deleteDetachedBytes(route, deleteBytes)
            }
            throw error
        }
        var reclaimed = true
        detachedRoutes.forEach { route ->
            if (OfflinePackageLifecycleLock.deleteDetachedBytes(route, deleteBytes) != OfflinePackageDeleteResult.Deleted) {
                reclaimed = false
            }
        }
        // Reclaim failures throw only when the key was saved; after an aborted session they are
        // ignored.
        check(!committed || reclaimed) { "旧账号离线内容尚未清理完成" }
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
}
