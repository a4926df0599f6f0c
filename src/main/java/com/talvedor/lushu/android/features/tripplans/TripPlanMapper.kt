/*
 * Turns JSON responses about trip plans into Kotlin models: plan lists and details, creation
 * results, quotas, checklists, POI search candidates and day-mutation snapshots. The public
 * functions take a possibly null JsonElement and hand nested objects to the private builders plan,
 * day, stop and checklistItem. Those builders read each field under several alternate key names
 * through JsonUtils. childValues picks the first non-empty array among a list of keys. A row that
 * lacks a usable id or title is dropped, so a bad row never fails the whole list.
 * mergeRouteStates, mergeChecklist and mutationSnapshot update copies of an existing TripPlanItem
 * instead of parsing a whole new plan.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object TripPlanMapper {
    /**
     * Passes each array element through plan, so any element without a numeric id simply drops out
     * of the result.
     */
    fun list(data: JsonElement?): List<TripPlanItem> {
        return values(data).mapNotNull(::plan)
    }

    /**
     * The id is read as text and then parsed. "42" gives 42, while "0", "-3" or "abc" all give
     * null, so callers only ever get a positive id.
     */
    fun createdPlanId(data: JsonElement?): Long? {
        val id = JsonUtils.string(data, "id", "planId", "plan_id") ?: return null
        val parsed = id.toLongOrNull()
        return parsed?.takeIf { it > 0L }
    }

    fun quota(data: JsonElement?): TripPlanQuota? {
        val obj = data as? JsonObject ?: return null
        // tier is the one required field, and without it the whole quota is null. The booleans
        // default to false and the day counts stay null when absent.
        val tier = JsonUtils.string(obj, "tier") ?: return null
        return TripPlanQuota(
            planType = JsonUtils.string(obj, "planType").orEmpty(),
            tier = tier,
            quotaApplied = JsonUtils.bool(obj, "quotaApplied") ?: false,
            maxDays = JsonUtils.int(obj, "maxDays"),
            usedDays = JsonUtils.int(obj, "usedDays"),
            remainingDays = JsonUtils.int(obj, "remainingDays"),
            canAddDay = JsonUtils.bool(obj, "canAddDay") ?: false,
        )
    }

    fun blankCreateResult(data: JsonElement?): TripPlanBlankCreateResult? {
        val obj = data as? JsonObject ?: return null
        // Unlike createdPlanId, only the "planId" key is read here. The id must still parse to a
        // positive Long.
        val id = JsonUtils.string(obj, "planId")?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        // dayCount and quota live inside the nested "plan" object. If it is missing, dayCount
        // becomes 0 and quota(null) returns null.
        val plan = obj["plan"] as? JsonObject
        return TripPlanBlankCreateResult(
            planId = id,
            replayed = JsonUtils.bool(obj, "replayed") ?: false,
            dayCount = plan?.let { JsonUtils.int(it, "dayCount") } ?: 0,
            quota = quota(plan?.get("quota")),
        )
    }

    /**
     * Accepts either an envelope whose "plan" object sits beside day and checklist data, a bare
     * plan object, or an array whose first element is the plan.
     */
    fun detail(data: JsonElement?): TripPlanItem? {
        val envelope = data as? JsonObject
        val source = envelope?.get("plan") as? JsonObject
        // Lift day/checklist fields from the envelope into the nested plan object.
        val merged = if (envelope != null && source != null) {
            val extras = buildMap {
                for ((key, value) in envelope) {
                    if (
                        key in setOf(
                            "days",
                            "dayList",
                            "planDays",
                            "checklist",
                            "checkList",
                            "checklistItems",
                            "dayMutationRevision",
                            "capabilities",
                        )
                    ) {
                        put(key, value)
                    }
                }
            }
            // In a Map plus, the right-hand entries win, so a lifted envelope key replaces the
            // same key inside the nested plan.
            JsonObject(source + extras)
        } else {
            // When data is not an object or has no nested "plan" object, it is parsed as given.
            data
        }
        val planObject = merged as? JsonObject
        if (planObject != null) {
            // Returns early only when the object yields a plan, meaning it has a numeric id.
            // Otherwise the array fallback below runs.
            plan(planObject)?.let { return it }
        }
        // Only the first array element is tried. If it lacks an id the result is null, even when
        // later elements would parse.
        return values(merged).firstOrNull()?.let(::plan)
    }

    /**
     * Copies only routeStatus from the overview onto matching days; every other field and every
     * unmatched day is kept as is.
     */
    fun mergeRouteStates(item: TripPlanItem, overview: TripPlanOverview): TripPlanItem {
        // associateBy keeps the last entry for a repeated key, so duplicate ids or day indexes in
        // the overview resolve to the later day.
        val byId = overview.days.associateBy { it.id }
        val byIndex = overview.days.associateBy { it.dayIndex }
        return item.copy(
            days = item.days.map { day ->
                val state = byId[day.id] ?: byIndex[day.dayIndex]
                if (state == null) day else day.copy(routeStatus = state.routeStatus)
            },
        )
    }

    fun checklist(data: JsonElement?): List<TripPlanChecklistItem> {
        return values(data).mapIndexedNotNull { index, element ->
            checklistItem(index, element)
        }
    }

    fun mergeChecklist(item: TripPlanItem, checklist: List<TripPlanChecklistItem>): TripPlanItem {
        // Replaces the whole checklist rather than merging item by item.
        return item.copy(checklist = checklist)
    }

    fun poiCandidates(data: JsonElement?): List<TripPlanPoiCandidate> {
        return values(data).mapNotNull { element ->
            val officialId = JsonUtils.string(
                element,
                "officialPoiId",
                "official_poi_id",
                "poiId",
                "poi_id",
                "id",
            )?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            val title = JsonUtils.string(element, "title", "name", "poiName", "poi_name")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
            // A distance of exactly 0 is turned into null here, whereas the map-search variant
            // below keeps 0.
            TripPlanPoiCandidate(
                officialPoiId = officialId,
                id = officialId,
                title = title,
                poiType = JsonUtils.string(element, "poiType", "poi_type", "type").orEmpty(),
                address = JsonUtils.string(element, "address").orEmpty(),
                latitude = JsonUtils.double(element, "latitude", "lat"),
                longitude = JsonUtils.double(element, "longitude", "lng", "lon"),
                distanceMeters = JsonUtils.double(element, "distance")?.takeIf { it > 0.0 },
                originalDayTitle = JsonUtils.string(element, "originalDayTitle", "original_day_title", "dayTitle", "day_title").orEmpty(),
                isAlreadyInPlan = JsonUtils.bool(element, "isAlreadyInPlan", "is_already_in_plan", "inPlan", "in_plan") ?: false,
            )
        }
    }

    fun amapPoiCandidates(data: JsonElement?): List<TripPlanPoiCandidate> {
        // Map-search rows need a non-blank id, a title and both coordinates, or they are skipped.
        return values(data).mapNotNull { element ->
            val amapPoiId = JsonUtils.string(element, "amapPoiId", "amap_poi_id", "poiId", "poi_id", "id")
                ?.trim()
                .orEmpty()
            val latitude = JsonUtils.double(element, "latitude", "lat")
            val longitude = JsonUtils.double(element, "longitude", "lng", "lon")
            val title = JsonUtils.string(element, "title", "name", "poiName", "poi_name")
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            if (amapPoiId.isEmpty() || title == null || latitude == null || longitude == null) {
                return@mapNotNull null
            }
            // The POI id is stored with a prefix, so "123" becomes "amap:123". id stays empty and
            // mode marks the row as a map-search result.
            TripPlanPoiCandidate(
                officialPoiId = "amap:$amapPoiId",
                id = "",
                title = title,
                poiType = JsonUtils.string(element, "typeName", "type_name", "type", "poiType", "poi_type").orEmpty(),
                address = JsonUtils.string(element, "address").orEmpty(),
                latitude = latitude,
                longitude = longitude,
                distanceMeters = JsonUtils.double(element, "distance")?.takeIf { it >= 0.0 },
                originalDayTitle = "",
                isAlreadyInPlan = false,
                amapPoiId = amapPoiId,
                summary = JsonUtils.string(element, "summary", "description", "desc").orEmpty(),
                mode = TripPlanCandidateMode.MapSearch,
            )
        }
    }

    private fun plan(element: JsonElement): TripPlanItem? {
        // Any parsable Long is accepted here, including zero or negative values, unlike
        // createdPlanId.
        val id = JsonUtils.string(element, "id", "planId", "plan_id")?.toLongOrNull() ?: return null
        val summary = NativeRoutePlanReadMapper.planSummary(element)
        // Days come from the first non-empty array among the alternate keys and are then ordered
        // by dayIndex. sortedBy is stable, so equal indexes keep their source order.
        val days = childValues(element, "days", "dayList", "planDays")
            .mapIndexedNotNull { index, item -> day(index, item) }
            .sortedBy(TripPlanDayItem::dayIndex)
        val checklist = childValues(element, "checklist", "checkList", "checklistItems", "checklist_items")
            .mapIndexedNotNull { index, item -> checklistItem(index, item) }
        // Keeps only the text before the first space, so a date followed by a time keeps just the
        // date. A value with no space is kept whole.
        val startDate = JsonUtils.string(element, "startDate", "start_date", "departureDate").orEmpty().substringBefore(' ')
        return TripPlanItem(
            id = id,
            routeId = JsonUtils.int(element, "routeId", "route_id", "routeGuideId", "routesGuidesId", "guideId"),
            planName = JsonUtils.string(element, "planName", "plan_name", "name", "title") ?: "我的出行计划",
            routeTitle = JsonUtils.string(element, "routeTitle", "route_title", "guideTitle", "routesGuidesTitle") ?: "官方线路",
            startDate = startDate,
            dayCount = summary?.dayCount ?: JsonUtils.int(element, "dayCount", "day_count", "daysCount", "totalDays") ?: days.size,
            stopCount = summary?.stopCount ?: 0,
            generatedDayCount = summary?.generatedDayCount ?: 0,
            routeStatus = summary?.routeStatus ?: "pending",
            peopleCount = JsonUtils.int(element, "peopleCount", "people_count", "peopleNum"),
            carCount = JsonUtils.int(element, "carCount", "car_count", "carNum"),
            remark = JsonUtils.string(element, "remark", "memo", "note").orEmpty(),
            days = days,
            checklist = checklist,
            dayMutationRevision = JsonUtils.int(element, "dayMutationRevision", "day_mutation_revision"),
            dayMutationContractVersion = JsonUtils.int(JsonUtils.obj(element, "capabilities"), "dayMutationContractVersion", "day_mutation_contract_version"),
            checklistTotal = JsonUtils.int(element, "checklistTotal")?.takeIf { it >= 0 },
            checklistDone = JsonUtils.int(element, "checklistDone")?.takeIf { it >= 0 },
            coverImage = ImageVariantSelector.select(
                element,
                "routeCoverImageVariants",
                ImageVariantTarget.Card,
                "routeCoverImgPath",
            ),
            access = summary?.access,
        )
    }

    /**
     * Returns null when the response has no revision or no parsable day, so the caller can keep
     * the current plan. Fields outside the day data are carried over from current.
     */
    fun mutationSnapshot(current: TripPlanItem, data: JsonElement?): TripPlanItem? {
        val revision = JsonUtils.int(data, "revision") ?: return null
        val days = childValues(data, "days")
            .mapIndexedNotNull { index, item -> day(index, item) }
            .sortedBy(TripPlanDayItem::dayIndex)
        if (days.isEmpty()) return null
        return current.copy(
            dayCount = days.size,
            stopCount = days.sumOf { day ->
                day.stops.count { it.status.equals("planned", ignoreCase = true) }
            },
            days = days,
            dayMutationRevision = revision,
        )
    }

    private fun day(index: Int, element: JsonElement): TripPlanDayItem? {
        // A day needs a numeric id, and without one it is dropped along with all its stops.
        val id = JsonUtils.string(element, "planDayId", "plan_day_id", "dayId", "day_id", "id")?.toLongOrNull() ?: return null
        // Falls back to the 1-based position, so the third element with no index field becomes day
        // 3. The default title is built from this same number.
        val dayIndex = JsonUtils.int(element, "dayIndex", "day_index", "dayNo", "day_no", "sortOrder") ?: index + 1
        return TripPlanDayItem(
            id = id,
            dayIndex = dayIndex,
            title = JsonUtils.string(element, "dayTitle", "day_title", "title", "name") ?: "第 $dayIndex 天",
            routeStatus = JsonUtils.string(element, "routeStatus", "route_status").orEmpty(),
            startTime = JsonUtils.string(element, "startTime", "start_time").orEmpty(),
            note = JsonUtils.string(element, "note", "remark", "memo").orEmpty(),
            stops = childValues(element, "stops", "stopList", "pois", "poiList")
                .mapIndexedNotNull { stopIndex, item -> stop(stopIndex, item) }
                .sortedBy(TripPlanStopItem::sortOrder),
            distanceMeters = JsonUtils.double(element, "distance", "distanceMeters")?.takeIf { it >= 0.0 },
            durationSeconds = JsonUtils.double(element, "duration", "durationSeconds")?.takeIf { it >= 0.0 },
        )
    }

    private fun stop(index: Int, element: JsonElement): TripPlanStopItem? {
        // officialPoiId is the last fallback for the stop id, so POI-backed stops without their
        // own id are still kept.
        val id = JsonUtils.string(element, "stopId", "stop_id", "id", "officialPoiId")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val title = JsonUtils.string(element, "title", "name", "poiName")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return TripPlanStopItem(
            id = id,
            title = title,
            status = JsonUtils.string(element, "stopStatus", "stop_status", "status").orEmpty(),
            sortOrder = JsonUtils.int(element, "sortOrder", "sort_order") ?: index + 1,
            navigationEnabled = JsonUtils.bool(element, "navigationEnabled", "navigation_enabled") ?: true,
            sourceType = JsonUtils.string(element, "sourceType", "source_type").orEmpty(),
            amapPoiId = JsonUtils.string(element, "amapPoiId", "amap_poi_id").orEmpty(),
            address = JsonUtils.string(element, "address").orEmpty(),
            latitude = JsonUtils.double(element, "latitude", "lat"),
            longitude = JsonUtils.double(element, "longitude", "lng", "lon"),
            gcjLatitude = JsonUtils.double(element, "gcjLatitude", "gcj_latitude"),
            gcjLongitude = JsonUtils.double(element, "gcjLongitude", "gcj_longitude"),
            poiType = JsonUtils.string(element, "poiType", "poi_type").orEmpty(),
            description = JsonUtils.string(element, "description", "desc").orEmpty(),
            userNote = JsonUtils.string(element, "userNote", "user_note").orEmpty(),
            stayMinutes = JsonUtils.int(element, "stayMinutes", "stay_minutes")?.takeIf { it >= 0 },
            image = ImageVariantSelector.select(element, "imageVariants", ImageVariantTarget.Thumbnail, "filePath", "file_path"),
            officialPoiId = JsonUtils.string(element, "officialPoiId"),
        )
    }

    private fun checklistItem(index: Int, element: JsonElement): TripPlanChecklistItem? {
        // Both id and title must be non-blank after trimming. The category falls back to a fixed
        // default label, and checked defaults to false.
        val id = JsonUtils.string(element, "id", "itemId", "checklistItemId")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val title = JsonUtils.string(element, "itemTitle", "item_title", "title")?.trim()?.takeIf(String::isNotEmpty)
            ?: return null
        return TripPlanChecklistItem(
            id = id,
            title = title,
            category = JsonUtils.string(element, "category") ?: "清单",
            checked = JsonUtils.bool(element, "isChecked", "is_checked", "checked") ?: false,
        )
    }

    private fun values(data: JsonElement?): List<JsonElement> = JsonUtils.array(data)

    /**
     * An empty array under an earlier key does not stop the search, so the next key is tried.
     * Non-object input gives an empty list.
     */
    private fun childValues(data: JsonElement?, vararg names: String): List<JsonElement> {
        val obj = data as? JsonObject ?: return emptyList()
        for (name in names) {
            val values = JsonUtils.array(obj[name])
            if (values.isNotEmpty()) return values
        }
        return emptyList()
    }
}
