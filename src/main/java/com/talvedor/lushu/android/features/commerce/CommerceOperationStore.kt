/*
 * Keeps each pending commerce operation as JSON in EncryptedSharedPreferences under its lane key.
 * Every read and write holds a lock shared by all instances, so compareAndSet's read, compare and
 * write happen as one step within the process. compareAndSet caps how many keys exist and how long
 * an entry may be. If the commit fails, it writes the prior raw value back.
 */
package com.talvedor.lushu.android.features.commerce

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.json.Json

private const val MaxPreparedReceiptJsonBytes = 32 * 1024
private const val MaxPendingOperations = 50

class CommerceOperationStore(context: Context) : CommerceOperationStorage {
    private val preferences =
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "commerce_pending_operations",
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    override fun read(lane: String): CommercePendingOperation? =
        synchronized(lock) {
            // A missing key gives null, and stored text that does not decode makes
            // decodeFromString throw.
            preferences.getString(lane, null)?.let<String, CommercePendingOperation> { encoded ->
                Json.decodeFromString(CommercePendingOperation.serializer(), encoded)
            }
        }

    override fun compareAndSet(
        lane: String,
        expected: CommercePendingOperation?,
        value: CommercePendingOperation?,
    ): Boolean =
        synchronized(lock) {
            // Null equals null, so expected null succeeds only on an empty lane, which lets a
            // caller claim it.
            if (read(lane) != expected) return false
            val previous = preferences.getString(lane, null)
            // Only inserting a new key is capped; updates and removals still pass at 50 keys.
            // preferences.all counts the keys of every owner in the file.
            if (
                previous == null &&
                value != null &&
                preferences.all.size >= MaxPendingOperations
            ) {
                commerceRequire(false, "待确认操作较多，请先查看本人订单")
            }
            val encoded =
                value?.let { operation ->
                    Json.encodeToString(CommercePendingOperation.serializer(), operation)
                }
            // Elvis binds tighter than <=, so a removal counts as length 0 and passes.
            commerceRequire(encoded?.length ?: 0 <= MaxPreparedReceiptJsonBytes)
            // commit writes synchronously and returns false if the write fails.
            val committed = preferences.edit().also { editor ->
                if (encoded == null) editor.remove(lane) else editor.putString(lane, encoded)
            }.commit()
            if (!committed) {
                // Puts back the raw string read before the write, or removes the key if there was
                // none.
                preferences.edit().also { editor ->
                    if (previous == null) editor.remove(lane) else editor.putString(lane, previous)
                }.commit()
            }
            committed
        }

    private companion object {
        /**
         * Shared across instances because they all open the same preferences file.
         */
        val lock = Any()
    }
}
