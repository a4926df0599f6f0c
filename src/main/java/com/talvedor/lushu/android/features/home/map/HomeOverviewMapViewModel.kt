/*
 * Pure helpers for the home overview map. They turn JSON payloads into region lists and access
 * decisions, sort failures by code and message, and compute the next UiState. A failed bounds load
 * replaces the state only for login expiry or a missing membership. Any other failure just sets
 * boundsLoadFailed on Loaded or LocationDenied. Revoking location moves loading states into
 * LocationDenied, and a fresh bounds result keeps LocationDenied or otherwise yields Loaded.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.config.AppConfig
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.home.map.HomeOverviewMapViewModel.UiState
import kotlinx.serialization.json.JsonElement

/**
 * Either this code or the exact trimmed message below makes homeOverviewMapFailureKind return
 * NeedsMembership.
 */
const val OVERVIEW_MEMBERSHIP_REQUIRED_CODE = 23204
const val OVERVIEW_MEMBERSHIP_REQUIRED_MESSAGE = "需要大会员才能使用地图总览功能"

/**
 * 解析区域摘要：仅保留名称非空、线路数为正且边界有效（东北角严格大于西南角）的项。
 */
fun parseOverviewRegions(data: JsonElement?): List<OverviewRegion> = JsonUtils.array(data).mapNotNull { item ->
    val name = JsonUtils.string(item, "regionName")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
    // Any missing field drops only this item, so one bad entry never fails the whole list.
    val count = JsonUtils.int(item, "publishedRouteCount") ?: return@mapNotNull null
    val swLat = JsonUtils.double(item, "swLat") ?: return@mapNotNull null
    val swLng = JsonUtils.double(item, "swLng") ?: return@mapNotNull null
    val neLat = JsonUtils.double(item, "neLat") ?: return@mapNotNull null
    val neLng = JsonUtils.double(item, "neLng") ?: return@mapNotNull null
    // The bounds must be strictly larger, so an item with swLat 30.0 and neLat 30.0 is dropped,
    // and so is one with a count of 0.
    if (count <= 0 || neLat <= swLat || neLng <= swLng) return@mapNotNull null
    OverviewRegion(name, count, swLat, swLng, neLat, neLng)
}

/**
 * 地图总览入口会员判定：需有会话，且 `isSvipEffective` 为真或 `svip` 为 1（任一为真即大会员）。
 */
fun homeOverviewMapAllowed(hasSession: Boolean, isSvipEffective: Boolean?, svip: Int?): Boolean {
    // Without a session the result is false, whatever the membership flags say.
    if (!hasSession) return false
    return isSvipEffective == true || svip == 1
}

/**
 * 地图总览入口判定的薄封装：入参即用户信息响应体。
 */
fun overviewMapAllowedFromUserInfo(data: JsonElement?): Boolean = homeOverviewMapAllowed(
    hasSession = true,
    isSvipEffective = JsonUtils.bool(data, "isSvipEffective") ?: false,
    svip = if (JsonUtils.int(data, "svip") == 1) 1 else 0
)

/**
 * 地图总览缓存账号键：从用户信息读手机号字段并规范化。
 */
fun overviewMapAccountKeyFromUserInfo(data: JsonElement?): String? =
    HomeOverviewMapCachePolicy.accountKeyFromPhone(JsonUtils.string(data, "mobile", "phone", "phoneNumber"))

/**
 * 地图总览入口动作分流：已登录且服务端明确不放行时仅提示会员，否则直接打开。
 */
fun overviewMapEntryAction(isSignedIn: Boolean, serverAllowed: Boolean?): OverviewMapEntryAction =
    if (isSignedIn && serverAllowed == false) OverviewMapEntryAction.ShowMemberGate else OverviewMapEntryAction.Open

/**
 * 权限/会员变化后的地图分流：无权限时，从会员页返回则离开，否则提示会员；
 * 有权限时按定位权限决定加载或请求定位。
 */
fun overviewMapAccessOutcome(allowed: Boolean, hasLocationPermission: Boolean, returningFromMembership: Boolean): OverviewMapAccessOutcome = when {
    // Permission is checked first, so an allowed user returning from the membership page still
    // loads instead of leaving.
    allowed -> if (hasLocationPermission) OverviewMapAccessOutcome.Load else OverviewMapAccessOutcome.NeedsLocation
    returningFromMembership -> OverviewMapAccessOutcome.Leave
    else -> OverviewMapAccessOutcome.ShowMemberGate
}

