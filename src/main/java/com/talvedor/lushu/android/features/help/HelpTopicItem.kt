/*
 * Adds one card per help topic to a lazy list. Topics with a detail id hand the tap to the
 * caller's callback, and the rest toggle an inline answer. One shared MutableState holding a title
 * tracks which card is open, so opening one card closes any other. The trailing icon, its spoken
 * description and the answer block all branch on the same two cases: has a detail id, or is
 * expanded.
 */
package com.talvedor.lushu.android.features.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * The caller owns expandedTitle; this code only reads and writes it.
 */
internal fun LazyListScope.HelpTopicItem(
    items: List<HelpTopic>,
    onTopicClick: (HelpTopic) -> Unit,
    expandedTitle: MutableState<String?>
) {
    items(items) { item ->
        val isExpanded = expandedTitle.value == item.title
        val shape = RoundedCornerShape(12.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(PtlsElevation.soft, shape)
                .clip(shape)
                .background(PtlsColors.raisedSurface)
                .clickable {
                    // Topics with a detail page open it; the others expand or collapse in place.
                    if (item.detailId != null) {
                        // The whole topic is passed on, and expandedTitle is left unchanged.
                        onTopicClick(item)
                    } else {
                        // Tapping the open card stores null and closes it, while tapping any other
                        // card stores its title. For example, with A open, tapping B sets the
                        // value to B's title and A collapses.
                        expandedTitle.value = if (isExpanded) null else item.title
                    }
                }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge is drawn only when both icon and colour are set; otherwise the title
                // starts at the row's padding.
                if (item.icon != null && item.iconColor != null) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(PtlsColors.surfaceSoft, RoundedCornerShape(7.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // In dark theme, the topic's own colour gives way to the pale brand green.
                        PtlsFinalIcon(
                            item.icon!!,
                            Modifier.size(14.dp),
                            if (PtlsColors.isDarkTheme) PtlsColors.brandGreenPale else item.iconColor!!
                        )
                    }
                }
                // The weight lets the title take the leftover width, which pushes the trailing
                // icon to the row's end.
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    color = PtlsColors.bodyText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(
                    imageVector = helpFaqTrailingIcon(item.detailId != null, isExpanded),
                    contentDescription = when {
                        item.detailId != null -> "查看详情"
                        isExpanded -> "收起"
                        else -> "展开"
                    },
                    modifier = Modifier.size(18.dp),
                    tint = PtlsColors.tertiaryText
                )
            }
            // The detail check also guards the answer, so a detail topic never shows inline text
            // even when its title matches expandedTitle.
            if (isExpanded && item.detailId == null) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = Color(253373736)
                )
                Text(
                    text = item.answer,
                    modifier = Modifier.padding(
                        start = 14.dp,
                        top = 11.dp,
                        end = 14.dp,
                        bottom = 14.dp
                    ),
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    lineHeight = 21.sp
                )
            }
        }
    }
}
