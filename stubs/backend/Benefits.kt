// Part of the backend stand-in: member benefits (claims and paid benefit orders, which stay unpaid),
// route gifts between accounts, the hotel partner's calls, web login by QR code (with a small "web
// page" side under /web/), and the app's update manifest. Member-only things stay member-only.
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class Claim(val id: String, val userId: Long, val productId: Int, val requestId: String, val fields: Map<String, String>, val code: String?) {
    val createdAt: String = Instant.now().toString()
}

class Gift(val id: String, val senderId: Long, val requestId: String, val routeId: Int, val category: String, val year: Int, val token: String) {
    val expiresAt: String = today().plusDays(7).toString() + " 23:59:59"
    var status = "PENDING"
    var claimedBy: Long? = null
    var claimedAt: String? = null
    var revokedAt: String? = null
}

class Challenge(val id: String, val origin: String, val destination: String, val browser: String, val code: String) {
    val expires: Instant = Instant.now().plusSeconds(120)
    var state = "PENDING"
    var userId: Long? = null
}

object Benefits {
    val claims = mutableListOf<Claim>()
    val gifts = mutableListOf<Gift>()
    val hotelUsers = mutableMapOf<Long, String>()
    val challenges = mutableMapOf<String, Challenge>()
    private val QUOTA = mapOf("PREMIUM" to 1, "NEARBY" to 2)

    fun reset() { claims.clear(); gifts.clear(); hotelUsers.clear(); challenges.clear() }

    fun product(id: Int?) = State.seed.benefits.firstOrNull { it.productId == id } ?: throw Fail(23908, "该商品已下架或暂不可用")
    fun paid(b: SeedBenefit) = b.category != "MEMBER_BENEFIT"
    fun existingFlow(b: SeedBenefit) = b.deliveryMethod in setOf("HUAZHU", "ROUTE_GIFT")
    fun kind(b: SeedBenefit) = if (b.category == "PHYSICAL") "PHYSICAL" else "CARD_ACTIVATION"

    fun policy(b: SeedBenefit) = obj(
        "category" to b.category, "deliveryMethod" to b.deliveryMethod, "perUserLimit" to b.perUserLimit, "requiredFields" to b.requiredFields,
        "usageSteps" to b.usageSteps, "coupon" to b.coupon, "identityPurpose" to b.identityPurpose,
    )

    /** The app takes a benefit's cover as a full address (BenefitMapper), so it is sent on the image side. */
    fun cover(b: SeedBenefit) = "${BackendServer.httpBase}/lx-images/benefits/${b.productId}/cover.png"

    fun productJson(b: SeedBenefit): JsonObject {
        val low = b.skus.minOfOrNull { it.unitAmount } ?: 0
        return obj(
            "productId" to b.productId, "title" to b.title, "subtitle" to b.subtitle, "cover" to cover(b),
            "coverImgPath" to "benefits/${b.productId}/cover.png", "detailImgPath" to "benefits/${b.productId}/detail.png", "revision" to "1",
            "policy" to policy(b), "eligibility" to b.eligibility, "tag" to b.tag, "purchaseNotes" to b.terms,
            "price" to obj("currency" to "CNY", "minimumAmount" to low, "fromPrice" to (b.skus.map { it.unitAmount }.distinct().size > 1), "shippingIncluded" to (b.category == "PHYSICAL")),
            "maxQuantityPerOrder" to if ("ID_CARD" in b.requiredFields) 1 else 99,
            "purchase" to if (!paid(b)) null else obj(
                "productId" to b.productId, "enabled" to true, "charge" to "FULL_PRICE", "kind" to kind(b), "unitAmount" to low,
                "revision" to "1", "terms" to b.terms, "skus" to b.skus.map { Commerce.skuJson("benefit:${b.productId}", it) },
            ),
        )
    }

    fun mask(field: String, value: String) = when (field) {
        "PHONE" -> value.take(3) + "****" + value.takeLast(4)
        "ID_CARD" -> value.take(4) + "*".repeat(10) + value.takeLast(4)
        else -> value.take(1) + "*".repeat((value.length - 1).coerceAtLeast(1))
    }