/**
 * 总览失败分流：登录过期码优先；其次按会员限制码或文案判定需要会员；其余为一般错误。
 */
fun homeOverviewMapFailureKind(code: Int?, message: String?): OverviewMapFailureKind = when {
    // Expiry wins over membership, so an expired code returns LoginExpired even when the message
    // matches the membership text.
    code != null && code in AppConfig.TOKEN_EXPIRED_CODES -> OverviewMapFailureKind.LoginExpired
    // The message is trimmed before the exact comparison, and a null message never matches.
    code == OVERVIEW_MEMBERSHIP_REQUIRED_CODE ||
        message?.trim() == OVERVIEW_MEMBERSHIP_REQUIRED_MESSAGE -> OverviewMapFailureKind.NeedsMembership
    else -> OverviewMapFailureKind.Other
}

/**
 * A non-backend error has no code, so only its message can mark it as a membership failure. States
 * other than Loaded and LocationDenied come back unchanged on ordinary failures.
 */
fun homeOverviewMapBoundsFailureState(current: UiState, error: Throwable): UiState {
    // The safe cast gives null for any other Throwable.
    val backendFailure = error as? BackendFailureException
    return when (homeOverviewMapFailureKind(backendFailure?.code, error.message)) {
        OverviewMapFailureKind.LoginExpired -> UiState.NeedsLogin
        OverviewMapFailureKind.NeedsMembership -> UiState.MembershipLocked
        OverviewMapFailureKind.Other -> when (current) {
            is UiState.Loaded -> current.copy(boundsLoadFailed = true)
            is UiState.LocationDenied -> current.copy(boundsLoadFailed = true)
            else -> current
        }
    }
}

/**
 * States without a boundsLoadFailed flag are returned as they are.
 */
fun homeOverviewMapClearBoundsError(current: UiState): UiState = when (current) {
    is UiState.Loaded -> current.copy(boundsLoadFailed = false)
    is UiState.LocationDenied -> current.copy(boundsLoadFailed = false)
    else -> current
}

/**
 * Loaded keeps its own routes and failure flag and ignores cachedRoutes. Only Loading and Locating
 * take the passed list. Every other state is unchanged.
 */
fun homeOverviewMapStateAfterPermissionRevoked(
    current: UiState,
    cachedRoutes: List<OverviewRouteItem>
): UiState = when (current) {
    is UiState.Loaded -> UiState.LocationDenied(cachedRoutes = current.routes, boundsLoadFailed = current.boundsLoadFailed)
    UiState.Loading, UiState.Locating -> UiState.LocationDenied(cachedRoutes)
    else -> current
}

/**
 * This is true only for the two states that show routes, which are also the two that carry
 * boundsLoadFailed.
 */
fun homeOverviewMapAcceptsBoundsLoad(current: UiState): Boolean = when (current) {
    is UiState.Loaded -> true
    is UiState.LocationDenied -> true
    else -> false
}

/**
 * The new objects do not carry the boundsLoadFailed flag over from current.
 */
fun homeOverviewMapStateAfterBoundsLoad(current: UiState, routes: List<OverviewRouteItem>): UiState = when (current) {
    is UiState.LocationDenied -> UiState.LocationDenied(routes)
    else -> UiState.Loaded(routes)
}

/**
 * Example: with nowNanos 40e9, a fix at 15e9 is 25 s old and fresh, while a fix at 5e9 is 35 s old
 * and stale. The accuracy must also lie between 0 and 1000 m.
 */
fun overviewLocationIsFresh(nowNanos: Long, fixNanos: Long, accuracyMeters: Float): Boolean {
    val ageNanos = nowNanos - fixNanos
    // fixNanos > 0 rejects an unset timestamp, nowNanos >= fixNanos rejects a fix from the future,
    // and isFinite rejects NaN accuracy.
    return fixNanos > 0 && nowNanos >= fixNanos && ageNanos <= 30_000_000_000L &&
        accuracyMeters.isFinite() && accuracyMeters >= 0.0f && accuracyMeters <= 1000.0f
}
