/*
 * Stateless Compose controls for the overview map: a pill switch, a search-this-area button, a
 * hint bubble and a location-off notice with settings and dismiss actions. None of them holds
 * state. Each reports taps through lambdas the caller supplies, and the toggle shows whatever
 * `checked` value the caller passes in. The clickable outer boxes get at least 44dp of height
 * while the drawn pill sits inside them, so the hit area can be larger than the visible shape.
 * Test tags are fixed strings, except the toggle's, which the caller passes in.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * One accent color serves as both the fill and the ring of the toggle's status dot.
 */
private val OverviewToggleAccent = Color(0xFF7FAEA0)

@Composable
fun OverviewToolToggle(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    showPin: Boolean = false,
) {
    // The new value given to `onValueChange` is ignored and `onToggle` is called instead, so the
    // caller must flip its own state and pass the new `checked` back. `stateDescription` gives
    // screen readers spoken shown or not-shown text along with the Switch role.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .testTag(testTag)
            .toggleable(value = checked, role = Role.Switch, onValueChange = { onToggle() })
            .semantics { stateDescription = if (checked) "已显示" else "未显示" },
        contentAlignment = Alignment.CenterEnd,
    ) {
        Row(
            Modifier
                .background(PtlsColors.brandDark.copy(alpha = .9f), PtlsShapes.pill)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showPin) {
                PtlsFinalIcon(PtlsFinalIcon.Pin, Modifier.size(14.dp), PtlsColors.inverseText)
            }
            // A 9dp dot that is filled when checked and hollow when unchecked. The border is
            // always drawn, so the unchecked dot still shows as a ring.
            Box(
                Modifier
                    .size(9.dp)
                    .background(
                        if (checked) OverviewToggleAccent else Color.Transparent,
                        CircleShape,
                    )
                    .border(1.5.dp, OverviewToggleAccent, CircleShape),
            )
            Text(label, color = PtlsColors.inverseText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun OverviewSearchAreaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The click handler and the Button role sit on the 44dp-min outer box, not on the pill. The
    // content description gives screen readers a longer phrase than the visible label.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .testTag("overview_search_area")
            .clickable(onClick = onClick)
            .semantics {
                role = Role.Button
                contentDescription = "搜索这片区域的线路"
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .shadow(6.dp, PtlsShapes.pill)
                .background(PtlsColors.brandGreen, PtlsShapes.pill)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.Search, Modifier.size(16.dp), Color.White)
            Text("搜索这片区域", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun OverviewPoiHint(modifier: Modifier = Modifier) {
    // The `widthIn(max = 220.dp)` cap makes the long hint wrap onto several lines. The background
    // is set before the padding, so the padding falls inside the card.
    Text(
        text = "放大到具体线路，再点「搜索这片区域」就能看到游玩点",
        modifier = modifier
            .testTag("overview_poi_hint")
            .widthIn(max = 220.dp)
            .background(PtlsColors.surfaceCard.copy(alpha = .96f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = PtlsColors.bodyText,
        fontSize = 12.sp,
    )
}

@Composable
fun OverviewLocationNotice(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding has no end value, so the 44dp close box sits flush against the card's right
    // edge.
    Row(
        modifier
            .testTag("overview_location_notice")
            .background(PtlsColors.surfaceCard, RoundedCornerShape(8.dp))
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text column the width the two action boxes leave over. Long text
        // wraps inside it instead of pushing the actions off the row.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text("定位未开启", color = PtlsColors.bodyText, fontWeight = FontWeight.SemiBold)
            Text(
                "线路浏览不受影响；开启后可显示你的位置和附近线路",
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
        // The horizontal padding comes after `clickable`, so the padded area is part of the tap
        // target. `heightIn` keeps the target at least 44dp tall.
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clickable(onClick = onOpenSettings)
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("去开启", color = PtlsColors.brandGreen, fontWeight = FontWeight.SemiBold)
        }
        // A fixed 44dp square around a 12dp icon makes the tap area far larger than the glyph. The
        // role and description are set here because the icon has no text label.
        Box(
            Modifier
                .size(44.dp)
                .testTag("overview_location_notice_close")
                .clickable(onClick = onDismiss)
                .semantics {
                    role = Role.Button
                    contentDescription = "关闭定位提示"
                },
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(PtlsFinalIcon.Close, Modifier.size(12.dp), PtlsColors.text4)
        }
    }
}
