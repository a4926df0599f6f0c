/*
 * Persists the location primer's state in private shared preferences: when it was last put off,
 * and whether the last request was denied. Writers stamp these values, and readers combine them
 * with the current time or live permission.
 */
package com.talvedor.lushu.android.ui.components

import android.content.Context

object LocationPermissionPrimerStore {
    private const val PreferencesName = "location_permission_primer"
    private const val DeferredAt = "deferred_at"
    private const val Denied = "denied"

    fun shouldAutoShow(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val deferredAt = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getLong(DeferredAt, 0L)
            .takeIf { it > 0L }
        return locationPrimerDue(deferredAt, nowMillis)
    }

    fun markDeferred(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putLong(DeferredAt, nowMillis)
            .apply()
    }

    /**
     * Saves denied as the inverse of granted. A denial also restamps the deferral time, so
     * shouldAutoShow counts from that moment, while a grant keeps any earlier stamp.
     */
    fun recordResult(context: Context, granted: Boolean, nowMillis: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(Denied, !granted)
            .apply {
                // This block is Kotlin's apply scope function on the editor, and the trailing
                // apply() commits asynchronously.
                if (!granted) {
                    putLong(DeferredAt, nowMillis)
                }
            }
            .apply()
    }

    /**
     * The denied flag defaults to false until a result is recorded.
     */
    fun shouldShowDeniedState(context: Context): Boolean =
        shouldShowLocationDenied(
            hasLocationPermission(context),
            context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
                .getBoolean(Denied, false),
        )
}
