/*
 * Turns server JSON into benefit models and rejects any response whose shape or values break the
 * expected rules. The private readers enforce strict JSON types: strings must be JSON strings,
 * numbers and booleans must not be quoted, and large counts arrive as decimal strings. A missing
 * or mistyped required value throws BenefitFailure(23920). policy is parsed inside product, claim
 * and order, and claim is reused inside eligibility, so their checks apply wherever they appear.
 * access and delivery also take an already-mapped claim or order and check the response against
 * it.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceCharge
import com.talvedor.lushu.android.features.commerce.CommerceConfiguration
import com.talvedor.lushu.android.features.commerce.CommerceKind
import com.talvedor.lushu.android.features.commerce.CommerceMapper
import com.talvedor.lushu.android.features.commerce.CommerceOrder
import com.talvedor.lushu.android.features.commerce.CommercePurchase
import com.talvedor.lushu.android.features.commerce.CommerceSku
import com.talvedor.lushu.android.features.commerce.CommerceState
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.commerceText
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId
import com.talvedor.lushu.android.features.commerce.isCommerceRevision
import com.talvedor.lushu.android.features.commerce.requireCommerceSku
import com.talvedor.lushu.android.features.listings.ListingDetailMapper
import com.talvedor.lushu.android.features.listings.ListingKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object BenefitMapper {
    /**
     * Null and non-object input both end in BenefitFailure(23920).
     */
    private fun obj(value: JsonElement?) = value as? JsonObject ?: throw BenefitFailure(23920)
    /**
     * A missing key and an explicit JSON null both give null. Any other value must be a JSON
     * string, so {"tag": 5} fails the check instead of becoming "5".
     */
    private fun optional(value: JsonObject, name: String) = value[name]?.takeIf { it !is JsonNull }?.let {
        commerceRequire(it is JsonPrimitive && it.isString)
        it.jsonPrimitive.content
    }

    /**
     * A required string: absent and null both throw.
     */
    private fun str(value: JsonObject, name: String) = optional(value, name) ?: throw BenefitFailure(23920)
    /**
     * Quoted numbers are rejected. intOrNull returns null for fractions, values outside the Int
     * range and JSON null, and all of these then throw.
     */
    private fun intField(value: JsonObject, name: String): Int {
        val primitive = value[name] as? JsonPrimitive ?: throw BenefitFailure(23920)
        commerceRequire(!primitive.isString)
        return primitive.intOrNull ?: throw BenefitFailure(23920)
    }

    /**
     * Absent or null gives null. A present value goes through intField's rules.
     */
    private fun optionalInt(value: JsonObject, name: String) =
        value[name]?.takeIf { it !is JsonNull }?.let { intField(value, name) }

    /**
     * No sign and no leading zeros, up to 19 digits. "007" fails the pattern.
     * "9999999999999999999" passes it but overflows Long, so toLongOrNull yields null and the call
     * throws.
     */
    private fun longField(value: JsonObject, name: String): Long {
        val text = str(value, name)
        commerceRequire(Regex("0|[1-9][0-9]{0,18}").matches(text))
        return text.toLongOrNull() ?: throw BenefitFailure(23920)
    }

    /**
     * Returns the string only when isCommerceRevision accepts it.
     */
    private fun revision(value: JsonObject): String {
        val text = str(value, "revision")
        commerceRequire(isCommerceRevision(text))
        return text
    }

    /**
     * As in intField, a quoted "true" is rejected; only a bare JSON boolean passes.
     */
    private fun boolField(value: JsonObject, name: String): Boolean {
        val primitive = value[name] as? JsonPrimitive ?: throw BenefitFailure(23920)
        commerceRequire(!primitive.isString)
        return primitive.booleanOrNull ?: throw BenefitFailure(23920)
    }

    private fun arrayField(value: JsonObject, name: String) = value[name] as? JsonArray ?: throw BenefitFailure(23920)
    /**
     * Matches constant names exactly and case-sensitively, and an unknown name throws. The state
     * lookups in claim and order instead fall back to UNKNOWN.
     */
    private inline fun <reified T : Enum<T>> enumField(value: String): T = enumValues<T>().firstOrNull { it.name == value } ?: throw BenefitFailure(23920)

    /**
     * Builds the policy first and then checks it as a whole. Some checks use identityRequired,
     * existingFlow and paid, which BenefitPolicy provides itself.
     */
    fun policy(value: JsonElement?): BenefitPolicy {
        val source = obj(value)
        val policy = BenefitPolicy(
            category = enumField(str(source, "category")),
            method = enumField(str(source, "deliveryMethod")),
            perUserLimit = optionalInt(source, "perUserLimit"),
            requiredFields = arrayField(source, "requiredFields").map { json ->
                val raw = json.jsonPrimitive.content
                // Entries must be exact BenefitField names. jsonPrimitive throws for an entry that
                // is an object or an array.
                BenefitField.entries.firstOrNull { it.name == raw } ?: throw BenefitFailure(23920)
            },
            usageSteps = arrayField(source, "usageSteps").map { commerceText(it.jsonPrimitive.content, 1000) },
            coupon = source["coupon"]?.takeIf { it !is JsonNull }?.let { c ->
                val item = obj(c)
                BenefitCoupon(intField(item, "amount"), str(item, "partnerName"), str(item, "validFrom"), str(item, "validUntil"))
            },
            identityPurpose = optional(source, "identityPurpose"),
        )
        // A policy must not carry partnerUrl; partner URLs are accepted only through access after
        // their own checks. perUserLimit, when given, lies in 1..9999.
        commerceRequire(optional(source, "partnerUrl") == null && (policy.perUserLimit == null || policy.perUserLimit in 1..9999))
        // Each required field appears at most once, and there are one to three usage steps.
        commerceRequire(policy.requiredFields.distinct().size == policy.requiredFields.size && policy.usageSteps.size in 1..3)
        // The category decides which delivery methods are allowed. A physical benefit must ship
        // and must not require identity.
        commerceRequire(
            when (policy.category) {
                BenefitCategory.PHYSICAL -> policy.method == BenefitMethod.SHIPPING && !policy.identityRequired
                BenefitCategory.DIGITAL -> policy.method in setOf(BenefitMethod.CODE, BenefitMethod.MANUAL_ACTIVATION)
                BenefitCategory.MEMBER_BENEFIT -> policy.method in setOf(
                    BenefitMethod.HUAZHU, BenefitMethod.ROUTE_GIFT,
                    BenefitMethod.PARTNER_LINK, BenefitMethod.PARTNER_COUPON,
                )
            },
        )
        // When identity is required, a nonblank identityPurpose must be present.
        commerceRequire(!policy.identityRequired || !policy.identityPurpose.isNullOrBlank())
        // A policy with an existing flow asks for no fields.
        commerceRequire(!policy.existingFlow || policy.requiredFields.isEmpty())
        // A coupon is present exactly when the method is PARTNER_COUPON, and its amount must be
        // positive.
        commerceRequire(
            (policy.method == BenefitMethod.PARTNER_COUPON) == (policy.coupon != null) &&
                (policy.coupon == null || policy.coupon.amount > 0),
        )
        return policy
    }

    /**
     * Maps one SKU and then applies the shared requireCommerceSku checks.
     */
    private fun sku(value: JsonElement?): CommerceSku {
        val source = obj(value)
        val result = CommerceSku(
            skuId = str(source, "skuId"),
            name = str(source, "name"),
            unitAmount = intField(source, "unitAmount"),
            revision = revision(source),
            enabled = boolField(source, "enabled"),
        )
        requireCommerceSku(result)
        return result
    }

    /**
     * The policy is parsed first because paid, category and identityRequired decide which price
     * and purchase rules apply.
     */
    fun product(value: JsonElement?): BenefitProduct {
        val source = obj(value)
        val policy = policy(source["policy"])
        val price = obj(source["price"])
        val purchase = source["purchase"]?.takeIf { it !is JsonNull }?.let(::obj)
        // A paid policy needs a purchase block and a free one must lack it. The price currency
        // must be CNY.
        commerceRequire(policy.paid == (purchase != null) && str(price, "currency") == "CNY")
        val skus = purchase?.let { arrayField(it, "skus").map(::sku) }.orEmpty()
        val product = BenefitProduct(
            id = intField(source, "productId"),
            title = commerceText(str(source, "title"), 1000),
            subtitle = optional(source, "subtitle").orEmpty(),
            cover = optional(source, "cover"),
            revision = revision(source),
            policy = policy,
            eligibility = str(source, "eligibility"),
            minimumAmount = intField(price, "minimumAmount"),
            fromPrice = boolField(price, "fromPrice"),
            shippingIncluded = boolField(price, "shippingIncluded"),
            purchaseRevision = purchase?.let(::revision),
            terms = purchase?.let { str(it, "terms") },
            skus = skus,
            maxQuantityPerOrder = intField(source, "maxQuantityPerOrder"),
        )
        // The per-order limit follows the policy: exactly 1 when identity is required, otherwise
        // exactly 99.
        commerceRequire(
            product.id > 0 && product.minimumAmount >= 0 &&
                product.maxQuantityPerOrder == if (policy.identityRequired) 1 else 99,
        )
        if (purchase == null) {
            // A free product must show a minimum amount of 0.
            commerceRequire(product.minimumAmount == 0)
        } else {
            // skus.size in 1..50 comes before minOf in this && chain, so an empty SKU list fails
            // the check instead of making minOf throw. Example: SKU prices 1200 and 900 require
            // minimumAmount 900 and a purchase unitAmount of 900.
            commerceRequire(
                intField(purchase, "productId") == product.id &&
                    boolField(purchase, "enabled") &&
                    str(purchase, "charge") == "FULL_PRICE" &&
                    str(purchase, "kind") == (if (policy.category == BenefitCategory.PHYSICAL) "PHYSICAL" else "CARD_ACTIVATION") &&
                    skus.size in 1..50 && skus.all(CommerceSku::enabled) &&
                    skus.map(CommerceSku::skuId).distinct().size == skus.size &&
                    product.minimumAmount == skus.minOf(CommerceSku::unitAmount) &&
                    intField(purchase, "unitAmount") == product.minimumAmount,
            )
        }
        // Shipping is included exactly for physical benefits.
        commerceRequire(product.shippingIncluded == (policy.category == BenefitCategory.PHYSICAL))
        // Detail images come from the shared listing mapper. They are added with copy, together
        // with purchaseNotes and tag, only after all checks pass.
        val detail = ListingDetailMapper.map(source, ListingKind.Benefit)
        return product.copy(
            purchaseNotes = optional(source, "purchaseNotes"),
            detailImages = detail.detailImageURLs,
            usesDetailImageSlices = detail.usesDetailImageSlices,
            fallbackDetailImage = detail.fallbackDetailImageURL,
            tag = optional(source, "tag"),
        )
    }

    /**
     * Keys must be BenefitField names and values must be JSON strings. Only required fields may
     * appear, but any of them may be absent, and an empty object gives an empty map.
     */
    private fun fields(value: JsonElement?, policy: BenefitPolicy): Map<BenefitField, String> {
        val source = obj(value).mapNotNull { (name, json) ->
            val field = BenefitField.entries.firstOrNull { it.name == name } ?: throw BenefitFailure(23920)
            json.jsonPrimitive.let { primitive ->
                commerceRequire(primitive.isString)
                field to primitive.content
            }
        }.toMap()
        commerceRequire(source.keys.all { policy.requiredFields.contains(it) })
        // Every returned field value has to arrive masked.
        commerceRequire(
            source.values.all { '*' in it },
            "资料保护状态暂时无法确认，请稍后重试",
        )
        return source
    }

    /**
     * An unknown state name becomes UNKNOWN instead of failing. The title and cover come from the
     * nested product object.
     */
    fun claim(value: JsonElement?): BenefitClaim {
        val source = obj(value)
        val policy = policy(source["policy"])
        val product = obj(source["product"])
        val claim = BenefitClaim(
            id = str(source, "claimId"),
            productId = intField(source, "productId"),
            revision = revision(source),
            state = BenefitClaimState.entries.firstOrNull { it.name == str(source, "state") } ?: BenefitClaimState.UNKNOWN,
            policy = policy,
            fields = fields(source["fields"], policy),
            createdAt = str(source, "createdAt"),
            title = str(product, "title"),
            cover = optional(product, "cover"),
            rejectionMessage = optional(source, "rejectionMessage"),
        )
        // Claim ids must be BC followed by exactly 20 lowercase hex digits, so uppercase hex or
        // any other length is rejected.
        requireClaimId(claim.id)
        commerceRequire(claim.productId > 0)
        return claim
    }

    /**
     * purchaseQuota and latestClaim may each be absent or null. A present latestClaim goes through
     * all of claim's checks.
     */
    fun eligibility(value: JsonElement?): BenefitEligibility {
        val source = obj(value)
        val eligibility = BenefitEligibility(
            eligible = boolField(source, "eligible"),
            requirement = str(source, "requirement"),
            action = str(source, "action"),
            existingFlow = boolField(source, "existingFlow"),
            quota = source["purchaseQuota"]?.takeIf { it !is JsonNull }?.let { item ->
                val quota = obj(item)
                // Quantities arrive as decimal strings, and remainingQuantity may be absent.
                // maxQuantityPerOrder must lie in 1..99.
                BenefitQuota(
                    perUserLimit = optionalInt(quota, "perUserLimit"),
                    occupied = longField(quota, "occupiedQuantity"),
                    remaining = quota["remainingQuantity"]?.takeIf { it !is JsonNull }?.let { longField(quota, "remainingQuantity") },
                    maxQuantityPerOrder = intField(quota, "maxQuantityPerOrder"),
                ).also { commerceRequire(it.maxQuantityPerOrder in 1..99) }
            },
            latestClaim = source["latestClaim"]?.takeIf { it !is JsonNull }?.let(::claim),
        )
        return eligibility
    }

    /**
     * Reads the nested order, purchase and configuration objects. Only paid policies are accepted,
     * and the category picks the expected kind.
     */
    fun order(value: JsonElement?): BenefitOrder {
        val source = obj(value)
        val order = obj(source["order"])
        val purchase = obj(order["purchase"])
        val configuration = obj(purchase["configuration"])
        val policy = policy(source["policy"])
        commerceRequire(policy.paid)
        val physical = policy.category == BenefitCategory.PHYSICAL
        commerceRequire(
            str(configuration, "charge") == "FULL_PRICE" &&
                str(configuration, "kind") == if (physical) "PHYSICAL" else "CARD_ACTIVATION",
        )
        val sku = sku(purchase["sku"])
        val quantity = intField(purchase, "quantity")
        val commerceConfiguration = CommerceConfiguration(
            productId = intField(configuration, "productId"),
            revision = revision(configuration),
            kind = if (physical) CommerceKind.PHYSICAL else CommerceKind.CARD_ACTIVATION,
            charge = CommerceCharge.FULL_PRICE,
            enabled = boolField(configuration, "enabled"),
            false,
            null,
            terms = str(configuration, "terms"),
            title = str(configuration, "title"),
            unitAmount = intField(configuration, "unitAmount"),
        )
        // The SKU price must equal the configuration price, and the quantity lies in 1..99. Orders
        // that require identity hold exactly one unit.
        commerceRequire(commerceConfiguration.productId > 0 && sku.unitAmount == commerceConfiguration.unitAmount && quantity in 1..99)
        commerceRequire(!policy.identityRequired || quantity == 1)
        commerceConfiguration.total(quantity)
        // A shipping address appears exactly for physical orders. Other orders must carry no
        // contact name or phone.
        val address = purchase["shipping"]?.takeIf { it !is JsonNull }?.let(CommerceMapper::address)
        commerceRequire(physical == (address != null))
        if (!physical) commerceRequire(optional(purchase, "contactName") == null && optional(purchase, "contactPhone") == null)
        val commercePurchase = CommercePurchase(
            configuration = commerceConfiguration,
            quantity = quantity,
            contactName = optional(purchase, "contactName").orEmpty(),
            contactPhone = optional(purchase, "contactPhone").orEmpty(),
            shipping = address,
            "",
            optional(purchase, "remark").orEmpty(),
            sku = sku,
        )
        // payStatus and afterSaleState default to "UNKNOWN" when absent. An unrecognised state
        // name becomes CommerceState.UNKNOWN.
        val commerce = CommerceOrder(
            orderId = str(order, "orderId"),
            revision = revision(order),
            purchase = commercePurchase,
            payStatus = optional(order, "payStatus") ?: "UNKNOWN",
            settlementConfirmed = boolField(order, "settlementConfirmed"),
            state = CommerceState.entries.firstOrNull { it.name == str(order, "state") } ?: CommerceState.UNKNOWN,
            carrier = optional(order, "carrier"),
            trackingNumber = optional(order, "trackingNumber"),
            reservationDetail = null,
            deliveryAvailable = boolField(order, "deliveryAvailable"),
            settledTotalAmount = optionalInt(order, "settledTotalAmount")?.toLong(),
            afterSaleState = optional(order, "afterSaleState") ?: "UNKNOWN",
            afterSaleRequest = optional(order, "afterSaleRequest"),
            afterSaleReply = optional(order, "afterSaleReply"),
        )
        commerceRequire(isCommerceOrderId(commerce.orderId))
        val product = obj(source["product"])
        // The product title must match the configuration title.
        commerceRequire(str(product, "title") == commerceConfiguration.title)
        // displayState is kept only when payStatus is "0" or "1". For example, payStatus "2", or a
        // missing payStatus read as "UNKNOWN", yields BenefitOrderState.UNKNOWN whatever
        // displayState says.
        return BenefitOrder(
            order = commerce,
            policy = policy,
            fields = fields(source["fields"], policy),
            state = (BenefitOrderState.entries.firstOrNull { it.name == str(source, "displayState") } ?: BenefitOrderState.UNKNOWN)
                .takeIf { commerce.payStatus in setOf("0", "1") } ?: BenefitOrderState.UNKNOWN,
            cover = optional(product, "cover"),
            createdAt = str(source, "createdAt"),
        )
    }

    /**
     * Requires a claim that allows access, and checks by claimId that the response belongs to it.
     */
    fun access(value: JsonElement?, claim: BenefitClaim): BenefitAccess {
        commerceRequire(claim.canAccess)
        val source = obj(value)
        val result = BenefitAccess(
            claimId = str(source, "claimId"),
            partnerUrl = optional(source, "partnerUrl"),
            code = optional(source, "code"),
            instructions = str(source, "instructions"),
        )
        commerceRequire(result.claimId == claim.id && result.instructions.isNotBlank())
        // PARTNER_LINK must give a URL that passes safeBenefitPartnerUrl and no code.
        // PARTNER_COUPON must give a nonblank code and no URL. Every other method is rejected.
        when (claim.policy.method) {
            BenefitMethod.PARTNER_LINK -> commerceRequire(
                result.code == null && result.partnerUrl != null &&
                    safeBenefitPartnerUrl(result.partnerUrl),
            )
            BenefitMethod.PARTNER_COUPON -> commerceRequire(result.partnerUrl == null && !result.code.isNullOrBlank())
            else -> commerceRequire(false)
        }
        return result
    }

    /**
     * Requires an order whose delivery can be read. The response must name the same order and
     * method and hold one item per ordered unit, so a quantity of 3 needs 3 items.
     */
    fun delivery(value: JsonElement?, order: BenefitOrder): BenefitDelivery {
        commerceRequire(order.canReadDelivery)
        val source = obj(value)
        val delivery = BenefitDelivery(
            orderId = str(source, "orderId"),
            method = enumField(str(source, "method")),
            items = arrayField(source, "items").map { item ->
                val fields = obj(item)
                BenefitDeliveryItem(
                    code = optional(fields, "activationCode"),
                    result = optional(fields, "activationResult"),
                    instructions = str(fields, "instructions"),
                )
            },
        )
        commerceRequire(
            delivery.orderId == order.id && delivery.method == order.policy.method &&
                delivery.items.size == order.order.purchase.quantity &&
                delivery.items.all { item ->
                    item.instructions.isNotBlank() && when (delivery.method) {
                        // CODE items carry a code and no result; every other method carries a
                        // result and no code.
                        BenefitMethod.CODE -> !item.code.isNullOrBlank() && item.result == null
                        else -> !item.result.isNullOrBlank() && item.code == null
                    }
                },
        )
        return delivery
    }

    /**
     * Page and limit must echo the request and lie within 1..10000 and 1..100. The list cannot be
     * longer than limit, and total cannot be below the list size. For example, page 2 with limit
     * 20, 20 items and total 15 is rejected. Elements are parsed only after these checks.
     */
    fun <T> page(
        value: JsonElement?,
        expectedPage: Int,
        expectedLimit: Int,
        parse: (JsonElement) -> T,
    ): BenefitPage<T> {
        val source = obj(value)
        val page = intField(source, "page")
        val limit = intField(source, "limit")
        val total = longField(source, "total")
        val values = arrayField(source, "list")
        commerceRequire(
            page == expectedPage && limit == expectedLimit && page in 1..10_000 &&
                limit in 1..100 && values.size <= limit && total >= values.size,
        )
        return BenefitPage(
            list = values.map(parse),
            page = page,
            limit = limit,
            total = total,
        )
    }
}
