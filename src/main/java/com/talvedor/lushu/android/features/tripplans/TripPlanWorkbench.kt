/*
 * Builds the day-editing UI on top of the map: a status pill, day chips, a view-mode pill, the
 * stop sheet and the delete-day dialog. The sheet is where the state meets the callbacks. It
 * chooses between the route-failure panel and the warning bars, and lists the stops with move and
 * menu controls. It offers insert and delete day only when atomic day changes are supported, and
 * it sends its one primary button to the callback that the state's primaryAction names. Locking or
 * saving disables the editing controls, while stop selection and the primary button follow their
 * own flags.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.GuideAnchors
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.guideAnchor
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// The day map's editing chrome: status pill, day strip, view-mode pill, the workbench sheet and
// the delete-day confirmation. Each shows what TripPlanWorkbenchState holds and hands every action
// back to the screen.

@Composable
fun TripPlanWorkbenchStatusPill(badge: TripPlanWorkbenchBadge, modifier: Modifier = Modifier) {
    // Only the Alert tone turns the pill red; any other tone shows brand green.
    val alert = badge.tone == TripPlanWorkbenchBadgeTone.Alert
    Text(
        text = badge.text,
        modifier = modifier
            .background(if (alert) PtlsColors.error else PtlsColors.brandGreen, PtlsShapes.pill)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        color = PtlsColors.inverseText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** The plan's days as chips; the shown day carries the workbench's chip text, the others their distance. */
