/*
 * Cancels a reservation only after every payment order tied to it is confirmed closed, and checks
 * the order page used for that decision. The coordinator calls ensureCurrent after each suspend
 * step, so a change of account aborts the flow. It loads the reservation, keeps the orders whose
 * product type and id match it, and closes or queries each one that is still open. It then reloads
 * the reservation before it calls cancel. The page function throws a user-facing error when the
 * counters, the list and the mapped items disagree.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.features.payment.WeChatPayOrderStatus
import com.talvedor.lushu.android.features.payment.WeChatPayVerification
import com.talvedor.lushu.android.features.payment.productType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The default query always throws, so a status "2" order blocks cancellation unless a query is
 * supplied.
 */
internal class ReservationCancellationCoordinator(
    private val current: () -> Boolean,
    private val detail: suspend () -> ReservationItem,
    private val orders: suspend () -> List<AppPayOrderItem>,
    private val close: suspend (String) -> WeChatPayVerification,
    private val cancel: suspend () -> Unit,
    private val query: suspend (String) -> WeChatPayVerification = {
        throw UserFacingMessageException("支付订单暂未确认关闭，请稍后重试")
    }
) {
    suspend fun run() {
        ensureCurrent()
        val reservation = detail()
        ensureCurrent()
        if (!reservation.canCancel) throw UserFacingMessageException("当前预约暂时不能取消，请刷新或联系工作人员")
        val payOrders = orders().filter {
            it.productType == reservation.productType() &&
                it.productIdText == reservation.applyId
        }
        ensureCurrent()
        // Every payment order of this reservation must be confirmed closed before cancelling.
        for (order in payOrders) {
            // Orders with status "3" need no action.
            if (order.status == "3") continue
            // Only android orders get through here, and only with status "2" or with status "0"
            // and canClose set; any other order stops the cancellation.
            if (order.appProfile != "android" || (order.status != "2" && !(order.canClose && order.status == "0"))) {
                throw UserFacingMessageException("这笔预约仍有待处理的支付订单，请先到原付款App确认，暂不能取消")
            }
            // Status "2" orders are queried, while status "0" orders are closed.
            val verification = if (order.status == "2") query(order.outOrderNo) else close(order.outOrderNo)
            ensureCurrent()
            // The result must echo the same order number and reservation and must report CLOSED.
            if (verification.outOrderNo != order.outOrderNo ||
                verification.status != WeChatPayOrderStatus.CLOSED ||
                verification.productType != reservation.productType() ||
                verification.productId != reservation.applyId
            ) {
                throw UserFacingMessageException("微信订单尚未确认关闭，预约暂不取消，请刷新状态")
            }
        }
        // The reservation is read again because it may have changed while orders were being
        // closed.
        val latest = detail()
        ensureCurrent()
        if (latest.applyId != reservation.applyId || latest.kind != reservation.kind || !latest.canCancel) {
            throw UserFacingMessageException("预约状态有变化，请刷新后查看")
        }
        cancel()
        ensureCurrent()
    }
    private fun ensureCurrent() {
        if (!current()) throw UserFacingMessageException("账号有变化，请重新查看本人预约")
    }
}

// Accepts the page only when its counters are consistent with the returned list;
// an empty first page is accepted only when every counter agrees it is empty.
internal fun verifiedReservationOrderPage(data: JsonElement?, requested: Int): AccountPage<AppPayOrderItem> {
    val list = (data as? JsonObject)?.get("list") as? JsonArray
    val current = JsonUtils.string(data, "currPage")?.toIntOrNull()
    val pages = JsonUtils.string(data, "totalPage")?.toIntOrNull()
    val count = JsonUtils.string(data, "totalCount")?.toIntOrNull()
    val total = JsonUtils.string(data, "total")?.toIntOrNull()
    // A key that is present but not numeric counts as malformed, not as absent.
    val malformedTotals = (data as? JsonObject)?.let { json ->
        (json.containsKey("totalCount") && count == null) || (json.containsKey("total") && total == null)
    } == true
    val countsDisagree = count != null && total != null && count != total
    // total is used before totalCount, and when both are present they must already be equal.
    val totalCount = total ?: count
    val page = AccountListMapper.appPayOrders(data, requested)
    // For example, requested 1, an empty list, totalCount 0, and totalPage and currPage each 0 or
    // 1 pass; a null counter fails because null is neither 0 nor 1.
    val emptyFirstPage = requested == 1 && list?.isEmpty() == true && totalCount == 0 && pages.let { it == 0 || it == 1 } && current.let { it == 0 || it == 1 }
    val valid = list != null && current != null && pages != null && totalCount != null && totalCount >= 0 &&
        !malformedTotals && !countsDisagree && (emptyFirstPage || (
            current == requested && pages >= requested &&
            totalCount >= list.size && list.isNotEmpty())) && page.items.size == list.size &&
        page.items.all { it.productType.isNotBlank() && (it.productType !in setOf("02", "04") || it.productIdText?.matches(Regex("[0-9]{1,64}")) == true) }
    if (!valid) throw UserFacingMessageException("支付记录暂未加载完整，请刷新后再取消预约")
    // An accepted empty first page is reported as page 1 even when currPage was 0.
    return AccountPage(page.items, if (emptyFirstPage) 1 else current, pages, totalCount)
}
