/*
 * Builds the Compose screen for changing a trip's day count, and a dialog for editing the trip's
 * name and start date. The adjust screen keeps its target count and selected source-day range in
 * state tied to `plan`. Whenever plan, target, start day or end day changes, `produceState`
 * rebuilds a preview on `Dispatchers.Default`. Only a result whose inputs match the current
 * selection is displayed, and the apply button passes only that preview's plan to `onApply`. The
 * info dialog checks the name and the optional start-date text before passing a copy of the plan
 * to `onApply`.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.features.tripplans.TripPlanDatePickerField

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

/** 加减天数的按钮：语义点击与按下手势都只在 enabled 时触发 onClick。 */
@Composable
private fun RepeatDayButton(label: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    // Reads the newest `onClick` at call time, because the `pointerInput` block below restarts
    // only when `enabled` changes and would otherwise keep calling the lambda it first captured.
    val latestOnClick = rememberUpdatedState(onClick)
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = TripCard,
        modifier =
            Modifier
                .sizeIn(minWidth = 52.dp, minHeight = 50.dp)
                .testTag(tag)
                .semantics {
                    role = Role.Button
                    if (!enabled) disabled()
                    // The action returns `enabled` to report whether the click was handled, so
                    // accessibility clicks on a disabled button do nothing and report failure.
                    this.onClick {
                        if (enabled) latestOnClick.value()
                        enabled
                    }
                }
                .pointerInput(enabled) {
                    // `onPress` runs as soon as the finger goes down, not on release, so the step
                    // fires even if the press is then dragged off or cancelled.
                    detectTapGestures(
                        onPress = {
                            if (enabled) {
                                latestOnClick.value()
                            }
                        },
                    )
                },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                label,
                fontSize = 25.sp,
                color = if (enabled) TripInk else Color.Gray,
            )
        }
    }
}

/**
 * 调整天数页面。预览在后台生成，确认前不改动原行程。
 */
@Composable
fun Trip40AdjustScreen(
    plan: Trip40Plan,
    onBack: () -> Unit,
    isPlanEmpty: Boolean = false,
    enabled: Boolean = true,
    onApply: (Trip40Plan) -> Unit,
) = Trip40Theme {
    Trip40AdjustScreenBody(plan, onBack, isPlanEmpty, enabled, onApply)
}

