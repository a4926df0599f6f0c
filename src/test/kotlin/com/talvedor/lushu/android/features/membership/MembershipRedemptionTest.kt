/*
 * Checks how redemption payloads map to outcomes and to their success headlines, through
 * MembershipRedemptionMapper.outcome and redemptionHeadline.
 */
package com.talvedor.lushu.android.features.membership

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MembershipRedemptionTest {
    /**
     * Title " 次西 " and routeId 9 are fixed, and only the redemption type, product type and end
     * time vary.
     */
    private fun outcome(type: String, productType: String, end: String = "") = MembershipRedemptionMapper.outcome(buildJsonObject {
        put("redemption_type", type); put("productType", productType); put("title", " 川西 "); put("routeId", 9); put("entitlementEndAt", end)
    })

    @Test
    fun redemptionsMapToTheirHeadlines() {
        // Product type "00" gives the lifetime headline and ignores the end time. Type matching
        // ignores case, and "01" shows only the date part of the end. A route outcome shows the
        // trimmed title, and COUPON gives null.
        assertEquals("兑换成功，永久会员已生效", redemptionHeadline(outcome("membership", "00", "2030-01-01T00:00:00Z")!!))
        assertEquals("兑换成功，会员已生效，有效至 2027-02-03", redemptionHeadline(outcome("MEMBERSHIP", "01", "2027-02-03 10:00")!!))
        val route = outcome("ROUTE", "03") as MembershipRedemptionOutcome.Route
        assertEquals("兑换成功，已解锁「川西」", redemptionHeadline(route))
        assertEquals(9, route.routeId)
        assertNull(outcome("COUPON", "05"))
    }
}
