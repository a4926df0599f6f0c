/*
 * Keeps at most one signup intent per lane as JSON in encrypted shared preferences. All three
 * operations synchronize on one companion lock, so every instance is serialized within the
 * process. When a write or remove commit fails, it attempts to restore the lane's prior string and
 * returns false.
 */
package com.talvedor.lushu.android.features.listings

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.json.Json

class SignupIntentStore(context: Context) : SignupIntentStorage {
    private val preferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "signup_commerce_intents",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun read(lane: String): SignupIntent? = synchronized(lock) {
        // A missing lane yields null, and a stored string that is not valid intent JSON makes
        // decoding throw.
        preferences.getString(lane, null)?.let { Json.Default.decodeFromString(SignupIntent.serializer(), it) }
    }

    override fun write(lane: String, intent: SignupIntent): Boolean = synchronized(lock) {
        // Captured first so a failed commit can restore it, or remove the lane if it was absent.
        val previous = preferences.getString(lane, null)
        val encoded = Json.Default.encodeToString(SignupIntent.serializer(), intent)
        if (preferences.edit().putString(lane, encoded).commit()) {
            true
        } else {
            val rollback = preferences.edit()
            if (previous == null) {
                rollback.remove(lane)
            } else {
                rollback.putString(lane, previous)
            }
            rollback.commit()
            false
        }
    }

    /**
     * Removes the lane only if the stored value still decodes to [expected].
     * If the removal cannot be committed, the previous value is written back.
     */
    override fun remove(lane: String, expected: SignupIntent): Boolean = synchronized(lock) {
        val previous = preferences.getString(lane, null)
        // Reentering the same lock is allowed, and equality compares every field, including the
        // payload JSON.
        if (read(lane) != expected) return false
        if (preferences.edit().remove(lane).commit()) return true
        // previous is non-null here, since read just matched a non-null expected.
        preferences.edit().putString(lane, previous).commit()
        false
    }

    private companion object {
        private val lock = Any()
    }
}
