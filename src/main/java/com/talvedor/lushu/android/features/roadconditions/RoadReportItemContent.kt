/*
 * Renders one road report card in a lazy list. The class holds the item list and a click callback,
 * and Content(index) looks up the item by position and draws its update time, status, title and a
 * content preview. The item's canOpenDetail flag decides whether the card responds to taps, the
 * status colour, and which hint replaces blank content.
 */
package com.talvedor.lushu.android.features.roadconditions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Every index passed to Content must fall inside items, or the lookup throws.
 */
internal class RoadReportItemContent(
    private val items: List<RoadReportItem>,
    private val onItemClick: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Padding before background leaves a 16dp by 6dp margin outside the card; clickable and
        // the 14dp inner padding sit inside it, so taps on the margin do nothing and a tap passes
        // item.id to onItemClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .background(PtlsColors.secondaryBackground)
                .clickable(enabled = item.canOpenDetail) { onItemClick(item.id) }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = item.updatedAt,
                    color = PtlsColors.secondaryText,
                    style = MaterialTheme.typography.bodySmall
                )
                // Green marks an openable item; otherwise the status uses the same grey as the
                // date.
                Text(
                    text = item.statusText,
                    color = if (item.canOpenDetail) {
                        PtlsColors.brandGreen
                    } else {
                        PtlsColors.secondaryText
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = item.title,
                color = PtlsColors.bodyText,
                style = MaterialTheme.typography.titleMedium
            )
            // Blank or whitespace-only content becomes a hint chosen by canOpenDetail; the text is
            // cut to two lines with an ellipsis.
            Text(
                text = item.content.ifBlank {
                    if (item.canOpenDetail) "点击查看完整路况详情" else "当前状态暂不可查看详情"
                },
                color = PtlsColors.secondaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
