/*
 * Renders a sheet for picking a niche route, with a drawer toggle and a clickable header that both
 * ask the caller to flip the expanded state. One presentation value, derived from the items,
 * drives the subtitle and decides whether a retry row replaces the list. When that row is not
 * shown and the sheet is expanded, the items appear as numbered cards in a capped scroll area.
 * Selection and retry callbacks pass straight through to each card.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// Draws the niche route picker sheet: its title row, the optional note,
// the retry module when every niche failed, and the scrolling list of niche items.
@Composable
internal fun NicheRoutePickerSheet(
    items: List<MapGameNicheItem>,
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (MapGameNicheItem) -> Unit,
    onRetry: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    note: String? = null,
) {
    // Computed once per recomposition, so the subtitle and the allFailed branch below always read
    // the same result.
    val presentation = nicheOverviewPresentation(items)
    Column(
        modifier = modifier
            .testTag("map_game_niche_sheet")
            .fillMaxWidth()
            .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The toggle holds no state of its own; it reports the negated current value, so expanded
        // only changes if the caller updates it in onExpandedChange.
        PtlsDrawerToggle(
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // The whole header row sends the same inverted value, so tapping the title acts like the
        // drawer handle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("map_game_niche_toggle")
                .clickable { onExpandedChange(!expanded) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title column all remaining row width.
            Column(Modifier.weight(1f)) {
                Text(title, color = PtlsColors.bodyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // When this returns null, no subtitle line is drawn at all.
                nicheSheetSubtitle(presentation)?.let { subtitle ->
                    Text(subtitle, color = PtlsColors.secondaryText, fontSize = 12.sp)
                }
            }
        }
        // The note shows whether the sheet is collapsed, expanded or failed.
        note?.let { Text(it, color = PtlsColors.secondaryText, fontSize = 12.sp) }

        // Failure wins over expanded: the list stays hidden even when expanded is true, and the
        // retry row shows even when collapsed.
        if (presentation.allFailed) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("map_game_niche_module_retry")
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                    .clickable { onRetry(items.map { it.id }) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Refresh,
                    modifier = Modifier.size(16.dp),
                    tint = PtlsColors.brandGreen,
                )
                Text("这一块没加载出来 · 点击重试", color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        } else if (expanded) {
            // The 300dp cap with vertical scrolling keeps a long list inside the sheet instead of
            // growing it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Card numbers are 1-based, so the item at index 2 is shown as 3.
                items.forEachIndexed { index, item ->
                    NicheItemCard(item, index + 1, onSelect, onRetry)
                }
            }
        }
    }
}
