/*
 * Keeps a device-local push opt-in flag in private SharedPreferences and mirrors it in a StateFlow
 * for observers. When no value is stored yet, initialize seeds it once from the legacy store and
 * then loads it into the flow. isEnabled reruns initialize on every query. setEnabled writes with
 * a blocking commit and updates the flow only after the write succeeds; both writers lock on the
 * object.
 */
package com.talvedor.lushu.android.core.push

import android.content.Context

import com.talvedor.lushu.android.core.auth.LegacyUniSessionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Device-local push contract; Uni storage remains only a one-time migration source. */
internal object PushOptInStore {
    private const val PREFERENCES = "ptls_push_opt_in"
    private const val ENABLED = "enabled"

    /**
     * Starts false, so observers see push as disabled until initialize or setEnabled succeeds.
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled

    @Synchronized
    fun initialize(context: Context): Boolean {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Migration runs only while the key is absent, so after one successful commit the legacy
        // value is never read again.
        if (!preferences.contains(ENABLED)) {
            // A null legacy answer counts as opted out.
            val legacyEnabled = LegacyUniSessionStore.readNotificationOptIn(context) == true
            if (!preferences.edit().putBoolean(ENABLED, legacyEnabled).commit()) {
                // On a failed write the flow is forced to false, so it never reports an opt-in
                // that was not persisted.
                _enabled.value = false
                return false
            }
        }
        _enabled.value = preferences.getBoolean(ENABLED, false)
        return true
    }

    /**
     * Yields false when initialization fails, and otherwise the value just reloaded from
     * preferences.
     */
    fun isEnabled(context: Context): Boolean = initialize(context) && _enabled.value

    @Synchronized
    fun setEnabled(context: Context, value: Boolean): Boolean {
        if (!context.applicationContext
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ENABLED, value)
                .commit()
        ) {
            // The flow keeps its previous value when the write fails.
            return false
        }
        _enabled.value = value
        return true
    }
}
