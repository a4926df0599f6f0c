/*
 * Checks two pure gifting rules. GiftMapper.quota parses a JSON quota and needs a quota year.
 * GiftMutationPolicy.acceptsCreate decides whether a create result can be accepted, based on its
 * status and share token.
 */
package com.talvedor.lushu.android.features.gifting

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GiftRulesTest {
    @Test
    fun quotaNeedsItsYear() {
        // Without quotaYear the result is null even when other quota fields are present; null
        // input also gives null.
        assertNull(GiftMapper.quota(buildJsonObject { put("premiumRemaining", 1) }))
        assertNull(GiftMapper.quota(null))
        val quota = GiftMapper.quota(buildJsonObject { put("quotaYear", 2026); put("nearby_remaining", 2) })!!
        assertEquals(2026, quota.year)
        // The "nearby_remaining" key is read as the remaining count for GiftCategory.Nearby.
        assertEquals(2, quota.remaining(GiftCategory.Nearby))
    }

    @Test
    fun onlyShareableOrClaimedCreatesAreAccepted() {
        // Only status and share token vary between cases.
        fun created(status: GiftStatus, token: String?) = GiftCreateResult("g", "r", status, null, 1, "t", token, "", null, false)
        assertTrue(GiftMutationPolicy.acceptsCreate(created(GiftStatus.Pending, "tok")))
        // A blank token counts as missing for Pending. Claimed is accepted without a token, and
        // Unknown is refused even with one.
        assertFalse(GiftMutationPolicy.acceptsCreate(created(GiftStatus.Pending, " ")))
        assertTrue(GiftMutationPolicy.acceptsCreate(created(GiftStatus.Claimed, null)))
        assertFalse(GiftMutationPolicy.acceptsCreate(created(GiftStatus.Unknown, "tok")))
    }
}
