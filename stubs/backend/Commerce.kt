// Part of the backend stand-in: activities and partner listings, sign-ups and reservations, commerce
// orders and addresses, and a billing stand-in for WeChat Pay. Every order it creates stays unpaid:
// nothing here takes a payment. Only test code may call markPaid (there is no HTTP route for it).
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Keeps commerce orders, payment records, reservations and addresses in four in-memory lists and
 * serves them through the routes that register() installs; reset() empties all four and calls
 * Benefits.reset(). Activity sign-ups and legacy partner applications become Reservation entries
 * through reserve(), and commerce purchases become COrder entries. The create-order route turns a
 * membership, a route, an order or a reservation into a WOrder, and markPaid marks that WOrder
 * paid and updates what it paid for.
 */
class COrder(
    val id: String, val userId: Long, val productId: Int, val benefit: Boolean, val requestId: String,
    val configuration: JsonObject, val sku: JsonObject?, val quantity: Int, val contactName: String?, val contactPhone: String?,
    val shipping: JsonElement?, val appointment: String?, val remark: String?, val total: Int, val fields: Map<String, String> = emptyMap(),
    val createdAt: String = now(),
) {
    val createdInstant: String = java.time.Instant.now().toString()
    var revision = 1L
    var payStatus = "0"
    var settled = false
    var state = "WAITING"
    var carrier: String? = null
    var tracking: String? = null
    var delivery: List<String> = emptyList()
    var afterSaleState = "NONE"
    var afterSaleRequest: String? = null
}

class WOrder(
    val outOrderNo: String, val userId: Long, val productType: String, val productId: String, val quantity: Int,
    val totalFen: Long, val description: String, val requestId: String?, var status: String = "UNPAID", val createdAt: String = now(),
)

class Reservation(
    val applyId: String, val userId: Long, val type: String, val businessId: Long, val title: String, val name: String,
    val phone: String, val remark: String, val quantity: Int, val plate: String?, val vehicleType: String?,
    val details: Map<String, Any?>, val totalFen: Long, val requestId: String?, val createdAt: String = now(),
) {
    var status = "PENDING_REVIEW"
    var payStatus = if (totalFen > 0) "UNPAID" else "NONE"
    var updatedAt = createdAt
}

class Address(val id: String, val userId: Long, var address: JsonObject, var isDefault: Boolean, val requestId: String?, var revision: Long = 1)

object Commerce {
    val orders = mutableListOf<COrder>()
    val payments = mutableListOf<WOrder>()
    val reservations = mutableListOf<Reservation>()
    val addresses = mutableListOf<Address>()

    fun reset() {
        orders.clear(); payments.clear(); reservations.clear(); addresses.clear()
        Benefits.reset()
    }

    fun fen(yuan: String) = yuan.toBigDecimal().movePointRight(2).toLong()
    fun yuan(fen: Long): Double = fen / 100.0
    fun uuid(seed: String) = UUID.nameUUIDFromBytes(seed.toByteArray()).toString()

    fun activity(id: Long?) = State.seed.activities.firstOrNull { it.id == id } ?: throw notFound("活动")
    fun partner(id: Long?) = State.seed.partners.firstOrNull { it.id == id } ?: throw notFound("福利")
    fun applied(a: SeedActivity) = reservations.filter { it.type == "SELF_DRIVING" && it.businessId == a.id && it.status != "CANCELLED" }.sumOf { it.quantity }

    fun signupState(a: SeedActivity) = when {
        today().toString() >= a.startDate -> "CLOSED"
        applied(a) >= a.limitPeople -> "FULL"
        else -> "OPEN"
    }

