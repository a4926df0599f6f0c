/*
 * Validates reservation payments with WeChat Pay. It maps product-type codes to reservation kinds,
 * picks out the caller's own reservation from a server response, decides whether payment may
 * start, builds the order request, and checks verified orders against the reservation. Most checks
 * throw UserFacingMessageException, and the Boolean ones return false.
 */
package com.talvedor.lushu.android.features.payment

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.features.profile.AccountListMapper
import com.talvedor.lushu.android.features.profile.ReservationItem
import com.talvedor.lushu.android.features.profile.ReservationKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


/**
 * Any code other than "02" or "04" throws, so an unknown type never falls back to a default kind.
 */
internal fun reservationKind(productType: String): ReservationKind =
    when (productType) {
        "02" -> ReservationKind.Activity
        "04" -> ReservationKind.Benefit
        else -> throw UserFacingMessageException("预约类型暂时无法确认")
    }

/**
 * Any kind other than Activity maps to "04".
 */
internal fun ReservationItem.productType(): String =
    if (kind == ReservationKind.Activity) "02" else "04"

/**
 * Null data becomes an empty array, so singleOrNull gives null and this throws. An item whose
 * applyId differs from the requested one is also rejected.
 */
internal fun ownedReservation(
    data: JsonElement?,
    kind: ReservationKind,
    applyId: String,
): ReservationItem =
    AccountListMapper.reservations(JsonArray(listOfNotNull(data)), 1, kind)
        .items
        .singleOrNull()
        ?.takeIf { it.applyId == applyId }
        ?: throw UserFacingMessageException("本人预约信息暂时无法确认，请刷新重试")

/**
 * Every condition must hold. The applyId must be 1 to 64 ASCII digits, so "12345" passes, while ""
 * or "12a" fails.
 */
internal fun reservationPaymentAllowed(item: ReservationItem): Boolean =
    item.serverCanPay &&
        item.payStatusCode == "UNPAID" &&
        item.statusCode in setOf("PENDING_REVIEW", "APPROVED") &&
        item.paymentProductType == item.productType() &&
        item.paymentProductId == item.applyId &&
        item.applyId.matches(Regex("[0-9]{1,64}"))

internal fun reservationPaymentRequest(item: ReservationItem, requestId: String): JsonObject =
    buildJsonObject {
        // The check runs before any field is put, so a disallowed item or blank requestId throws
        // and nothing is returned.
        if (!reservationPaymentAllowed(item) || requestId.isBlank()) {
            throw UserFacingMessageException("当前预约暂时不能付款，请刷新状态或联系工作人员")
        }
        put("requestId", requestId)
        put("productType", item.productType())
        put("productId", item.applyId)
        // The requested quantity is always 1, whatever item.quantity holds.
        put("quantity", 1)
    }

internal fun requireReservationOrder(
    verification: WeChatPayVerification,
    item: ReservationItem,
) {
    // Non-activity kinds use item.quantity, and null or a value of 0 or less fails. For example, a
    // quantity of 3 needs verification.quantity 3.
    val expectedQuantity =
        if (item.kind == ReservationKind.Activity) 1 else item.quantity
    if (
        verification.productType != item.productType() ||
        verification.productId != item.applyId ||
        expectedQuantity == null ||
        expectedQuantity <= 0 ||
        verification.quantity != expectedQuantity ||
        verification.totalAmountFen == null ||
        verification.totalAmountFen!! <= 0L
    ) {
        throw UserFacingMessageException("订单与本人预约暂时没有对上，请勿付款，刷新后重试")
    }
}

/**
 * Returns false if the order is no longer UNPAID or if its number, product, quantity or amount
 * differs between the two snapshots.
 */
internal fun reservationConfirmationUnchanged(
    before: WeChatPayVerification,
    after: WeChatPayVerification,
): Boolean =
    after.status == WeChatPayOrderStatus.UNPAID &&
        before.outOrderNo == after.outOrderNo &&
        before.productType == after.productType &&
        before.productId == after.productId &&
        before.quantity == after.quantity &&
        before.totalAmountFen == after.totalAmountFen

internal fun requireReservationPaymentIntent(
    result: WeChatPayVerification,
    productType: String,
    applyId: String,
) {
    if (
        productType !in reservationProductTypes ||
        result.productType != productType ||
        result.productId != applyId
    ) {
        throw UserFacingMessageException("订单与所选预约不一致，请勿付款，刷新后重试")
    }
}

/**
 * Returns true only for codes "00" or "03" while the order is UNPAID, so the reservation codes
 * "02" and "04" give false.
 */
internal fun legacyContinuationCanLaunch(result: WeChatPayVerification): Boolean =
    result.productType in setOf("00", "03") &&
        result.status == WeChatPayOrderStatus.UNPAID
