/*
 * Turns a saved plan (before) and an edited draft (target) into exactly one backend edit request,
 * and throws Trip40Fault with a code when the differences would need more than one operation. The
 * request method tries its cases in a fixed order: metadata-only changes, then imported official
 * days, then a single new stop, then one changed day's content, and finally a whole-structure
 * apply. Each case checks that nothing else changed by comparing days and stops through
 * editableDay and editableStop, which blank out server-owned fields. Every request carries the
 * before plan's id and version, and new custom stops get GCJ-02 coordinates from gcjCoordinates.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import com.talvedor.lushu.android.core.map.CoordinateTransform
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state, so each call depends only on its arguments.
 */
internal object Trip40CommitPlanner {
    /**
     * Builds a single edit request for the difference between [before] and [target], or throws
     * [Trip40Fault] when the draft changes don't fit exactly one backend operation.
     */
    fun request(
        api: Trip40Api,
        before: Trip40Plan,
        target: Trip40Plan,
        session: String,
        label: String,
        features: Set<String> = emptySet(),
    ): Trip40Request {
        // A before plan with no planId or version fails here with IllegalArgumentException rather
        // than a Trip40Fault.
        val planId = requireNotNull(before.planId)
        val version = requireNotNull(before.version)
        // When any of these three differs, the method skips the whole day and stop branch. The
        // check at the end then requires identical day content, so metadata and content edits
        // never share one request.
        val metadataChanged = before.name != target.name || before.startDate != target.startDate || before.remark != target.remark
        if (!metadataChanged) {
            // Without emptyDayTitle, blanking a title that was non-blank is rejected, because the
            // request would send a generated title instead of the blank one. New days with blank
            // titles pass, since the inner any only matches existing days.
            if (!features.contains("emptyDayTitle")) {
                target.days.forEach { day ->
                    if (day.title.isBlank() && before.days.any { it.id == day.id && it.title.isNotBlank() }) {
                        throw Trip40Fault("AUTO_TITLE_UNAVAILABLE")
                    }
                }
            }
            // Indexes every saved stop by id across all days. If an id occurs in two days,
            // associateBy keeps the later one.
            val sourceStops = before.days.flatMap { it.stops }.associateBy { it.id }
            val targetStops = target.days.flatMap { it.stops }
            // A stop moved from one day to another keeps its id, so it is not counted as new.
            val newStops = targetStops.filter { it.id !in sourceStops }

            // Newly appended official days are sent together as one official-days edit.
            val beforeDayIds = before.days.map { it.id }
            // Selects days with an unknown id and a sourceDayId, wherever they sit in target.
            val appendedOfficialDays = target.days.filter { it.id !in beforeDayIds && it.sourceDayId != null }
            if (appendedOfficialDays.isNotEmpty()) {
                // Both versions are sent as expectations in the payload, so a missing one cannot
                // be sent.
                if (appendedOfficialDays.any { it.sourceContentVersion == null || it.officialOrderVersion == null }) {
                    throw Trip40Fault("OFFICIAL_CANDIDATE_INCOMPLETE")
                }
                // True when any saved day is missing from target.
                val removedDays = before.days.any { old -> target.days.none { it.id == old.id } }
                // before.days.single() is only evaluated when hasInitialBlankPlaceholder() is
                // true, and it throws if before then holds more or fewer than one day.
                val replaceInitialBlank = before.hasInitialBlankPlaceholder() &&
                    target.days.none { it.id == before.days.single().id }
                // The only removal allowed alongside an import is that placeholder day.
                if (removedDays && !replaceInitialBlank) {
                    throw Trip40Fault("NOT_INITIAL_BLANK_DAY")
                }
                // Finds the position of the first imported day in target order.
                val firstImportedIndex = target.days.indexOfFirst { it.id == appendedOfficialDays.first().id }
                // The nearest kept day before that position. For target [A, X, B] with X imported
                // this is A; for [X, A] it is null and afterDayId is left out.
                val previousDay = target.days.take(firstImportedIndex).lastOrNull { day -> before.days.any { it.id == day.id } }
                val preservedExisting = before.days.filter { old -> target.days.any { it.id == old.id } }
                val preservedTarget = target.days.filter { day -> before.days.any { it.id == day.id } }
                // Both lists hold the kept days, in before order and in target order, so
                // reordering kept days also counts as a mixed change, as does a new day that is
                // not imported. Imported days may not carry a note or start time.
                if (preservedExisting.map(::editableDay) != preservedTarget.map(::editableDay) ||
                    target.days.any { it.id !in beforeDayIds && it.sourceDayId == null } ||
                    appendedOfficialDays.any { day -> day.note?.isNotEmpty() == true || day.startTime?.isNotEmpty() == true }
                ) {
                    // Any of these three conditions stops the import from being sent as a single
                    // official-days edit.
                    throw Trip40Fault("MIXED_DRAFT_CHANGES")
                }
                // Only reached when no other day changed, so the imported days and their placement
                // describe the whole difference.
                return api.edit(
                    planId,
                    version,
                    session,
                    "official-days",
                    buildJsonObject {
                        put(
                            "sources",
                            buildJsonArray {
                                // Sources are listed in target order.
                                appendedOfficialDays.forEach { day ->
                                    add(
                                        buildJsonObject {
                                            put("sourceDayId", day.sourceDayId)
                                            put("expectedContentVersion", day.sourceContentVersion)
                                            put("expectedOrderVersion", day.officialOrderVersion)
                                        },
                                    )
                                }
                            },
                        )
                        put(
                            "placement",
                            buildJsonObject {
                                previousDay?.let { put("afterDayId", it.id) }
                                // Always sent, with false when no placeholder is replaced.
                                put("replaceInitialBlankDay", replaceInitialBlank)
                            },
                        )
                    },
                )
            }

            // Reached only when no official day was imported. A new stop in a brand-new day fails
            // at the parent lookup below.
            if (newStops.isNotEmpty()) {
                // Only a single new stop, with every other day left unchanged, can be inserted atomically.
                if (newStops.size != 1) throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                // After the size check, single() cannot fail here.
                val newStop = newStops.single()
                // single() throws if the new stop's id appears in more than one target day.
                val parentDay = target.days.single { day -> day.stops.any { it.id == newStop.id } }
                // The new stop must go into a day that already existed.
                val oldParentDay = before.days.singleOrNull { it.id == parentDay.id } ?: throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                // Requires the same day ids in the same order, the same editable content on all
                // other days, and the same day-level fields on the parent day.
                if (before.days.map { it.id } != target.days.map { it.id } ||
                    before.days.filter { it.id != parentDay.id }.map(::editableDay) != target.days.filter { it.id != parentDay.id }.map(::editableDay) ||
                    oldParentDay.title != parentDay.title ||
                    oldParentDay.note != parentDay.note ||
                    oldParentDay.startTime != parentDay.startTime ||
                    oldParentDay.free != parentDay.free ||
                    oldParentDay.stayAgain != parentDay.stayAgain
                ) {
                    // The parent day's own stops are checked separately below.
                    throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                }
                // Finds the parent day's single planned hotel, but only when the new stop is a
                // planned hotel and that old hotel now shows as backup in target. Zero or several
                // planned hotels give null. Inside takeIf, it refers to the old hotel, not the new
                // stop.
                val replacedLodging = oldParentDay.planned.singleOrNull { it.hotel }
                    ?.takeIf {
                        newStop.hotel && newStop.status == "planned" &&
                            parentDay.stops.any { target -> target.id == it.id && target.status == "backup" }
                    }
                // Applies that expected demotion to the old stops, so the comparison below accepts
                // it as the one allowed status change.
                val oldStopsAfterLodgingDemotion = oldParentDay.stops.map { old ->
                    if (old.id == replacedLodging?.id) old.copy(status = "backup") else old
                }
                // Each old stop must still be in the parent day with the same editable content. A
                // missing stop yields null, which never equals a stop.
                val oldStopsUnchanged = oldStopsAfterLodgingDemotion.all { old ->
                    parentDay.stops.firstOrNull { it.id == old.id }?.let(::editableStop) == editableStop(old)
                }
                // Together with the check above, the day must gain exactly one stop and lose none.
                if (!oldStopsUnchanged ||
                    oldParentDay.stops.size + 1 != parentDay.stops.size
                ) {
                    throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                }
                // Lodging replacement needs atomicNewStopPlacement on both the official and the
                // custom path.
                if (replacedLodging != null && !features.contains("atomicNewStopPlacement")) {
                    throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                }
                // Takes the planned stop that directly follows the new one. Planned [a, new, b]
                // gives b. If the new stop is last, or not in planned at all, dropWhile and drop
                // leave nothing and the result is null.
                val insertBeforeStopId = parentDay.planned.dropWhile { it.id != newStop.id }.drop(1).firstOrNull()?.id

                // Official stops go to their own endpoint, with a content version the backend can
                // check.
                if (newStop.official) {
                    if (newStop.sourceContentVersion == null) throw Trip40Fault("OFFICIAL_CANDIDATE_INCOMPLETE")
                    return api.edit(
                        planId,
                        version,
                        session,
                        "official-stops",
                        buildJsonObject {
                            put("dayId", parentDay.id)
                            put("officialPoiId", trip40Id(newStop.poiId))
                            put("expectedSourceContentVersion", newStop.sourceContentVersion)
                            put("status", newStop.status)
                            // Placement fields are only sent when a value exists.
                            insertBeforeStopId?.let { put("insertBeforeStopId", it) }
                            replacedLodging?.let { put("replaceLodgingStopId", it.id) }
                        },
                    )
                }

                // Builds the order used when no placement is sent: old non-hotel planned stops,
                // then the new stop if it is planned, then old planned hotels. Old planned [a, h]
                // with hotel h and a new planned stop n gives [a, n, h].
                val expectedPlanned =
                    oldParentDay.planned.filter { !it.hotel }.map { it.id } +
                        listOf(newStop).filter { it.status == "planned" }.map { it.id } +
                        oldParentDay.planned.filter { it.hotel }.map { it.id }
                // Without the feature, no insertBeforeStopId is sent, so a new planned custom stop
                // is only accepted if it already sits in that order.
                if (!features.contains("atomicNewStopPlacement") &&
                    newStop.status == "planned" &&
                    parentDay.planned.map { it.id } != expectedPlanned
                ) {
                    throw Trip40Fault("ATOMIC_INSERT_UNAVAILABLE")
                }
                // Throws IllegalArgumentException when the stop's coordinates are not valid or are
                // out of range.
                val coordinate = gcjCoordinates(newStop)
                return requestCommand(
                    api,
                    planId,
                    version,
                    session,
                    buildJsonObject {
                        put("operation", "CREATE_CUSTOM_STOP")
                        put("dayId", parentDay.id)
                        put("title", newStop.name)
                        // gcjCoordinates returns [latitude, longitude], so index 1 is the
                        // longitude.
                        put("longitude", coordinate[1])
                        put("latitude", coordinate[0])
                        // The poiType code depends only on the hotel flag.
                        put("poiType", if (newStop.hotel) "03" else "01")
                        put("status", newStop.status)
                        put("navigationEnabled", newStop.coordinateValid)
                        // Placement fields are only sent when atomicNewStopPlacement is on.
                        if (features.contains("atomicNewStopPlacement")) {
                            insertBeforeStopId?.let { put("insertBeforeStopId", it) }
                            replacedLodging?.let { put("replaceLodgingStopId", it.id) }
                        }
                    },
                )
            }

            // Lists days whose editable content differs from their saved version. A new day always
            // counts, because firstOrNull yields null.
            val changedDays = target.days.filter { day -> before.days.firstOrNull { it.id == day.id }?.let(::editableDay) != editableDay(day) }
            // Applies only when the day list is unchanged in ids and order and exactly one day
            // differs.
            if (before.days.map { it.id } == target.days.map { it.id } && changedDays.size == 1) {
                val changedDay = changedDays.single()
                val oldDay = before.days.single { it.id == changedDay.id }
                // Existing stops of the changed day may differ only in status, user note and stay time.
                val stateConsistent = changedDay.stops.all { target ->
                    val old = sourceStops[target.id]
                    // Copies the old status, note and stay time onto the target stop, so
                    // differences in those fields are ignored. Stops with no saved version pass
                    // this check.
                    old == null || editableStop(target.copy(status = old.status, userNote = old.userNote, stayMinutes = old.stayMinutes)) ==
                        editableStop(old)
                }
                if (!stateConsistent) throw Trip40Fault("MIXED_DRAFT_CHANGES")
                return api.edit(
                    planId,
                    version,
                    session,
                    "days/${trip40Id(changedDay.id)}/content",
                    buildJsonObject {
                        put(
                            "day",
                            buildJsonObject {
                                // Without emptyDayTitle, a blank title is replaced by
                                // Trip40Rules.title for the day's position in target.
                                put(
                                    "title",
                                    if (features.contains("emptyDayTitle")) changedDay.title
                                    else changedDay.title.ifBlank { Trip40Rules.title(target, target.days.indexOf(changedDay)) },
                                )
                                put("freeDay", changedDay.free)
                                put("stayAgain", changedDay.stayAgain)
                                // Null note and startTime are left out of the payload rather than
                                // sent as null.
                                changedDay.note?.let { put("note", it) }
                                changedDay.startTime?.let { put("startTime", it) }
                            },
                        )
                        put(
                            "stops",
                            buildJsonArray {
                                // Sends the day's full stop list in target order, which also
                                // carries any reordering.
                                changedDay.stops.forEach { stop ->
                                    add(
                                        buildJsonObject {
                                            put("stopId", trip40Id(stop.id))
                                            put("status", stop.status)
                                            put("userNote", stop.userNote)
                                            put("stayMinutes", stop.stayMinutes)
                                        },
                                    )
                                }
                            },
                        )
                        // Sends the old stops of this day that are no longer in it.
                        put("removeStopIds", buildJsonArray { oldDay.stops.filter { old -> changedDay.stops.none { it.id == old.id } }.forEach { add(it.id) } })
                    },
                    method = "PUT",
                )
            }

            // The structure request below has no fields for day notes or start times. A new day
            // with a non-empty note or start time, or a changed note or start time on a kept day,
            // has to be rejected.
            val daysChanged = target.days.any { day ->
                val old = before.days.firstOrNull { it.id == day.id }
                if (old == null) day.note?.isNotEmpty() == true || day.startTime?.isNotEmpty() == true
                else day.note != old.note || day.startTime != old.startTime
            }
            // In the same way, note and stay-time changes on existing stops cannot travel with a
            // structure change.
            val stopsChanged = targetStops.any { stop ->
                val old = sourceStops[stop.id]
                old != null && (stop.userNote != old.userNote || stop.stayMinutes != old.stayMinutes)
            }
            if (daysChanged || stopsChanged) throw Trip40Fault("MIXED_DRAFT_CHANGES")

            // Label substrings are checked in this order, so a label that contains several of them
            // takes the first match. Before 3 days and target 4, where the one new day is free,
            // gives INSERT_FREE.
            val operationKind = when {
                label.contains("拆成") -> "SPLIT"
                label.contains("合并") -> "MERGE"
                label.contains("删掉这一天") -> "DELETE_DAY"
                target.days.size > before.days.size && newStops.isEmpty() ->
                    if (target.days.filter { day -> before.days.none { it.id == day.id } }.all { it.free }) "INSERT_FREE" else "ADJUST"

                else -> "ADJUST"
            }
            return api.edit(
                planId,
                version,
                session,
                "structure/apply",
                buildJsonObject {
                    put("operationKind", operationKind)
                    put(
                        "days",
                        buildJsonArray {
                            // Sends every target day in its new order, so the list also describes
                            // reordering.
                            target.days.forEachIndexed { index, day ->
                                add(
                                    buildJsonObject {
                                        // Kept days are referenced by server id. New days send
                                        // their local id as clientDayKey.
                                        if (before.days.any { it.id == day.id }) put("dayId", trip40Id(day.id))
                                        else put("clientDayKey", day.id)
                                        // Uses the same blank-title rule as the single-day branch,
                                        // with the day's target index.
                                        put(
                                            "title",
                                            if (features.contains("emptyDayTitle")) day.title
                                            else day.title.ifBlank { Trip40Rules.title(target, index) },
                                        )
                                        put("freeDay", day.free)
                                        put("stayAgain", day.stayAgain)
                                        put(
                                            "stopRefs",
                                            buildJsonArray {
                                                day.stops.forEach { stop ->
                                                    // Only stops that already existed in the plan can be referenced here.
                                                    require(sourceStops.containsKey(stop.id))
                                                    add(
                                                        buildJsonObject {
                                                            put("stopId", trip40Id(stop.id))
                                                            put("status", stop.status)
                                                        },
                                                    )
                                                }
                                            },
                                        )
                                    },
                                )
                            }
                        },
                    )
                    // Saved days that are missing from target.
                    put("removedDayIds", buildJsonArray { before.days.filter { old -> target.days.none { it.id == old.id } }.forEach { add(it.id) } })
                    // Saved stops that appear in no target day.
                    put("removedStopIds", buildJsonArray { sourceStops.keys.filter { old -> targetStops.none { it.id == old } }.forEach { add(it) } })
                },
            )
        }

        // Metadata edits are only accepted when every day's editable content is unchanged.
        val editableSourceDays = before.days.map(::editableDay)
        val editableTargetDays = target.days.map(::editableDay)
        if (editableSourceDays != editableTargetDays) {
            throw Trip40Fault("MIXED_DRAFT_CHANGES")
        }
        return requestCommand(
            api,
            planId,
            version,
            session,
            buildJsonObject {
                put("operation", "UPDATE_PLAN")
                put("name", target.name)
                put("remark", target.remark)
                // A null start date is sent as clearStartDate instead of as a startDate value.
                if (target.startDate == null) put("clearStartDate", true) else put("startDate", target.startDate.toString())
            },
        )
    }

