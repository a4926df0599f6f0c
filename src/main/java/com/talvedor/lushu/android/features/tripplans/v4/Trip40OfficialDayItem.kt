/*
 * Renders one lazy-list row for an official route day. The row lets the user add or remove the
 * day's id in a shared checked set, shows a detail line for checked days, and can offer a jump to
 * a planned day. Per-row data comes from items and plan. Selection and busy state live in
 * MutableState holders passed in by the caller, so this row's edits to checked are visible to
 * anything else holding that same state. The caller must call invoke inside a lazy item with an
 * index that is valid for items.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class Trip40OfficialDayItem(
    private val items: List<Trip40Day>,
    private val plan: Trip40Plan,
    private val route: Trip40OfficialRoute,
    private val scope: CoroutineScope,
    private val catalog: Trip40Catalog,
    private val busy: MutableState<Boolean>,
    private val checked: MutableState<Set<String>>,
    private val expanded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onJump: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scopeReceiver: LazyItemScope, invokeIndex: Int) {
        // An index outside items throws here, so the caller must pass only indices within
        // items.size.
        val day = items[invokeIndex]
        // Index of the first planned day that shares a source with this official day and stops on this route.
        val firstMatch = plan.days.indexOfFirst { planned ->
            planned.sources.any { source -> day.sources.contains(source) } &&
                planned.stops.any { stop -> stop.route == route.id }
        }
        // The row click needs all three conditions: an unlocked route, an importable day, and no
        // busy operation in progress.
        val canToggle = route.unlocked && day.canImport && !busy.value
        // The lambda reads checked.value when it runs, not when it is remembered, so it always
        // toggles against the current set. For example, with {a, b}, clicking day b gives {a}, and
        // clicking day c gives {a, b, c}.
        val onDayClick = remember(scope, catalog, route, day) {
            {
                val ids = checked.value
                checked.value = if (ids.contains(day.id)) ids - day.id else ids + day.id
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .testTag(tag = "trip40_official_day_${day.id}")
                .clickable(enabled = canToggle, onClick = onDayClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (route.unlocked) {
                // The route is known to be unlocked inside this branch, so the checkbox's enabled
                // flag only checks canImport and busy.
                val onDayCheckedChange = remember(scope, catalog, route, day) {
                    { isChecked: Boolean ->
                        checked.value = if (isChecked) checked.value + day.id else checked.value - day.id
                    }
                }
                Checkbox(
                    checked = checked.value.contains(day.id),
                    onCheckedChange = onDayCheckedChange,
                    enabled = day.canImport && !busy.value,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title falls back to a fixed label.
                Text(text = day.title.ifBlank { "\u5b98\u65b9\u65e5\u7a0b" }, fontSize = 15.sp)
                if (checked.value.contains(day.id)) {
                    val plannedCount = day.planned.size
                    // toInt truncates, so 12.9 km shows as 12. A null distance shows placeholder
                    // text instead.
                    val km = day.officialKm?.let { "\u7ea6 ${it.toInt()} \u516c\u91cc" } ?: "\u8ddd\u79bb\u5f85\u8865\u5145"
                    val mins = day.officialMinutes?.let { "\u7ea6 ${Trip40Rules.fmtMinutes(it)}" } ?: "\u65f6\u957f\u5f85\u8865\u5145"
                    Text(text = "$plannedCount \u4e2a\u8981\u53bb\u70b9 \u00b7 $km \u00b7 $mins", fontSize = 12.sp)
                }
            }
            when {
                // The branches are tested in order. A locked route or a non-importable day shows
                // its status text, and the jump button never appears in those cases, even when
                // firstMatch is 0 or more.
                !route.unlocked -> {
                    Text(text = "\u8fd8\u6ca1\u89e3\u9501", fontSize = 13.sp)
                }
                !day.canImport -> {
                    Text(text = "\u65e5\u7a0b\u987a\u5e8f\u5f85\u786e\u8ba4", fontSize = 13.sp)
                }
                firstMatch >= 0 -> {
                    Trip40TextButton(
                        onClick = remember(onJump, firstMatch) { { onJump(firstMatch) } },
                    ) {
                        // firstMatch is zero-based and shown plus one, so index 0 reads as day 1,
                        // while onJump receives the raw index.
                        Text(text = "\u8df3\u5230\u7b2c ${firstMatch + 1} \u5929")
                    }
                }
            }
        }
    }
}
