/*
 * Applies an online route detail after checking that the request is still current. It decides
 * whether access is denied, reports that decision through the shared denyV2 flag, and resets the
 * screen to Loading when access is denied. It then refreshes offline entitlement renewal on the IO
 * dispatcher, and shows an error message if persistence failed.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.features.offline.OfflineEntitlementRenewal
import com.talvedor.lushu.android.features.offline.OfflineRenewalCandidate
import com.talvedor.lushu.android.features.offline.OfflineRenewalResult
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

internal suspend fun RouteDetailViewModel.applyAggregate(
    native: NativeRouteDetail,
    generation: Long,
    tokenSnapshot: String?,
    denyV2: Ref.BooleanRef,
    renewalCandidate: OfflineRenewalCandidate?,
) {
    if (!requestIsCurrent(generation, tokenSnapshot)) return
    // A null expiry throws here, before the entitled check, even for routes that are not entitled.
    val expiry = native.access.expiry!!
    // Access is denied when not entitled or when a day-inclusive deadline has passed.
    val expired =
        when {
            !native.access.entitled -> true
            // The comparison is inclusive: with a deadline of 1000 ms and a current time of 1000
            // ms, access counts as expired.
            expiry.kind == "DAY_INCLUSIVE" -> System.currentTimeMillis() >= expiry.deadlineMillis()!!
            else -> false
        }
    denyV2.element = expired
    if (denyV2.element) {
        lastLoadedKey = null
        lastLoadedAtMs = null
        _uiState.value = RouteDetailViewModel.UiState.Loading
    }
    val persistence =
        withContext(Dispatchers.IO) {
            OfflineEntitlementRenewal.refresh(
                context = getApplication(),
                candidate = renewalCandidate,
                detail = native,
                sessionStillCurrent = { requestIsCurrent(generation, tokenSnapshot) },
            )
        }
    // The IO refresh can outlast a newer request or token change, so currency is checked again
    // before any feedback is shown.
    if (!requestIsCurrent(generation, tokenSnapshot)) return
    if (persistence == OfflineRenewalResult.PersistenceFailed) {
        OperationFeedbackCenter.show(
            "离线内容的有效期暂未更新，请联网重试或重新下载",
            OperationFeedbackType.Error,
        )
    }
}