    /**
     * Sends every command-style operation to the commands path with the given JSON body.
     */
    private fun requestCommand(
        api: Trip40Api,
        planId: String,
        version: String,
        session: String,
        command: JsonObject,
    ): Trip40Request = api.edit(planId, version, session, "commands", command)

    // Returns [latitude, longitude] in GCJ-02, converting from WGS-84 when needed.
    internal fun gcjCoordinates(stop: Trip40Stop): DoubleArray {
        // Throws IllegalArgumentException for a stop not marked coordinateValid, or for non-finite
        // or out-of-range values.
        require(stop.coordinateValid && stop.lat.isFinite() && stop.lng.isFinite() && stop.lat in -90.0..90.0 && stop.lng in -180.0..180.0)
        // Stops already flagged gcj02 are returned unchanged.
        return if (stop.gcj02) doubleArrayOf(stop.lat, stop.lng) else {
            val transformed = CoordinateTransform.wgs84ToGcj02(stop.lat, stop.lng)
            doubleArrayOf(transformed.latitude, transformed.longitude)
        }
    }

    /**
     * Sets these four fields to fixed values on both sides of each comparison, so they never cause
     * a mismatch. Status, notes, stay time and the remaining fields still count.
     */
    private fun editableStop(stop: Trip40Stop): Trip40Stop =
        stop.copy(
            // Neutralizes server-owned fields so stops are compared by their editable content only.
            sourceContentVersion = "", official = true, coordinateValid = true, gcj02 = true,
        )

    // Neutralizes server-owned and derived day fields so days are compared by their editable content only.
    private fun editableDay(day: Trip40Day): Trip40Day =
        day.copy(
            serverDerived = false, sourceDayId = null, sourceContentVersion = null, officialOrderVersion = null,
            guides = emptyList(), canImport = true, stops = day.stops.map(::editableStop),
        )
}
