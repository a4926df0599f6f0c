/*
 * Keeps the appearance and large-text settings in a private SharedPreferences file and exposes
 * them to Compose. Setters write with apply(), which returns before the disk write, then bump a
 * shared counter. Readers collect that counter and use it as a remember key, so every composable
 * that reads a setting re-reads the file after any write.
 */
package com.talvedor.lushu.android.core.config

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow

/** The display settings (appearance, large text), kept on the device. */
object DisplayPreferenceStore {
    /**
     * Stored by name, so renaming a constant makes values stored earlier fall back to System.
     */
    enum class Appearance { Light, Dark, System }

    private const val PREFERENCES = "ptls_display_preferences"
    private const val APPEARANCE = "appearance"
    private const val LARGE_TEXT = "large_text"

    // Bumped on each write, so every remember* reader reads the stored values again.
    private val changes = MutableStateFlow(0)

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun setAppearance(context: Context, mode: Appearance) {
        preferences(context).edit().putString(APPEARANCE, mode.name).apply()
        changes.value++
    }

    fun setLargeTextEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(LARGE_TEXT, enabled).apply()
        changes.value++
    }

    /** An unset or unknown stored value follows the system. */
    @Composable
    fun rememberAppearance(): Appearance {
        val context = LocalContext.current
        // Collecting the counter makes this composable recompose on every write, including writes
        // to the other setting.
        val version by changes.collectAsState()
        return remember(context, version) {
            val stored = preferences(context).getString(APPEARANCE, null)
            Appearance.entries.firstOrNull { it.name == stored } ?: Appearance.System
        }
    }

    @Composable
    fun rememberDarkThemeEnabled(): Boolean = when (rememberAppearance()) {
        Appearance.Light -> false
        Appearance.Dark -> true
        // isSystemInDarkTheme follows the current configuration, so System flips with the device
        // setting.
        Appearance.System -> isSystemInDarkTheme()
    }

    @Composable
    fun rememberLargeTextEnabled(): Boolean {
        val context = LocalContext.current
        val version by changes.collectAsState()
        // Off until it is set.
        return remember(context, version) { preferences(context).getBoolean(LARGE_TEXT, false) }
    }
}
