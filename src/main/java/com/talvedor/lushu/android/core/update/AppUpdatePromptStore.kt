/*
 * Records in private shared preferences, keyed per version code, when an update prompt was
 * dismissed, and suppresses auto-prompting for that version for 24 hours.
 */
package com.talvedor.lushu.android.core.update

import android.content.Context

object AppUpdatePromptStore {
    private const val PREFERENCES = "ptls_app_update_prompt"
    private const val REMIND_INTERVAL_MS = 24L * 60L * 60L * 1000L

    fun shouldAutoPrompt(context: Context, versionCode: Int, now: Long = System.currentTimeMillis()): Boolean {
        val dismissedAt = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getLong("dismissed_$versionCode", 0L)
        // Also prompts if the clock went backwards; dismissed at t, now t+23h gives false.
        return dismissedAt <= 0L || now - dismissedAt < 0L || now - dismissedAt >= REMIND_INTERVAL_MS
    }

    fun rememberDismissed(context: Context, versionCode: Int, now: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putLong("dismissed_$versionCode", now).apply()
    }
}
