/*
 * Merges a local trip draft with the latest server copy, using the optional base copy as the
 * common ancestor, and turns each disputed value into a reviewable choice. review first settles
 * the structure (day ids, which stops each day holds, their order and status), then day fields and
 * stop fields for entries both sides share, then plan-level fields. Every decision goes through
 * the local select helper, which reads user answers from selections by keys such as
 * "day:<id>:title". The merged plan is returned only when every recorded choice has an answer.
 * equivalent compares two plans on the same fields that review merges.
 */
package com.talvedor.lushu.android.features.tripplans.v4

/**
 * 把本地草稿与服务端最新版本的差异转成可逐项选择的复核项。
 * 仍有未作选择的复核项时，不生成合并后的草稿。
 */
object Trip40DraftReconciler {
    /**
     * Captures only structure: each day id with its ordered stop ids and statuses. Two plans with
     * equal shapes differ at most in edited fields.
     */
    private fun shape(plan: Trip40Plan) = plan.days.map { day -> day.id to day.stops.map { it.id to it.status } }

    /**
     * Day-level editable fields plus each stop's note and stay minutes. Any difference here counts
     * as a user edit of that day.
     */
    private fun dayEdits(day: Trip40Day): List<Any?> = listOf(
        day.title, day.note, day.startTime, day.free, day.stayAgain,
        day.stops.map { listOf(it.id, it.userNote, it.stayMinutes) },
    )

    private fun fullGraph(plan: Trip40Plan) = plan.days.map { day ->
        listOf(day.id, dayEdits(day), day.stops.map { listOf(it.id, it.status) })
    }

