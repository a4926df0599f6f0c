/*
 * Persists pending Trip40 requests per account in an encrypted preferences file. Reads, writes and
 * clears go through a journal whose raw storage namespaces keys via the captured account lease,
 * and each runs under OfflinePackageLifecycleLock. Requests found only under legacy keys are
 * decoded, rewritten to the journal, then read back.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talvedor.lushu.android.features.offline.OfflinePackageLifecycleLock

class Trip40PendingPreferences(context: Context, private val token: String) : Trip40PendingStore {
    private val app = context.applicationContext
    /**
     * Captured once from the application context and token; every namespaced and legacy key below
     * is derived from it.
     */
    private val lease = Trip40AccountLease.capture(app, token)
    /**
     * Keys use deterministic AES256-SIV, so the same name maps to the same stored entry; values
     * use AES256-GCM.
     */
    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            app,
            "trip40_commands",
            MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    private val journal =
        Trip40JournalStorage(
            object : Trip40JournalRawStorage {
                override val namespace: String
                    get() = key("process-journal")

                override fun read(key: String): String? = prefs.getString(this@Trip40PendingPreferences.key(key), null)

                override fun commit(key: String, value: String?): Boolean {
                    // The lease check runs before any edit is staged.
                    lease.check(true)
                    val edit = prefs.edit()
                    val namespaced = this@Trip40PendingPreferences.key(key)
                    if (value == null) {
                        edit.remove(namespaced)
                    } else {
                        edit.putString(namespaced, value)
                    }

                    // Drop the legacy entry once the namespaced key has been written.
                    val legacy = lease.legacyCommandKey(key)
                    // When both names coincide, the removal is skipped so it cannot target the
                    // entry just written.
                    if (legacy != namespaced) {
                        edit.remove(legacy)
                    }

                    // Synchronous commit; its success flag goes back to the journal.
                    return edit.commit()
                }
            },
            ::owner
        )

    private fun owner() {
        lease.check()
    }

    private fun key(id: String) = lease.commandKey(id)

    override fun read(key: String): Trip40Request? {
        return OfflinePackageLifecycleLock.withLock {
            // Falls back to the legacy key and migrates its value into the journal.
            journal.read(key) ?: prefs.getString(lease.legacyCommandKey(key), null)?.let { legacy ->
                Trip40PendingCodec.decode(legacy).also { journal.write(key, it) }
                // The result is what the journal reads back after migration, not the decoded
                // object itself.
                journal.read(key)
            }
        }
    }

    override fun write(key: String, value: Trip40Request) {
        OfflinePackageLifecycleLock.withLock {
            journal.write(key, value)
        }
    }

    override fun clear(key: String) {
        OfflinePackageLifecycleLock.withLock {
            journal.clear(key)
        }
    }
}
