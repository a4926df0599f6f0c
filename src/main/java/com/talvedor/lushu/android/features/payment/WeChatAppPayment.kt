/*
 * Turns backend JSON for WeChat app payments into typed results and decides what the user sees at
 * each step. parseWeChatPayCreateResponse checks a create-order reply and either reports an
 * already paid order or builds the SDK launch parameters. parseWeChatPayVerification turns a query
 * reply into a WeChatPayVerification that carries its display message. shouldShowSuccessSheet is
 * the single success gate: feedback, shouldClearPending, successTarget, userVisibleMessage and
 * pendingPurchaseDecision all build on it. Any unknown, unconfirmed or unfulfilled state is kept
 * pending rather than reported as success.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import kotlinx.serialization.json.JsonElement

internal const val PAY_PAID_CONFIRMING_HINT = "付款已成功，订单还在确认中。请勿重复支付，稍后到「我的订单」查看。"
internal const val PAY_RESULT_PENDING_HINT = "支付结果还在确认中，请勿重复支付；稍后重新打开 App 或到「我的订单」查看"
internal const val PAY_ACCOUNT_CHANGED_HINT = "账号有变化，请重新登录后到「我的订单」查看订单状态"
private const val PAY_START_FAILED_BACK = "暂时无法发起支付，请返回后重试"
private const val PAY_START_FAILED_LATER = "暂时无法发起支付，请稍后重试"
private const val PAY_RELOGIN_HINT = "请退出后重新登录，再试一次"
internal const val PAY_PENDING_ORDER_HINT = "你还有一笔微信订单在确认结果，请先到「我的订单」查看，请勿重复支付"

private const val RECHECK_MIN_INTERVAL_MS = 5_000L

// Product type codes: "02" is an activity reservation, "04" a benefit reservation.
internal val reservationProductTypes = setOf("02", "04")

/**
 * The message lambda runs only when the check fails, so building the text costs nothing on the
 * normal path.
 */
private fun payCheck(condition: Boolean, message: () -> String) {
    if (!condition) throw UserFacingMessageException(message())
}

/**
 * Returns Nothing, so it can end an elvis chain or a when branch and still type-check.
 */
internal fun payFail(message: String): Nothing = throw UserFacingMessageException(message)

/**
 * Matching ignores case, so "paid" also maps to PAID; null or any other text becomes UNKNOWN,
 * which stays pending downstream.
 */
fun weChatPayOrderStatus(value: String?): WeChatPayOrderStatus = when (value?.uppercase()) {
    "PAID" -> WeChatPayOrderStatus.PAID
    "UNPAID" -> WeChatPayOrderStatus.UNPAID
    "CLOSED" -> WeChatPayOrderStatus.CLOSED
    "REFUNDED" -> WeChatPayOrderStatus.REFUNDED
    "REVIEW_REQUIRED" -> WeChatPayOrderStatus.REVIEW_REQUIRED
    else -> WeChatPayOrderStatus.UNKNOWN
}

fun isWeChatAppOrder(outOrderNo: String): Boolean = outOrderNo.startsWith("WA")

/**
 * attempt is zero-based. With maxAttempts = 3, attempts 0 and 1 retry and attempt 2 stops. Any
 * status other than UNPAID stops at once.
 */
fun shouldRetryWeChatQuery(status: WeChatPayOrderStatus, attempt: Int, maxAttempts: Int): Boolean =
    status == WeChatPayOrderStatus.UNPAID && attempt < maxAttempts - 1

/**
 * attempt must be 0..4 to index the five delays; for example, attempt 2 waits 5,000 ms.
 */
fun weChatQueryRetryDelayMillis(attempt: Int): Long =
    longArrayOf(2_000, 3_000, 5_000, 8_000, 13_000)[attempt]

fun WeChatPayOrderStatus.feedback(): WeChatPayFeedback = when (this) {
    WeChatPayOrderStatus.PAID -> WeChatPayFeedback.Settled(true)
    // These states are final but not successful, so the flow settles with false instead of
    // waiting.
    WeChatPayOrderStatus.UNPAID, WeChatPayOrderStatus.CLOSED, WeChatPayOrderStatus.REFUNDED -> WeChatPayFeedback.Settled(false)
    // 未知/复核状态都必须继续停留 pending。
    WeChatPayOrderStatus.REVIEW_REQUIRED, WeChatPayOrderStatus.UNKNOWN -> WeChatPayFeedback.Pending
}

/**
 * 成功弹层判定：微信已付款、履约已成功，且商品类型允许展示成功时才返回 true。
 */