    fun activityJson(a: SeedActivity) = linkedMapOf<String, Any?>(
        "id" to a.id, "activityId" to a.id, "selfDrivingId" to a.id, "type" to "02", "title" to a.title, "subTitle" to a.subTitle,
        "coverImgPath" to "activities/${a.id}/cover.png", "detailImgPath" to "activities/${a.id}/detail.png",
        "price" to (a.fees.firstOrNull()?.price?.toDouble() ?: 0.0), "startDate" to a.startDate, "endDate" to a.endDate,
        "departureCity" to a.departureCity, "destinationCity" to a.destinationCity, "canonicalDepartureCity" to a.departureCity,
        "canonicalDestinationCity" to a.destinationCity, "applyCount" to applied(a), "limitPeople" to a.limitPeople,
        "tag" to a.tag, "purchaseNotes" to a.purchaseNotes, "signupState" to signupState(a),
    ).apply { a.fees.forEachIndexed { i, f -> put("field${i + 1}", f.label); put("price${i + 1}", f.price) } }

    fun partnerJson(p: SeedPartner) = linkedMapOf<String, Any?>(
        "id" to p.id, "partnersId" to p.id, "type" to "04", "title" to p.title, "subTitle" to p.subTitle, "city" to p.city, "tag" to p.tag,
        "coverImgPath" to "partners/${p.id}/cover.png", "detailImgPath" to "partners/${p.id}/detail.png", "price" to p.price,
        "purchaseNotes" to p.purchaseNotes, "detailImageSlices" to obj("enabled" to false, "items" to emptyList<Any>()),
    )

    fun recommendations(): List<Map<String, Any?>> =
        State.seed.activities.filter { signupState(it) == "OPEN" }.map(::activityJson) + State.seed.partners.map(::partnerJson)

    fun configuration(p: SeedPartner): JsonObject {
        val c = p.commerce ?: throw Fail(23908, "该商品暂不可购买")
        return obj(
            "productId" to p.id.toInt(), "revision" to "1", "kind" to c.kind, "charge" to c.charge, "enabled" to true,
            "appointmentRequired" to c.appointmentRequired, "storeId" to c.storeId, "terms" to c.terms, "title" to p.title,
            "unitAmount" to (c.skus.minOfOrNull { it.unitAmount } ?: c.unitAmount),
            "skus" to c.skus.takeIf { it.isNotEmpty() }?.map { skuJson("partner:${p.id}", it) },
        )
    }

    fun skuJson(owner: String, s: SeedSku) = obj("skuId" to uuid("$owner:${s.name}"), "name" to s.name, "unitAmount" to s.unitAmount, "revision" to "1", "enabled" to true)

    fun orderJson(o: COrder) = obj(
        "orderId" to o.id, "revision" to o.revision.toString(), "payStatus" to o.payStatus, "settlementConfirmed" to o.settled,
        "state" to o.state, "carrier" to o.carrier, "trackingNumber" to o.tracking, "reservationDetail" to null,
        "deliveryAvailable" to o.delivery.isNotEmpty(), "settledTotalAmount" to if (o.settled) o.total else null,
        "afterSaleState" to o.afterSaleState, "afterSaleRequest" to o.afterSaleRequest, "afterSaleReply" to null, "createdAt" to o.createdAt,
        "purchase" to obj(
            "configuration" to o.configuration, "quantity" to o.quantity, "contactName" to o.contactName, "contactPhone" to o.contactPhone,
            "shipping" to o.shipping, "appointmentRequest" to o.appointment, "remark" to o.remark, "sku" to o.sku,
        ),
    )

    fun ownOrder(u: User, id: String, benefit: Boolean) = orders.firstOrNull { it.id == id && it.userId == u.id && it.benefit == benefit } ?: throw Fail(23907, "订单不存在或不属于当前账号")

    /** Cancel, confirm receipt or ask for after-sale service, each only from the state that allows it. */
    fun act(call: Call, o: COrder): JsonObject {
        if (call.str("revision") != o.revision.toString()) throw Fail(23903, "订单状态有变化，请刷新后重新确认")
        when (call.str("action")) {
            "CANCEL" -> if (o.state == "WAITING" && o.payStatus == "0") o.state = "CANCELLED" else throw Fail(23906, "当前状态不能进行该操作")
            "CONFIRM_RECEIPT" -> if (o.state == "SHIPPED") o.state = "RECEIVED" else throw Fail(23906, "当前状态不能进行该操作")
            "REQUEST_AFTER_SALE" -> if (o.state != "CANCELLED") { o.afterSaleState = "REQUESTED"; o.afterSaleRequest = call.str("note") } else throw Fail(23906, "当前状态不能进行该操作")
            else -> throw Fail(23901, "资料不完整或格式有误")
        }
        o.revision++
        return obj("orderId" to o.id, "revision" to o.revision.toString())
    }

