/*
 * Loads everything a route detail screen needs by starting the legacy detail, journey list, native
 * detail and member-price requests concurrently inside one coroutine scope, then passing the
 * awaited results to RouteDetailAggregateMapper. The native read runs only for signed-in callers,
 * waits on the legacy detail to learn the route id, and has its day-inclusive expiry checked
 * before mapping. Journey loading tries the signed-in endpoint first and falls back to the
 * no-login endpoint when the response code is in TOKEN_EXPIRED_CODES. Optional pieces turn
 * failures into null, while cancellation is rethrown.
 */
package com.talvedor.lushu.android.features.routedetail.access

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.PtlsApiService
import com.talvedor.lushu.android.features.routedetail.RouteDetailAggregateInput
import com.talvedor.lushu.android.features.routedetail.RouteDetailAggregateMapper
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

object RouteAccessQuery {
    suspend fun fetchAccessState(
        api: PtlsApiService,
        guideId: Int,
        isSignedIn: Boolean,
        auth: ExplicitAuthToken? = null,
    ): RouteAccessState {
        // Runs the full aggregation without member pricing and keeps only the access state, so any
        // failure of a required request propagates to the caller.
        return fetchRoute(api, guideId, isSignedIn, false, auth).accessState
    }

    suspend fun fetchRoute(
        api: PtlsApiService,
        guideId: Int,
        isSignedIn: Boolean,
        withMemberPrice: Boolean,
        auth: ExplicitAuthToken? = null,
    ): RouteDetailData = coroutineScope {
        // Required: dataOrThrow or the null check fails the whole coroutineScope, which cancels
        // the sibling requests still running.
        val detail = async {
            api.routeDetail(guideId, auth = auth).dataOrThrow()
                ?: error("线路详情数据为空")
        }
        val journey = async {
            fetchJourney(
                api = api,
                guideId = guideId,
                journeyType = 1,
                isSignedIn = isSignedIn,
                required = true,
                auth = auth,
            ) ?: error("线路行程数据为空")
        }
        val native = async {
            // Anonymous callers get no native detail and therefore no expiry check.
            if (!isSignedIn) return@async null
            // The legacy detail is handed over as a suspending lambda, so the native request waits
            // until that detail has arrived and can supply the route id.
            fetchNativeForAggregation(api, guideId, auth) { detail.await() }
        }
        val svip = async {
            // Member price data is only fetched for signed-in callers who ask for it; an
            // unsuccessful response or any error yields null.
            if (!isSignedIn || !withMemberPrice) return@async null
            optional {
                api.svipInfo(auth = auth).let { response ->
                    if (response.isSuccess) response.data else null
                }
            }
        }
        val journeyResult = journey.await()
        val nativeDetail = native.await()?.also { nativeDetail ->
            val expiry = nativeDetail.access?.expiry ?: return@also
            // The deadline counts as passed at the exact millisecond, e.g. a deadline of 1000 and
            // a current time of 1000 already throws.
            if (
                expiry.kind == "DAY_INCLUSIVE" &&
                System.currentTimeMillis() >= expiry.deadlineMillis()!!
            ) {
                error("线路访问权限已到期")
            }
        }

        RouteDetailAggregateMapper.map(
            RouteDetailAggregateInput(
                guideId = guideId,
                isSignedIn = isSignedIn,
                legacyDetail = detail.await(),
                journey = journeyResult.data,
                journeyAuthenticated = journeyResult.authenticated,
                nativeDetail = nativeDetail,
                svipData = svip.await(),
            )
        )
    }

    internal suspend fun fetchNativeForAggregation(
        api: PtlsApiService,
        guideId: Int,
        auth: ExplicitAuthToken?,
        legacyDetail: suspend () -> JsonElement,
    ): NativeRouteDetail? {
        val resolved = optional {
            val detail = legacyDetail()
            // Falls back to guideId when no positive id is found, e.g. a routeId of 0 uses guideId
            // instead.
            val routeId = JsonUtils.int(detail, "routeId", "routesId", "id")
                ?.takeIf { it > 0 }
                ?: guideId
            // Any error while awaiting the legacy detail or calling the native endpoint makes this
            // whole read return null.
            routeId to api.nativeRouteDetail(routeId, auth)
        } ?: return null
        val (routeId, response) = resolved
        val accessObject = (response.data as? JsonObject)?.get("access") as? JsonObject
        // The presence of this key marks a response whose parse failure must fail the load rather
        // than be dropped as null.
        val expectsVersionTwo = accessObject?.containsKey("expiryContractVersion") == true
        val nativeDetail = try {
            when (val result = NativeRoutePlanReadMapper.routeDetail(response)) {
                is NativeReadResult.Success -> result.value
                is NativeReadResult.Failure -> null
            }
        } catch (error: IllegalArgumentException) {
            if (expectsVersionTwo) {
                throw IllegalStateException("线路访问权限校验失败，请稍后重试", error)
            }
            null
        }
        // An expiry is only trusted when the native detail names the same route and guide that
        // were requested; otherwise loading fails.
        if (
            nativeDetail?.access?.expiry != null &&
            (nativeDetail.routeId != routeId || nativeDetail.guideId != guideId)
        ) {
            throw IllegalStateException("线路访问权限校验失败，请稍后重试")
        }
        return nativeDetail
    }

    internal suspend fun fetchJourney(
        api: PtlsApiService,
        guideId: Int,
        journeyType: Int,
        isSignedIn: Boolean,
        required: Boolean,
        auth: ExplicitAuthToken? = null,
    ): JourneyEndpointResult? {
        return try {
            if (isSignedIn) {
                val response = api.journeyList(guideId, journeyType = journeyType, auth = auth)
                if (response.isSuccess) {
                    // A successful response with null data returns null even when the journey is
                    // required.
                    return response.data?.let { JourneyEndpointResult(it, authenticated = true) }
                }
                // Token-expired codes fall through to the no-login endpoint; any other failure
                // code throws when required and returns null otherwise.
                if (!AppConfig.TOKEN_EXPIRED_CODES.contains(response.code)) {
                    if (required) throw BackendFailureException(response.code, response.displayMessage)
                    return null
                }
            }
            val noLoginResponse = api.journeyListNoLogin(
                guideId = guideId,
                journeyType = journeyType,
                auth = auth?.let { ExplicitAuthToken("") },
            )
            if (!noLoginResponse.isSuccess) {
                if (required) throw BackendFailureException(noLoginResponse.code, noLoginResponse.displayMessage)
                return null
            }
            // Marked unauthenticated so the mapper can tell this journey came from the no-login
            // endpoint.
            noLoginResponse.data?.let { JourneyEndpointResult(it, authenticated = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (required) throw error
            null
        }
    }

    /**
     * Wraps optional reads: every error except cancellation becomes null.
     */
    private suspend fun <T> optional(block: suspend () -> T): T? {
        return try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            null
        }
    }
}
