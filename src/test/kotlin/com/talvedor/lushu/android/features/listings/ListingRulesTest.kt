/*
 * Checks the listing rules for activities and the benefit membership strip. today is fixed so that
 * activity statuses are deterministic. Each assertion calls a top-level function directly.
 */
package com.talvedor.lushu.android.features.listings

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ListingRulesTest {
    private fun item(id: String, start: String, end: String) = ListingItem(id, id, "", null, null, start, end)
    private val today = LocalDate.of(2026, 5, 10)

    @Test
    fun activitiesSortAndFilterByStatus() {
        // "done" ended before today, "now" spans today, and "soon" starts later with an empty end.
        val items = listOf(item("done", "2026-04-01", "2026-04-03"), item("now", "2026-05-09", "2026-05-12"), item("soon", "2026-06-01", ""))
        // With no filter, upcoming comes first, then ongoing, then ended.
        assertEquals(listOf("soon", "now", "done"), visibleActivityItems(items, null, today).map { it.id })
        assertEquals(listOf("now"), visibleActivityItems(items, ActivityStatus.Ongoing, today).map { it.id })
    }

    @Test
    fun membershipStripFollowsSignInAndMembership() {
        // Signed out gives Login whatever the membership. Signed in with ActiveLimited gives
        // Upsell, and Hidden has no copy.
        assertEquals(BenefitMembershipStrip.Login, benefitMembershipStrip(false, com.talvedor.lushu.android.features.home.HomeMembershipState.Active))
        assertEquals(BenefitMembershipStrip.Upsell, benefitMembershipStrip(true, com.talvedor.lushu.android.features.home.HomeMembershipState.ActiveLimited))
        assertEquals(null, benefitMembershipStripCopy(BenefitMembershipStrip.Hidden))
    }
}
