/*
 * Records which first-run guides have been seen in private SharedPreferences, one boolean per
 * guide key.
 */
package com.talvedor.lushu.android.ui.components

import android.content.Context

object FirstRunGuideStore {
    private const val PreferencesName = "first_run_guides"

    /**
     * Unknown or removed keys read as false, so a guide counts as unseen until markSeen stores
     * true.
     */
    fun isSeen(context: Context, key: String): Boolean =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .getBoolean(key, false)

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    fun markSeen(context: Context, key: String) {
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, true)
            .apply()
    }

    /**
     * Removes all given keys in one edit, so those guides read as unseen again; keys not listed
     * keep their state.
     */
    fun reset(context: Context, keys: List<String> = FirstRunGuideKeys.all) {
        val editor = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            .edit()
        for (key in keys) {
            editor.remove(key)
        }
        editor.apply()
    }
}
