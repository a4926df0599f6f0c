/*
 * Draws one tappable row in a scrollable list of journey days. One JourneyDayRowContent holds the
 * shared day list, the current day, the palette, the callbacks and the text options, and the list
 * calls invoke once per item index. Each row has a day label on the left and a flexible middle
 * column. For locked days, the middle column shows a placeholder and the row ends in a lock icon.
 * For unlocked days, it shows the title and the point count, and the mileage goes beside the title
 * in large-text mode or at the row's end in compact mode.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon

/**
 * All rows share one instance, so the per-row values are looked up by index inside invoke rather
 * than held here.
 */
class JourneyDayRowContent(
    private val items: List<JourneyDaySwitchDay>,
    private val currentDayIndex: Int,
    private val palette: JourneyMapPalette,
    private val onLockedTap: () -> Unit,
    private val onSelect: (JourneyDaySwitchDay) -> Unit,
    private val unit: String,
    private val largeText: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val day = items[index]
        // The check uses the day's own dayIndex, not its list position. If the list starts at
        // dayIndex 1, the row at index 0 is highlighted when currentDayIndex is 1.
        val isCurrent = day.dayIndex == currentDayIndex
        val shape = RoundedCornerShape(12.dp)
        // Copying the value into a local val lets the isNullOrBlank checks below smart-cast it to
        // a non-null String.
        val mileageText = day.mileageText
        // Locked days route the tap to the unlock prompt instead of selecting the day
        val onClick = remember(day, onLockedTap, onSelect) {
            DaySelectAction(day, onLockedTap, onSelect)
        }
        // Modifier order matters here. The shadow comes before clip so it isn't cut off. The
        // border appears only on the current day. Clip comes before clickable so the touch ripple
        // stays inside the rounded shape. Padding comes last so the padded area is still
        // clickable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(3.dp, shape, clip = false)
                .background(palette.raisedSurface, shape)
                .let { rowModifier ->
                    if (isCurrent) rowModifier.border(2.dp, palette.accent, shape) else rowModifier
                }
                .clip(shape)
                .clickable(onClick = onClick)
                .testTag("journey_day_row_${day.dayIndex}")
                .padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label never wraps and is at least 44dp wide, so short labels still take up a
            // steady width before the middle column.
            Text(
                text = "第 ${day.dayIndex} $unit",
                modifier = Modifier.widthIn(min = 44.dp),
                color = palette.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1,
            )

            // Weight 1f gives the column all the leftover width, which pushes the mileage or lock
            // icon to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Exactly one of three layouts applies: locked placeholder, large-text, or
                // compact. The lock check comes first, so a locked day shows neither title nor
                // count.
                if (day.locked) {
                    Text(
                        text = "解锁后可见",
                        color = palette.tertiaryText,
                        fontSize = 12.sp,
                    )
                } else if (largeText) {
                    // In large-text mode the title is weighted inside this inner row, so the
                    // mileage keeps its full width and a long title wraps or ends in an ellipsis
                    // instead.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = day.title,
                            modifier = Modifier.weight(1f),
                            color = palette.bodyText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // A null or blank mileage skips the text entirely, so no stray 8dp padding
                        // is left behind.
                        if (!mileageText.isNullOrBlank()) {
                            Text(
                                text = mileageText,
                                modifier = Modifier.padding(start = 8.dp),
                                color = palette.tertiaryText,
                                fontSize = 12.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                    // The count line appears only when poiCount is non-null and above zero, so
                    // null or 0 hides it.
                    day.poiCount?.takeIf { it > 0 }?.let { poiCount ->
                        Text(
                            text = "$poiCount 个游玩攻略点",
                            color = palette.tertiaryText,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else {
                    Text(
                        text = day.title,
                        color = palette.bodyText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    day.poiCount?.takeIf { it > 0 }?.let { poiCount ->
                        Text(
                            text = "$poiCount 个游玩攻略点",
                            color = palette.tertiaryText,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }

            // This is the compact-mode spot for mileage. In large-text mode the mileage is already
            // drawn beside the title, and locked days never show it.
            if (!largeText && !day.locked && !mileageText.isNullOrBlank()) {
                Text(
                    text = mileageText,
                    color = palette.tertiaryText,
                    fontSize = 12.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Locked days get a trailing lock icon in place of the mileage.
            if (day.locked) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Lock,
                    modifier = Modifier.size(15.dp),
                    tint = palette.tertiaryText,
                )
            }
        }
    }
}