@Composable
fun TripPlanWorkbenchDayStrip(
    days: List<TripPlanDayItem>,
    selectedDayId: Long,
    alertDayText: String,
    hasAlert: Boolean,
    disabled: Boolean,
    onSelectDay: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips are ordered by dayIndex, not by list order, so an unsorted list still shows the
        // earliest day first.
        days.sortedBy { it.dayIndex }.forEach { day ->
            val selected = day.id == selectedDayId
            // Alert red applies only to the selected chip; unselected chips keep the raised
            // surface whatever hasAlert says.
            val tint = if (selected && hasAlert) PtlsColors.error else PtlsColors.brandGreen
            Column(
                modifier = Modifier
                    .shadow(3.dp, PtlsShapes.large)
                    .background(if (selected) tint else PtlsColors.raisedSurface, PtlsShapes.large)
                    .clickable(enabled = !disabled && !selected) { onSelectDay(day.id) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val textColor = if (selected) PtlsColors.inverseText else PtlsColors.bodyText
                Text(TripPlanCopy.dayLabel(day.dayIndex), color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (selected) alertDayText else TripPlanWorkbenchState.otherDayChipText(day),
                    color = if (selected) PtlsColors.inverseText else PtlsColors.tertiaryText,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** The view-mode summary pill; tapping it switches the day into editing. */
@Composable
fun TripPlanViewModePill(
    value: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column is end-aligned, so the value, label and edit hint line up on the trailing edge.
    Column(
        modifier = modifier
            .shadow(6.dp, PtlsShapes.large)
            .background(PtlsColors.raisedSurface, PtlsShapes.large)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(value, color = PtlsColors.bodyText, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = PtlsColors.tertiaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("编辑", color = PtlsColors.brandGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TripPlanWorkbenchSheet(
    anchors: GuideAnchors,
    state: TripPlanWorkbenchState,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    days: List<TripPlanDayItem>,
    selectedDayId: Long,
    stops: List<TripPlanPolyline.Stop>,
    selectedStopId: String?,
    saving: Boolean,
    busyStopId: String?,
    routeFailure: TripPlanRouteFailure?,
    message: String?,
    onSelectStop: (TripPlanPolyline.Stop) -> Unit,
    onMoveStop: (String, Int) -> Unit,
    onRequestBackup: (TripPlanPolyline.Stop) -> Unit,
    onRequestAdd: () -> Unit,
    onSetBackup: (TripPlanPolyline.Stop) -> Unit,
    onRequestBalance: () -> Unit,
    onRecalculate: () -> Unit,
    onDismissRouteFailure: () -> Unit,
    onInsertDayBefore: (Int) -> Unit,
    onDeleteDay: () -> Unit,
    atomicDayMutationSupported: Boolean,
    dayMutating: Boolean,
    onRetry: () -> Unit,
    expandedHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Gates moving stops, the stop menus, the add row and the day buttons. Tapping a row to select
    // it stays enabled, and the primary button follows state.primaryEnabled instead.
    val editable = !state.locked && !saving
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = expandedHeight)
            .shadow(12.dp, PtlsShapes.sheet)
            .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
            .navigationBarsPadding()
            .padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        PtlsDrawerToggle(
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(state.subtotalTitle, color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(state.subtotalMeta, color = PtlsColors.tertiaryText, fontSize = 12.sp)
            }
            // One tone color paints the delta text and, at 12% alpha, its pill background.
            Text(
                state.deltaText,
                modifier = Modifier
                    .background(deltaColor(state.deltaTone).copy(alpha = 0.12f), PtlsShapes.pill)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                color = deltaColor(state.deltaTone),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        when {
            // A route failure wins over everything else. Otherwise over-limit shows a red bar with
            // the hint, falling back to statusLabel, and failing that the hint shows as an info
            // bar if there is one.
            routeFailure != null -> TripPlanFailurePanel(routeFailure, stops, onRetry, onDismissRouteFailure)
            state.overLimit -> WarnBar(WarnBarTone.Over, state.hint ?: state.statusLabel)
            else -> state.hint?.let { WarnBar(WarnBarTone.Info, it) }
        }
        // The message bar appears in addition to the bar above, and it is red only when the state
        // carries a routeError, whatever the message says.
        message?.let { WarnBar(if (state.routeError != null) WarnBarTone.Fail else WarnBarTone.Info, it) }
        // A collapsed sheet shows only the header, the bars and the primary button; the stop list
        // and day buttons need expanded.
        if (expanded) {
            // fill = false lets the list scroll inside the heightIn cap without taking extra
            // height when it is short.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the first row's move buttons carry the drag-handle guide anchor, and "move
                // to another day" is offered only when the plan has more than one day.
                stops.forEachIndexed { index, stop ->
                    WorkbenchStopRow(
                        stop = stop,
                        position = index,
                        last = index == stops.lastIndex,
                        selected = stop.id == selectedStopId,
                        overflow = stop.id in state.overflowStopIds,
                        busy = stop.id == busyStopId,
                        editable = editable,
                        handleModifier = if (index == 0) Modifier.guideAnchor(anchors, "trip-plan-drag-handle") else Modifier,
                        onClick = { onSelectStop(stop) },
                        onMove = { delta -> onMoveStop(stop.id, delta) },
                        onSetBackup = { onSetBackup(stop) },
                        onMoveToOtherDay = if (days.size > 1) ({ onRequestBackup(stop) }) else null,
                    )
                }
                // Its tap goes to the same onRequestAdd as the AddPoint primary action.
                if (state.showsAddRow) {
                    Text(
                        "＋ 添加游玩点",
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, PtlsColors.brandGreen.copy(alpha = 0.4f), PtlsShapes.large)
                            .clickable(enabled = editable, onClick = onRequestAdd)
                            .padding(12.dp),
                        color = PtlsColors.brandGreen,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                    )
                }
                if (atomicDayMutationSupported) {
                    // This is the selected day's place in dayIndex order: with days indexed 1, 2,
                    // 3 and the third one selected, it gives 2. It is -1 when the selected day
                    // isn't found, and coercion turns that into 0, so the insert goes before the
                    // first day.
                    val position = days.sortedBy { it.dayIndex }.indexOfFirst { it.id == selectedDayId }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = { onInsertDayBefore(position.coerceAtLeast(0)) },
                            enabled = !dayMutating && editable,
                        ) { Text(if (dayMutating) "处理中" else "在这天前加一天") }
                        // Delete is disabled when only one day remains, and its label dims to
                        // match.
                        TextButton(onClick = onDeleteDay, enabled = !dayMutating && editable && days.size > 1) {
                            Text("删除这一天", color = if (days.size > 1) PtlsColors.error else PtlsColors.tertiaryText)
                        }
                    }
                }
            }
        }
        // AddPoint reuses onRequestAdd and Retry reuses onRetry, so the button does exactly what
        // the add row or the failure panel would do.
        val action = {
            when (state.primaryAction) {
                TripPlanWorkbenchPrimaryAction.AddPoint -> onRequestAdd()
                TripPlanWorkbenchPrimaryAction.Generate -> onRecalculate()
                TripPlanWorkbenchPrimaryAction.ResolveOverflow -> onRequestBalance()
                TripPlanWorkbenchPrimaryAction.Retry -> onRetry()
            }
        }
        // Only the color comes from primaryTone; whether the button responds depends on
        // primaryEnabled alone.
        val tone = when (state.primaryTone) {
            TripPlanWorkbenchButtonTone.Brand -> PtlsColors.brandGreen
            TripPlanWorkbenchButtonTone.Dim -> PtlsColors.tertiaryText
            TripPlanWorkbenchButtonTone.Warn -> PtlsColors.error
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(tone, PtlsShapes.pill)
                .clickable(enabled = state.primaryEnabled, onClick = action)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The sub-label is appended with no separator, and a null sub-label adds nothing.
            Text(
                state.primaryLabel + state.primarySubLabel.orEmpty(),
                color = PtlsColors.inverseText,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun WorkbenchStopRow(
    stop: TripPlanPolyline.Stop,
    position: Int,
    last: Boolean,
    selected: Boolean,
    overflow: Boolean,
    busy: Boolean,
    editable: Boolean,
    handleModifier: Modifier,
    onClick: () -> Unit,
    onMove: (Int) -> Unit,
    onSetBackup: () -> Unit,
    onMoveToOtherDay: (() -> Unit)?,
) {
    // Keyed by stop.id, so a row that now shows a different stop starts with its menu closed.
    var menu by remember(stop.id) { mutableStateOf(false) }
    // Statuses are compared in lowercase, so "Backup" matches "backup"; a null status counts as
    // planned for the badge color.
    val status = stop.stopStatus?.lowercase()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) PtlsColors.brandGreen.copy(alpha = 0.10f) else PtlsColors.raisedSurface, PtlsShapes.large)
            .border(1.dp, if (overflow) PtlsColors.error else Color.Transparent, PtlsShapes.large)
            .clickable(onClick = onClick)
            .padding(start = 4.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(handleModifier) {
            // Up is disabled on the first row and down on the last; onMove receives -1 or +1, and
            // the screen works out the target.
            TextButton(onClick = { onMove(-1) }, enabled = editable && position > 0) { Text("↑") }
            TextButton(onClick = { onMove(1) }, enabled = editable && !last) { Text("↓") }
        }
        // Green for a planned or missing status, grey otherwise; the badge number is the 1-based
        // row position.
        Box(
            Modifier.size(24.dp).background(if (status == "planned" || status == null) PtlsColors.brandGreen else PtlsColors.tertiaryText, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("${position + 1}", color = PtlsColors.inverseText, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(stop.title, color = PtlsColors.bodyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The first match wins. Saving beats status, and status beats overflow, so an
            // overflowing backup stop reads "备选" in red inside its red border.
            val note = when {
                busy -> "保存中…"
                status == "backup" -> "备选"
                status == "skipped" -> "已跳过"
                overflow -> "超出上限"
                !stop.hasCoordinate -> "没有坐标，不进路线"
                else -> null
            }
            note?.let { Text(it, color = if (overflow) PtlsColors.error else PtlsColors.tertiaryText, fontSize = 12.sp) }
        }
        Box {
            // The menu can't open while editing is off or while this stop is being saved.
            TextButton(onClick = { menu = true }, enabled = editable && !busy) { Text("⋯") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Setting a stop as backup is offered only for stops not already marked backup.
                if (status != "backup") {
                    DropdownMenuItem(text = { Text("设为备选") }, onClick = { menu = false; onSetBackup() })
                }
                onMoveToOtherDay?.let { move ->
                    DropdownMenuItem(text = { Text("移到别天") }, onClick = { menu = false; move() })
                }
            }
        }
    }
}

@Composable
private fun WarnBar(tone: WarnBarTone, text: String) {
    // Over and Fail share the error color. Only Info differs, drawing its text in secondaryText
    // over a green tint.
    val color = when (tone) {
        WarnBarTone.Info -> PtlsColors.brandGreen
        WarnBarTone.Over, WarnBarTone.Fail -> PtlsColors.error
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(color.copy(alpha = 0.10f), PtlsShapes.large).padding(10.dp),
        color = if (tone == WarnBarTone.Info) PtlsColors.secondaryText else color,
        fontSize = 12.sp,
    )
}

/**
 * Calc and Calcing are both greyed, in different shades; Up is green and Over is red.
 */
private fun deltaColor(tone: TripPlanWorkbenchDeltaTone): Color = when (tone) {
    TripPlanWorkbenchDeltaTone.Calc -> PtlsColors.tertiaryText
    TripPlanWorkbenchDeltaTone.Up -> PtlsColors.brandGreen
    TripPlanWorkbenchDeltaTone.Over -> PtlsColors.error
    TripPlanWorkbenchDeltaTone.Calcing -> PtlsColors.secondaryText
}

/** Asks before a day that still holds stops is deleted together with them. */
@Composable
fun TripPlanDeleteDayDialog(
    day: TripPlanDayItem,
    stopCount: Int,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // While busy, outside taps and back are ignored and both buttons are disabled, so the dialog
    // stays until the caller stops showing it.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("删除${TripPlanCopy.dayLabel(day.dayIndex)}？") },
        text = { Text("这一天还有 $stopCount 个点位，删除后会一起移除。") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                // Stays red while busy; only the text changes, to show that deletion is in
                // progress.
                Text(if (busy) "删除中" else "删除", color = PtlsColors.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
    )
}

/**
 * The WarnBar tone.
 */
private enum class WarnBarTone {
    /**
     * Used for hints and for messages when there is no route error.
     */
    Info,
    /**
     * Used when the state reports overLimit and there is no route failure.
     */
    Over,
    /**
     * Used for the message bar when the state carries a routeError.
     */
    Fail
}
