/*
 * Keeps one request id per intent key in private shared preferences. Writes and conditional
 * removal are serialized on a lock shared by all instances, while reads take no lock.
 */
package com.talvedor.lushu.android.features.payment

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesPaymentRequestIdStorage(context: Context) : PaymentRequestIdStorage {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "wechat_app_payment_requests",
            Context.MODE_PRIVATE,
        )

    override fun read(intentKey: String): String? = preferences.getString(intentKey, null)

    override fun write(intentKey: String, requestId: String): Boolean =
        synchronized(lock) {
            // Returns the synchronous commit result, so callers learn whether the id was
            // persisted.
            if (preferences.edit().putString(intentKey, requestId).commit()) {
                true
            } else {
                // A failed commit also drops the stored key.
                preferences.edit().remove(intentKey).commit()
                false
            }
        }

    override fun removeIfMatches(intentKey: String, requestId: String) {
        synchronized(lock) {
            // Removes the entry only when the stored id equals the given one, so a newer id
            // written under the same key survives.
            if (preferences.getString(intentKey, null) == requestId) {
                preferences.edit().remove(intentKey).commit()
            }
        }
    }

    private companion object {
        val lock = Any()
    }
}
