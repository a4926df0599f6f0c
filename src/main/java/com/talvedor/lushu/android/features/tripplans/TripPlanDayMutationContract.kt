/*
 * Sends trip-plan day insert and delete requests to the backend and turns each response into a
 * typed outcome. Both operations first need the plan's day-mutation revision; without it they
 * return Failed and send nothing. The payload builders stamp every request with the contract
 * version, the expected revision and a fresh request id. The confirmation and conflictSnapshot
 * helpers read the error response's details object. After a successful insert, insertedDayId finds
 * the new day in the refreshed plan.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

object TripPlanDayMutationContract {
    const val VERSION = 2

    /**
     * These backend response codes are matched against response.code, and each one picks its own
     * outcome branch in insert or delete.
     */
    const val CODE_REVISION_CONFLICT = 23002
    const val CODE_LAST_DAY = 23004
    const val CODE_CONFIRM_STOPS = 23005
    const val CODE_DAY_LIMIT_REACHED = 23006
    const val CODE_TEMPORARILY_UNAVAILABLE = 23007

    suspend fun insert(
        service: PtlsApiService,
        plan: TripPlanItem,
        insertIndex: Int,
        auth: ExplicitAuthToken? = null,
    ): TripPlanDayInsertOutcome {
        val mutationRevision = plan.dayMutationRevision
            ?: return TripPlanDayInsertOutcome.Failed("暂时不能增减天数，请稍后再试")
        // The upper bound is inclusive so the new day can go after the last one: with 3 days,
        // indexes 0 to 3 pass and 4 is rejected.
        if (insertIndex !in 0..plan.days.size) {
            return TripPlanDayInsertOutcome.Failed("这个位置已经变了，请刷新后重试")
        }

        val response = service.mutateTripPlanDay(
            planId = plan.id,
            body = insertPayload(insertIndex = insertIndex, expectedRevision = mutationRevision),
            auth = auth,
        )
        return when {
            // A success whose data can't be mapped to a snapshot still ends as Failed, not
            // Inserted.
            response.isSuccess -> TripPlanMapper.mutationSnapshot(plan, response.data)?.let {
                TripPlanDayInsertOutcome.Inserted(it)
            } ?: TripPlanDayInsertOutcome.Failed("计划没有刷新成功，请稍后重试")
            // On a conflict the details carry the server's current plan; if they can't be mapped,
            // the result is Failed.
            response.code == CODE_REVISION_CONFLICT ->
                conflictSnapshot(plan, response)?.let(TripPlanDayInsertOutcome::RevisionConflict)
                    ?: TripPlanDayInsertOutcome.Failed("计划已变化，请刷新后重试")
            response.code == CODE_DAY_LIMIT_REACHED -> TripPlanDayInsertOutcome.DayLimitReached
            response.code == CODE_TEMPORARILY_UNAVAILABLE ->
                TripPlanDayInsertOutcome.TemporarilyUnavailable
            else -> TripPlanDayInsertOutcome.Failed(response.displayMessage)
        }
    }

    suspend fun delete(
        service: PtlsApiService,
        plan: TripPlanItem,
        day: TripPlanDayItem,
        deleteStops: Boolean,
        auth: ExplicitAuthToken? = null,
    ): TripPlanDayDeleteOutcome {
        val mutationRevision = plan.dayMutationRevision
            ?: return TripPlanDayDeleteOutcome.Failed("暂时不能增减天数，请稍后再试")
        val response = service.mutateTripPlanDay(
            planId = plan.id,
            body = deletePayload(
                dayId = day.id,
                expectedRevision = mutationRevision,
                deleteStops = deleteStops,
            ),
            auth = auth,
        )
        return when {
            response.isSuccess -> TripPlanMapper.mutationSnapshot(plan, response.data)?.let {
                TripPlanDayDeleteOutcome.Deleted(it)
            } ?: TripPlanDayDeleteOutcome.Failed("计划没有刷新成功，请稍后重试")
            // A NeedsConfirmation outcome is built only when the details carry a positive
            // stopCount; otherwise the result is Failed.
            response.code == CODE_CONFIRM_STOPS ->
                confirmation(response = response, day = day)?.let(
                    TripPlanDayDeleteOutcome::NeedsConfirmation,
                ) ?: TripPlanDayDeleteOutcome.Failed("没能确认这一天有多少游玩点，请刷新后重试")
            response.code == CODE_REVISION_CONFLICT ->
                conflictSnapshot(plan, response)?.let(TripPlanDayDeleteOutcome::RevisionConflict)
                    ?: TripPlanDayDeleteOutcome.Failed("计划已变化，请刷新后重试")
            response.code == CODE_LAST_DAY -> TripPlanDayDeleteOutcome.LastDay
            else -> TripPlanDayDeleteOutcome.Failed(response.displayMessage)
        }
    }

    /**
     * Each call gets a new requestId unless the caller passes one in.
     */
    fun insertPayload(insertIndex: Int, expectedRevision: Int, requestId: String = newRequestId()) =
        buildJsonObject {
            // This throws IllegalArgumentException; insert already checks the range, so only
            // direct callers can reach it.
            require(insertIndex >= 0) { "insertIndex must be non-negative" }
            put("contractVersion", VERSION)
            put("operation", "INSERT")
            put("requestId", requestId)
            put("expectedRevision", expectedRevision)
            put("insertIndex", insertIndex)
        }

    fun deletePayload(
        dayId: Long,
        expectedRevision: Int,
        deleteStops: Boolean,
        requestId: String = newRequestId(),
    ) = buildJsonObject {
        put("contractVersion", VERSION)
        put("operation", "DELETE")
        put("requestId", requestId)
        put("expectedRevision", expectedRevision)
        // The id is sent as a string, not a number.
        put("dayId", dayId.toString())
        // When deleteStops is false, the request asks the server to reject the delete if the day
        // still has stops.
        put("stopDisposition", if (deleteStops) "DELETE_STOPS" else "REJECT_IF_NOT_EMPTY")
    }

    fun confirmation(
        response: BackendResponse,
        day: TripPlanDayItem,
    ): TripPlanDeleteConfirmation? {
        // Any other code gives null, so a caller can pass any response here.
        if (response.code != CODE_CONFIRM_STOPS) return null
        val details = JsonUtils.obj(response.data, "details")
        val stopCount = JsonUtils.int(details, "stopCount") ?: return null
        // A zero or negative count gives null, which delete turns into Failed.
        if (stopCount <= 0) return null
        return TripPlanDeleteConfirmation(
            dayId = day.id,
            dayIndex = day.dayIndex,
            stopCount = stopCount,
        )
    }

    fun conflictSnapshot(
        current: TripPlanItem,
        response: BackendResponse,
    ): TripPlanItem? {
        if (response.code != CODE_REVISION_CONFLICT) return null
        val details = JsonUtils.obj(response.data, "details")
        // The snapshot is mapped from the details object, not from response.data as on success.
        return TripPlanMapper.mutationSnapshot(current, details)
    }

    fun insertedDayId(
        previous: TripPlanItem,
        updated: TripPlanItem,
        insertIndex: Int,
    ): Long? {
        // The new day is the first id that was not in the previous plan: previous {10,11} and
        // updated {10,12,11} give 12. If no id is new, it falls back to the day at insertIndex, or
        // null when that index is out of range.
        val existingIds = previous.days.mapTo(mutableSetOf()) { it.id }
        return updated.days.firstOrNull { it.id !in existingIds }?.id
            ?: updated.days.getOrNull(insertIndex)?.id
    }

    /**
     * The UUID loses its dashes, leaving 32 hex digits after the prefix.
     */
    fun newRequestId(): String =
        "tpd.android.${UUID.randomUUID().toString().replace("-", "")}"
}
