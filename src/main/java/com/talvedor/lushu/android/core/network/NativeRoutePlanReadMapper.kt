/*
 * Maps backend responses for a route detail and a plan summary into typed models. routeDetail
 * checks the response code and requires the access and resources objects. It derives the expiry
 * contract first so it can cross-check the legacy free flag, and only then reads each field. A
 * missing or mistyped required field throws to the caller rather than returning a Failure.
 * planSummary takes bare data with no code check, and its access block is optional. failure
 * exposes the shared check to the metrics mapper.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object NativeRoutePlanReadMapper {
    fun failure(response: BackendResponse): NativeReadFailure? = response.nativeReadFailure()

    /**
     * Unlike the metrics mapper, this method catches nothing, so contract violations propagate as
     * exceptions to the caller.
     */
    fun routeDetail(response: BackendResponse): NativeReadResult<NativeRouteDetail> {
        response.nativeReadFailure()?.let { return NativeReadResult.Failure(it) }
        val root = response.data.requiredObject()
        val access = root.requiredObject("access")
        val resources = root.requiredObject("resources")
        val v2State = access.expiryContract()
        // With an expiry contract present, the legacy "free" flag must be a JSON boolean matching accessState.
        val legacyFree = root["free"] as? JsonPrimitive
        // With an accessState of "FREE", free must be the literal true. A false value, the string
        // "true", JSON null or an absent key all fail here. Without an expiry contract the check
        // is skipped entirely.
        require(
            v2State == null ||
                legacyFree != null &&
                !legacyFree.isString &&
                legacyFree.booleanOrNull == (access.requiredString("accessState") == "FREE"),
        ) {
            "Conflicting V2 free state"
        }
        // free is read again with requiredBoolean, so a response without an expiry contract still
        // needs it. accessState goes through valueOf, which throws IllegalArgumentException for
        // any name not in NativeRouteAccessState.
        return NativeReadResult.Success(
            NativeRouteDetail(
                routeId = root.requiredInt("routeId"),
                guideId = root.requiredInt("guideId"),
                title = root.requiredString("title"),
                subTitle = root.string("subTitle"),
                summary = root.string("summary"),
                coverImgPath = root.string("coverImgPath"),
                detailImgPath = root.string("detailImgPath"),
                travelType = root.int("travelType"),
                season = root.string("season"),
                departureCity = root.string("departureCity"),
                destinationCity = root.string("destinationCity"),
                canonicalDepartureCity = root.string("canonicalDepartureCity"),
                canonicalDestinationCity = root.string("canonicalDestinationCity"),
                region = root.string("region"),
                price = root.double("price"),
                published = root.requiredBoolean("published"),
                free = root.requiredBoolean("free"),
                dayCount = root.requiredInt("dayCount"),
                poiCount = root.requiredInt("poiCount"),
                updatedAt = root.string("updatedAt"),
                version = root.requiredString("version"),
                access = NativeRouteAccess(
                    entitled = access.requiredBoolean("entitled"),
                    accessState = NativeRouteAccessState.valueOf(access.requiredString("accessState")),
                    entitlementType = access.string("entitlementType"),
                    startAt = access.string("startAt"),
                    endAt = access.string("endAt"),
                    expiry = v2State,
                ),
                resources = NativeRouteResources(
                    detailImageAvailable = resources.requiredBoolean("detailImageAvailable"),
                    detailRichContentAvailable = resources.requiredBoolean("detailRichContentAvailable"),
                    highResolutionMapAvailable = resources.requiredBoolean("highResolutionMapAvailable"),
                    pdfGuideAvailable = resources.requiredBoolean("pdfGuideAvailable"),
                    poiAvailable = resources.requiredBoolean("poiAvailable"),
                ),
            ),
        )
    }

    fun planSummary(data: JsonElement?): NativePlanSummary {
        val root = data.requiredObject()
        val dayCount = root.requiredInt("dayCount")
        val stopCount = root.requiredInt("stopCount")
        val generatedDayCount = root.requiredInt("generatedDayCount")
        val routeStatus = root.requiredString("routeStatus")
        // A missing or non-object access key gives null access. Once the object is present, its
        // entitled and accessState fields are required.
        val access = root.optionalObject("access")?.let { accessJson ->
            NativeRouteAccess(
                entitled = accessJson.requiredBoolean("entitled"),
                accessState = NativeRouteAccessState.valueOf(accessJson.requiredString("accessState")),
                entitlementType = accessJson.string("entitlementType"),
                startAt = accessJson.string("startAt"),
                endAt = accessJson.string("endAt"),
                expiry = accessJson.expiryContract(),
            )
        }
        // Counts pass through unchecked: no range or consistency between dayCount and
        // generatedDayCount is enforced here.
        return NativePlanSummary(dayCount, stopCount, generatedDayCount, routeStatus, access)
    }
}
