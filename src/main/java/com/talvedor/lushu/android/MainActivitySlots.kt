/*
 * Holds the root composition as composable values: appContent applies the theme around
 * themedSurface, which fills the screen with the page background around PtlsAppScaffold, plus
 * three button labels. The values refer to each other by name only when invoked, so their
 * declaration order does not matter.
 */
package com.talvedor.lushu.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsTheme

internal object MainActivitySlots {
    val appContent: @Composable () -> Unit = { PtlsTheme(content = themedSurface) }
    val themedSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = PtlsColors.pageBackground,
            content = appScaffold,
        )
    }
    val appScaffold: @Composable () -> Unit = { PtlsAppScaffold() }
    val backButtonLabel: @Composable RowScope.() -> Unit = { Text("返回") }
    val updateNowLabel: @Composable RowScope.() -> Unit = { Text("立即更新") }
    val laterLabel: @Composable RowScope.() -> Unit = { Text("稍后") }
}