    fun reservationJson(r: Reservation) = obj(
        "applyId" to r.applyId, "businessType" to r.type, "businessId" to r.businessId.toString(), "businessTitle" to r.title,
        "contactName" to r.name, "maskedMobile" to r.phone.take(3) + "****" + r.phone.takeLast(4), "remark" to r.remark,
        "createdAt" to r.createdAt, "updatedAt" to r.updatedAt, "status" to r.status, "payStatus" to r.payStatus,
        "canCancel" to (r.status in setOf("PENDING_REVIEW", "APPROVED") && r.payStatus != "PAID"),
        "canPay" to (r.payStatus == "UNPAID" && r.status in setOf("PENDING_REVIEW", "APPROVED")),
        "paymentProductType" to if (r.type == "SELF_DRIVING") "02" else "04", "paymentProductId" to r.applyId,
        "quantity" to r.quantity.toString(), "plate" to r.plate, "vehicleType" to r.vehicleType, "totalAmountFen" to r.totalFen,
        "signupDetails" to r.details,
    )

    fun reserve(u: User, call: Call, type: String, businessId: Long, title: String, quantity: Int, totalFen: Long, details: Map<String, Any?>): JsonObject {
        val requestId = call.str("requestId")
        reservations.firstOrNull { it.userId == u.id && requestId != null && it.requestId == requestId }?.let { return obj("orderId" to it.applyId) }
        val name = call.str("name")?.trim().orEmpty()
        val phone = call.str("phone")?.trim().orEmpty()
        if (name.isEmpty() || !Regex("1[0-9]{10}").matches(phone)) throw Fail(23901, "请填写姓名和 11 位手机号")
        val r = Reservation((20_000_000 + State.id()).toString(), u.id, type, businessId, title, name, phone,
            call.str("remark")?.trim().orEmpty(), quantity, call.str("plate")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() },
            call.str("vehicleType")?.trim()?.takeIf { it.isNotEmpty() }, details, totalFen, requestId)
        reservations += r
        return obj("orderId" to r.applyId)
    }

    fun signupForm(a: SeedActivity): JsonObject {
        val form = a.form ?: return obj("enabled" to false, "revision" to "1")
        return obj(
            "enabled" to true, "signupState" to signupState(a), "revision" to "1", "formVersion" to Trip40.sha("form:${a.id}:$form:${a.fees.map { it.price }}"),
            "fields" to obj("plate" to form["plate"], "vehicleType" to form["vehicleType"], "idCardNo" to form["idCardNo"], "emergencyContactEnabled" to form["emergencyContactEnabled"]),
            "quantityItems" to a.fees.mapIndexed { i, f ->
                obj("key" to "num${i + 1}", "label" to f.label, "unit" to f.unit, "defaultValue" to if (f.required) 1 else null, "min" to 0, "max" to f.max,
                    "required" to f.required, "unitPrice" to f.price)
            },
            "identityPurpose" to form["identityPurpose"], "identityConsentVersion" to "activity-identity-v1",
        )
    }

    private fun quantities(call: Call, a: SeedActivity): List<Int> = a.fees.mapIndexed { i, f ->
        val n = call.int("num${i + 1}") ?: 0
        if (n !in 0..f.max || (f.required && n == 0)) throw Fail(23921, "请按要求填写「${f.label}」数量")
        n
    }

    private fun signup(u: User, call: Call, a: SeedActivity): JsonObject {
        if (signupState(a) != "OPEN") throw Fail(23906, "活动报名已截止或已满")
        val counts = quantities(call, a)
        val people = counts.sum().coerceAtLeast(1)
        val total = a.fees.zip(counts).sumOf { (f, n) -> fen(f.price) * n }
        val details = a.fees.zip(counts).associate { (f, n) -> f.label to n } + mapOf("车牌号" to call.str("plate"), "车型" to call.str("vehicleType"))
        return reserve(u, call, "SELF_DRIVING", a.id, a.title, people, total, details)
    }

    // WeChat Pay stand-in: orders are created UNPAID and never become paid here.
    fun payment(u: User, no: String?) = payments.firstOrNull { it.outOrderNo == no && it.userId == u.id } ?: throw Fail(24004, "订单不存在或不属于当前账号")

    private fun newPayment(u: User, call: Call): WOrder {
        val requestId = call.str("requestId")
        payments.firstOrNull { it.userId == u.id && requestId != null && it.requestId == requestId }?.let { return it }
        val type = call.need("productType")
        val id = call.str("productId").orEmpty()
        var quantity = call.int("quantity") ?: 1
        val (total, description) = when (type) {
            "00" -> if (u.member) throw Fail(24001, "你已是永久会员，无需重复开通")
                else Commerce.fen(State.seed.membership["price"].text() ?: "0") to (State.seed.membership["title"].text() ?: "永久会员")
            "03" -> Guides.route(id.toIntOrNull()).let { r ->
                if (Guides.hasAccess(u, r)) throw Fail(24001, "这条线路已经可以查看，无需购买")
                Commerce.fen(r.price.toString()) to r.title
            }
            "02", "04" -> orders.firstOrNull { it.id == id && it.userId == u.id }?.let { o ->
                if (o.payStatus != "0" || o.state != "WAITING") throw Fail(23906, "订单状态已变化")
                quantity = o.quantity
                o.total.toLong() to o.configuration["title"].text().orEmpty()
            } ?: reservations.firstOrNull { it.applyId == id && it.userId == u.id }?.let { r ->
                if (r.payStatus != "UNPAID" || r.status == "CANCELLED") throw Fail(23906, "当前预约暂时不能付款")
                quantity = if (r.type == "SELF_DRIVING") 1 else r.quantity
                r.totalFen to r.title
            } ?: throw Fail(23907, "订单不存在或不属于当前账号")
            else -> throw Fail(24002, "不支持的商品类型")
        }
        if (total <= 0) throw Fail(24002, "这件商品无需付款")
        val order = WOrder("WA" + today().toString().filter(Char::isDigit) + State.id(), u.id, type, id, quantity, total, description, requestId)
        payments += order
        return order
    }

    /**
     * In WeChat Pay, sign is computed over the request parameters with the merchant key. Here
     * appid and partnerid are fixed strings, and sign is only a hash of the order number and
     * amount.
     */
    fun launch(w: WOrder) = obj(
        "outOrderNo" to w.outOrderNo, "status" to w.status, "appid" to "wx-stand-in", "partnerid" to "stand-in", "prepayid" to "prepay-${w.outOrderNo}",
        "package" to "Sign=WXPay", "noncestr" to Trip40.sha(w.outOrderNo).take(16), "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        "sign" to Trip40.sha("sign:${w.outOrderNo}:${w.totalFen}"),
    )

    fun query(w: WOrder) = obj(
        "outOrderNo" to w.outOrderNo, "status" to w.status, "fulfillmentStatus" to if (w.status == "PAID") "SUCCEEDED" else "PENDING",
        "productType" to w.productType, "productId" to w.productId, "quantity" to w.quantity.toString(), "totalAmount" to w.totalFen.toString(),
        "totalAmountFen" to w.totalFen, "description" to w.description, "createdAt" to w.createdAt,
    )

    /** Test code only: marks a stand-in payment paid and fulfils what it bought. */
    fun markPaid(outOrderNo: String) {
        val w = payments.firstOrNull { it.outOrderNo == outOrderNo } ?: error("no payment $outOrderNo")
        val user = State.users.values.first { it.id == w.userId }
        w.status = "PAID"
        when (w.productType) {
            "00" -> State.grantMembership(user.phone)
            "03" -> user.routes[w.productId.toInt()] = null
            else -> {
                orders.firstOrNull { it.id == w.productId }?.let { o ->
                    o.payStatus = "1"; o.settled = true; o.revision++
                    o.state = if (o.configuration["kind"].text() == "CARD_ACTIVATION") "CARD_DELIVERED" else "READY"
                    if (o.state == "CARD_DELIVERED") o.delivery = (1..o.quantity).map { "LS-" + Trip40.sha("${o.id}:$it").take(12).uppercase() }
                }
                reservations.firstOrNull { it.applyId == w.productId }?.let { it.payStatus = "PAID"; it.updatedAt = now() }
            }
        }
    }

    private fun addressOf(u: User, id: String) = addresses.firstOrNull { it.id == id && it.userId == u.id } ?: throw Fail(23902, "地址已不可用，请重新选择")
    private fun addressJson(a: Address) = obj("addressId" to a.id, "revision" to a.revision.toString(), "defaultAddress" to a.isDefault, "address" to a.address)
    private fun checkedAddress(value: JsonElement?): JsonObject {
        val a = value as? JsonObject ?: throw Fail(23901, "请填写完整的收货地址")
        val keys = listOf("receiverName", "receiverPhone", "province", "city", "district", "addressDetail")
        if (keys.any { a[it].text().isNullOrBlank() }) throw Fail(23901, "请填写完整的收货地址")
        return JsonObject(keys.associateWith { a.getValue(it) })
    }

    private fun revised(call: Call, a: Address): Address =
        a.also { if (call.str("revision") != it.revision.toString()) throw Fail(23903, "地址有变化，请刷新后重试") }

    fun register() {
        on("GET", "selfdriving/getSelfDrivingListByPage") { call -> page(State.seed.activities.sortedByDescending { it.startDate }, call.page(), call.limit()) { activityJson(it) } }
        on("GET", "selfdriving/getSelfDrivingInfoById") { call -> activityJson(activity(call.int("id")?.toLong())) }
        on("GET", "selfdriving/signup-config/{id}") { call -> signupForm(activity(call.pathLong("id"))) }
        on("POST", "selfdriving/submitApplyV2") { call -> signup(call.user(), call, activity(call.int("selfDrivingId")?.toLong())) }
        on("POST", "selfdriving/submitConfiguredApply") { call ->
            val a = activity(call.int("selfDrivingId")?.toLong())
            if (call.str("signupFormVersion") != signupForm(a)["formVersion"].text()) throw Fail(23903, "报名表已更新，请刷新后重新填写")
            val form = a.form!!
            if (form["plate"].text() == "REQUIRED" && call.str("plate").isNullOrBlank()) throw Fail(23921, "请填写车牌号")
            if (!call.str("idCardNo").isNullOrBlank() && call.str("idCardConsentAccepted") != "true") throw Fail(23923, "请阅读并同意资料用途说明")
            signup(call.user(), call, a)
        }
        on("GET", "selfdriving/signup-request") { call ->
            val u = call.user()
            reservations.firstOrNull { it.userId == u.id && it.requestId == call.need("requestId") }?.let { obj("orderId" to it.applyId) }
                ?: throw Fail(23907, "没有找到这次报名")
        }
        on("GET", "partners/getPartnersListByPage") { call -> page(State.seed.partners, call.page(), call.limit()) { partnerJson(it) } }
        on("GET", "partners/getPartnersInfoById") { call -> partnerJson(partner(call.int("id")?.toLong())) }
        on("POST", "partners/submitApplyV2") { call ->
            val p = partner(call.int("partnersId")?.toLong())
            if (p.commerce != null) throw Fail(23922, "请从新版福利入口操作")
            val n = (call.int("num") ?: 1).coerceIn(1, 99)
            reserve(call.user(), call, "PARTNER_BENEFIT", p.id, p.title, n, fen(p.price.toString()) * n, mapOf("数量" to n, "地址" to call.str("address")))
        }
        on("GET", "app/reservations/page") { call ->
            val u = call.user()
            page(reservations.filter { it.userId == u.id && it.type == call.need("businessType") }.reversed(), call.page(), call.limit()) { reservationJson(it) }
        }
        on("GET", "app/reservations/{type}/{applyId}") { call ->
            val u = call.user()
            reservationJson(reservations.firstOrNull { it.userId == u.id && it.type == call.path("type") && it.applyId == call.path("applyId") } ?: throw Fail(23907, "预约不存在或不属于当前账号"))
        }
        on("POST", "app/reservations/{type}/{applyId}/cancel") { call ->
            val u = call.user()
            val r = reservations.firstOrNull { it.userId == u.id && it.type == call.path("type") && it.applyId == call.path("applyId") } ?: throw Fail(23907, "预约不存在或不属于当前账号")
            if (r.payStatus == "PAID" || r.status !in setOf("PENDING_REVIEW", "APPROVED")) throw Fail(23906, "已付款或已处理的预约请联系工作人员")
            r.status = "CANCELLED"; r.updatedAt = now()
            payments.filter { it.productId == r.applyId && it.status == "UNPAID" }.forEach { it.status = "CLOSED" }
            reservationJson(r)
        }

        on("POST", "app/wechat-pay/create-order") { call ->
            val u = call.user()
            val order = call.str("orderId")?.let { payment(u, it).also { w -> if (w.status != "UNPAID") throw Fail(24003, "这笔订单不能继续支付") } } ?: newPayment(u, call)
            launch(order)
        }
        on("POST", "app/wechat-pay/query-order") { call -> query(payment(call.user(), call.str("outOrderNo"))) }
        on("POST", "app/wechat-pay/close-order") { call ->
            val w = payment(call.user(), call.str("outOrderNo"))
            if (w.status != "UNPAID") throw Fail(24003, "订单已支付或已关闭")
            w.status = "CLOSED"
            query(w)
        }
        on("POST", "app/wechat-pay/order-list") { call ->
            val u = call.user()
            // The app's codes (AppPayOrderStatus): 0 unpaid, 1 paid, 3 cancelled; its Android profile.
            val codes = mapOf("UNPAID" to "0", "PAID" to "1", "CLOSED" to "3")
            val status = call.str("status").orEmpty()
            page(payments.filter { it.userId == u.id && (status.isEmpty() || codes[it.status] == status) && it.description.contains(call.str("keyword").orEmpty()) }.reversed(), call.page(), call.limit(20)) { w ->
                obj("outOrderNo" to w.outOrderNo, "appProfile" to "android", "productType" to w.productType, "productId" to w.productId,
                    "description" to w.description, "totalAmountFen" to w.totalFen, "status" to codes[w.status], "createdAt" to w.createdAt, "canClose" to (w.status == "UNPAID"))
            }
        }
        on("GET", "wepay/getOrderListByPage") { call ->
            val u = call.user()
            val codes = mapOf("UNPAID" to 0, "PAID" to 1, "CLOSED" to 2)
            val status = call.str("status").orEmpty()
            val keyword = call.str("keyword").orEmpty()
            page(payments.filter { w -> w.userId == u.id && (status.isEmpty() || codes[w.status].toString() == status) && w.description.contains(keyword) }.reversed(),
                call.page(), call.limit(10)) { w ->
                obj("orderId" to w.outOrderNo, "productType" to w.productType, "productId" to w.productId.toIntOrNull(), "description" to w.description,
                    "amount" to yuan(w.totalFen), "status" to codes[w.status], "createdAt" to w.createdAt)
            }
        }
        on("POST", "api/v1/redemptions") { call -> call.user(); throw Fail(22601, "兑换码无效或已被使用") }

        on("GET", "api/commerce/products/{productId}/purchase-route") { call ->
            val p = State.seed.partners.firstOrNull { it.id == call.pathLong("productId") }
            obj("productId" to call.pathInt("productId"), "mode" to when { p == null -> "UNAVAILABLE"; p.commerce != null -> "COMMERCE"; else -> "LEGACY" },
                "legacyAllowed" to (p != null && p.commerce == null), "reason" to if (p == null) "这项福利暂未开放" else null)
        }
        on("GET", "api/commerce/products/{productId}") { call -> configuration(partner(call.pathLong("productId"))) }
        on("POST", "api/commerce/orders") { call ->
            val u = call.user()
            val requestId = call.need("requestId")
            orders.firstOrNull { it.userId == u.id && it.requestId == requestId && !it.benefit }?.let { return@on orderJson(it) }
            val p = partner(call.int("productId")?.toLong())
            val config = configuration(p)
            if (call.str("configurationRevision") != config["revision"].text()) throw Fail(23903, "资料或订单状态有变化，请刷新后重新确认")
            val sku = call.str("skuId")?.let { id -> (config["skus"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull { (it as JsonObject)["skuId"].text() == id } as? JsonObject
                ?: throw Fail(23903, "规格已变化，请重新选择") }
            val quantity = call.int("quantity") ?: 0
            if (quantity !in 1..99 || (p.commerce!!.kind == "PHYSICAL") != (call.body["shipping"] is JsonObject)) throw Fail(23901, "资料不完整或格式有误")
            val unit = sku?.get("unitAmount")?.text()?.toInt() ?: config["unitAmount"].text()!!.toInt()
            // The order keeps the configuration as bought: at the chosen SKU's price.
            val order = COrder("CW" + State.hex(20), u.id, p.id.toInt(), false, requestId, JsonObject(config + ("unitAmount" to j(unit))), sku?.let { JsonObject(it - "enabled") }, quantity,
                call.str("contactName"), call.str("contactPhone"), call.body["shipping"]?.let(::checkedAddress), call.str("appointmentRequest"), call.str("remark"), unit * quantity)
            orders += order
            orderJson(order)
        }
        on("GET", "api/commerce/orders") { call ->
            val u = call.user()
            val states = call.str("state").orEmpty().split(',').filter { it.isNotBlank() }
            val mine = orders.filter { it.userId == u.id && !it.benefit && (states.isEmpty() || it.state in states) }.reversed()
            val (pageNo, limit) = call.page() to call.limit()
            obj("page" to pageNo, "limit" to limit, "total" to mine.size, "list" to mine.drop((pageNo - 1) * limit).take(limit).map(::orderJson))
        }
        on("GET", "api/commerce/orders/{orderId}") { call -> orderJson(ownOrder(call.user(), call.path("orderId"), false)) }
        on("GET", "api/commerce/orders/{orderId}/delivery") { call ->
            val o = ownOrder(call.user(), call.path("orderId"), false)
            if (o.delivery.isEmpty()) throw Fail(23910, "交付内容暂时无法读取")
            obj("orderId" to o.id, "content" to o.delivery.joinToString("\n"))
        }
        on("POST", "api/commerce/orders/{orderId}/actions") { call -> act(call, ownOrder(call.user(), call.path("orderId"), false)) }
        on("GET", "api/commerce/addresses") { call -> call.user().let { u -> addresses.filter { it.userId == u.id }.map(::addressJson) } }
        on("POST", "api/commerce/addresses") { call ->
            val u = call.user()
            val requestId = call.str("requestId")
            addresses.firstOrNull { it.userId == u.id && requestId != null && it.requestId == requestId }?.let { return@on addressJson(it) }
            if (addresses.count { it.userId == u.id } >= 20) throw Fail(23904, "最多保存20个地址")
            val makeDefault = call.str("makeDefault") == "true" || addresses.none { it.userId == u.id }
            if (makeDefault) addresses.filter { it.userId == u.id }.forEach { it.isDefault = false; it.revision++ }
            Address(UUID.randomUUID().toString(), u.id, checkedAddress(call.body["address"]), makeDefault, requestId).also { addresses += it }.let(::addressJson)
        }
        on("PUT", "api/commerce/addresses/{id}") { call ->
            revised(call, addressOf(call.user(), call.path("id"))).apply { address = checkedAddress(call.body["address"]); revision++ }.let(::addressJson)
        }
        on("DELETE", "api/commerce/addresses/{id}") { call ->
            addresses.remove(revised(call, addressOf(call.user(), call.path("id"))))
            obj("deleted" to true)
        }
        on("PUT", "api/commerce/addresses/{id}/default") { call ->
            val u = call.user()
            val a = revised(call, addressOf(u, call.path("id")))
            addresses.filter { it.userId == u.id && it.isDefault }.forEach { it.isDefault = false; it.revision++ }
            a.isDefault = true; a.revision++
            addressJson(a)
        }
    }
}
