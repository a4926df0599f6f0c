/*
 * Renders the map game's mode control and builds the short text lines shown on day cards and the
 * day sheet. MapGameModeSelector reads MapGameModePresentation to choose between a static label
 * and a two-button switch. Each button reports its mode through onSelected, and the caller keeps
 * the selected state and passes it back in. The two string helpers join non-blank day fields with
 * " · ". The sheet subtitle falls back to JourneyCopy texts while loading, when no day is
 * selected, or when the day has nothing to show.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.JourneyCopy
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Shows a fixed mode label when switching is disabled, otherwise a two-tab mode switch.
@Composable
fun MapGameModeSelector(
    presentation: MapGameModePresentation,
    selected: MapGameMode,
    onSelected: (MapGameMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the switcher is hidden, only the single-mode title is shown and onSelected is never
    // called.
    if (!presentation.showSwitcher) {
        Box(
            modifier = modifier
                .testTag("map_game_single_mode")
                .background(
                    color = PtlsColors.brandDark.copy(alpha = 0.9f),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null singleModeTitle shows as an empty label instead of failing.
            Text(
                presentation.singleModeTitle.orEmpty(),
                color = PtlsColors.inverseText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        return
    }

    Row(
        modifier = modifier
            .testTag("map_game_mode_switch")
            .background(color = PtlsColors.brandDark.copy(alpha = 0.9f), shape = RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // The first tab's label is fixed in code, while the second tab's label comes from the
        // presentation.
        MapGameModeButton(
            text = "推荐玩法",
            selected = selected == MapGameMode.RECOMMENDED,
            onClick = { onSelected(MapGameMode.RECOMMENDED) },
        )
        MapGameModeButton(
            text = presentation.nicheTabTitle,
            selected = selected == MapGameMode.NICHE,
            onClick = { onSelected(MapGameMode.NICHE) },
        )
    }
}

@Composable
private fun MapGameModeButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected button shows dark text on the card surface. An unselected one shows dimmed
    // inverse text on a transparent background.
    val foreground = if (selected) PtlsColors.brandDark else PtlsColors.inverseText.copy(alpha = 0.7f)
    Box(
        modifier = Modifier
            .background(
                color = if (selected) PtlsColors.surfaceCard else Color.Transparent,
                shape = RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = foreground, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Null fields are dropped and blank ones are filtered out. For example, mileage "120 km", a blank
 * duration and poiCount 3 give "120 km" joined to the formatted count. If every field is empty,
 * the result is "".
 */
fun mapGameDayCardMetrics(day: MapGameDay): String =
    listOfNotNull(
        day.mileageText,
        day.drivingDurationText,
        day.poiCount?.let { "$it 个游玩点" },
    ).filterNot { it.isBlank() }.joinToString(" · ")

/**
 * Loading is checked before selection, so a selected day still shows the loading text while
 * loading is true. playUnit is only passed on to JourneyCopy.
 */
fun mapGameDaySheetSubtitle(
    loading: Boolean,
    selectedDay: MapGameDay?,
    playUnit: Boolean = false,
): String =
    when {
        loading -> JourneyCopy.overviewLoading(playUnit)
        // With a day selected but both mileage and duration blank, the joined string is empty, so
        // ifBlank switches to the fallback route text.
        selectedDay == null -> JourneyCopy.overviewNeedsSelectionHint(playUnit)
        else -> listOf(selectedDay.mileageText, selectedDay.drivingDurationText)
            .filterNot { it.isBlank() }
            .joinToString(" · ")
            .ifBlank { JourneyCopy.overviewFallbackRoute(playUnit) }
    }
