/*
 * Checks the pure rules that gate the home overview map. They cover the entry action by sign-in
 * and server permission, the access outcome after returning from membership, failure
 * classification, membership flags read from user info, region parsing, the UI state kept when
 * location permission is revoked, and location freshness. Each assertion calls a top-level
 * function directly.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.features.home.map.HomeOverviewMapViewModel.UiState
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverviewMapAccessTest {
    @Test
    fun accessEntryAndFailuresRouteToTheirStates() {
        // A signed-in user without server permission hits the member gate; a signed-out user opens
        // the map directly.
        assertEquals(OverviewMapEntryAction.ShowMemberGate, overviewMapEntryAction(isSignedIn = true, serverAllowed = false))
        assertEquals(OverviewMapEntryAction.Open, overviewMapEntryAction(isSignedIn = false, serverAllowed = false))
        // A false first argument gives Leave even with permission granted; allowed without
        // permission gives NeedsLocation.
        assertEquals(OverviewMapAccessOutcome.Leave, overviewMapAccessOutcome(false, hasLocationPermission = true, returningFromMembership = true))
        assertEquals(OverviewMapAccessOutcome.NeedsLocation, overviewMapAccessOutcome(true, hasLocationPermission = false, returningFromMembership = true))
        // Code 10020 takes priority over the membership message, and the message match ignores
        // surrounding spaces.
        assertEquals(OverviewMapFailureKind.LoginExpired, homeOverviewMapFailureKind(10020, OVERVIEW_MEMBERSHIP_REQUIRED_MESSAGE))
        assertEquals(OverviewMapFailureKind.NeedsMembership, homeOverviewMapFailureKind(null, " $OVERVIEW_MEMBERSHIP_REQUIRED_MESSAGE "))
        // svip "1" as a string allows access; isSvipEffective false denies it even with svip 2.
        assertTrue(overviewMapAllowedFromUserInfo(Json.parseToJsonElement("""{"svip":"1"}""")))
        assertFalse(overviewMapAllowedFromUserInfo(Json.parseToJsonElement("""{"isSvipEffective":false,"svip":2}""")))
    }

    @Test
    fun regionsNeedANameRoutesAndAProperBox() {
        // Only the first region survives: the second has zero published routes, and the third's
        // box has equal south and north latitudes.
        val regions = parseOverviewRegions(Json.parseToJsonElement(
            """[{"regionName":"川西","publishedRouteCount":3,"swLat":28,"swLng":99,"neLat":33,"neLng":104},
               {"regionName":"空","publishedRouteCount":0,"swLat":1,"swLng":1,"neLat":2,"neLng":2},
               {"regionName":"线","publishedRouteCount":2,"swLat":1,"swLng":1,"neLat":1,"neLng":2}]""",
        ))
        assertEquals(listOf("川西"), regions.map { it.name })
    }

    @Test
    fun revokedPermissionKeepsWhatWasShown() {
        val route = OverviewRouteItem(1, "t", 30.0, 100.0, emptyList())
        // Revoking after Loaded keeps the routes and flag. From Locating, the routes passed as the
        // second argument are used.
        assertEquals(UiState.LocationDenied(listOf(route), true), homeOverviewMapStateAfterPermissionRevoked(UiState.Loaded(listOf(route), true), emptyList()))
        assertEquals(UiState.LocationDenied(listOf(route)), homeOverviewMapStateAfterPermissionRevoked(UiState.Locating, listOf(route)))
        // The fix is 45e9 − 10e9 ns = 35 s old, and is rejected as stale despite 5 m accuracy.
        assertFalse(overviewLocationIsFresh(nowNanos = 45_000_000_000L, fixNanos = 10_000_000_000L, accuracyMeters = 5f))
    }
}
