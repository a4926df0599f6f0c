/*
 * Helpers for the app-pay order list. They build the request body from the page, filter and
 * trimmed keyword, and turn statuses, amounts and product types into display text. They also
 * decide whether an order can be cancelled and merge each loaded page into AppPayOrdersState.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.features.payment.isWeChatAppOrder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal const val APP_PAY_ORDER_PAGE_SIZE = 20

internal const val APP_PAY_KEYWORD_MAX_LENGTH = 80

private const val APP_PAY_ORDER_MAX_LIMIT = 100

internal fun appPayStatusText(status: String): String = when (status) {
    "0" -> "待支付"
    "1" -> "已支付"
    "2" -> "支付失败"
    "3" -> "已取消"
    "4" -> "处理中"
    "5" -> "已退款"
    else -> "状态未知"
}

// 分 → ¥x.xx。
internal fun formatFenAsYuan(fen: Long?): String {
    if (fen == null || fen < 0L) return "—"
    // Integer division and remainder split the value, so 12345 gives ¥123.45 and 7 gives ¥0.07;
    // the padding keeps a one-digit remainder two wide.
    return "¥${fen / 100}.${(fen % 100).toString().padStart(2, '0')}"
}

// 未知类型码显示为待核对。
internal fun appPayProductTypeName(productType: String): String =
    orderProductTypeText(productType) ?: "订单类型待核对"

// 仅已知类型、可关闭、待支付且为 Android 端微信 App 订单时允许取消。
internal fun appPayOrderCanCancel(item: AppPayOrderItem): Boolean =
    orderProductTypeText(item.productType) != null &&
        item.canClose &&
        item.status == AppPayOrderStatus.UNPAID &&
        item.appProfile == "android" &&
        isWeChatAppOrder(item.outOrderNo)

/**
 * Cuts the keyword to at most 80 chars. If the 80th char is a high surrogate, the cut falls at 79
 * so a surrogate pair is never split.
 */
internal fun capAppPayKeywordInput(raw: String): String =
    if (raw.length <= APP_PAY_KEYWORD_MAX_LENGTH) raw
    else raw.substring(0, if (Character.isHighSurrogate(raw[APP_PAY_KEYWORD_MAX_LENGTH - 1])) {
        APP_PAY_KEYWORD_MAX_LENGTH - 1
    } else {
        APP_PAY_KEYWORD_MAX_LENGTH
    })

// 先 trim 再截断，截断后再 trim 一次。
internal fun appPayKeywordParam(raw: String): String? =
    capAppPayKeywordInput(raw.trim()).trim().takeIf { it.isNotEmpty() }

/**
 * An empty wireStatus means no status filter and is sent as null.
 */
internal fun appPayStatusParam(filter: OrderFilter): String? =
    filter.wireStatus.takeIf { it.isNotEmpty() }

internal fun appPayOrderListBody(page: Int, limit: Int, status: String?, keyword: String?): JsonObject = buildJsonObject {
    // The page is raised to at least 1 and the limit is clamped to 1..100, so 0 becomes 1 and 500
    // becomes 100. A null status or keyword is written as JSON null.
    put("page", page.coerceAtLeast(1))
    put("limit", limit.coerceIn(1, APP_PAY_ORDER_MAX_LIMIT))
    put("status", status)
    put("keyword", keyword)
}

internal fun appPayEmptyCopy(filter: OrderFilter, appliedKeyword: String): AppPayEmptyCopy =
    if (filter == OrderFilter.All && appliedKeyword.isBlank()) {
        AppPayEmptyCopy(
            title = "还没有 App 内支付的订单",
            hint = "更早的兑换和购买记录在「历史订单」里",
        )
    } else {
        AppPayEmptyCopy(title = "没有找到符合条件的订单", hint = null)
    }

// 第一页替换列表，后续页按 outOrderNo 去重追加；totalPages 不小于当前页。
internal fun appPayStateAfterPage(current: AppPayOrdersState, resultPage: AccountPage<AppPayOrderItem>): AppPayOrdersState =
    current.copy(
        items = if (resultPage.currentPage <= 1) {
            resultPage.items
        } else {
            (current.items + resultPage.items).distinctBy { it.outOrderNo }
        },
        loading = false,
        currentPage = resultPage.currentPage,
        totalPages = maxOf(resultPage.totalPages, resultPage.currentPage),
        failedPage = null,
    )
