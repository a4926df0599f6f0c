package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.maps.JourneyPoiThumbnail
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Summary row for a single stop: an optional caption above it, a numbered badge, a thumbnail,
// the title and subtitle, and an overflow menu.
@Composable
private fun StopSummaryRow(
    item: TripPlanStopItem,
    leadingBadge: String,
    caption: String?,
    removeEnabled: Boolean,
    reorderEnabled: Boolean,
    onAction: () -> Unit,
) {
    // Keyed on item.id so that an open menu doesn't carry over when this slot is recomposed with a
    // different stop, for example after a removal or reorder shifts the list.
    val menuExpanded = remember(item.id) { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        if (caption != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // 13dp is half of the 26dp badge, and the row has no start padding, so
                        // this line lines up with the badge's centre.
                        val x = 13.dp.toPx()
                        drawLine(
                            color = PtlsColors.brandGreen.copy(alpha = 0.3f),
                            start = Offset(x, 0f),
                            end = Offset(x, size.height),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    .padding(start = 37.dp, top = 4.dp, bottom = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = caption,
                    color = PtlsColors.secondaryText,
                    fontSize = 11.5.sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 26dp size keeps badges the same width for one- and two-character labels,
            // which keeps the connector line straight.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(PtlsColors.brandGreen, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = leadingBadge,
                    color = PtlsColors.inverseText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            JourneyPoiThumbnail(
                imageUrl = item.image,
                visual = TripPlanStopPresentation.visual(item),
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp)),
                iconSize = 18.dp,
                verticalOffset = 15.dp,
                footprintSize = 9.dp,
                footprintGap = 3.dp,
            )

            // Takes whatever width is left after the fixed-size badge, thumbnail and button, so
            // long text wraps and then ellipsizes instead of pushing the menu button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = TripPlanStopPresentation.subtitle(item),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = { setMenuExpanded(menuExpanded, true) },
                    enabled = removeEnabled,
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "Stop actions",
                        tint = PtlsColors.bodyText,
                        modifier = Modifier.size(18.dp),
                    )
                }

                // Placed in the same Box as the button so the menu opens anchored to it.
                DropdownMenu(
                    expanded = isMenuExpanded(menuExpanded),
                    onDismissRequest = { setMenuExpanded(menuExpanded, false) },
                ) {
                    DropdownMenuItem(
                        text = { Text("删除停留点") },
                        onClick = {
                            onMenuItemClick(onAction, menuExpanded)
                        },
                        enabled = reorderEnabled,
                    )
                }
            }
        }

        // The leading 0x0F is the alpha byte, about 6% (15/255), which makes the divider a faint
        // tint.
        HorizontalDivider(color = Color(0x0F1A2D28))
    }
}

private fun isMenuExpanded(state: MutableState<Boolean>) = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onMenuItemClick(onAction: () -> Unit, state: MutableState<Boolean>) {
    // The action runs before the menu closes. If onAction throws, the menu stays open.
    onAction()
    setMenuExpanded(state, false)
}
