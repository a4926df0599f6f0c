/*
 * Turns raw JSON elements into commerce models and rejects anything that does not fit. Private
 * readers accept only fields of the exact JSON type, so a quoted number or an unquoted string
 * fails, and they throw UserFacingMessageException when a field is missing or mistyped. Public
 * functions build the models from these readers and then pass cross-field checks to
 * commerceRequire. order() reuses configuration() in snapshot mode, along with address() and
 * sku(), and page() runs every list element through order(). The object holds no state.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.UserFacingMessageException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

object CommerceMapper {
    /**
     * Arrays, primitives, JSON null and a missing element all throw here.
     */
    private fun obj(value: JsonElement?): JsonObject = value as? JsonObject
        ?: throw UserFacingMessageException("福利数据格式异常，请稍后重试")

    private fun JsonObject.string(key: String): String {
        val primitive = this[key] as? JsonPrimitive
        // A number such as 5, or a boolean, fails even if its content could be read as text.
        if (primitive == null || !primitive.isString) {
            throw UserFacingMessageException("福利数据暂时无法确认")
        }
        return primitive.content
    }

    /**
     * A missing key and JSON null both give null, but any other value goes through string(), so a
     * present number still throws.
     */
    private fun JsonObject.optional(key: String): String? = when (this[key]) {
        null, JsonNull -> null
        else -> string(key)
    }

    private fun JsonObject.int(key: String): Int {
        val primitive = this[key] as? JsonPrimitive
        // A quoted "5" is rejected because it is a string, and 5.5 or a value outside Int range
        // yields a null intOrNull, which also throws.
        val number = primitive?.takeIf { !it.isString }?.intOrNull
        return number ?: throw UserFacingMessageException("福利金额或数量暂时无法确认")
    }

    private fun JsonObject.bool(key: String): Boolean {
        val primitive = this[key] as? JsonPrimitive
        // Only unquoted true or false pass; the string "true" is rejected.
        val value = primitive?.takeIf { !it.isString }?.booleanOrNull
        return value ?: throw UserFacingMessageException("福利状态暂时无法确认")
    }

    private fun JsonObject.revision(): String {
        val value = string("revision")
        commerceRequire(isCommerceRevision(value))
        return value
    }

    fun purchaseRoute(value: JsonElement?, expectedProductId: Int): CommercePurchaseRoute {
        val root = obj(value)
        // The mode must equal an enum name exactly, so a lower-case "legacy" throws.
        val mode = CommercePurchaseMode.entries.firstOrNull { it.name == root.string("mode") }
            ?: throw UserFacingMessageException("购买方式暂时无法确认，请稍后重试")
        val route = CommercePurchaseRoute(
            productId = root.int("productId"),
            mode = mode,
            legacyAllowed = root.bool("legacyAllowed"),
            reason = root.optional("reason"),
        )
        // The response must echo the requested product, and the request itself must be positive:
        // an expected id of 0 fails even when the response also says 0.
        commerceRequire(route.productId == expectedProductId && expectedProductId > 0)
        // LEGACY needs legacyAllowed and no reason, COMMERCE only needs no reason, and UNAVAILABLE
        // needs legacyAllowed false while its reason stays optional.
        when (mode) {
            CommercePurchaseMode.LEGACY -> commerceRequire(route.legacyAllowed && route.reason == null)
            CommercePurchaseMode.COMMERCE -> commerceRequire(route.reason == null)
            CommercePurchaseMode.UNAVAILABLE -> commerceRequire(!route.legacyAllowed)
        }
        return route
    }

    /**
     * Catalog entries must carry an enabled flag. Order snapshots call this with catalog false,
     * which skips that field and sets enabled to true.
     */
    private fun sku(value: JsonElement, catalog: Boolean): CommerceSku {
        val root = obj(value)
        val item = CommerceSku(
            skuId = root.string("skuId"),
            name = root.string("name"),
            unitAmount = root.int("unitAmount"),
            revision = root.revision(),
            enabled = if (catalog) root.bool("enabled") else true,
        )
        requireCommerceSku(item)
        return item
    }

    fun configuration(value: JsonElement?, snapshot: Boolean = false): CommerceConfiguration {
        val root = obj(value)
        val kind = CommerceKind.entries
            .firstOrNull { it.name == root.string("kind") }
            ?: throw CommerceFailure(23908)
        val charge = CommerceCharge.entries
            .firstOrNull { it.name == root.string("charge") }
            ?: throw CommerceFailure(23908)
        val result = CommerceConfiguration(
            productId = root.int("productId"),
            revision = root.revision(),
            kind = kind,
            charge = charge,
            enabled = root.bool("enabled"),
            appointmentRequired = root.bool("appointmentRequired"),
            storeId = root.optional("storeId"),
            terms = root.string("terms"),
            title = root.string("title"),
            unitAmount = root.int("unitAmount"),
            skus = when (val items = root["skus"]) {
                // A missing or null skus field means no SKUs; any other value must be an array.
                null, JsonNull -> emptyList()
                else -> {
                    commerceRequire(items is JsonArray)
                    (items as JsonArray).map { sku(it, true) }
                }
            },
        )
        // The product id must be positive and the amount non-negative, and terms and title need
        // visible text.
        commerceRequire(
            result.productId > 0 &&
                result.unitAmount >= 0 &&
                result.terms.isNotBlank() &&
                result.title.isNotBlank(),
        )
        // OFFLINE_SETTLEMENT needs an amount of exactly 0 and every other charge needs a positive
        // one, so offline settlement with unitAmount 100 fails.
        commerceRequire(
            if (result.charge == CommerceCharge.OFFLINE_SETTLEMENT) {
                result.unitAmount == 0
            } else {
                result.unitAmount > 0
            },
        )
        val skuIds = result.skus.map(CommerceSku::skuId)
        // At most 50 SKUs are allowed, and their ids must not repeat.
        commerceRequire(result.skus.size <= 50 && skuIds.distinct().size == result.skus.size)
        // FULL_PRICE applies only to PHYSICAL products. Outside snapshot mode it also needs SKUs
        // that are all enabled, with unitAmount equal to the cheapest one: SKUs of 1200 and 900
        // require unitAmount 900. Any other charge must have no SKUs.
        if (result.charge == CommerceCharge.FULL_PRICE) {
            commerceRequire(result.kind == CommerceKind.PHYSICAL)
            if (!snapshot) {
                commerceRequire(
                    result.skus.isNotEmpty() &&
                        result.skus.all { it.enabled } &&
                        result.unitAmount == result.skus.minOf { it.unitAmount },
                )
            }
        } else {
            commerceRequire(result.skus.isEmpty())
        }
        // Non-reservation kinds must neither require an appointment nor name a store. A
        // reservation may set appointmentRequired either way.
        commerceRequire(
            result.kind == CommerceKind.RESERVATION_SERVICE ||
                (!result.appointmentRequired && result.storeId == null),
        )
        // A reservation service must name a non-blank store.
        commerceRequire(result.kind != CommerceKind.RESERVATION_SERVICE || !result.storeId.isNullOrBlank())
        return result
    }

    fun address(value: JsonElement?): CommerceAddress {
        val root = obj(value)
        // All six fields are required strings, and the built address then goes through
        // normalized().
        return CommerceAddress(
            receiverName = root.string("receiverName"),
            receiverPhone = root.string("receiverPhone"),
            province = root.string("province"),
            city = root.string("city"),
            district = root.string("district"),
            addressDetail = root.string("addressDetail"),
        ).normalized()
    }

    fun addressEntry(value: JsonElement?): CommerceAddressEntry {
        val root = obj(value)
        val id = root.string("addressId")
        // The id must be lower-case hex in 8-4-4-4-12 groups, so an upper-case id is rejected.
        commerceRequire(id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        return CommerceAddressEntry(
            addressId = id,
            revision = root.revision(),
            defaultAddress = root.bool("defaultAddress"),
            address = address(root["address"]),
        )
    }

    fun addresses(value: JsonElement?): List<CommerceAddressEntry> {
        // A list with no default address passes, but two defaults or a repeated id fail, as does
        // any list longer than 20.
        if (value !is JsonArray) throw UserFacingMessageException("地址列表暂时无法确认")
        commerceRequire(value.size <= 20)
        val items = value.map(::addressEntry)
        commerceRequire(
            items.map(CommerceAddressEntry::addressId).distinct().size == items.size &&
                items.count(CommerceAddressEntry::defaultAddress) <= 1,
        )
        return items
    }

    fun order(value: JsonElement?): CommerceOrder {
        val root = obj(value)
        val orderId = root.string("orderId")
        commerceRequire(isCommerceOrderId(orderId))
        // The purchase must be an object, and its configuration is read with snapshot true, which
        // skips the SKU-list rule of a live configuration.
        val purchaseRoot = obj(root["purchase"])
        val configuration = configuration(purchaseRoot["configuration"], true)
        val purchase = CommercePurchase(
            configuration = configuration,
            quantity = purchaseRoot.int("quantity"),
            contactName = purchaseRoot.string("contactName"),
            contactPhone = purchaseRoot.string("contactPhone"),
            shipping = when (val shipping = purchaseRoot["shipping"]) {
                null, JsonNull -> null
                else -> address(shipping)
            },
            appointmentRequest = purchaseRoot.optional("appointmentRequest").orEmpty(),
            remark = purchaseRoot.optional("remark").orEmpty(),
            sku = when (val item = purchaseRoot["sku"]) {
                null, JsonNull -> null
                else -> sku(item, false)
            },
        )
        // The return value is thrown away; the call runs only for the checks inside payload. It
        // works on a copy with enabled forced to true, so the stored enabled flag cannot affect
        // the result.
        purchase.copy(configuration = configuration.copy(enabled = true)).payload("snapshot-validation")
        // An unknown state becomes UNKNOWN instead of failing, unlike kind and charge, but the
        // field must still be a string.
        val state = CommerceState.entries.firstOrNull { it.name == root.string("state") }
            ?: CommerceState.UNKNOWN
        return CommerceOrder(
            orderId = orderId,
            revision = root.revision(),
            purchase = purchase,
            payStatus = root.optional("payStatus") ?: "UNKNOWN",
            settlementConfirmed = root.bool("settlementConfirmed"),
            state = state,
            carrier = root.optional("carrier"),
            trackingNumber = root.optional("trackingNumber"),
            reservationDetail = root.optional("reservationDetail"),
            deliveryAvailable = root.bool("deliveryAvailable"),
            settledTotalAmount = when (root["settledTotalAmount"]) {
                // The amount is read as an Int, must be zero or more, and is widened to Long; a
                // missing or null value stays null.
                null, JsonNull -> null
                else -> root.int("settledTotalAmount").also { commerceRequire(it >= 0) }.toLong()
            },
            afterSaleState = root.optional("afterSaleState") ?: "UNKNOWN",
            afterSaleRequest = root.optional("afterSaleRequest"),
            afterSaleReply = root.optional("afterSaleReply"),
        )
    }

    fun page(value: JsonElement?, expectedPage: Int, expectedLimit: Int): CommercePage {
        val root = obj(value)
        val array = root["list"] as? JsonArray
            ?: throw UserFacingMessageException("订单列表暂时无法确认")
        val page = root.int("page")
        val limit = root.int("limit")
        // The response must echo the requested page and limit, stay in range and hold no more
        // items than the limit: with limit 20, a list of 21 fails.
        commerceRequire(
            page == expectedPage &&
                limit == expectedLimit &&
                page in 1..10_000 &&
                limit in 1..100 &&
                array.size <= limit,
        )
        val orders = array.map(::order)
        return CommercePage(orders, page, limit).also {
            // The check runs after every order has been parsed, and it rejects a page that repeats
            // an order id.
            commerceRequire(it.list.map(CommerceOrder::orderId).distinct().size == it.list.size)
        }
    }

    fun delivery(value: JsonElement?, expectedId: String): CommerceDelivery {
        val root = obj(value)
        // The content must belong to the requested order, and the result carries expectedId.
        commerceRequire(root.string("orderId") == expectedId)
        val content = root.string("content")
        // Content must have visible text and be no longer than 16,000 characters.
        commerceRequire(content.isNotBlank() && content.length <= 16_000)
        return CommerceDelivery(expectedId, content)
    }
}