    fun review(
        base: Trip40Plan?,
        local: Trip40Plan,
        latest: Trip40Plan,
        selections: Map<String, Boolean> = emptyMap(),
    ): Trip40DraftReview {
        // Throws IllegalArgumentException when the copies belong to different plans.
        require(local.planId == latest.planId && (base == null || base.planId == latest.planId))
        val choices = mutableListOf<Trip40DraftChoice>()
        val baseDays = base?.days?.associateBy(Trip40Day::id).orEmpty()
        val localDays = local.days.associateBy(Trip40Day::id)
        val latestDays = latest.days.associateBy(Trip40Day::id)
        // Stops are indexed across all days, so a stop moved to another day still matches by id.
        val baseStops = base?.days?.flatMap(Trip40Day::stops)?.associateBy(Trip40Stop::id).orEmpty()
        val localStops = local.days.flatMap(Trip40Day::stops).associateBy(Trip40Stop::id)
        val latestStops = latest.days.flatMap(Trip40Day::stops).associateBy(Trip40Stop::id)
        fun <T> select(
            key: String, title: String, baseValue: T?, localValue: T, latestValue: T, significant: Boolean = false,
            summary: (T) -> String = { it?.toString() ?: "未设置" },
        ): T {
            // With local "B", latest "A" and base "A", no early return happens: only local
            // changed, so a choice is recorded with conflict false and defaults to local.
            if (localValue == latestValue || (base != null && localValue == baseValue && !significant)) return latestValue
            val needsChoice = significant || base == null || latestValue != baseValue
            // An explicit answer always wins. Otherwise a true conflict stays null (undecided),
            // and a local-only change defaults to true.
            val selectedLocal = selections[key] ?: if (needsChoice) null else true
            val baseSummary = if (base == null) "原版本未留存，需逐项选择" else baseValue?.let(summary) ?: "未设置"
            choices += Trip40DraftChoice(
                key = key, title = title, original = baseSummary, local = summary(localValue), latest = summary(latestValue),
                conflict = needsChoice, useLocal = selectedLocal,
            )
            // Undecided choices fall back to latest, but the draft is then withheld anyway.
            return if (selectedLocal == true) localValue else latestValue
        }
        fun summary(plan: Trip40Plan) = plan.days.mapIndexed { index, day ->
            val stops = day.stops.joinToString {
                "${it.name}${if (it.status != "planned") "(备选)" else ""} 备注:${it.userNote} 停留:${it.stayMinutes}分钟"
            }
            "第${index + 1}天 ${day.title.ifEmpty { "自动标题" }} · 备注:${day.note ?: ""} · 出发:${day.startTime ?: ""} · $stops"
        }.joinToString("\n")
        // 一方删除了另一方相对原版本编辑过的天或点位时，结构差异必须由用户明确选择。
        val editLost = baseStops.any { (id, baseStop) ->
            id !in localStops && latestStops[id]?.let { noteChanged(it, baseStop) } == true ||
                id !in latestStops && localStops[id]?.let { noteChanged(it, baseStop) } == true
        } || base != null && baseDays.any { (id, baseDay) ->
            id !in localDays && latestDays[id]?.let { dayEdits(it) != dayEdits(baseDay) } == true ||
                id !in latestDays && localDays[id]?.let { dayEdits(it) != dayEdits(baseDay) } == true
        }
        // Structure is selected first because mergedDays is built from its result. editLost forces
        // a choice even when only one side changed.
        val selectedShape = select(
            "structure", "天数、点位归属、顺序和备选状态", base?.let(::shape), shape(local), shape(latest), editLost,
        ) { value -> summary(if (value != shape(local)) latest else local) }
        // The summary lambda can only render the local or latest plan. The base entry is therefore
        // replaced with a real base summary, and the other two with full plan renderings.
        if (choices.lastOrNull()?.key == "structure") {
            choices[choices.lastIndex] = choices.last().copy(
                original = base?.let(::summary) ?: "原版本未留存，需逐项选择",
                local = summary(local),
                latest = summary(latest),
            )
        }
        val mergedDays = selectedShape.map { (dayId, stopShape) ->
            val bDay = baseDays[dayId]; val ldDay = localDays[dayId]; val rDay = latestDays[dayId]
            // Ids in the selected shape always come from local or latest, so one of the two
            // exists. The latest copy is preferred.
            var day = requireNotNull(rDay ?: ldDay)
            // A day present on only one side is taken whole, without field choices.
            if (ldDay != null && rDay != null) {
                day = day.copy(
                    title = select("day:$dayId:title", "当天标题（${rDay.title.ifEmpty { "自动标题" }}）", bDay?.title, ldDay.title, rDay.title),
                    note = select("day:$dayId:note", "第${latest.days.indexOf(rDay)+1}天备注", bDay?.note, ldDay.note, rDay.note),
                    startTime = select("day:$dayId:time", "第${latest.days.indexOf(rDay)+1}天出发时间", bDay?.startTime, ldDay.startTime, rDay.startTime),
                    free = select("day:$dayId:free", "自由活动日", bDay?.free, ldDay.free, rDay.free),
                    stayAgain = select("day:$dayId:stay", "连住安排", bDay?.stayAgain, ldDay.stayAgain, rDay.stayAgain),
                )
            }
            val stops = stopShape.map { (stopId, status) ->
                val ls = localStops[stopId]; val rs = latestStops[stopId]; val bs = baseStops[stopId]
                var stop = requireNotNull(rs ?: ls)
                if (ls != null && rs != null) {
                    stop = stop.copy(
                        userNote = select("stop:$stopId:note", "${rs.name}的备注", bs?.userNote, ls.userNote, rs.userNote),
                        stayMinutes = select("stop:$stopId:minutes", "${rs.name}的停留分钟", bs?.stayMinutes, ls.stayMinutes, rs.stayMinutes),
                    )
                }
                // Status always comes from the selected shape, not from either copy of the stop.
                stop.copy(status = status)
            }
            day.copy(stops = stops)
        }
        // Plan-level choices are appended after all structure, day and stop choices.
        val mergedName = select("name", "行程名称", base?.name, local.name, latest.name)
        val mergedRemark = select("remark", "行程备注", base?.remark, local.remark, latest.remark)
        val mergedStart = select("date", "出发日期", base?.startDate, local.startDate, latest.startDate)
        val draft = latest.copy(
            days = mergedDays, name = mergedName, remark = mergedRemark, startDate = mergedStart,
            coordinateContractKnown = local.coordinateContractKnown && latest.coordinateContractKnown,
        ).takeIf { choices.all { it.useLocal != null } }
        return Trip40DraftReview(choices = choices, target = draft)
    }

    /** 比较名称、备注、出发日期，以及每天的可编辑字段和点位结构。 */
    fun equivalent(a: Trip40Plan, b: Trip40Plan): Boolean =
        a.name == b.name && a.remark == b.remark && a.startDate == b.startDate && fullGraph(a) == fullGraph(b)

    /**
     * Counts as an edit when either the note or the stay minutes differ from the base stop.
     */
    private fun noteChanged(stop: Trip40Stop, original: Trip40Stop) =
        stop.userNote != original.userNote || stop.stayMinutes != original.stayMinutes
}