    fun claimJson(c: Claim): JsonObject {
        val b = product(c.productId)
        return obj(
            "claimId" to c.id, "productId" to c.productId, "revision" to "1", "state" to "CLAIMED", "policy" to policy(b),
            "fields" to c.fields.mapValues { (k, v) -> mask(k, v) }, "createdAt" to c.createdAt,
            "product" to obj("title" to b.title, "cover" to cover(b)), "rejectionMessage" to null,
        )
    }

    fun occupied(u: User, b: SeedBenefit) = Commerce.orders.filter { it.userId == u.id && it.benefit && it.productId == b.productId && it.state != "CANCELLED" }.sumOf { it.quantity }

    fun remaining(u: User, b: SeedBenefit): Int? = b.perUserLimit?.let { limit ->
        limit - if (paid(b)) occupied(u, b) else claims.count { it.userId == u.id && it.productId == b.productId }
    }

    fun displayState(o: COrder, b: SeedBenefit) = when {
        o.state == "CANCELLED" -> "CANCELLED"
        o.afterSaleState == "REQUESTED" -> "AFTER_SALE"
        o.payStatus == "0" -> "AWAITING_PAYMENT"
        b.category == "PHYSICAL" -> mapOf("SHIPPED" to "SHIPPED", "RECEIVED" to "RECEIVED")[o.state] ?: "AWAITING_SHIPMENT"
        o.delivery.isNotEmpty() -> "CODE_DELIVERED"
        else -> "AWAITING_CODE"
    }

    fun orderJson(o: COrder): JsonObject {
        val b = product(o.productId)
        return obj(
            "order" to Commerce.orderJson(o), "policy" to policy(b), "fields" to o.fields.mapValues { (k, v) -> mask(k, v) },
            "displayState" to displayState(o, b), "product" to obj("title" to b.title, "cover" to cover(b)), "createdAt" to o.createdInstant,
        )
    }

    private fun fields(call: Call, b: SeedBenefit): Map<String, String> {
        val given = call.body["fields"] as? JsonObject ?: JsonObject(emptyMap())
        val values = (if (b.category == "PHYSICAL") emptyList() else b.requiredFields).associateWith { given[it].text()?.trim().orEmpty() }
        if (values.any { (k, v) -> v.isEmpty() || (k == "PHONE" && !Regex("1[0-9]{10}").matches(v)) }) throw Fail(23921, "所需资料不符合要求，请检查后重试")
        if ("ID_CARD" in values && call.str("identityConsentAccepted") != "true") throw Fail(23923, "请阅读并同意资料用途说明")
        return values
    }

    fun benefitPage(call: Call, items: List<JsonObject>): JsonObject {
        val (pageNo, limit) = call.page() to call.limit()
        return obj("page" to pageNo, "limit" to limit, "total" to items.size.toString(), "list" to items.drop((pageNo - 1) * limit).take(limit))
    }

    fun giftCategory(r: SeedRoute) = if (r.price >= 39) "PREMIUM" else "NEARBY"
    fun giftStatus(g: Gift) = if (g.status == "PENDING" && now() > g.expiresAt) "EXPIRED" else g.status

    fun giftJson(g: Gift, alreadyCreated: Boolean = false): JsonObject {
        val r = Guides.route(g.routeId)
        val recipient = State.users.values.firstOrNull { it.id == g.claimedBy }
        return obj(
            "giftId" to g.id, "requestId" to g.requestId, "giftYear" to g.year, "status" to giftStatus(g), "category" to g.category,
            "routeId" to r.id, "routeTitle" to r.title, "claimToken" to g.token.takeIf { giftStatus(g) == "PENDING" }, "claimExpiresAt" to g.expiresAt,
            "claimedAt" to g.claimedAt, "revokedAt" to g.revokedAt, "entitlementExpiresAt" to recipient?.routes?.get(r.id)?.minusDays(1)?.toString(),
            "entitlementMonths" to 12, "alreadyCreated" to alreadyCreated,
        )
    }

