/*
 * Tests the pure rules that turn WeChat Pay verification records into success sheets, feedback and
 * pending-order decisions, plus the JSON parsers for create and verify replies. The paid helper
 * builds a PAID record whose fulfilment succeeded, so each case varies only the product type, the
 * product id and the reservation pay status.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WeChatAppPaymentRulesTest {
    private fun paid(type: String, id: String? = null, reservation: String? = null) = WeChatPayVerification(
        "WA1", WeChatPayOrderStatus.PAID, "", fulfillmentStatus = "succeeded", productType = type, productId = id, reservationPayStatus = reservation,
    )

    @Test
    fun successSheetOnlyForConfirmedKnownProducts() {
        // Product type 00 maps to LifetimeMembership, and 03 with the numeric id 12 maps to
        // RouteUnlock(12). A non-numeric id falls back to Generic.
        assertEquals(PaymentSuccessTarget.LifetimeMembership, paid("00").successTarget())
        assertEquals(PaymentSuccessTarget.RouteUnlock(12), paid("03", "12").successTarget())
        assertEquals(PaymentSuccessTarget.Generic, paid("03", "x").successTarget())
        // A reservation is shown as done only once its own record says paid.
        assertFalse(paid("02", "7").shouldShowSuccessSheet())
        assertTrue(paid("02", "7", "PAID").shouldShowSuccessSheet())
        // An unknown product type gets no sheet and Pending feedback even though the order is paid
        // and fulfilled.
        assertFalse(paid("99").shouldShowSuccessSheet())
        assertEquals(WeChatPayFeedback.Pending, paid("99").feedback())
        assertTrue(paid("00").shouldClearPending())
    }

    @Test
    fun pendingOrderDecidesTheNextPurchase() {
        val unpaid = WeChatPayVerification("WA2", WeChatPayOrderStatus.UNPAID, "", productType = "03", productId = "5")
        // An unpaid order for the same product continues with its order number. One for a
        // different product blocks, a paid one counts as already fulfilled, and a closed order
        // lets a new order be created.
        assertEquals(PendingPurchaseDecision.Continue("WA2"), pendingPurchaseDecision(unpaid, "03", "5"))
        assertTrue(pendingPurchaseDecision(unpaid, "03", "6") is PendingPurchaseDecision.Block)
        assertTrue(pendingPurchaseDecision(paid("03", "5"), "03", "5") is PendingPurchaseDecision.AlreadyFulfilled)
        assertEquals(PendingPurchaseDecision.Create, pendingPurchaseDecision(unpaid.copy(status = WeChatPayOrderStatus.CLOSED), "03", "6"))
        // The SDK said paid but the server still says unpaid: kept pending, never continued.
        val afterCallback = unpaid.presentedAfterCallback(0)
        assertEquals(WeChatPayOrderStatus.UNKNOWN, afterCallback.status)
        assertTrue(pendingPurchaseDecision(afterCallback, "03", "5") is PendingPurchaseDecision.Block)
    }

    @Test(expected = UserFacingMessageException::class)
    fun anUnpaidCreateWithoutLaunchFieldsIsRefused() {
        // The reply is UNPAID but carries only appid among the launch fields, so parsing must
        // throw UserFacingMessageException.
        parseWeChatPayCreateResponse(buildJsonObject { put("outOrderNo", "WA3"); put("status", "UNPAID"); put("appid", "a") })
    }

    @Test
    fun verificationReadsTheOrderAndItsMessage() {
        // Lower-case paid and upper-case SUCCEEDED are both accepted, and the amount string 9800
        // becomes 9800 fen as a Long.
        val result = parseWeChatPayVerification("WA4", buildJsonObject {
            put("outOrderNo", "WA4"); put("status", "paid"); put("fulfillmentStatus", "SUCCEEDED"); put("productType", "00"); put("totalAmount", "9800")
        })
        assertEquals(9800L, result.totalAmountFen)
        // message is filled from userVisibleMessage when the reply is parsed.
        assertEquals(result.userVisibleMessage(), result.message)
        assertTrue(result.shouldShowSuccessSheet())
    }
}