fun WeChatPayVerification.shouldShowSuccessSheet(): Boolean = status == WeChatPayOrderStatus.PAID &&
    fulfillmentStatus.equals("SUCCEEDED", ignoreCase = true) &&
    when (productType) {
        "00" -> true
        "03" -> true
        "02" -> reservationPayStatus == "PAID"
        "04" -> !isCommercePayment() && reservationPayStatus == "PAID"
        // 未知类型一律不放行成功：宁可显示“确认中”也不发假成功。
        else -> false
    }

/**
 * Branch order matters: a settled commerce payment wins even if the success sheet is refused. A
 * PAID order that fails the success gate, such as one whose fulfillment has not SUCCEEDED, stays
 * Pending rather than settling as true.
 */
fun WeChatPayVerification.feedback(): WeChatPayFeedback = when {
    commercePaymentSettled -> WeChatPayFeedback.Settled(true)
    status == WeChatPayOrderStatus.PAID && !shouldShowSuccessSheet() -> WeChatPayFeedback.Pending
    else -> status.feedback()
}

/**
 * True for final outcomes only: confirmed success, settled commerce payment, or a closed or
 * refunded order. UNPAID, REVIEW_REQUIRED and UNKNOWN keep the pending record.
 */
fun WeChatPayVerification.shouldClearPending(): Boolean =
    shouldShowSuccessSheet() || commercePaymentSettled ||
        status == WeChatPayOrderStatus.CLOSED || status == WeChatPayOrderStatus.REFUNDED

/** SDK 回调成功（0）而服务端仍为 UNPAID 时，改为按“确认中”展示。 */
fun WeChatPayVerification.presentedAfterCallback(callbackCode: Int): WeChatPayVerification =
    if (callbackCode == 0 && status == WeChatPayOrderStatus.UNPAID) {
        // UNKNOWN maps to Pending in feedback, so the user is not told to retry a payment the SDK
        // already reported as done.
        copy(status = WeChatPayOrderStatus.UNKNOWN)
    } else {
        this
    }

/**
 * 按订单状态、商品类型与履约情况给出用户可见的支付结果说明。
 */
fun WeChatPayVerification.userVisibleMessage(): String = when (status) {
    // Within PAID, the commerce branch is checked first, so a commerce payment never reaches the
    // product-type branches.
    WeChatPayOrderStatus.PAID -> when {
        isCommercePayment() -> when {
            commerceFullPriceConfirmed && commercePaymentSettled -> "货款已支付，等待发货。"
            commercePaymentSettled -> "意向费已支付，等待工作人员确认结算与办理；支付不代表已结清或交付。"
            else -> "付款已收到，本人订单还在确认中，请勿重复支付"
        }
        productType in reservationProductTypes -> if (shouldShowSuccessSheet()) {
            "付款与本人预约状态已确认"
        } else {
            "已付款，预约状态还在确认中，请勿重复支付"
        }
        productType in setOf("00", "03") -> if (shouldShowSuccessSheet()) {
            "支付成功，已为你开通"
        } else {
            "付款已成功，正在为你开通，请勿重复支付"
        }
        else -> "已付款，订单详情还在确认中，请勿重复支付"
    }
    WeChatPayOrderStatus.UNPAID -> "支付尚未完成，可稍后重试"
    WeChatPayOrderStatus.CLOSED -> "订单已关闭"
    WeChatPayOrderStatus.REFUNDED -> "订单已退款"
    WeChatPayOrderStatus.REVIEW_REQUIRED -> "付款需要人工确认，请勿重复支付，确认后会为你开通"
    WeChatPayOrderStatus.UNKNOWN -> PAY_RESULT_PENDING_HINT
}

/**
 * 创建订单响应：PAID 无需拉起 SDK；UNPAID 必须携带完整启动参数。
 */
fun parseWeChatPayCreateResponse(data: JsonElement?): WeChatPayCreateResponse {
    // Only numbers starting with "WA" are accepted; a missing or foreign number fails before the
    // status is read.
    val outOrderNo = JsonUtils.string(data, "outOrderNo")
        ?.takeIf { isWeChatAppOrder(it) }
        ?: payFail("订单信息有误，请稍后到「我的订单」查看，请勿重复支付")
    return when (JsonUtils.string(data, "status")) {
        "PAID" -> WeChatPayCreateResponse.Paid(outOrderNo)
        "UNPAID" -> WeChatPayCreateResponse.Unpaid(
            WeChatPayLaunchParams(
                outOrderNo = outOrderNo,
                appId = data.requiredWeChatPayField("appid"),
                partnerId = data.requiredWeChatPayField("partnerid"),
                prepayId = data.requiredWeChatPayField("prepayid"),
                packageValue = data.requiredWeChatPayField("package"),
                nonceStr = data.requiredWeChatPayField("noncestr"),
                timeStamp = data.requiredWeChatPayField("timestamp"),
                sign = data.requiredWeChatPayField("sign"),
            ),
        )
        else -> payFail("订单状态暂时没确认，请稍后到「我的订单」查看，请勿重复支付")
    }
}

