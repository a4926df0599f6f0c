/*
 * Immutable snapshot of one trip plan, holding its route link, start date and day count, party
 * size, days and checklist, plus optional cover image and access data, with defaults for counts
 * and route status.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.NativeRouteAccess

/**
 * The counts stopCount, generatedDayCount, checklistTotal and checklistDone are stored values, not
 * computed from the days or checklist lists. Only supportsAtomicDayMutation is derived.
 */
data class TripPlanItem(
    val id: Long,
    val routeId: Int?,
    val planName: String,
    val routeTitle: String,
    val startDate: String,
    val dayCount: Int,
    val stopCount: Int = 0,
    val generatedDayCount: Int = 0,
    val routeStatus: String = "pending",
    val peopleCount: Int?,
    val carCount: Int?,
    val remark: String,
    val days: List<TripPlanDayItem>,
    val checklist: List<TripPlanChecklistItem>,
    val dayMutationRevision: Int? = null,
    val dayMutationContractVersion: Int? = null,
    val checklistTotal: Int? = null,
    val checklistDone: Int? = null,
    val coverImage: ImageAssetSelection? = null,
    val access: NativeRouteAccess? = null,
) {
    // Atomic day mutations need contract version 2 and a known revision.
    val supportsAtomicDayMutation: Boolean
        get() = dayMutationContractVersion == 2 && dayMutationRevision != null
}