    fun member(call: Call, message: String): User = call.user().also { if (!it.member) throw Fail(23926, message) }

    fun challengeJson(c: Challenge) = obj(
        "challengeId" to c.id, "purpose" to "WEB_LOGIN", "protocolVersion" to 1, "origin" to c.origin, "destination" to c.destination,
        "browserLabel" to c.browser, "confirmationCode" to c.code, "state" to c.state, "expiresAt" to c.expires.toString(), "serverTime" to Instant.now().toString(),
    )

    fun challenge(call: Call): Challenge {
        val c = challenges[call.str("challengeId")] ?: throw Fail(25004, "二维码已失效，请刷新网页", 410)
        if (Instant.now() > c.expires) { c.state = "EXPIRED"; throw Fail(25004, "二维码已失效，请刷新网页", 410) }
        if (c.userId != null && c.userId != call.user().id) throw Fail(25006, "二维码已被其他账号扫描", 409)
        return c
    }

    fun register() {
        on("GET", "api/benefits/v2/products") { call ->
            val category = call.str("category").orEmpty()
            benefitPage(call, State.seed.benefits.filter { category.isBlank() || it.category == category }.map(::productJson))
        }
        on("GET", "api/benefits/v2/products/{id}") { call -> productJson(product(call.pathInt("id"))) }
        on("GET", "api/benefits/v2/products/{id}/eligibility") { call ->
            val u = call.user()
            val b = product(call.pathInt("id"))
            val left = remaining(u, b)
            val latest = claims.lastOrNull { it.userId == u.id && it.productId == b.productId }
            val eligible = (paid(b) || u.member) && (left == null || left > 0)
            obj(
                // The app shows these words as they are: the requirement under the title, the action on the button.
                "eligible" to eligible, "requirement" to if (paid(b)) "所有用户均可购买" else "开通永久会员后可领取", "existingFlow" to existingFlow(b),
                "action" to when { !paid(b) && !u.member -> "开通会员后领取"; existingFlow(b) -> "去使用"; !eligible -> "已达上限"; paid(b) -> "立即购买"; else -> "立即领取" },
                "purchaseQuota" to if (!paid(b)) null else obj(
                    "perUserLimit" to b.perUserLimit, "occupiedQuantity" to occupied(u, b).toString(), "remainingQuantity" to left?.toString(),
                    "maxQuantityPerOrder" to if ("ID_CARD" in b.requiredFields) 1 else 99,
                ),
                "latestClaim" to latest?.let(::claimJson),
            )
        }
        on("POST", "api/benefits/v2/products/{id}/claims") { call ->
            val u = member(call, "开通永久会员后可领取")
            val b = product(call.pathInt("id"))
            val requestId = call.need("requestId")
            claims.firstOrNull { it.userId == u.id && it.requestId == requestId }?.let { return@on claimJson(it) }
            if (paid(b) || existingFlow(b)) throw Fail(23922, "请从新版福利入口操作")
            if (call.str("revision") != "1") throw Fail(23903, "资料有变化，请刷新后重新确认")
            if ((remaining(u, b) ?: 1) <= 0) throw Fail(23924, "已达到领取上限，请查看已有福利")
            val claim = Claim("BC" + State.hex(20), u.id, b.productId, requestId, fields(call, b), if (b.deliveryMethod == "PARTNER_COUPON") "CP" + State.hex(10).uppercase() else null)
            claims += claim
            claimJson(claim)
        }
        on("GET", "api/benefits/v2/products/{id}/claims/latest") { call ->
            val u = call.user()
            claims.lastOrNull { it.userId == u.id && it.productId == call.pathInt("id") }?.let(::claimJson) ?: JsonNull
        }
        on("GET", "api/benefits/v2/claims") { call -> call.user().let { u -> benefitPage(call, claims.filter { it.userId == u.id }.reversed().map(::claimJson)) } }
        fun ownClaim(call: Call) = call.user().let { u -> claims.firstOrNull { it.id == call.path("id") && it.userId == u.id } } ?: throw Fail(23907, "记录不存在或不属于当前账号")
        on("GET", "api/benefits/v2/claims/{id}") { call -> claimJson(ownClaim(call)) }
        on("GET", "api/benefits/v2/claims/{id}/access") { call ->
            val c = ownClaim(call)
            if (c.code == null) throw Fail(23906, "这项福利没有券码")
            obj("claimId" to c.id, "partnerUrl" to null, "code" to c.code, "instructions" to product(c.productId).usageSteps.joinToString("；"))
        }
        on("POST", "api/benefits/v2/orders") { call ->
            val u = call.user()
            val requestId = call.need("requestId")
            Commerce.orders.firstOrNull { it.userId == u.id && it.benefit && it.requestId == requestId }?.let { return@on orderJson(it) }
            val b = product(call.int("productId"))
            if (!paid(b)) throw Fail(23922, "请从新版福利入口操作")
            if (call.str("benefitRevision") != "1" || call.str("purchaseRevision") != "1") throw Fail(23903, "资料或价格有变化，请刷新后重新确认")
            val sku = b.skus.map { Commerce.skuJson("benefit:${b.productId}", it) }.firstOrNull { it["skuId"].text() == call.str("skuId") } ?: throw Fail(23903, "规格已变化，请重新选择")
            val quantity = call.int("quantity") ?: 0
            if (quantity !in 1..minOf(99, remaining(u, b) ?: 99)) throw Fail(23924, "已达到购买上限，请查看已有订单")
            val shipping = (call.body["shipping"] as? JsonObject)?.takeIf { b.category == "PHYSICAL" }
            if ((b.category == "PHYSICAL") != (shipping != null)) throw Fail(23921, "请选择收货地址")
            val unit = sku["unitAmount"].text()!!.toInt()
            val config = obj("productId" to b.productId, "revision" to "1", "enabled" to true, "terms" to b.terms, "title" to b.title,
                "unitAmount" to unit, "charge" to "FULL_PRICE", "kind" to kind(b))
            val order = COrder("CW" + State.hex(20), u.id, b.productId, true, requestId, config, sku, quantity, shipping?.get("receiverName").text(),
                shipping?.get("receiverPhone").text(), shipping ?: JsonNull, null, call.str("remark"), unit * quantity, fields(call, b))
            Commerce.orders += order
            orderJson(order)
        }
        on("GET", "api/benefits/v2/orders") { call ->
            call.user().let { u -> benefitPage(call, Commerce.orders.filter { it.userId == u.id && it.benefit }.reversed().map(::orderJson)) }
        }
        on("GET", "api/benefits/v2/orders/{id}") { call -> orderJson(Commerce.ownOrder(call.user(), call.path("id"), true)) }
        on("GET", "api/benefits/v2/orders/{id}/delivery") { call ->
            val o = Commerce.ownOrder(call.user(), call.path("id"), true)
            if (o.delivery.isEmpty()) throw Fail(23906, "当前状态不能查看交付内容")
            obj("orderId" to o.id, "method" to product(o.productId).deliveryMethod, "items" to o.delivery.map {
                obj("activationCode" to it, "activationResult" to null, "instructions" to product(o.productId).usageSteps.last())
            })
        }
        on("POST", "api/benefits/v2/orders/{id}/actions") { call -> Commerce.act(call, Commerce.ownOrder(call.user(), call.path("id"), true)) }

        // Route gifts: a member gives a paid route; another account claims it with the code
        on("GET", "api/v1/route-gifts/quota") { call ->
            val u = member(call, "开通永久会员后可赠送线路")
            val year = today().year
            fun used(category: String) = gifts.count { it.senderId == u.id && it.year == year && it.category == category && it.status != "REVOKED" }
            obj("quotaYear" to year, "lifetimeMemberNo" to "M%08d".format(u.id),
                "premiumTotal" to QUOTA["PREMIUM"], "premiumUsed" to used("PREMIUM"), "premiumRemaining" to QUOTA.getValue("PREMIUM") - used("PREMIUM"),
                "nearbyTotal" to QUOTA["NEARBY"], "nearbyUsed" to used("NEARBY"), "nearbyRemaining" to QUOTA.getValue("NEARBY") - used("NEARBY"))
        }
        on("GET", "api/v1/route-gifts/eligible-routes") { call ->
            member(call, "开通永久会员后可赠送线路")
            State.seed.routes.filter { !it.free && (call.str("category").isNullOrBlank() || giftCategory(it) == call.str("category")) }.map { r ->
                obj("routeId" to r.id, "title" to r.title, "category" to giftCategory(r), "subtitle" to r.subTitle,
                    "priceFen" to Commerce.fen(r.price.toString()), "coverImageUrl" to Guides.cover(r))
            }
        }
        on("POST", "api/v1/route-gifts") { call ->
            val u = member(call, "开通永久会员后可赠送线路")
            val requestId = call.need("requestId")
            gifts.firstOrNull { it.senderId == u.id && it.requestId == requestId }?.let { return@on giftJson(it, alreadyCreated = true) }
            val r = Guides.route(call.int("routeId"))
            if (r.free) throw Fail(22102, "免费线路无需赠送")
            val year = today().year
            val category = giftCategory(r)
            if (gifts.count { it.senderId == u.id && it.year == year && it.category == category && it.status != "REVOKED" } >= QUOTA.getValue(category)) {
                throw Fail(22103, "今年的赠送名额已用完")
            }
            Gift("G" + State.hex(16), u.id, requestId, r.id, category, year, State.hex(12).uppercase()).also { gifts += it }.let { giftJson(it) }
        }
        on("GET", "api/v1/route-gifts") { call ->
            val u = call.user()
            gifts.filter { it.senderId == u.id && (call.int("year") == null || it.year == call.int("year")) }.reversed().map { giftJson(it) }
        }
        fun ownGift(call: Call) = call.user().let { u -> gifts.firstOrNull { it.id == call.path("giftId") && it.senderId == u.id } } ?: throw Fail(22104, "赠送记录不存在")
        on("GET", "api/v1/route-gifts/{giftId}") { call -> giftJson(ownGift(call)) }
        on("POST", "api/v1/route-gifts/{giftId}/revoke") { call ->
            val g = ownGift(call)
            if (giftStatus(g) != "PENDING") throw Fail(22105, "这份赠送已被领取或已失效")
            g.status = "REVOKED"; g.revokedAt = now()
            giftJson(g)
        }
        on("POST", "api/v1/route-gift-claims/preview") { call ->
            val u = call.user()
            val g = gifts.firstOrNull { it.token == call.need("claimToken").uppercase() } ?: throw Fail(22104, "领取码无效，请核对后再试")
            val r = Guides.route(g.routeId)
            obj("giftId" to g.id, "status" to giftStatus(g), "senderMemberNo" to "M%08d".format(g.senderId), "category" to g.category, "routeId" to r.id,
                "routeTitle" to r.title, "claimExpiresAt" to g.expiresAt, "claimable" to (giftStatus(g) == "PENDING" && g.senderId != u.id && !Guides.hasAccess(u, r)))
        }
        on("POST", "api/v1/route-gift-claims/claim") { call ->
            val u = call.user()
            val g = gifts.firstOrNull { it.token == call.need("claimToken").uppercase() } ?: throw Fail(22104, "领取码无效，请核对后再试")
            val r = Guides.route(g.routeId)
            val end = u.routes[r.id]
            if (g.claimedBy == u.id) return@on obj("giftId" to g.id, "status" to "CLAIMED", "routeId" to r.id, "routeTitle" to r.title,
                "entitlementStartsAt" to g.claimedAt, "entitlementExpiresAt" to end?.minusDays(1)?.toString(), "alreadyClaimed" to true)
            if (giftStatus(g) != "PENDING") throw Fail(22105, "这份赠送已被领取或已失效")
            if (g.senderId == u.id) throw Fail(22106, "不能领取自己赠送的线路")
            if (Guides.hasAccess(u, r)) throw Fail(22107, "你已经可以查看这条线路")
            u.routes[r.id] = today().plusMonths(12).plusDays(1)
            g.status = "CLAIMED"; g.claimedBy = u.id; g.claimedAt = now()
            obj("giftId" to g.id, "status" to "CLAIMED", "routeId" to r.id, "routeTitle" to r.title, "entitlementStartsAt" to g.claimedAt,
                "entitlementExpiresAt" to today().plusMonths(12).toString(), "alreadyClaimed" to false)
        }

        // Hotel partner (its login page is outside; the stand-in keeps the member numbers)
        val hotel = State.seed.hotelPartner
        on("GET", "huazhuhui/availability") {
            Bare(obj("code" to 0, "msg" to "success", "data" to obj("contractVersion" to 1, "validForSeconds" to 60, "status" to hotel["status"])))
        }
        on("GET", "huazhuhui/queryHzUserInfo") { call -> obj("content" to (hotelUsers[call.user().id]?.let { obj("userNumber" to it) } ?: obj())) }
        on("POST", "huazhuhui/addUser") { call ->
            val u = member(call, "开通永久会员后可使用酒店会员权益")
            if (call.str("userName").isNullOrBlank()) throw badRequest("请填写入住人姓名")
            obj("content" to obj("userNumber" to hotelUsers.getOrPut(u.id) { "HZ" + (10_000_000 + u.id) }))
        }
        on("GET", "huazhuhui/launch") { call ->
            val u = call.user ?: return@on Bare(obj("code" to 10020, "msg" to "登录已过期，请重新登录"))
            val number = hotelUsers[u.id]?.takeIf { u.member } ?: return@on Bare(obj("code" to 10033, "msg" to "开通后再使用酒店会员权益"))
            val query = "cardId=${hotel["cardId"].text()}&travelType=${hotel["travelType"].text()}&userNumber=$number&authorizeSign=${Trip40.sha("hotel:$number:${today()}").take(32)}"
            Bare(obj("code" to 0, "msg" to "success", "data" to obj("contractVersion" to 1, "validForSeconds" to 60, "webUrl" to "${hotel["loginUrl"].text()}?$query")))
        }

        // Web login: the web page side creates a challenge; the signed-in app scans and decides
        on("POST", "web/login-challenges") { call ->
            val c = Challenge(State.hex(64), call.str("origin") ?: "https://www.tripplanner.example", call.str("destination") ?: "平头路书网页版",
                call.str("browserLabel") ?: "网页浏览器", "%06d".format((State.hex(8).toLong(16) % 1_000_000)))
            challenges[c.id] = c
            obj("challengeId" to c.id, "qr" to "${c.origin}/planner/authorize?challenge=${c.id}", "confirmationCode" to c.code, "expiresAt" to c.expires.toString())
        }
        on("GET", "web/login-challenges/{id}") { call ->
            val c = challenges[call.path("id")] ?: throw Fail(25004, "二维码已失效", 410)
            obj("challengeId" to c.id, "state" to if (Instant.now() > c.expires && c.state == "PENDING") "EXPIRED" else c.state)
        }
        on("POST", "app/web-login/scan") { call ->
            val c = challenge(call)
            if (c.state in setOf("PENDING", "SCANNED")) { c.state = "SCANNED"; c.userId = call.user().id }
            challengeJson(c)
        }
        on("POST", "app/web-login/decision") { call ->
            val c = challenge(call)
            if (c.userId == null || c.state != "SCANNED") throw Fail(25006, "请重新扫描网页上的二维码", 409)
            if (call.str("confirmationCode") != c.code) throw Fail(25007, "确认码不一致")
            c.state = if (call.str("approve") == "true") "APPROVED" else "REJECTED"
            challengeJson(c)
        }

        // The app's update manifest (read by core/update once it points here)
        on("GET", "app/version.json") { obj("android" to JsonObject(State.seed.appUpdate + ("enabled" to j(true)))) }
    }
}
