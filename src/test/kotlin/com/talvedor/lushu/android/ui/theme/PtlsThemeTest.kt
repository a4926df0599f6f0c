package com.talvedor.lushu.android.ui.theme

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.window.Dialog
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.core.config.DisplayPreferenceStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private val seen = mutableListOf<Color>()

/** Takes no arguments, so Compose skips it unless a state it read changes. */
@Composable private fun SharedColorReader() { seen += PtlsColors.pageBackground }

@RunWith(RobolectricTestRunner::class)
class PtlsThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun choosingDarkRecolorsAnOpenDialogThatReadsOnlyTheSharedColors() {
        // A dialog is a composition of its own, where the new color scheme doesn't reach skipped parts.
        compose.setContent { PtlsTheme { Dialog({}) { SharedColorReader() } } }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); seen.isNotEmpty() }
        compose.runOnIdle { DisplayPreferenceStore.setAppearance(ApplicationProvider.getApplicationContext(), DisplayPreferenceStore.Appearance.Dark) }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); seen.last() == Color(0xFF121815) }
    }
}