/**
 * A missing or blank field aborts the launch with a user-facing error, so the SDK is never started
 * with partial parameters.
 */
private fun JsonElement?.requiredWeChatPayField(name: String): String =
    JsonUtils.string(this, name)?.takeIf { it.isNotBlank() } ?: payFail(PAY_START_FAILED_LATER)

fun WeChatPayVerification.successTarget(): PaymentSuccessTarget = when {
    !shouldShowSuccessSheet() -> PaymentSuccessTarget.Generic
    productType == "00" -> PaymentSuccessTarget.LifetimeMembership
    // productId "12" gives RouteUnlock(12); "0", "-1" or non-numeric text falls back to Generic.
    productType == "03" -> productId?.toIntOrNull()?.takeIf { it > 0 }?.let(PaymentSuccessTarget::RouteUnlock) ?: PaymentSuccessTarget.Generic
    else -> PaymentSuccessTarget.Generic
}

fun parseWeChatPayVerification(outOrderNo: String, data: JsonElement?): WeChatPayVerification {
    // The reply must echo the requested order number; a mismatch throws before any status is
    // trusted.
    payCheck(JsonUtils.string(data, "outOrderNo") == outOrderNo) { "订单信息暂时没对上，请稍后到「我的订单」查看，请勿重复支付" }
    val status = WeChatPayVerification(
        outOrderNo = outOrderNo,
        status = weChatPayOrderStatus(JsonUtils.string(data, "status")),
        message = "",
        fulfillmentStatus = JsonUtils.string(data, "fulfillmentStatus"),
        productType = JsonUtils.string(data, "productType"),
        productId = JsonUtils.string(data, "productId"),
        quantity = JsonUtils.string(data, "quantity")?.toIntOrNull(),
        totalAmountFen = JsonUtils.string(data, "totalAmount")?.toLongOrNull(),
    )
    // The message is filled in afterwards because userVisibleMessage reads the status, product and
    // fulfillment fields set just above.
    return status.copy(message = status.userVisibleMessage())
}

/**
 * 开启新支付前的阻断决策：已确认且同商品交给上层领取成功态；未确认才阻断、避免重复支付。
 */
fun pendingPurchaseDecision(
    pending: WeChatPayVerification,
    productType: String,
    productId: String?,
): PendingPurchaseDecision = when {
    // The AlreadyFulfilled branches must come before shouldClearPending, which is also true for
    // these cases and would otherwise start a new order.
    pending.commercePaymentSettled &&
        isSameProduct(pending, productType, productId) -> PendingPurchaseDecision.AlreadyFulfilled(pending)
    pending.shouldShowSuccessSheet() &&
        isSameProduct(pending, productType, productId) -> PendingPurchaseDecision.AlreadyFulfilled(pending)
    // A confirmed or final order for a different product no longer blocks, so a new purchase may
    // be created.
    pending.shouldClearPending() -> PendingPurchaseDecision.Create
    // Same product still unpaid: the caller resumes that order rather than creating a second one.
    pending.status == WeChatPayOrderStatus.UNPAID && isSameProduct(pending, productType, productId) -> {
        PendingPurchaseDecision.Continue(pending.outOrderNo)
    }
    pending.status == WeChatPayOrderStatus.UNPAID -> PendingPurchaseDecision.Block("你还有一笔待支付的微信订单，请先到「我的订单」继续支付或取消")
    else -> PendingPurchaseDecision.Block(PAY_PENDING_ORDER_HINT)
}

/**
 * For product type "00" the id is not compared, so any pending "00" order counts as the same
 * product.
 */
private fun isSameProduct(
    pending: WeChatPayVerification,
    productType: String,
    productId: String?,
): Boolean =
    pending.productType == productType &&
        (productType == "00" || pending.productId == productId)

private val RELEASABLE_WECHAT_QUERY_REJECTIONS = setOf(23_502)

internal val AUTHORITATIVE_CLOSE_QUERY_REJECTIONS = setOf(23_502, 23_506)

/**
 * True only for a WeChatPayQueryRejected whose code is in the releasable set; any other throwable
 * returns false.
 */
fun isReleasableQueryRejection(error: Throwable): Boolean =
    error is WeChatPayQueryRejected && error.code in RELEASABLE_WECHAT_QUERY_REJECTIONS
