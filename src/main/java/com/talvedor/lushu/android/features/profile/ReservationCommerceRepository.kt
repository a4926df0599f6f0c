/*
 * Loads and cancels reservations for the account that owns the given token, so that any
 * stored-token change makes the work stop. detail checks the token before and after the fetch,
 * then passes the response to ownedReservation. cancel wires detail, the full order listing,
 * payment close and query, and the cancel mutation into a ReservationCancellationCoordinator and
 * runs it. allOrders returns the pay order list only when it is complete and consistent.
 */
package com.talvedor.lushu.android.features.profile

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.features.payment.WeChatPayRepository
import com.talvedor.lushu.android.features.payment.ownedReservation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReservationCommerceRepository(context: Context) {
    private val app = context.applicationContext
    private val tokens = TokenStore.shared(app)

    suspend fun detail(kind: ReservationKind, applyId: String, token: String): ReservationItem {
        // Checking on both sides of the request means a response that arrives after an account
        // switch is never returned.
        ensureCurrentUser(token)
        val value = ApiClient.service(app).reservationDetail(kind.wireValue, applyId, ExplicitAuthToken(token)).dataOrThrow()
        ensureCurrentUser(token)
        return ownedReservation(value, kind, applyId)
    }

    suspend fun cancel(kind: ReservationKind, applyId: String, token: String) {
        ReservationCancellationCoordinator(
            current = { tokens.readToken() == token },
            detail = { detail(kind, applyId, token) },
            orders = { allOrders(token) },
            close = { orderNo -> WeChatPayRepository(app).closeUnpaidOrder(orderNo, token).getOrThrow() },
            cancel = {
                ensureCurrentUser(token)
                ApiClient.mutationService(app).cancelReservation(kind.wireValue, applyId, ExplicitAuthToken(token)).dataOrThrow()
            },
            query = { orderNo -> WeChatPayRepository(app).queryOrder(orderNo, token).getOrThrow() },
        ).run()
    }

    // Loads every app pay order page; fails if the listing changes between pages or is incomplete.
    private suspend fun allOrders(token: String): List<AppPayOrderItem> {
        val result = mutableListOf<AppPayOrderItem>()
        var expectedTotal: Int? = null
        // The cap is 100 pages of 100 orders, so 10,000 orders at most; a longer listing falls
        // through to the throw at the end.
        for (page in 1..100) {
            ensureCurrentUser(token)
            val parsed = verifiedReservationOrderPage(
                ApiClient.mutationService(app).weChatAppOrderList(
                    buildJsonObject {
                        put("page", page)
                        put("limit", 100)
                        put("status", "")
                        put("keyword", "")
                    },
                    ExplicitAuthToken(token),
                ).dataOrThrow(),
                page,
            )
            ensureCurrentUser(token)
            // Once a total is seen, every later page must repeat it. A missing or changed total,
            // such as 150 then 151, aborts.
            if (expectedTotal != null && (parsed.totalItems == null || expectedTotal != parsed.totalItems)) {
                throw UserFacingMessageException("支付记录有变化，请刷新后再取消预约")
            }
            parsed.totalItems?.let { expectedTotal = it }
            result += parsed.items
            // With 150 orders, page 2 ends the loop. The list is returned only if it holds exactly
            // 150 items with no repeated outOrderNo.
            if (parsed.currentPage >= parsed.totalPages) {
                if (
                    expectedTotal != null &&
                    result.size == expectedTotal &&
                    result.distinctBy { it.outOrderNo }.size == result.size
                ) {
                    return result
                }
                throw UserFacingMessageException("支付记录暂未加载完整，请刷新后再取消预约")
            }
        }
        throw UserFacingMessageException("支付记录暂未加载完整，请联系工作人员处理取消")
    }

    private fun ensureCurrentUser(token: String) {
        if (tokens.readToken() != token) throw UserFacingMessageException("账号有变化，请重新查看本人预约")
    }
}