/**
 * The opt-in is needed for the experimental `FlowRow` used by the chip row and the day picker.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Trip40AdjustScreenBody(
    plan: Trip40Plan,
    onBack: () -> Unit,
    isPlanEmpty: Boolean = false,
    enabled: Boolean = true,
    onApply: (Trip40Plan) -> Unit,
) {
    // Clamped to at least 1 so that the range 1..maxTarget is never empty, because `coerceIn`
    // throws when its minimum is above its maximum; e.g. a computed 0 becomes 1 and the target
    // starts at 1.
    val maxTarget = Trip40Adjust.maxTarget(plan, isPlanEmpty).coerceAtLeast(1)
    // plan 变化时重置目标天数
    var target by remember(plan) { mutableIntStateOf(plan.days.size.coerceIn(1, maxTarget)) }
    // 选段模式与所选区间（源行程的天下标）
    var pickingEnd by remember(plan) { mutableStateOf(false) }
    // By default the selection spans the whole trip, 0..lastIndex; for a plan with no days,
    // lastIndex is -1.
    var fromDay by remember(plan) { mutableIntStateOf(0) }
    var toDay by remember(plan) { mutableIntStateOf(plan.days.lastIndex) }
    // 选段时是否已选了开始那天
    var startPicked by remember(plan) { mutableStateOf(false) }
    // This is kept as the `State` object itself so it can be handed to `Trip40DayItemContent`; it
    // has no `plan` key, and a non-null value opens the stop list dialog at the end of this
    // function.
    val inspectDayState = remember { mutableStateOf<Trip40Day?>(null) }
    var inspectDay by inspectDayState
    var previewError by remember { mutableStateOf<String?>(null) }
    // `produceState` cancels and restarts its producer whenever any of the four keys changes, so
    // only the newest selection's computation can finish.
    val loaded by produceState<Trip40AdjustmentPresentation?>(
        initialValue = null,
        plan,
        target,
        fromDay,
        toDay,
    ) {
        // Clearing the old result and error first makes the list show the progress bar while the
        // new preview is being built.
        value = null
        previewError = null
        try {
            value =
                withContext(Dispatchers.Default) {
                    // Fresh state holders wrap the current values, so the background work sees
                    // fixed copies rather than the screen's live state.
                    loadAdjustmentPresentation(plan, mutableIntStateOf(target), mutableIntStateOf(fromDay), mutableIntStateOf(toDay))
                }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a superseded computation simply stops instead of
            // being reported as a preview error.
            throw exception
        } catch (exception: Exception) {
            // On any other failure `value` stays null, so the placeholder item shows this message
            // instead of the progress bar.
            previewError = "这次调整暂时无法预览，请先选一段再调整；原行程未改变"
        }
    }
    // 只采用与当前选择一致的预览结果
    val presentation =
        loaded?.takeIf {
            // Between a selection change and the producer restarting, `loaded` can still hold the
            // previous result; e.g. after target goes from 5 to 6, a result built for 5 is ignored
            // until the one for 6 arrives.
            it.source == plan && it.target == target && it.from == fromDay && it.to == toDay
        }
    val preview = presentation?.preview
    // Without a matching presentation, every derived value falls back to an empty list or zero.
    val drive = presentation?.drive.orEmpty()
    val groups = presentation?.groups.orEmpty()
    val merged = presentation?.merged ?: 0
    val single = presentation?.single ?: 0
    val minimum = presentation?.minimum ?: 0
    val sourceDays = presentation?.sourceDays ?: 0

    // The apply button needs `enabled`, a current preview, and either an empty plan or a change
    // from the default; e.g. a 5-day plan with target 5 over days 0..4 leaves it disabled, while
    // target 4 enables it.
    Scaffold(
        containerColor = TripPaper,
        topBar = {
            Row(Modifier.statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                Trip40TextButton(onBack) { Text("返回") }
                Text(
                    if (isPlanEmpty) "改成我的行程" else "调整天数",
                    fontSize = 19.sp,
                )
            }
        },
        bottomBar = {
            Trip40Primary(
                if (isPlanEmpty) "按 ${target} 天生成行程" else "改成 ${target} 天",
                { preview?.let { onApply(it.plan) } },
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp)
                    .testTag("trip40_adjust_apply"),
                enabled && preview != null &&
                    (isPlanEmpty || target != plan.days.size || fromDay != 0 || toDay != plan.days.lastIndex),
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner).testTag("trip40_adjust_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled at 1, and its lambda also clamps, so `target` stays
                    // within 1..maxTarget even if a click arrives late.
                    RepeatDayButton(
                        label = "−",
                        enabled = target > 1,
                        tag = "trip40_minus",
                    ) { target = (target - 1).coerceAtLeast(1) }
                    Text(
                        "$target 天",
                        fontSize = 25.sp,
                        modifier = Modifier.weight(1f).padding(16.dp).testTag("trip40_target"),
                    )
                    RepeatDayButton(
                        label = "＋",
                        enabled = target < maxTarget,
                        tag = "trip40_plus",
                    ) { target = (target + 1).coerceAtMost(maxTarget) }
                }
                // The message shown is the one `Trip40Rules.quotaMessage` returns, or nothing when
                // it returns null.
                if (plan.blankQuota != null) {
                    Text(Trip40Rules.quotaMessage(plan).orEmpty(), fontSize = 13.sp)
                }
                // The limit hint appears at maxTarget unless a blank quota exists that is at most
                // maxTarget; e.g. with maxTarget 10, a quota of 12 or no quota shows it, while a
                // quota of 8 hides it.
                if (target == maxTarget &&
                    (plan.blankQuota == null || plan.blankQuota > maxTarget)
                ) {
                    Text(
                        "已达到本次调整可处理的天数，请分段调整",
                        fontSize = 13.sp,
                    )
                }
            }
            // This placeholder takes the preview's place until a matching presentation exists: a
            // progress bar while loading, or the error text after a failure.
            if (presentation == null) item {
                if (previewError == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // `requireNotNull` is needed because a delegated `var` cannot be smart-cast,
                    // even though the branch already checked for null.
                    Text(requireNotNull(previewError), fontSize = 13.sp)
                }
            }
            item {
                Text("确认前不会改动原行程", fontSize = 13.sp)
                FlowRow {
                    // "Whole trip" resets the range to every source day and the target to the
                    // plan's day count clamped to 1..maxTarget, which brings the apply button back
                    // to its disabled default.
                    FilterChip(
                        selected = !pickingEnd,
                        onClick = {
                            pickingEnd = false
                            fromDay = 0
                            toDay = plan.days.lastIndex
                            target = plan.days.size.coerceIn(1, maxTarget)
                        },
                        label = { Text("全程") },
                        modifier = Modifier.heightIn(min = 44.dp),
                        colors = trip40ChipColors(),
                    )
                    // Entering pick mode keeps the current range until the first tap, and resets
                    // `startPicked` so that the next tap sets the start day.
                    FilterChip(
                        selected = pickingEnd,
                        onClick = {
                            pickingEnd = true
                            startPicked = false
                        },
                        label = { Text("选一段") },
                        modifier = Modifier.heightIn(min = 44.dp),
                        colors = trip40ChipColors(),
                    )
                }
                if (pickingEnd) {
                    Text(
                        if (startPicked) "再选结束那天" else "先选开始那天，再选结束那天",
                        fontSize = 13.sp,
                    )
                }
                // Outside pick mode, the trip is drawn as one equal-width bar cell per source day,
                // coloured by the group that covers it.
                if (!pickingEnd) {
                    val days = plan.days
                    Column(Modifier.fillMaxWidth()) {
                        // Each cell shows its day number only when there are at most 16 days;
                        // longer trips get a single extent line under the bar instead.
                        val numbered = days.size <= 16 // 格内写号只到16格
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            // `groups` holds ranges of offsets from `fromDay`, so day i is looked
                            // up as i - fromDay; a day in no group gets -1, is clamped to 0 and
                            // takes the first colour, and the colour index wraps modulo 5.
                            days.forEachIndexed { i, _ ->
                                val groupIndex = groups.indexOfFirst { i - fromDay in it }.coerceAtLeast(0)
                                Box(
                                    Modifier.weight(1f).height(36.dp).background(TripDayColors[groupIndex % 5])
                                        .testTag("trip40_range_$i"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (numbered) {
                                        Text(
                                            "${i + 1}",
                                            fontSize = 11.sp,
                                            color = Color.White,
                                            maxLines = 1,
                                        )
                                    }
                                }
                                // 相邻两天分属不同分组时留出细间隙
                                if (i < days.lastIndex &&
                                    groups.indexOfFirst { i - fromDay in it } !=
                                    groups.indexOfFirst { i + 1 - fromDay in it }
                                ) {
                                    // The unclamped lookups are compared, so a gap also appears
                                    // between a day inside a group and a neighbouring day that
                                    // belongs to no group.
                                    Spacer(Modifier.width(2.dp))
                                }
                            }
                        }
                        if (!numbered) {
                            Text(
                                "第 1 天 — 第 ${plan.days.size} 天",
                                fontSize = 13.sp,
                                modifier = Modifier.testTag("trip40_range_extent"),
                            )
                        }
                    }
                } else {
                    // In pick mode, each source day is a button; days inside fromDay..toDay are
                    // tinted with their group colour at 16% alpha, and the rest use the card
                    // colour.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        plan.days.forEachIndexed { i, _ ->
                            val groupIndex = groups.indexOfFirst { i - fromDay in it }.coerceAtLeast(0)
                            val color =
                                if (i <= toDay && fromDay <= i) {
                                    TripDayColors[groupIndex % 5].copy(alpha = 0.16f)
                                } else {
                                    TripCard
                                }
                            Trip40TextButton(
                                {
                                    // 第一次点定开始那天，第二次点定结束那天
                                    if (!startPicked) {
                                        // The first tap picks a one-day range and sets the target
                                        // to 1 until the end day is chosen.
                                        fromDay = i
                                        toDay = i
                                        target = 1
                                        startPicked = true
                                    } else {
                                        // The second tap orders the two days so that from ≤ to
                                        // whatever the tap order, and sets the target to the span
                                        // length capped at maxTarget; e.g. tapping index 6 and
                                        // then 2 gives from 2, to 6 and target 5.
                                        val start = minOf(fromDay, i)
                                        toDay = maxOf(fromDay, i)
                                        fromDay = start
                                        target = (toDay - fromDay + 1).coerceAtMost(maxTarget)
                                        startPicked = false
                                    }
                                },
                                Modifier
                                    .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                                    .background(color, RoundedCornerShape(8.dp))
                                    .testTag("trip40_range_$i"),
                            ) {
                                Text("${i + 1}")
                            }
                        }
                    }
                }
            }
            // The fatigue summary and its suggestion appear only once a preview matches the
            // current selection.
            if (presentation != null) {
                item {
                    Text(
                        "合并后才偏累 $merged 天；原本单日偏累 $single 天",
                        fontSize = 15.sp,
                    )
                    // A shortcut is offered when merging makes some days tiring and `minimum` lies
                    // strictly between the target and the source day count; e.g. with target 3,
                    // minimum 4, sourceDays 5 and merged 1, tapping it sets the target to 4,
                    // clamped to maxTarget.
                    if (merged > 0 && minimum < sourceDays && minimum > target) {
                        Trip40TextButton({ target = minimum.coerceAtMost(maxTarget) }) {
                            Text("改成 $minimum 天，就不用把两天并成很累的一天")
                        }
                    } else if (merged > 0 && minimum == sourceDays) {
                        Text("这条线路每天开车都不短，天数一压就会这样", fontSize = 13.sp)
                    }
                }
            }
            // drive is indexed by position in the preview, one entry per preview day.
            val displayed = preview?.plan?.days.orEmpty()
            // The card renderer is built once for the displayed preview days and then called for
            // each lazy item with that item's scope and index.
            val dayCard = Trip40DayItemContent(displayed, preview, drive, inspectDayState)
            items(displayed.size) { displayedIndex -> dayCard(this, displayedIndex) }
        }
    }
    // While a day is being inspected, a dialog lists that day's stops; closing it by dismissing or
    // by the button clears `inspectDay`.
    inspectDay?.let { day ->
        AlertDialog(
            onDismissRequest = { inspectDay = null },
            confirmButton = {
                Trip40TextButton({ inspectDay = null }) { Text("关闭") }
            },
            title = { Text("当天安排") },
            text = {
                LazyColumn {
                    // Stops whose status is "planned" are left out, and the list is numbered from
                    // 1 over the remaining stops.
                    val stops = day.stops.filter { it.status != "planned" }
                    itemsIndexed(stops) { index, stop ->
                        Text("${index + 1}. ${stop.name}")
                    }
                }
            },
        )
    }
}

/** 基本信息：行程名称与出发日期（出发日期可不填）。 */
@Composable
fun Trip40InfoDialog(
    plan: Trip40Plan,
    onDismiss: () -> Unit,
    onApply: (Trip40Plan) -> Unit,
) {
    // Both fields start from the plan, and edits are held here until confirmation.
    var name by remember { mutableStateOf(plan.name) }
    // A plan without a start date starts with empty text.
    var startText by remember { mutableStateOf(plan.startDate?.toString().orEmpty()) }
    // The text is parsed again on every recomposition; blank or unparsable text gives null, which
    // the confirm button treats differently in the two cases.
    val parsed = runCatching { LocalDate.parse(startText) }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Trip40TextButton(
                {
                    // Confirming passes a copy of the plan with the trimmed name and the parsed
                    // date, so blank date text saves no start date; the button is disabled when
                    // the name is blank or the date text is non-blank but does not parse.
                    onApply(
                        plan.copy(
                            name = name.trim(),
                            startDate = parsed,
                        ),
                    )
                },
                enabled = name.isNotBlank() && (startText.isBlank() || parsed != null),
            ) {
                Text("确定")
            }
        },
        dismissButton = { Trip40TextButton(onDismiss) { Text("取消") } },
        title = { Text("基本信息") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Name input is cut to its first 60 characters on every change.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(60) },
                        label = { Text("名称") },
                        modifier = Modifier.fillMaxWidth().testTag("trip40_name"),
                    )
                    TripPlanDatePickerField("出发日期", startText, { startText = it })
                    // Clearing sets the text to blank, which parses to null and is accepted, so
                    // the trip is saved without a start date.
                    Trip40TextButton({ startText = "" }) { Text("清空") }
                    // The range preview uses the parsed date, so it updates as the date changes;
                    // when `dateRange` returns null, the placeholder phrase is shown instead.
                    val range = Trip40Rules.dateRange(plan.copy(startDate = parsed))
                    Text(
                        "回来那天跟着天数走：现在是 ${range ?: "还没定出发日期"}，共 ${plan.days.size} 天。"
                            + "要改回来那天，用「调整天数」。",
                        fontSize = 13.sp,
                    )
                }
        },
    )
}
