/*
 * Declares the Retrofit contract for the backend's HTTP API. Each suspend method becomes one
 * request: the annotation supplies the method and relative path, and arguments are bound as query
 * values, path segments, JSON bodies, multipart parts or OkHttp request tags. Methods returning
 * BackendResponse, ResponseBody or JsonElement throw on a non-2xx status, while those returning
 * Response<...> hand back the status, headers and error body for the caller to inspect. No
 * credential header is declared here; an ExplicitAuthToken rides along only as a request tag keyed
 * by its class, and nullable token parameters let a request go out with no tag at all. Relative
 * paths resolve against the Retrofit instance's base URL, and the @Url methods take their target
 * at call time instead.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Tag
import retrofit2.http.Url

interface PtlsApiService {
    /**
     * The fixed configContract=2 in the path stays in the final URL. The Cache-Control request
     * header tells OkHttp's cache to skip any stored copy and not store this response, so every
     * call reaches the network. The token is non-null, so the tag is always attached.
     */
    @Headers(value = ["Cache-Control: no-cache, no-store"])
    @GET("routesguides/getContentAssetSecurityConfig?configContract=2")
    suspend fun contentAssetSecurityConfig(@Tag auth: ExplicitAuthToken): BackendResponse

    /**
     * Takes no arguments and declares no tag, so nothing from the call site changes this request.
     */
    @GET("home/getHotSearchWords")
    suspend fun hotSearchWords(): BackendResponse

    @POST("routesguides/generateNavigationPoints")
    suspend fun generateNavigationPoints(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Argument-free GET like hotSearchWords, with no token parameter.
     */
    @GET("home/getCoreList")
    suspend fun homeCoreList(): BackendResponse

    @GET("home/getRoadConsList")
    suspend fun roadConditionList(): BackendResponse

    @GET("home/getMyRoadConsList")
    suspend fun myRoadConditionList(): BackendResponse

    /**
     * id is a String query value, which Retrofit URL-encodes before appending it.
     */
    @GET("home/getRoadConsById")
    suspend fun roadConditionDetail(
        @Query("id") id: String,
    ): BackendResponse

    /**
     * With the defaults, recommendsList() requests ?page=1&limit=10, and the second page is
     * recommendsList(page = 2).
     */
    @GET("recommends/getRecommendsListByPage")
    suspend fun recommendsList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
    ): BackendResponse

    /**
     * Retrofit appends page and limit after the fixed commerceVersion=1, giving e.g.
     * ?commerceVersion=1&page=1&limit=20.
     */
    @GET("partners/getPartnersListByPage?commerceVersion=1")
    suspend fun partnersList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): BackendResponse

    /**
     * The partner id is a Long here, while paging values are Int.
     */
    @GET("partners/getPartnersInfoById?commerceVersion=1")
    suspend fun partnersInfo(
        @Query("id") id: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Same paging defaults as partnersList: page 1, 20 items.
     */
    @GET("selfdriving/getSelfDrivingListByPage")
    suspend fun selfDrivingList(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): BackendResponse

    @GET("selfdriving/getSelfDrivingInfoById")
    suspend fun selfDrivingInfo(
        @Query("id") id: Long,
    ): BackendResponse

    @GET("selfdriving/signup-config/{id}")
    suspend fun activitySignupConfig(
        @Path("id") id: Long,
    ): BackendResponse

    /**
     * The token is non-null, so every call must supply one and the request is always tagged,
     * unlike the optional-token methods.
     */
    @POST("selfdriving/submitApplyV2")
    suspend fun submitSelfDrivingApplication(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("selfdriving/submitConfiguredApply")
    suspend fun submitConfiguredActivity(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * requestId travels as a query value rather than as a path segment.
     */
    @GET("selfdriving/signup-request")
    suspend fun activitySignupRequest(
        @Query("requestId") requestId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("partners/submitApplyV2")
    suspend fun submitPartnerApplication(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Accepts an optional token, like most of the read endpoints here.
     */
    @GET("svip/getSvipInfo")
    suspend fun svipInfo(
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @GET("svip/recentBuyCount")
    suspend fun recentSvipBuyCount(): BackendResponse

    /**
     * keyword defaults to null, and Retrofit drops null query values, so allRoutesGuides() sends
     * only page and limit. searchRoutesGuides targets the same path with a required keyword and
     * more filters.
     */
    @GET("routesguides/getAllRoutesGuidesByPage")
    suspend fun allRoutesGuides(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("keyword") keyword: String? = null,
    ): BackendResponse

    /**
     * guideId is an Int, the same key type used by the other routesguides guide calls.
     */
    @GET("routesguides/getRoutesGuidesDetail")
    suspend fun routeDetail(
        @Query("guideId") guideId: Int,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * No query value defaults to null, so all five are always sent. By default that is 12 items
     * per page, ordered by updated_at descending.
     */
    @GET("routesguides/getPicsByPage")
    suspend fun routePics(
        @Query("guideId") guideId: Int,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 12,
        @Query("orderField") orderField: String = "updated_at",
        @Query("order") order: String = "desc",
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Takes the same parameters as journeyListNoLogin; the two calls differ only in the path they
     * hit.
     */
    @GET("routesguides/getJourney")
    suspend fun journeyList(
        @Query("guideId") guideId: Int,
        @Query("journeyType") journeyType: Int,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @GET("routesguides/getJourneyNoLogin")
    suspend fun journeyListNoLogin(
        @Query("guideId") guideId: Int,
        @Query("journeyType") journeyType: Int,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Declares no tag parameter, so no ExplicitAuthToken can be attached from the call site.
     */
    @POST("routesguides/getJourneyPath")
    suspend fun journeyDayPath(@Body body: JsonObject): BackendResponse

    @POST("routesguides/getJourneyPathNoLogin")
    suspend fun journeyDayPathNoLogin(@Body body: JsonObject): BackendResponse

    /**
     * The token is required here, while journeyDetailNoLogin takes none.
     */
    @GET("routesguides/getJourneyDetail")
    suspend fun journeyDetail(
        @Query("journeyId") journeyId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("routesguides/getJourneyDetailNoLogin")
    suspend fun journeyDetailNoLogin(
        @Query("journeyId") journeyId: String,
    ): BackendResponse

    @GET("routesguides/getPathCoordinates")
    suspend fun pathCoordinates(
        @Query("journeyId") journeyId: String,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Unlike pathCoordinates, this also needs journeyType and declares no token.
     */
    @GET("routesguides/getPathCoordinatesNoLogin")
    suspend fun pathCoordinatesNoLogin(
        @Query("journeyId") journeyId: String,
        @Query("journeyType") journeyType: Int,
    ): BackendResponse

    /**
     * Requires the token, and guideId is an Int as in routeDetail.
     */
    @GET("routesguides/getRouteMapTileConfig")
    suspend fun routeMapTileConfig(
        @Query("guideId") guideId: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("routesguides/downloadPdf")
    @Streaming
    suspend fun textGuide(
        @Query("guideId") guideId: Int,
        @Tag auth: ExplicitAuthToken,
    ): ResponseBody

    /**
     * Returning Response<ResponseBody> keeps non-2xx statuses from throwing. On success body()
     * streams the content; on failure body() is null and errorBody() holds the payload. Whichever
     * one is used must be closed.
     */
    @GET("routesguides/map-image")
    @Streaming
    suspend fun mapImage(
        @Query("guideId") guideId: Int,
        @Query("purpose") purpose: String,
        @Tag auth: ExplicitAuthToken,
    ): Response<ResponseBody>

    /**
     * A HEAD response has no body, so Retrofit only allows Void as the body type here. The caller
     * reads the status and headers, which describe the same resource that mapImage returns for
     * equal guideId and purpose.
     */
    @HEAD("routesguides/map-image")
    suspend fun mapImageMetadata(
        @Query("guideId") guideId: Int,
        @Query("purpose") purpose: String,
        @Tag auth: ExplicitAuthToken,
    ): Response<Void?>

    /**
     * routeId is an Int path segment; the token is required.
     */
    @GET("app/routes/{routeId}/download-package/manifest")
    suspend fun downloadPackageManifest(
        @Path("routeId") routeId: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET
    @Streaming
    suspend fun downloadPackageFile(
        @Url fullUrl: String,
        @Tag auth: ExplicitAuthToken,
        @Tag fileRequest: DownloadPackageFileRequest = DownloadPackageFileRequest,
    ): ResponseBody

    /**
     * The defaults ask for at most 50 routes within radius 200. lat and lng are formatted with
     * their Kotlin toString.
     */
    @GET("routesguides/getNearbyRoutes")
    suspend fun nearbyRoutes(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radius: Int = 200,
        @Query("limit") limit: Int = 50,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * scale is nullable and left out when null, so the query can hold just the four bounds, e.g.
     * minLat=30.1&maxLat=30.6&minLng=120.0&maxLng=120.5.
     */
    @GET("routesguides/getMapRoutesByBounds")
    suspend fun mapRoutesByBounds(
        @Query("minLat") minLat: Double,
        @Query("maxLat") maxLat: Double,
        @Query("minLng") minLng: Double,
        @Query("maxLng") maxLng: Double,
        @Query("scale") scale: Int? = null,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Same ordering defaults as routePics, but 10 items per page, and the token is required.
     */
    @GET("routesguides/getMyGuidesByPage")
    suspend fun myGuides(
        @Query("keyword") keyword: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("orderField") orderField: String = "updated_at",
        @Query("order") order: String = "desc",
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Filters go in the JSON body. No tag parameter is declared, as with poiListNoLogin.
     */
    @POST("poi/getPoiList")
    suspend fun poiList(
        @Body body: JsonObject,
    ): BackendResponse

    @POST("poi/getPoiListNoLogin")
    suspend fun poiListNoLogin(
        @Body body: JsonObject,
    ): BackendResponse

    /**
     * pointId is a String, unlike the numeric ids of routes and guides.
     */
    @GET("poi/getPoiInfo")
    suspend fun poiInfo(
        @Query("pointId") pointId: String,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * The token is optional here, while nativeRouteMetrics requires one.
     */
    @GET("app/routes/{routeId}/detail")
    suspend fun nativeRouteDetail(
        @Path("routeId") routeId: Int,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @GET("app/routes/{routeId}/metrics")
    suspend fun nativeRouteMetrics(
        @Path("routeId") routeId: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Two path values fill the template in order of name, not position, e.g. routeId 7 and
     * journeyId 3 give app/routes/7/journeys/3/metrics.
     */
    @GET("app/routes/{routeId}/journeys/{journeyId}/metrics")
    suspend fun nativeJourneyMetrics(
        @Path("routeId") routeId: Int,
        @Path("journeyId") journeyId: Int,
    ): BackendResponse

    /**
     * Takes no token; the journey variant below adds journeyId to the path.
     */
    @GET("app/routes/{routeId}/elevation-profile")
    suspend fun routeElevationProfile(
        @Path("routeId") routeId: Int,
    ): BackendResponse

    @GET("app/routes/{routeId}/journeys/{journeyId}/elevation-profile")
    suspend fun routeJourneyElevationProfile(
        @Path("routeId") routeId: Int,
        @Path("journeyId") journeyId: Int,
    ): BackendResponse

    /**
     * ownerId comes after two defaulted parameters, so a Kotlin caller relying on the route_map
     * and route defaults must pass ownerId by name.
     */
    @GET("app/content-annotations")
    suspend fun contentAnnotations(
        @Query("assetType") assetType: String = "route_map",
        @Query("ownerType") ownerType: String = "route",
        @Query("ownerId") ownerId: Long,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * The body carries the annotations to sync, with the token required.
     */
    @POST("app/content-annotations/sync")
    suspend fun syncContentAnnotations(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @DELETE("app/content-annotations/{id}")
    suspend fun deleteContentAnnotation(
        @Path("id") annotationId: Long,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Events are posted as one JsonObject, and the request is always tagged.
     */
    @POST("app/analytics/events")
    suspend fun usageEvents(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * The page length goes as pageSize, not limit, and page has no default, so callers must pick
     * it.
     */
    @GET("app/poi-comments")
    suspend fun myPoiComments(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Posts a comment body with an optional token; images go through uploadPoiCommentImage.
     */
    @POST("poi/submitComment")
    suspend fun submitPoiComment(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Declares no tag parameter.
     */
    @POST("home/discussRoadCons")
    suspend fun discussRoadCondition(
        @Body body: JsonObject,
    ): BackendResponse

    @Multipart
    @POST("poi/uploadPoiCommentImage")
    suspend fun uploadPoiCommentImage(
        @Part file: MultipartBody.Part,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("home/submitRoadCon")
    suspend fun submitRoadCondition(
        @Body body: JsonObject,
    ): BackendResponse

    /**
     * Same multipart shape as uploadPoiCommentImage, but no token parameter.
     */
    @Multipart
    @POST("home/uploadRoadConsImage")
    suspend fun uploadRoadConditionImage(
        @Part file: MultipartBody.Part,
    ): BackendResponse

    /**
     * Each query value has a non-null default, so all six are always present in the URL.
     */
    @GET("wepay/getOrderListByPage")
    suspend fun orderList(
        @Query("keyword") keyword: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10,
        @Query("orderField") orderField: String = "updated_at",
        @Query("order") order: String = "desc",
        @Query("status") status: String = "",
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Same multipart shape as the other uploads, but the token is required.
     */
    @Multipart
    @POST("api/uploadHeadIcon")
    suspend fun uploadHeadIcon(
        @Part file: MultipartBody.Part,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("api/updateMyProfile")
    suspend fun updateMyProfile(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Argument-free api/v1 read with no tag, like routesSummary below.
     */
    @GET("api/v1/discovery/regions")
    suspend fun discoveryRegions(): BackendResponse

    @GET("api/v1/routes/summary")
    suspend fun routesSummary(): BackendResponse

    /**
     * claimRouteGift and previewRouteGiftClaim post the same argument shape to sibling paths.
     */
    @POST("api/v1/route-gift-claims/claim")
    suspend fun claimRouteGift(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("api/v1/route-gift-claims/preview")
    suspend fun previewRouteGiftClaim(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("api/v1/route-gifts")
    suspend fun createRouteGift(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * giftId is a String path value. Retrofit percent-encodes it, slashes included, so it stays
     * one path segment.
     */
    @POST("api/v1/route-gifts/{giftId}/revoke")
    suspend fun revokeRouteGift(
        @Path("giftId") giftId: String,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * year is nullable and omitted when null, so routeGifts() sends no query at all.
     */
    @GET("api/v1/route-gifts")
    suspend fun routeGifts(
        @Query("year") year: Int? = null,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @GET("api/v1/route-gifts/quota")
    suspend fun routeGiftQuota(
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * category is nullable and omitted when null.
     */
    @GET("api/v1/route-gifts/eligible-routes")
    suspend fun routeGiftEligibleRoutes(
        @Query("category") category: String? = null,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * giftId is encoded as in revokeRouteGift.
     */
    @GET("api/v1/route-gifts/{giftId}")
    suspend fun routeGiftDetail(
        @Path("giftId") giftId: String,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Returns the decoded JSON tree as a JsonElement instead of a BackendResponse, so the caller
     * reads whatever shape the server sends. A non-2xx status still throws.
     */
    @GET("huazhuhui/launch")
    suspend fun hzLaunch(
        @Tag auth: ExplicitAuthToken,
    ): JsonElement

    /**
     * Also returns a raw JsonElement, like hzLaunch.
     */
    @GET("huazhuhui/availability")
    suspend fun hzAvailability(
        @Tag auth: ExplicitAuthToken,
    ): JsonElement

    /**
     * Unlike hzLaunch and hzAvailability, this decodes to BackendResponse.
     */
    @GET("huazhuhui/queryHzUserInfo")
    suspend fun hzQueryUserInfo(
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("huazhuhui/addUser")
    suspend fun hzAddUser(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * longitude and latitude are omitted when null. radius 5000, pageNum 1 and pageSize 20 are
     * always sent, so a keyword-only call still carries them.
     */
    @GET("app/trip-plans/poi-search")
    suspend fun searchTripPlanPoi(
        @Query("keyword") keyword: String,
        @Query("longitude") longitude: Double? = null,
        @Query("latitude") latitude: Double? = null,
        @Query("city") city: String = "",
        @Query("radius") radius: Int = 5000,
        @Query("pageNum") pageNum: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Pages by page and limit, not pageNum and pageSize as in searchTripPlanPoi.
     */
    @GET("app/trip-plans/page")
    suspend fun tripPlanPage(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Only an optional token is passed.
     */
    @GET("app/trip-plans/blank-capabilities")
    suspend fun tripPlanBlankCapabilities(
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Both plan-creation calls post a JsonObject and accept an optional token.
     */
    @POST("app/trip-plans/blank")
    suspend fun tripPlanCreateBlank(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("app/trip-plans/from-route")
    suspend fun tripPlanFromRoute(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * The path segment is named id while the parameter is planId; binding follows the annotation.
     */
    @GET("app/trip-plans/{id}")
    suspend fun tripPlanDetail(
        @Path("id") planId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * The quota path shares its {id} binding with tripPlanDetail.
     */
    @GET("app/trip-plans/{id}/quota")
    suspend fun tripPlanQuota(
        @Path("id") planId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @DELETE("app/trip-plans/{id}")
    suspend fun deleteTripPlan(
        @Path("id") planId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * A PUT with both the plan id in the path and a JSON body.
     */
    @PUT("app/trip-plans/{id}")
    suspend fun updateTripPlan(
        @Path("id") planId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * scope defaults to route, so the candidate search uses that scope unless a caller overrides
     * it.
     */
    @GET("app/trip-plans/{planId}/poi-candidates")
    suspend fun tripPlanPoiCandidates(
        @Path("planId") planId: Long,
        @Query("keyword") keyword: String = "",
        @Query("scope") scope: String = "route",
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @GET("app/trip-plans/{planId}/map")
    suspend fun tripPlanOverviewMap(
        @Path("planId") planId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Both ids are Long path values, e.g. plan 5 and day 2 give app/trip-plans/5/days/2/map.
     */
    @GET("app/trip-plans/{planId}/days/{dayId}/map")
    suspend fun tripPlanDayMap(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Puts the day in the path, unlike mutateTripPlanDay, which names only the plan.
     */
    @PUT("app/trip-plans/{planId}/days/{dayId}")
    suspend fun updateTripPlanDay(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Day changes travel entirely in the body, with only planId in the path.
     */
    @POST("app/trip-plans/{planId}/day-mutations")
    suspend fun mutateTripPlanDay(
        @Path("planId") planId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * createTripPlanStopFromOfficial posts to the same day path plus /from-official.
     */
    @POST("app/trip-plans/{planId}/days/{dayId}/stops")
    suspend fun createTripPlanStop(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("app/trip-plans/{planId}/days/{dayId}/stops/from-official")
    suspend fun createTripPlanStopFromOfficial(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * stopId is a String, while planId and dayId are Long, so a stop id is percent-encoded as
     * text.
     */
    @PUT("app/trip-plans/{planId}/days/{dayId}/stops/{stopId}")
    suspend fun updateTripPlanStop(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Path("stopId") stopId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * The path holds no dayId, unlike the other stop calls, so anything about the target goes in
     * the body.
     */
    @POST("app/trip-plans/{planId}/stops/{stopId}/move")
    suspend fun moveTripPlanStop(
        @Path("planId") planId: Long,
        @Path("stopId") stopId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * DELETE with three path values and no body.
     */
    @DELETE("app/trip-plans/{planId}/days/{dayId}/stops/{stopId}")
    suspend fun deleteTripPlanStop(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Path("stopId") stopId: String,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Reads the checklist with an optional token.
     */
    @GET("app/trip-plans/{planId}/checklist")
    suspend fun tripPlanChecklist(
        @Path("planId") planId: Long,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * New custom items are posted to the checklist/custom path.
     */
    @POST("app/trip-plans/{planId}/checklist/custom")
    suspend fun createTripPlanChecklistItem(
        @Path("planId") planId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * PATCH with itemId as a String path value and the change in the body.
     */
    @PATCH("app/trip-plans/{planId}/checklist/{itemId}")
    suspend fun updateTripPlanChecklistItem(
        @Path("planId") planId: Long,
        @Path("itemId") itemId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * Both recalculation calls post a body; the day variant also names dayId in the path.
     */
    @POST("app/trip-plans/{planId}/route/recalculate-all")
    suspend fun tripPlanRecalculateAll(
        @Path("planId") planId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    @POST("app/trip-plans/{planId}/days/{dayId}/route/recalculate")
    suspend fun tripPlanRecalculateDay(
        @Path("planId") planId: Long,
        @Path("dayId") dayId: Long,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * types is a List, which Retrofit expands to one types parameter per element, e.g.
     * listOf("route", "poi") gives types=route&types=poi. An empty list adds none. limit has no
     * default.
     */
    @GET("api/v1/search/suggestions")
    suspend fun searchSuggestions(
        @Query("keyword") keyword: String,
        @Query("types") types: List<String>,
        @Query("limit") limit: Int,
    ): BackendResponse

    /**
     * Routes, POIs and destinations page independently; each pair defaults to page 1, 10 items.
     */
    @GET("api/v1/search/results")
    suspend fun searchResults(
        @Query("keyword") keyword: String,
        @Query("routePage") routePage: Int = 1,
        @Query("routeLimit") routeLimit: Int = 10,
        @Query("poiPage") poiPage: Int = 1,
        @Query("poiLimit") poiLimit: Int = 10,
        @Query("destinationPage") destinationPage: Int = 1,
        @Query("destinationLimit") destinationLimit: Int = 10,
    ): BackendResponse

    /**
     * Same path as allRoutesGuides, but keyword is required and season, region and ordering are
     * always sent.
     */
    @GET("routesguides/getAllRoutesGuidesByPage")
    suspend fun searchRoutesGuides(
        @Query("keyword") keyword: String,
        @Query("season") season: Int = 0,
        @Query("region") region: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("orderField") orderField: String = "updated_at",
        @Query("order") order: String = "desc",
    ): BackendResponse

    /**
     * A POST with neither body nor tag parameter.
     */
    @POST("api/deleteUserAccount")
    suspend fun deleteUserAccount(): BackendResponse

    @GET("api/getUserEntitlements")
    suspend fun userEntitlements(): BackendResponse

    /**
     * The token is optional here, while userEntitlements declares none.
     */
    @GET("api/getUserInfoDetail")
    suspend fun userInfoDetail(
        @Tag auth: ExplicitAuthToken? = null,
    ): BackendResponse

    /**
     * No tag parameter, so the request carries only the JSON body.
     */
    @POST("api/phoneCodeLogin")
    suspend fun phoneCodeLogin(
        @Body body: JsonObject,
    ): BackendResponse

    /**
     * Register and unregister post the body to sibling paths with the token required.
     */
    @POST("api/push/devices/register")
    suspend fun registerPushDevice(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("api/push/devices/unregister")
    suspend fun unregisterPushDevice(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("api/sendPhoneCode")
    suspend fun sendPhoneCode(
        @Body body: JsonObject,
    ): BackendResponse

    /**
     * businessType is a required query value here but a path segment in reservationDetail and
     * cancelReservation.
     */
    @GET("app/reservations/page")
    suspend fun reservationPage(
        @Query("businessType") businessType: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Both path values are Strings and are percent-encoded before substitution.
     */
    @GET("app/reservations/{businessType}/{applyId}")
    suspend fun reservationDetail(
        @Path("businessType") businessType: String,
        @Path("applyId") applyId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Same path values as reservationDetail, posted to the cancel suffix with no body.
     */
    @POST("app/reservations/{businessType}/{applyId}/cancel")
    suspend fun cancelReservation(
        @Path("businessType") businessType: String,
        @Path("applyId") applyId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * The four payment-order calls each post a JsonObject with the token required.
     */
    @POST("app/wechat-pay/order-list")
    suspend fun weChatAppOrderList(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("app/wechat-pay/create-order")
    suspend fun weChatAppCreateOrder(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("app/wechat-pay/close-order")
    suspend fun weChatAppCloseOrder(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @POST("app/wechat-pay/query-order")
    suspend fun weChatAppQueryOrder(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * The code to redeem goes in the body.
     */
    @POST("api/v1/redemptions")
    suspend fun redeemActivationCode(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Response<BackendResponse> keeps non-2xx statuses from throwing, so the caller can branch on
     * the code. On failure body() is null and the payload sits undecoded in errorBody().
     */
    @POST("app/web-login/scan")
    suspend fun webLoginScan(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    /**
     * Same Response wrapping as webLoginScan.
     */
    @POST("app/web-login/decision")
    suspend fun webLoginDecision(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    @GET
    suspend fun trip40Get(
        @Url path: String,
        @QueryMap query: Map<String, String>,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    @POST
    suspend fun trip40Post(
        @Url path: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    @PUT
    suspend fun trip40Put(
        @Url path: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    @DELETE
    suspend fun trip40Delete(
        @Url path: String,
        @Tag auth: ExplicitAuthToken,
    ): Response<BackendResponse>

    /**
     * Orders are created by posting the body, with the token required.
     */
    @POST("api/commerce/orders")
    suspend fun commerceCreate(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * productId is an Int path value.
     */
    @GET("api/commerce/products/{productId}")
    suspend fun commerceProduct(
        @Path("productId") productId: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/commerce/addresses")
    suspend fun commerceAddresses(
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Shares the productId path prefix with commerceProduct.
     */
    @GET("api/commerce/products/{productId}/purchase-route")
    suspend fun commercePurchaseRoute(
        @Path("productId") productId: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Creates an address from the body; edit, delete and default use the {addressId} path.
     */
    @POST("api/commerce/addresses")
    suspend fun commerceCreateAddress(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * addressId is a String path value, percent-encoded before substitution.
     */
    @PUT("api/commerce/addresses/{addressId}")
    suspend fun commerceEditAddress(
        @Path("addressId") addressId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    // A DELETE that carries a request body has to be declared through @HTTP.
    @HTTP(method = "DELETE", path = "api/commerce/addresses/{addressId}", hasBody = true)
    suspend fun commerceDeleteAddress(
        @Path("addressId") addressId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * A PUT with a body on the address's default suffix.
     */
    @PUT("api/commerce/addresses/{addressId}/default")
    suspend fun commerceDefaultAddress(
        @Path("addressId") addressId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * page, limit and state have no defaults, so each call must pass all three.
     */
    @GET("api/commerce/orders")
    suspend fun commerceOrders(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("state") state: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * orderId is a String, unlike the Int product ids.
     */
    @GET("api/commerce/orders/{orderId}")
    suspend fun commerceOrder(
        @Path("orderId") orderId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/commerce/orders/{orderId}/delivery")
    suspend fun commerceDelivery(
        @Path("orderId") orderId: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Posts the body to the order's actions path.
     */
    @POST("api/commerce/orders/{orderId}/actions")
    suspend fun commerceAction(
        @Path("orderId") orderId: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * page, limit and category are all required; no value defaults.
     */
    @GET("api/benefits/v2/products")
    suspend fun benefitProducts(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("category") category: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * The benefit product id is an Int, while claim and order ids below are Strings.
     */
    @GET("api/benefits/v2/products/{id}")
    suspend fun benefitProduct(
        @Path("id") id: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/benefits/v2/products/{id}/eligibility")
    suspend fun benefitEligibility(
        @Path("id") id: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Posts a claim body under the product path.
     */
    @POST("api/benefits/v2/products/{id}/claims")
    suspend fun benefitCreateClaim(
        @Path("id") id: Int,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/benefits/v2/products/{id}/claims/latest")
    suspend fun benefitLatestClaim(
        @Path("id") id: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Claims page by page and limit, both required.
     */
    @GET("api/benefits/v2/claims")
    suspend fun benefitClaims(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/benefits/v2/claims/{id}")
    suspend fun benefitClaim(
        @Path("id") id: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Adds /access to the claim path, with the same String id encoding.
     */
    @GET("api/benefits/v2/claims/{id}/access")
    suspend fun benefitAccess(
        @Path("id") id: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Orders are created from the body alone, with no id in the path.
     */
    @POST("api/benefits/v2/orders")
    suspend fun benefitCreateOrder(
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/benefits/v2/orders")
    suspend fun benefitOrders(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Order detail, delivery and actions all share the String {id} path binding.
     */
    @GET("api/benefits/v2/orders/{id}")
    suspend fun benefitOrder(
        @Path("id") id: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    @GET("api/benefits/v2/orders/{id}/delivery")
    suspend fun benefitDelivery(
        @Path("id") id: String,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse

    /**
     * Posts the body to the order's actions path, as commerceAction does.
     */
    @POST("api/benefits/v2/orders/{id}/actions")
    suspend fun benefitAction(
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag auth: ExplicitAuthToken,
    ): BackendResponse
}
