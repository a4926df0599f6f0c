/*
 * Renders one clickable card row for a map-game niche item. The row shows a colour stripe, the day
 * title, a status line and a trailing element, all chosen from the item's load status. Taps call
 * back to the caller instead of changing any state here: a FAILED item asks for a retry of its own
 * id, and a READY item asks to open its detail.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.RouteGroupPalette
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
internal fun NicheItemCard(
    item: MapGameNicheItem,
    colorIndex: Int,
    onOpenDetail: (MapGameNicheItem) -> Unit,
    onRetry: (List<String>) -> Unit,
) {
    // The tag includes the item id so tests can find one card among many. Only READY and FAILED
    // items are clickable, so taps on LOADING or NO_TRACK items do nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag("map_game_niche_${item.id}")
            .background(PtlsColors.raisedSurface, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .clickable(enabled = item.status == NicheLoadStatus.READY || item.status == NicheLoadStatus.FAILED) {
                // A failed item is reloaded; a ready one opens its detail.
                if (item.status == NicheLoadStatus.FAILED) onRetry(listOf(item.id)) else onOpenDetail(item)
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Non-ready items still get a stripe, but a transparent one. It keeps its 4dp width, so
        // titles line up across cards of every status.
        val stripeColor = if (item.status == NicheLoadStatus.READY) Color(RouteGroupPalette.color(colorIndex)) else Color.Transparent
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(30.dp)
                .background(stripeColor, androidx.compose.foundation.shape.RoundedCornerShape(2.dp)),
        )
        // Weight 1f gives the text column all leftover width, which pushes the trailing element to
        // the end of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = item.day.title,
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line comes from nicheItemStatusText and is cut to one line with an
            // ellipsis, like the title.
            Text(
                text = nicheItemStatusText(item),
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing element matches the click handling. READY shows a bold green label, FAILED
        // a refresh icon for the retry tap, and LOADING a small spinner. NO_TRACK shows nothing,
        // so its row ends at the text column.
        when (item.status) {
            NicheLoadStatus.READY -> Text("查看", color = PtlsColors.brandGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            NicheLoadStatus.FAILED -> PtlsFinalIcon(PtlsFinalIcon.Refresh, modifier = Modifier.size(16.dp), tint = PtlsColors.brandGreen)
            NicheLoadStatus.LOADING -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = PtlsColors.brandGreen)
            NicheLoadStatus.NO_TRACK -> Unit
        }
    }
}
