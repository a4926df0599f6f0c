package com.talvedor.lushu.android.features.profile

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
        assertTrue(reservation("1", "APPROVED", "UNPAID").canCancel)
        assertFalse(reservation("1", "APPROVED", "PAID").canCancel)
        assertFalse(reservation("1", "CANCELLED", "UNPAID").canCancel)
        assertFalse(reservation("1", "APPROVED", "UNPAID", serverCanCancel = false).canCancel)
        val stale = reservation("1", "APPROVED", "UNPAID")
        assertNull(ReservationRequestPolicy.resolveCancellable(listOf(reservation("1", "CANCELLED", "UNPAID")), stale, ReservationKind.Activity))
        assertNull(ReservationRequestPolicy.resolveCancellable(listOf(stale), stale, ReservationKind.Benefit))
        assertEquals("138****5678", stale.maskedPhone)
    }

    @Test
    fun myRoutesPagingAndBody() {
        fun route(id: Int) = MyRouteItem(id, "t", "", "", null, null, "", null, null, null, 10, false)
        val first = myRoutesStateAfterPage(MyRoutesState(loading = true), AccountPage(listOf(route(1), route(2)), 1, 2, 5), "")
        assertEquals(MyRoutesSummary(5, 0, 2), first.baselineSummary)
        val second = myRoutesStateAfterPage(first, AccountPage(listOf(route(2), route(3)), 2, 2), "湖")
        assertEquals(listOf(1, 2, 3), second.items.map { it.guideId })
        assertEquals(first.baselineSummary, second.baselineSummary)
        assertFalse(second.canLoadMore)
        assertEquals(MyRoutesBody.List, myRoutesBody(second.copy(error = "x")))
        assertEquals(MyRoutesBody.OfflineError, myRoutesBody(MyRoutesState(error = "x", isOffline = true)))
        assertEquals(MyRoutesBody.NoSearchResult, myRoutesBody(MyRoutesState(currentPage = 1, appliedKeyword = "湖")))
        assertEquals(MyRoutesBody.EmptyAccount, myRoutesBody(MyRoutesState(currentPage = 1)))
    }
}
