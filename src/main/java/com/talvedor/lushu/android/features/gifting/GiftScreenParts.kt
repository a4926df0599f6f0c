/*
 * Provides the shared frame and the error line of the gift screens. GiftPage stacks a fixed header
 * row over a content column that takes the remaining height. Because of that, screen content can
 * use weight to fill the space or to push a button to the bottom.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Page frame of the gift screens: back icon and title, then the content. */
@Composable
internal fun GiftPage(
    title: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    backEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) = Column(Modifier.fillMaxSize().statusBarsPadding()) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // backEnabled only disables this button; the system back gesture needs its own handler.
        IconButton(onClick = onBack, enabled = backEnabled, content = backIcon)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
    // weight(1f) gives the content column all height left after the header row.
    Column(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/** Error text of the annual state, if any. */
@Composable
internal fun GiftError(state: AnnualGiftUiState) {
    // A null error draws nothing, so screens can call this unconditionally.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
