/*
 * Renders a map header pill for switching between journey segments and a bottom sheet that lists
 * the segments to pick from. The pill measures its own title text, then checks it against the
 * space it is given to decide whether the previous/next step arrows fit beside the title. Taps are
 * only forwarded to callbacks: back goes to onBack, the arrows go to onStep with a direction flag,
 * and the title goes to onOpenList. The sheet is shown separately by the caller, and it reports a
 * choice through onSelect, onLockedTap or onDismiss.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * 按天切换器：深色胶囊 pill，▾ 仅标题可点（打开天列表 sheet）；
 * 前/后步进箭头仅当宽度足够时在标题左右显示；左侧返回按钮调用 [onBack]。
 */
@Composable
fun JourneyDaySwitcherPill(
    dayNumber: Int,
    /** 分段名 —— 「天」（按天）/「条」（按玩法）。 */
    unit: String,
    /** 「第N天」下的副文字；为空白时整块不显示。 */
    subtitle: String,
    /** false 时无 ▾、标题不可点、不显示步进箭头。 */
    expandable: Boolean,
    canStepPrev: Boolean,
    canStepNext: Boolean,
    onBack: () -> Unit,
    onStep: (next: Boolean) -> Unit,
    onOpenList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When expandable, the ▾ is part of the title string itself, so it is included in the width
    // measured below.
    val title = if (expandable) "第 $dayNumber $unit ▾" else "第 $dayNumber $unit"
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val titleStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
    // The title is measured with the same style and single-line limit that the Text below uses, so
    // the measured width matches what will actually be drawn.
    val titleWidthDp = with(density) { measurer.measure(title, titleStyle, maxLines = 1).size.width.toDp() }
    BoxWithConstraints(modifier = modifier) {
        // The width check adds 148dp of fixed chrome to the title: 44dp for back, 88dp for two
        // 44dp arrows, 12dp for the title's 6dp side padding, and 4dp for the pill's 2dp padding.
        // For example, a 100dp title needs maxWidth of at least 248dp. When expandable is false,
        // the arrows are never shown, whatever the width.
        val fits = expandable && journeySwitcherFitsStepArrows(
            maxWidth = maxWidth,
            titleWidth = titleWidthDp,
        )
        Row(
            modifier = Modifier
                .shadow(8.dp, RoundedCornerShape(18.dp))
                .background(
                    PtlsColors.brandDark.copy(alpha = 0.88f),
                    RoundedCornerShape(18.dp),
                )
                .padding(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer 44dp box is the touch target, while only the inner 32dp circle is drawn.
            Box(
                Modifier.size(44.dp).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(32.dp).background(Color.White.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("‹", color = PtlsColors.inverseText, fontSize = 28.sp)
                }
            }
            // Without arrows, a 2dp spacer keeps the title off the back button. No matching spacer
            // is added on the right.
            if (fits) {
                StepArrow(canStepPrev, next = false, onStep = onStep)
            } else {
                Spacer(Modifier.width(2.dp))
            }
            // The weight uses fill = false, so the title can shrink into leftover space but never
            // stretches the pill wider than its content.
            val titleBase = Modifier.weight(1f, fill = false)
            val titleMod = if (expandable) {
                titleBase
                    .clickable(onClick = onOpenList)
                    .testTag("journey_day_switcher_title")
            } else {
                titleBase
            }
            Column(
                modifier = titleMod.padding(horizontal = 6.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = PtlsColors.inverseText,
                    style = titleStyle,
                    maxLines = 1,
                    softWrap = false,
                )
                // A blank subtitle, such as only whitespace, removes the second line entirely
                // instead of leaving an empty row.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = PtlsColors.inverseText.copy(alpha = 0.72f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The right arrow uses the same fits flag as the left one, so the two arrows always
            // appear or disappear together.
            if (fits) {
                StepArrow(canStepNext, next = true, onStep = onStep)
            }
        }
    }
}

/** 宽度足够同时放下返回按钮、两侧步进箭头、间距与标题时为 true。 */
fun journeySwitcherFitsStepArrows(maxWidth: Dp, titleWidth: Dp): Boolean =
    maxWidth >= 44.dp + 88.dp + 12.dp + 4.dp + titleWidth

@Composable
private fun StepArrow(enabled: Boolean, next: Boolean, onStep: (Boolean) -> Unit) {
    // The box stays 44dp even when disabled, so the layout does not shift as canStepPrev or
    // canStepNext changes. Only the click handler is dropped and the glyph is dimmed.
    val base = Modifier.size(44.dp)
    val clickable = if (enabled) base.clickable { onStep(next) } else base
    Box(
        modifier = clickable.testTag(if (next) "journey_day_step_next" else "journey_day_step_prev"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (next) "›" else "‹",
            color = PtlsColors.inverseText.copy(alpha = if (enabled) 0.95f else 0.30f),
            fontSize = 22.sp,
        )
    }
}

/**
 * 切换天列表 sheet：顶部两行说明 + 天列表；点可切换日调用 [onSelect]，锁定日调用 [onLockedTap]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JourneyDayListSheet(
    days: List<JourneyDaySwitchDay>,
    currentDay: Int,
    palette: JourneyMapPalette,
    onSelect: (JourneyDaySwitchDay) -> Unit,
    onLockedTap: () -> Unit,
    onDismiss: () -> Unit,
    /** 「天」（按天）/「条」（按玩法）—— 决定标题/副文的分段措辞。 */
    unit: String = "天",
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the unit "条" maps to "玩法". Any other unit value falls back to the "天" wording.
            val segment = if (unit == "条") "玩法" else "天"
            Text(
                text = "切换$segment",
                color = palette.bodyText,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // This line shows the raw size of the list with the unit, so five entries with unit
            // "天" produce "5 天 · 换天后…".
            Text(
                text = "${days.size} $unit · 换${segment}后轨迹 / 点位 / 海拔一起切换",
                color = palette.tertiaryText,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp, bottom = 11.dp),
            )
            // A font scale of 1.2 or higher sets reduceVisuals to true, and this flag is passed on
            // to the row content builder.
            val reduceVisuals = LocalDensity.current.fontScale >= 1.2f
            // The builder is created once per composition of the sheet, and it is invoked for each
            // list index inside the lazy item scope below.
            val row = JourneyDayRowContent(days, currentDay, palette, onLockedTap, onSelect, unit, reduceVisuals)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // dayIndex is the item key, so each day in days must have a distinct dayIndex;
                // LazyColumn rejects duplicate keys.
                items(days.size, { DayIndexProperty.get(days[it]) as Int }, ItemContentTypeWrapper(NullItemKey, days)) { index ->
                    row(this, index)
                }
            }
            // Tapping cancel calls the same onDismiss that the sheet's own dismiss request uses.
            Text(
                text = "取消",
                color = palette.tertiaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDismiss)
                    .padding(top = 9.dp, bottom = 4.dp),
            )
        }
    }
}
