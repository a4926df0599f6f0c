/*
 * Tests the account-list rules: when a reservation can be cancelled, how paged my-route results
 * merge, which body the route list shows, and how order JSON and app payment orders map to display
 * fields. The reservation helper varies only the status, the pay status and the server's cancel
 * flag.
 */
package com.talvedor.lushu.android.features.profile

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountListRulesTest {
    private fun reservation(id: String, status: String?, pay: String?, serverCanCancel: Boolean = true) = ReservationItem(
        applyId = id, kind = ReservationKind.Activity, targetId = 1, title = "t", name = "n", phone = "13812345678",
        remark = "", submittedAt = "", status = null, statusText = "", statusCode = status, payStatusCode = pay,
        serverCanCancel = serverCanCancel,
    )

    @Test
    fun cancellationNeedsServerFlagUnpaidAndOpenStatus() {
        // canCancel needs all three: the server flag, pay status UNPAID, and a status other than
        // CANCELLED. Changing any one of them denies it.
        assertTrue(reservation("1", "APPROVED", "UNPAID").canCancel)
        assertFalse(reservation("1", "APPROVED", "PAID").canCancel)
        assertFalse(reservation("1", "CANCELLED", "UNPAID").canCancel)
        assertFalse(reservation("1", "APPROVED", "UNPAID", serverCanCancel = false).canCancel)
        val stale = reservation("1", "APPROVED", "UNPAID")
        // resolveCancellable checks against the fresh list. A stale approved copy whose fresh
        // record is cancelled therefore resolves to null.
        assertNull(ReservationRequestPolicy.resolveCancellable(listOf(reservation("1", "CANCELLED", "UNPAID")), stale, ReservationKind.Activity))
        // Asking for a kind other than the reservation's own also resolves to null.
        assertNull(ReservationRequestPolicy.resolveCancellable(listOf(stale), stale, ReservationKind.Benefit))
        // The mask keeps the first three and the last four digits and hides the middle four.
        assertEquals("138****5678", stale.maskedPhone)
    }

    @Test
    fun myRoutesPagingAndBody() {
        fun route(id: Int) = MyRouteItem(id, "t", "", "", null, null, "", null, null, null, 10, false)
        // The first page sets the baseline summary from the reply.
        val first = myRoutesStateAfterPage(MyRoutesState(loading = true), AccountPage(listOf(route(1), route(2)), 1, 2, 5), "")
        assertEquals(MyRoutesSummary(5, 0, 2), first.baselineSummary)
        // Page two repeats guide 2. The merge drops the duplicate and keeps the order, giving 1,
        // 2, 3, and the baseline is not touched.
        val second = myRoutesStateAfterPage(first, AccountPage(listOf(route(2), route(3)), 2, 2), "湖")
        assertEquals(listOf(1, 2, 3), second.items.map { it.guideId })
        assertEquals(first.baselineSummary, second.baselineSummary)
        assertFalse(second.canLoadMore)
        // If items are already loaded, an error still shows the list. An error while offline with
        // no items shows OfflineError.
        assertEquals(MyRoutesBody.List, myRoutesBody(second.copy(error = "x")))
        assertEquals(MyRoutesBody.OfflineError, myRoutesBody(MyRoutesState(error = "x", isOffline = true)))
        // An empty loaded page shows NoSearchResult when a keyword was applied, and EmptyAccount
        // when none was.
        assertEquals(MyRoutesBody.NoSearchResult, myRoutesBody(MyRoutesState(currentPage = 1, appliedKeyword = "湖")))
        assertEquals(MyRoutesBody.EmptyAccount, myRoutesBody(MyRoutesState(currentPage = 1)))
    }

    @Test
    fun ordersMapAndOnlyAppOrdersCanBePaidOrCancelledHere() {
        // The entry without an orderId is dropped, so four of the five orders survive, in their
        // input order.
        val orders = AccountListMapper.orders(Json.parseToJsonElement(
            """{"list":[{"orderId":"WA1","productType":"00","status":0,"amount":12.0},{"orderId":"X2","productType":"00","status":0},
               {"orderId":"WA3","productType":"99","status":0},{"orderId":"WA4","productType":"01","status":3},{"productType":"00"}],"totalPage":3}""",
        ), 1)
        assertEquals(listOf("WA1", "X2", "WA3", "WA4"), orders.items.map { it.orderId })
        // Only WA1 counts as a pending app payment. X2 differs from it only in the order number
        // and the missing amount, WA3 has product type 99, and WA4 has status 3.
        assertEquals(listOf(true, false, false, false), orders.items.map { it.isAppPaymentPending })
        // Amount 12.0 prints with no decimals. Product type 99 and status 3 get fixed fallback
        // texts.
        assertEquals(listOf("¥12", "待支付", "订单类型待核对", "已取消"), listOf(orders.items[0].amountText, orders.items[1].statusText, orders.items[2].productTypeText, orders.items[3].statusText))
        // Amount 1234 fen formats as ¥12.34.
        val app = AppPayOrderItem("WA9", "android", "00", 1, "", 1234, AppPayOrderStatus.UNPAID, "", canClose = true)
        assertTrue(app.canCancel)
        assertEquals("¥12.34", app.amountText)
        // Cancelling needs the WA9-style order number, the android profile and UNPAID status.
        // Changing any one of them denies it.
        assertFalse(app.copy(outOrderNo = "X9").canCancel)
        assertFalse(app.copy(appProfile = "ios").canCancel)
        assertFalse(app.copy(status = AppPayOrderStatus.PAID).canCancel)
    }
}
