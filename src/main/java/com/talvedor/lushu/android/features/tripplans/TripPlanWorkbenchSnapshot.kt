/*
 * Builds one display-ready state for a trip-plan day editor from route flags, the stop list and
 * optional distance and duration figures. The companion's from asks TripPlanWorkbenchPolicy for
 * the route stop ids, overflow ids, missing count and validation error. It then collapses all
 * inputs into one TripPlanWorkbenchPhase by a fixed priority and picks every label, tone, badge,
 * button setting and visibility flag from that phase. The saving and busy flags only adjust the
 * primary button. Two further helpers format the chip for another day and a start-to-end summary
 * of the route.
 */
package com.talvedor.lushu.android.features.tripplans

/**
 * Every field is computed in from, and the class holds no logic besides overLimit, so changing a
 * display rule means editing from rather than the fields.
 */
data class TripPlanWorkbenchState(
    val phase: TripPlanWorkbenchPhase,
    val activeStopCount: Int,
    val missingStopCount: Int,
    val overflowStopIds: List<String>,
    val routeError: String?,
    val statusLabel: String,
    val titleSuffix: String,
    val badge: TripPlanWorkbenchBadge?,
    val subtotalTitle: String,
    val subtotalMeta: String,
    val deltaText: String,
    val deltaTone: TripPlanWorkbenchDeltaTone,
    val hint: String?,
    val primaryAction: TripPlanWorkbenchPrimaryAction,
    val primaryLabel: String,
    val primarySubLabel: String?,
    val primaryTone: TripPlanWorkbenchButtonTone,
    val primaryEnabled: Boolean,
    val showsAdjustAction: Boolean,
    val showsAddRow: Boolean,
    val locked: Boolean,
    val activeDayChipText: String,
    val activeDayChipAlert: Boolean,
    val showsUserRoute: Boolean,
    val startNavigationVisible: Boolean,
) {
    /**
     * Derived from overflowStopIds rather than from phase, so it stays true when stops overflow
     * even while the phase is Generating or Failed, which outrank OverLimit.
     */
    val overLimit: Boolean get() = overflowStopIds.isNotEmpty()

    companion object {
        // The defaults let callers pass only the route, stop and edit flags; distance and duration
        // are shown only when the route is fresh, as computed below.
        fun from(
            routeReady: Boolean,
            stops: List<TripPlanPolyline.Stop>,
            hasOrderChanges: Boolean,
            editing: Boolean,
            isGenerating: Boolean = false,
            isSavingOrder: Boolean = false,
            hasRouteFailure: Boolean = false,
            stopBusy: Boolean = false,
            dayIndex: Int? = null,
            distanceMeters: Double? = null,
            durationSeconds: Double? = null,
        ): TripPlanWorkbenchState {
            // Each policy call scans the stop list on its own; the size of routeStopIds is the
            // point count used in the titles, chips and hint.
            val routeStopIds = TripPlanWorkbenchPolicy.routeStopIds(stops)
            val overflowStopIds = TripPlanWorkbenchPolicy.overflowRouteStopIds(stops)
            val missingStopCount = TripPlanWorkbenchPolicy.missingRouteStopCount(stops)
            // The validation message is passed through as routeError only; it plays no part in
            // choosing the phase.
            val validationError = TripPlanWorkbenchPolicy.validateRoute(stops)
            // Earlier branches win. For example, hasRouteFailure true with one missing stop gives
            // Failed, not NeedsPoints, and routeReady false with no other flags set gives
            // Generatable.
            val phase = when {
                isGenerating -> TripPlanWorkbenchPhase.Generating
                hasRouteFailure -> TripPlanWorkbenchPhase.Failed
                overflowStopIds.isNotEmpty() -> TripPlanWorkbenchPhase.OverLimit
                missingStopCount > 0 -> TripPlanWorkbenchPhase.NeedsPoints
                hasOrderChanges -> TripPlanWorkbenchPhase.NeedsRegeneration
                routeReady -> TripPlanWorkbenchPhase.GeneratedUnchanged
                else -> TripPlanWorkbenchPhase.Generatable
            }
            // Figures from a ready route are dropped once the order changes, so stale mileage
            // never shows. For example, routeReady true, hasOrderChanges true and distanceMeters
            // 12000 give a null km.
            val fresh = routeReady && !hasOrderChanges
            val km = distanceMeters?.takeIf { fresh }?.let { tripPlanDistanceKmText(it) + "km" }
            val drive = durationSeconds?.takeIf { fresh }?.let { "约 ${tripPlanDurationHourText(it)}" }
            // dayIndex is shown as given, with no offset; null falls back to a generic same-day
            // label.
            val dayPrefix = dayIndex?.let { "第 $it 天" } ?: "当天"
            val status = when (phase) {
                TripPlanWorkbenchPhase.Generating -> "生成中"
                TripPlanWorkbenchPhase.Failed -> "路线未生成"
                TripPlanWorkbenchPhase.OverLimit -> "超上限 ${overflowStopIds.size} 个"
                TripPlanWorkbenchPhase.NeedsPoints -> "还需添加点位"
                TripPlanWorkbenchPhase.NeedsRegeneration -> "待重新生成"
                // Only this phase makes the status depend on editing; Generatable always shows the
                // editing text.
                TripPlanWorkbenchPhase.GeneratedUnchanged -> if (editing) "编辑中" else "路线已生成"
                TripPlanWorkbenchPhase.Generatable -> "编辑中"
            }
            // The badge is null only while generating; every phase other than Failed and
            // OverLimit, including GeneratedUnchanged, gets the editing badge.
            val badge = when (phase) {
                TripPlanWorkbenchPhase.Generating -> null
                TripPlanWorkbenchPhase.Failed -> TripPlanWorkbenchBadge("路线未生成", TripPlanWorkbenchBadgeTone.Alert)
                TripPlanWorkbenchPhase.OverLimit -> TripPlanWorkbenchBadge("超上限", TripPlanWorkbenchBadgeTone.Alert)
                else -> TripPlanWorkbenchBadge("编辑中", TripPlanWorkbenchBadgeTone.Editing)
            }
            val (deltaText, deltaTone) = when (phase) {
                TripPlanWorkbenchPhase.Generating -> "生成中" to TripPlanWorkbenchDeltaTone.Calcing
                TripPlanWorkbenchPhase.Failed -> "生成失败" to TripPlanWorkbenchDeltaTone.Over
                TripPlanWorkbenchPhase.OverLimit -> "超上限 ${overflowStopIds.size} 个" to TripPlanWorkbenchDeltaTone.Over
                TripPlanWorkbenchPhase.NeedsPoints -> "路线未生成" to TripPlanWorkbenchDeltaTone.Calcing
                TripPlanWorkbenchPhase.NeedsRegeneration -> "有改动" to TripPlanWorkbenchDeltaTone.Up
                TripPlanWorkbenchPhase.GeneratedUnchanged -> "未改动" to TripPlanWorkbenchDeltaTone.Calc
                TripPlanWorkbenchPhase.Generatable -> "待生成" to TripPlanWorkbenchDeltaTone.Calc
            }
            // Both branches count routeStopIds; only the wording changes for NeedsPoints.
            val subtotalTitle = if (phase == TripPlanWorkbenchPhase.NeedsPoints) {
                "$dayPrefix · ${routeStopIds.size} 个有效点"
            } else {
                "$dayPrefix · ${routeStopIds.size} 个点"
            }
            val subtotalMeta = when (phase) {
                TripPlanWorkbenchPhase.Generating -> "计算中…"
                TripPlanWorkbenchPhase.Failed -> "路线未生成"
                TripPlanWorkbenchPhase.OverLimit -> "精简后才能生成"
                TripPlanWorkbenchPhase.NeedsPoints -> "还需添加点位"
                TripPlanWorkbenchPhase.NeedsRegeneration -> "里程待重新生成"
                // Joins whichever of km and drive are present. Distance alone gives just the km
                // text, and with neither figure the generated label is used.
                TripPlanWorkbenchPhase.GeneratedUnchanged -> listOfNotNull(km, drive).joinToString(" · ").ifEmpty { "路线已生成" }
                TripPlanWorkbenchPhase.Generatable -> "里程生成后返回"
            }
            val hint = when (phase) {
                TripPlanWorkbenchPhase.Generating -> "正在为 ${routeStopIds.size} 个点规划驾车路线，通常 1–3 秒"
                TripPlanWorkbenchPhase.Failed -> null
                TripPlanWorkbenchPhase.OverLimit -> "把靠后/次要的点设为「备选」，或点「⋯」移到别的天，即可解除"
                TripPlanWorkbenchPhase.NeedsPoints -> null
                TripPlanWorkbenchPhase.NeedsRegeneration -> "点位已改，需重新生成"
                TripPlanWorkbenchPhase.GeneratedUnchanged -> "还没改动，改了点位后才能重新生成路线"
                TripPlanWorkbenchPhase.Generatable -> "拖动把手排序 · 点地图或列表都能选中同一个点"
            }
            // Holds the action, enabled flag and tone as a Triple. isSavingOrder is checked after
            // the four blocking phases, so saving dims Generate for NeedsRegeneration,
            // GeneratedUnchanged and Generatable. Failed and NeedsPoints use !isSavingOrder
            // directly, and OverLimit ignores saving and depends on stopBusy instead.
            val actionPair = when {
                phase == TripPlanWorkbenchPhase.Generating ->
                    Triple(TripPlanWorkbenchPrimaryAction.Generate, false, TripPlanWorkbenchButtonTone.Dim)
                phase == TripPlanWorkbenchPhase.Failed ->
                    Triple(TripPlanWorkbenchPrimaryAction.Retry, !isSavingOrder, TripPlanWorkbenchButtonTone.Warn)
                phase == TripPlanWorkbenchPhase.OverLimit ->
                    Triple(TripPlanWorkbenchPrimaryAction.ResolveOverflow, !stopBusy, TripPlanWorkbenchButtonTone.Warn)
                phase == TripPlanWorkbenchPhase.NeedsPoints -> Triple(
                    TripPlanWorkbenchPrimaryAction.AddPoint,
                    !isSavingOrder,
                    if (isSavingOrder) TripPlanWorkbenchButtonTone.Dim else TripPlanWorkbenchButtonTone.Brand,
                )
                isSavingOrder ->
                    Triple(TripPlanWorkbenchPrimaryAction.Generate, false, TripPlanWorkbenchButtonTone.Dim)
                // Stays disabled because nothing has changed to regenerate, which matches this
                // phase's hint.
                phase == TripPlanWorkbenchPhase.GeneratedUnchanged ->
                    Triple(TripPlanWorkbenchPrimaryAction.Generate, false, TripPlanWorkbenchButtonTone.Dim)
                else -> Triple(
                    TripPlanWorkbenchPrimaryAction.Generate,
                    true,
                    TripPlanWorkbenchButtonTone.Brand,
                )
            }
            val (primaryAction, primaryEnabled, primaryTone) = actionPair
            // Follows the same branch order as actionPair, so the label always matches the button
            // state; the GeneratedUnchanged and else branches yield the same text.
            val primaryLabel = when {
                phase == TripPlanWorkbenchPhase.Generating -> "正在生成路线…"
                phase == TripPlanWorkbenchPhase.Failed -> "重新生成"
                phase == TripPlanWorkbenchPhase.OverLimit -> "精简点位"
                phase == TripPlanWorkbenchPhase.NeedsPoints -> "先选点"
                isSavingOrder -> "保存顺序中"
                phase == TripPlanWorkbenchPhase.GeneratedUnchanged -> "生成路线"
                else -> "生成路线"
            }
            // The NeedsRegeneration sub-label is reached only when no save is running, because the
            // isSavingOrder branch comes first.
            val primarySubLabel = when {
                phase == TripPlanWorkbenchPhase.Generating -> null
                phase == TripPlanWorkbenchPhase.Failed -> null
                phase == TripPlanWorkbenchPhase.OverLimit -> "·超 18 无法生成"
                phase == TripPlanWorkbenchPhase.NeedsPoints -> "·至少 2 个点"
                isSavingOrder -> null
                phase == TripPlanWorkbenchPhase.GeneratedUnchanged -> null
                phase == TripPlanWorkbenchPhase.NeedsRegeneration -> "·有改动待生成"
                else -> null
            }
            // GeneratedUnchanged implies routeReady and no order changes, so km is present here
            // whenever distanceMeters was passed.
            val activeDayChipText = when (phase) {
                TripPlanWorkbenchPhase.Generating -> "计算中"
                TripPlanWorkbenchPhase.Failed -> "未生成"
                TripPlanWorkbenchPhase.OverLimit -> "${routeStopIds.size} 点!"
                TripPlanWorkbenchPhase.NeedsPoints -> "${routeStopIds.size} 个点"
                TripPlanWorkbenchPhase.NeedsRegeneration -> "待重算"
                TripPlanWorkbenchPhase.GeneratedUnchanged -> km ?: "已生成"
                TripPlanWorkbenchPhase.Generatable -> "待生成"
            }
            // showsUserRoute and startNavigationVisible read the raw flags, not the phase, so they
            // can be true in Failed or OverLimit when routeReady holds and the order is unchanged.
            // Both are false while order changes are pending.
            return TripPlanWorkbenchState(
                phase = phase,
                activeStopCount = routeStopIds.size,
                missingStopCount = missingStopCount,
                overflowStopIds = overflowStopIds,
                routeError = validationError,
                statusLabel = status,
                titleSuffix = when (phase) {
                    // Only Generating and Failed change the title suffix; every other phase shares
                    // the planning text.
                    TripPlanWorkbenchPhase.Generating -> "生成中"
                    TripPlanWorkbenchPhase.Failed -> "生成失败"
                    else -> "规划中"
                },
                badge = badge,
                subtotalTitle = subtotalTitle,
                subtotalMeta = subtotalMeta,
                deltaText = deltaText,
                deltaTone = deltaTone,
                hint = hint,
                primaryAction = primaryAction,
                primaryLabel = primaryLabel,
                primarySubLabel = primarySubLabel,
                primaryTone = primaryTone,
                primaryEnabled = primaryEnabled,
                showsAdjustAction = phase == TripPlanWorkbenchPhase.Failed,
                showsAddRow = phase in setOf(
                    TripPlanWorkbenchPhase.NeedsPoints,
                    TripPlanWorkbenchPhase.Generatable,
                    TripPlanWorkbenchPhase.GeneratedUnchanged,
                    TripPlanWorkbenchPhase.NeedsRegeneration,
                ),
                locked = phase == TripPlanWorkbenchPhase.Generating,
                activeDayChipText = activeDayChipText,
                activeDayChipAlert = phase == TripPlanWorkbenchPhase.OverLimit,
                showsUserRoute = routeReady && !hasOrderChanges && !isGenerating,
                startNavigationVisible = !editing && routeReady && !hasOrderChanges,
            )
        }

        // Shows a distance only when routeStatus equals "ready", ignoring case. For example,
        // "READY" with a distance gives the km text, while "ready" with a null distance or any
        // other status gives a dash.
        fun otherDayChipText(day: TripPlanDayItem): String {
            val freshKm = day.distanceMeters
                ?.takeIf { day.routeStatus.equals("ready", ignoreCase = true) }
            return freshKm?.let { tripPlanDistanceKmText(it) + "km" } ?: "—"
        }

        fun routeEndsText(stops: List<TripPlanPolyline.Stop>): String {
            // Filtering stops against a set keeps the stops' own order, not the order of the id
            // list. With route stops A, B and C, the result is A → C.
            val routeIds = TripPlanWorkbenchPolicy.routeStopIds(stops).toSet()
            val routeStops = stops.filter { it.id in routeIds }
            return when {
                routeStops.isEmpty() -> "还没有路线点"
                routeStops.size == 1 -> routeStops.first().title
                else -> "${routeStops.first().title} → ${routeStops.last().title}"
            }
        }
    }
}
