/*
 * Tests how RouteAccessState feeds the per-day, map, asset and trip-plan policies. The day helper
 * sets only the journey type, the server unlock flag and the preview flag. Each policy is built
 * from a state and read through its boolean properties.
 */
package com.talvedor.lushu.android.features.routedetail.access

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteAccessPoliciesTest {
    private fun day(journeyType: Int?, unlocked: Boolean?, preview: Boolean) = JourneyDayKey(1, "d1", journeyType, unlocked, preview)

    @Test
    fun aLockedRouteOpensOnlyTheServerUnlockedFirstDayPreview() {
        val locked = RouteAccessState.preview(isSignedIn = true, isFreeRoute = false)
        // On a locked route, only a day with a null journey type that the server unlocked and
        // marked as preview opens. Journey type 2, or a day that is not a preview, stays closed.
        val preview = JourneyDayAccessPolicy.from(day(null, true, true), locked)
        assertTrue(preview.canLoadDetail && preview.isPreviewDay && preview.canOpenMap)
        assertFalse(JourneyDayAccessPolicy.from(day(2, true, true), locked).canLoadDetail)
        assertFalse(JourneyDayAccessPolicy.from(day(1, true, false), locked).canLoadDetail)
        // Full access still needs the server's explicit unlock of the day.
        val full = RouteAccessState.journeyAccess(isSignedIn = true)
        assertFalse(JourneyDayAccessPolicy.from(day(1, null, false), full).canLoadDetail)
        // A day the server unlocked, under full access, loads through the authenticated detail
        // API.
        assertTrue(JourneyDayAccessPolicy.from(day(1, true, false), full).usesAuthenticatedDetailAPI)
        // On a locked route the overview map loads no POIs.
        assertFalse(RouteMapAccessPolicy.forOverview(locked).canLoadPOI)
    }

    @Test
    fun assetsNeedAccessAndAVerifiedSavePolicy() {
        val route = RouteAssetRouteInfo(RouteAccessState.journeyAccess(isSignedIn = true), true, null, "https://img/x.png")
        val verified = ContentAssetSecurityConfig(pdfSaveEnabled = true, routeMapOriginalSaveEnabled = true, configContract = 2, savePolicyAvailable = true)
        // Saving needs configContract 2. Contract 1, or the conservative default, denies it.
        assertTrue(RouteAssetAccessPolicy(route, null, verified).canSaveRouteMap)
        assertTrue(RouteAssetAccessPolicy(route, null, verified).canSavePDF)
        assertFalse(RouteAssetAccessPolicy(route, null, verified.copy(configContract = 1)).canSaveRouteMap)
        assertFalse(RouteAssetAccessPolicy(route, null, ContentAssetSecurityConfig.conservative).canSavePDF)
        // A signed-out guest on a free route still cannot read the text guide or save the map, and
        // is asked to log in.
        val guest = route.copy(accessState = RouteAccessState.preview(isSignedIn = false, isFreeRoute = true))
        val locked = RouteAssetAccessPolicy(guest, null, verified)
        assertFalse(locked.canViewTextGuideOnline || locked.canSaveRouteMap)
        assertEquals("登录查看全程攻略", locked.textGuideLockedTitle)
    }

    @Test
    fun tripPlansFollowTheAccessState() {
        // A free route's entitlement allows trip plans, and a signed-in preview of a paid route
        // does not. The guest preview offers a login action.
        assertTrue(RouteTripPlanAccessPolicy.from(RouteAccessState.entitlement(isRoute = false, isMembership = false, isFreeRoute = true)).canCreate)
        assertFalse(RouteTripPlanAccessPolicy.from(RouteAccessState.preview(isSignedIn = true, isFreeRoute = false)).canCreate)
        assertEquals("去登录", RouteTripPlanAccessPolicy.from(RouteAccessState.guestPreview).actionText)
    }
}
