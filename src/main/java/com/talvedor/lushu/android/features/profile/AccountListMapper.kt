/*
 * Maps paged JSON payloads into typed account list pages for route guides, orders, app-pay orders
 * and reservations. Each public function passes the shared page helper a per-item lambda. The
 * lambda reads each field from a list of candidate keys through JsonUtils and returns null to drop
 * an item that lacks required data. page keeps the surviving items and adds paging metadata. The
 * date helpers at the end shorten timestamps to a date, plus an hour and minute for reservations.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.terms.ResourceTerms
import kotlinx.serialization.json.JsonElement

object AccountListMapper {

    fun myRoutes(data: JsonElement?, requestedPage: Int): AccountPage<MyRouteItem> {
        return page(data, requestedPage) { item ->
            val id = JsonUtils.int(item, "id", "guideId", "routesGuidesId", "lineId", "routeId") ?: return@page null
            val title = JsonUtils.string(item, "title", "name", "routeName", "guideName") ?: return@page null
            val destination = JsonUtils.string(item, "subTitle", "subtitle", "summary").orEmpty()
            val departure = JsonUtils.string(item, "canonicalDepartureCity")
                ?: JsonUtils.string(item, "departureCity")
            val arrival = JsonUtils.string(item, "canonicalDestinationCity")
                ?: JsonUtils.string(item, "destinationCity")
            // Canonical city names win over raw ones; the direction holds whichever ends exist, so
            // both give "departure → arrival", one gives just that city, and none gives an empty
            // string.
            val route = listOfNotNull(departure, arrival).joinToString(" → ")
            val image = JsonUtils.string(item, "coverImgPath", "coverImage", "imgPath", "path")
                ?.let(ImageVariantSelector::normalizeUrl)
            MyRouteItem(
                guideId = id,
                title = title,
                subtitle = destination,
                direction = route,
                coverURL = image,
                entitlementEndDate = (JsonUtils.string(item, "routeEntitlementEndDate")).compactDate(),
                updatedAt = JsonUtils.string(item, "updatedAt", "updated_at").compactDate().orEmpty(),
                accessLabel = JsonUtils.string(item, "accessLabel")?.let(ResourceTerms::permanentWording),
                entitlementType = JsonUtils.string(item, "entitlement_type", "entitlementType"),
                entitlementStatus = JsonUtils.string(
                    item,
                    "entitlement_status",
                    "entitlementStatus",
                    "routeEntitlementStatus",
                ),
                remainingDays = JsonUtils.int(item, "remaining_days", "remainingDays"),
                hasUpdate = JsonUtils.bool(item, "has_update", "hasUpdate") ?: false,
            )
        }
    }

    fun orders(data: JsonElement?, requestedPage: Int): AccountPage<OrderItem> {
        return page(data, requestedPage) { item ->
            val orderId = JsonUtils.string(item, "orderId", "id") ?: return@page null
            val productType = JsonUtils.string(item, "productType").orEmpty()
            val status = JsonUtils.int(item, "status", "payStatus", "orderStatus")
            val productId = JsonUtils.int(item, "productId")
            OrderItem(
                orderId = orderId,
                productId = productId,
                productType = productType,
                productTypeText = orderProductTypeText(productType) ?: "订单类型待核对",
                description = JsonUtils.string(item, "description", "title", "productName")
                    ?.let(ResourceTerms::permanentWording).orEmpty(),
                amountText = JsonUtils.double(item, "amount", "price")?.formatAmount().orEmpty(),
                updatedAt = JsonUtils.string(item, "updatedAt", "createdAt", "createTime", "orderTime").compactDate().orEmpty(),
                status = status,
                statusText = when (status) {
                    // Codes 2 and 3 share one label; null and any other code fall to the else
                    // label.
                    0 -> "待支付"
                    1 -> "已完成"
                    2, 3 -> "已取消"
                    else -> "待确认"
                },
            )
        }
    }

    fun appPayOrders(data: JsonElement?, requestedPage: Int): AccountPage<AppPayOrderItem> {
        // AppPayOrderMapper::item must return null for an entry it cannot map, so that page skips
        // it.
        return page(data, requestedPage, AppPayOrderMapper::item)
    }

    fun reservations(
        data: JsonElement?,
        requestedPage: Int,
        requestedKind: ReservationKind,
    ): AccountPage<ReservationItem> {
        return page(data, requestedPage) { item ->
            val applyId = JsonUtils.string(item, "applyId", "apply_id", "id") ?: return@page null
            // Entries whose businessType is missing, unknown or of a different kind than
            // requestedKind are dropped, so a page can hold fewer items than the server sent.
            val resolvedKind = ReservationKind.fromWireValue(JsonUtils.string(item, "businessType"))
                ?.takeIf { it == requestedKind }
                ?: return@page null
            // A blank or missing business title also drops the entry.
            val businessTitle = JsonUtils.string(item, "businessTitle")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@page null
            // Trimming and uppercasing lets values such as " approved " match the APPROVED
            // branches below.
            val status = JsonUtils.string(item, "status")?.trim()?.uppercase()
            val payStatus = JsonUtils.string(item, "payStatus")?.trim()?.uppercase()
            ReservationItem(
                applyId = applyId,
                kind = resolvedKind,
                targetId = JsonUtils.string(item, "businessId")?.toLongOrNull(),
                title = businessTitle,
                name = JsonUtils.string(item, "contactName").orEmpty(),
                phone = JsonUtils.string(item, "maskedMobile").orEmpty(),
                remark = JsonUtils.string(item, "remark", "note").orEmpty(),
                submittedAt = compactDateTime(
                    JsonUtils.string(item, "createdAt", "createTime")
                        ?: JsonUtils.string(item, "updatedAt"),
                ).orEmpty(),
                // Only the update time is known, not the creation time.
                submittedAtIsUpdatedFallback = JsonUtils.string(item, "createdAt", "createTime") == null &&
                    JsonUtils.string(item, "updatedAt") != null,
                status = when (status) {
                    "PENDING_REVIEW" -> 0
                    "APPROVED" -> 1
                    "REJECTED" -> 2
                    "CANCELLED" -> 3
                    else -> null
                },
                statusText = when (status) {
                    "APPROVED" -> "已确认"
                    "REJECTED" -> "未能安排"
                    "CANCELLED" -> "已取消"
                    "PENDING_REVIEW" -> "等待联系"
                    else -> "待确认"
                },
                statusCode = status,
                payStatusCode = payStatus,
                serverCanCancel = JsonUtils.strictBool(item, "canCancel") ?: false,
                serverCanPay = JsonUtils.strictBool(item, "canPay") == true,
                paymentProductType = JsonUtils.string(item, "paymentProductType"),
                paymentProductId = JsonUtils.string(item, "paymentProductId"),
                quantity = JsonUtils.string(item, "quantity")?.toIntOrNull(),
                plate = JsonUtils.string(item, "plate"),
                vehicleType = JsonUtils.string(item, "vehicleType"),
                signupDetails = if (resolvedKind == ReservationKind.Activity) {
                    // Signup receipt rows are read only for activity reservations; other kinds
                    // always get an empty list.
                    signupReceiptRows(JsonUtils.obj(item, "signupDetails"))
                } else {
                    emptyList()
                },
            )
        }
    }

    /**
     * Builds a page from the item array and the paging fields of the same payload. currentPage
     * never drops below requestedPage: a server value of 1 on a request for page 3 yields 3, and a
     * missing value yields 3. A missing totalPages also becomes requestedPage, while a missing
     * total count stays null.
     */
    private fun <T> page(
        data: JsonElement?,
        requestedPage: Int,
        mapper: (JsonElement) -> T?,
    ): AccountPage<T> {
        val items = JsonUtils.array(data).mapNotNull(mapper)
        return AccountPage(
            items = items,
            currentPage = JsonUtils.int(data, "currPage", "currentPage", "page")
                ?.coerceAtLeast(requestedPage)
                ?: requestedPage,
            totalPages = JsonUtils.int(data, "totalPage", "totalPages", "pages") ?: requestedPage,
            totalItems = JsonUtils.int(data, "totalCount", "total"),
        )
    }

    private fun Double.formatAmount(): String {
        // Whole amounts lose their decimal part, so 12.0 gives "¥12", while 12.5 gives "¥12.5".
        val value = if (this % 1.0 == 0.0) toInt().toString() else toString()
        return "¥$value"
    }

    /**
     * Turns a timestamp into a date with dashes plus an optional HH:mm. For example, a value
     * shaped yyyy/M/d followed by T9:07:00 becomes yyyy-M-d 09:07. Month and day keep their
     * original width. Blank input gives null, and input without a date match falls back to
     * compactDate.
     */
    internal fun compactDateTime(value: String?): String? {
        val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val datePattern = Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""")
        val match = datePattern.find(trimmed) ?: return trimmed.compactDate()
        val date = match.value.replace('/', '-').replace('.', '-')
        val time = Regex("""[T ](\d{1,2}:\d{2})""")
            .find(trimmed)
            ?.groupValues
            ?.get(1)
            ?.padStart(5, '0')
        return if (time == null) date else "$date $time"
    }

    /**
     * Returns the first date-like run with slashes and dots replaced by dashes. If no date is
     * found it returns the text before the first space, and null or blank input gives null.
     */
    private fun String?.compactDate(): String? {
        val value = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val match = Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""").find(value)
        return match?.value?.replace('/', '-')?.replace('.', '-') ?: value.substringBefore(' ')
    }
}
