// Part of the backend stand-in: sign-in (a plain stand-in for the SMS service: each code is printed
// to this server's log), the account, POI comments, road conditions, map annotations, push devices
// and usage events. Everything users create lives in memory.
package com.talvedor.lushu.backend

import com.talvedor.lushu.backend.BackendServer.on
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private val PHONE = Regex("^1\\d{10}$")

fun userJson(u: User) = obj(
    "id" to u.id, "userId" to u.id, "nickname" to u.nickname, "nickName" to u.nickname, "mobile" to u.phone, "phone" to u.phone,
    "avatarUrl" to u.avatar, "svipStatus" to if (u.member) "permanent" else "none", "isSvipEffective" to u.member,
    "svip" to if (u.member) 1 else 0, "lifetimeMemberNo" to if (u.member) "M%08d".format(u.id) else null,
    "memberSince" to u.memberSince, "createdAt" to u.createdAt,
)

fun commentJson(c: Comment) = obj(
    "id" to c.id.toString(), "poiId" to c.poiId.toString(), "poiTitle" to State.pois[c.poiId]?.title, "content" to c.content,
    "imgPaths" to c.images, "imgPath" to c.images.firstOrNull(), "status" to c.status, "createdAt" to c.createdAt,
    "nickname" to c.nickname, "avatarUrl" to State.users.values.firstOrNull { it.id == c.userId }?.avatar,
    "userPhoneTail" to (State.users.values.firstOrNull { it.id == c.userId }?.phone?.takeLast(4) ?: "不存在"),
)

private fun roadJson(r: RoadReport) = obj(
    "id" to r.id.toString(), "title" to r.title, "content" to r.content, "type" to r.type, "address" to r.address,
    "imgPath" to (r.images.firstOrNull() ?: "roads/${r.id}.png"), "imgPaths" to r.images, "status" to r.status,
    "createdAt" to r.createdAt, "updatedAt" to (r.discuss.lastOrNull()?.createdAt ?: r.createdAt),
    "discussList" to r.discuss.mapIndexed { i, d -> obj("id" to "${r.id}-$i", "nickname" to d.nickname, "content" to d.content, "createdAt" to d.createdAt) },
)

private fun uploaded(call: Call, kind: String): JsonObject {
    val bytes = call.files["file"] ?: call.files.values.firstOrNull() ?: throw badRequest("请选择要上传的图片")
    val path = State.upload(kind, bytes)
    return obj("filePath" to path, "path" to path, "url" to path, "imgPath" to path)
}

private fun codePoints(s: String) = s.codePointCount(0, s.length)

fun registerAccount() {
    on("POST", "api/sendPhoneCode") { call ->
        val phone = (call.str("phone") ?: call.str("mobile")).orEmpty().trim()
        if (!PHONE.matches(phone)) throw badRequest("请输入正确的 11 位手机号")
        val code = State.newCode(phone)
        println("[backend] 验证码 $phone: $code (5 分钟内有效)")
        obj("sent" to true, "expireSeconds" to 300, "resendSeconds" to 60)
    }
    on("POST", "api/phoneCodeLogin") { call ->
        val phone = (call.str("phone") ?: call.str("mobile")).orEmpty().trim()
        val (code, until) = State.codes[phone] ?: throw badRequest("请先获取验证码")
        if (System.currentTimeMillis() > until) throw badRequest("验证码已过期，请重新获取")
        if (call.str("code")?.trim() != code) throw badRequest("验证码不正确")
        State.codes.remove(phone)
        val isNew = phone !in State.users
        val user = State.users.getOrPut(phone) { User(State.id(), phone) }
        obj("token" to State.newToken(user), "userId" to user.id, "isNewUser" to isNew, "nickname" to user.nickname)
    }
    on("GET", "api/getUserInfoDetail") { call -> userJson(call.user()) }
    on("GET", "api/getUserEntitlements") { call ->
        val u = call.user()
        obj(
            "membership" to obj("effective" to u.member, "type" to if (u.member) "LIFETIME" else "NONE", "since" to u.memberSince),
            "routes" to u.routes.map { (id, end) -> obj("routeId" to id, "title" to State.routes[id]?.title, "endAt" to end?.toString(), "active" to Guides.entitled(u, Guides.route(id))) },
        )
    }
    on("POST", "api/updateMyProfile") { call ->
        val u = call.user()
        call.str("nickname")?.trim()?.let { name ->
            if (codePoints(name) !in 1..20) throw badRequest("昵称请控制在 1 到 20 个字")
            u.nickname = name
        }
        userJson(u)
    }
    on("POST", "api/uploadHeadIcon") { call -> uploaded(call.also { it.user() }, "avatars").also { call.user().avatar = it["filePath"].text() } }
    on("POST", "api/deleteUserAccount") { call ->
        val u = call.user()
        State.users.remove(u.phone)
        State.tokens.values.removeAll { it == u.id }
        State.devices.values.removeAll { it == u.id }
        obj("deleted" to true)
    }
    on("POST", "api/push/devices/register") { call ->
        val cid = call.need("cid")
        State.devices[cid] = call.user().id
        obj("registered" to true, "cid" to cid, "platform" to call.str("platform"))
    }
    on("POST", "api/push/devices/unregister") { call ->
        val cid = call.need("cid")
        obj("unregistered" to (State.devices[cid] == call.user().id && State.devices.remove(cid) != null), "cid" to cid)
    }
    on("POST", "app/analytics/events") { call ->
        val ids = (call.body["events"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.get("eventId").text() }
        val fresh = ids.filter { State.events.add(it) }
        obj("receivedCount" to ids.size, "acceptedCount" to fresh.size, "duplicateCount" to ids.size - fresh.size, "rejectedCount" to 0, "acceptedEventIds" to fresh)
    }
}

fun registerContent() {
    // POI comments: new ones wait for review, as the app tells the user
    on("POST", "poi/uploadPoiCommentImage") { call -> call.user(); uploaded(call, "comments") }
    on("POST", "poi/submitComment") { call ->
        val u = call.user()
        val poiId = call.str("poiId")?.toLongOrNull()?.takeIf { it in State.pois } ?: throw notFound("游玩点")
        val content = call.str("content")?.trim().orEmpty()
        if (codePoints(content) !in 1..200) throw badRequest("留言请控制在 1 到 200 个字")
        val images = call.body["imgPaths"].let { (it as? JsonArray)?.mapNotNull { p -> p.text() } }
            ?: listOfNotNull(call.str("imgPath")?.takeIf { it.isNotBlank() })
        if (images.size > 9 || images.any { it !in State.uploads }) throw badRequest("图片没有上传成功，请重新选择")
        val requestId = call.str("clientRequestId")
        val existing = State.comments.firstOrNull { it.userId == u.id && requestId != null && it.requestId == requestId }
        val comment = existing ?: Comment(State.id(), poiId, u.id, u.nickname, content, images, "PENDING_REVIEW", now(), requestId).also { State.comments += it }
        obj("id" to comment.id.toString(), "status" to comment.status)
    }
    on("GET", "app/poi-comments") { call ->
        val u = call.user()
        page(State.comments.filter { it.userId == u.id }.reversed(), call.page(), call.limit(20), ::commentJson)
    }
    on("GET", "app/poi-comments/images/{file}") { call ->
        val u = call.user()
        val path = "/poi-cons/${call.path("file")}"
        if (State.comments.none { it.userId == u.id && path in it.images }) throw Fail(404, "图片不存在", 404)
        Images.serve(path)
    }

    // Road conditions: reports wait for review; discussion shows at once
    on("GET", "home/getRoadConsList") { State.roads.filter { it.status == 1 }.sortedByDescending { it.createdAt }.map(::roadJson) }
    on("GET", "home/getMyRoadConsList") { call -> State.roads.filter { it.userId == call.user().id }.reversed().map(::roadJson) }
    on("GET", "home/getRoadConsById") { call ->
        val road = State.roads.firstOrNull { it.id.toString() == call.str("id") } ?: throw notFound("路况")
        if (road.status != 1 && road.userId != call.user?.id) throw notFound("路况")
        roadJson(road)
    }
    on("POST", "home/discussRoadCons") { call ->
        val u = call.user()
        val road = State.roads.firstOrNull { it.id.toString() == call.str("conditionId") && it.status == 1 } ?: throw notFound("路况")
        val content = call.str("content")?.trim().orEmpty()
        if (codePoints(content) !in 1..200) throw badRequest("评论请控制在 1 到 200 个字")
        road.discuss += SeedDiscuss(u.nickname, content, now())
        roadJson(road)
    }
    on("POST", "home/uploadRoadConsImage") { call -> call.user(); uploaded(call, "roads") }
    on("POST", "home/submitRoadCon") { call ->
        val u = call.user()
        val title = call.str("title")?.trim().orEmpty()
        val content = call.str("content")?.trim().orEmpty()
        if (title.isEmpty() || content.isEmpty()) throw badRequest("请填写路况标题和内容")
        val images = call.str("imgPath").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (images.any { it !in State.uploads }) throw badRequest("图片没有上传成功，请重新选择")
        val report = RoadReport(State.id(), u.id, title, content, call.int("type") ?: 99, call.str("address").orEmpty(), images, 2, now())
        State.roads += report
        obj("id" to report.id.toString(), "status" to report.status)
    }

    // Annotations drawn on a route's high-resolution map, per user
    on("GET", "app/content-annotations") { call ->
        val u = call.user()
        val owner = call.need("ownerId")
        obj("items" to State.annotations.filter { it.userId == u.id && it.fields["ownerId"].text() == owner && it.fields["assetType"].text() == (call.str("assetType") ?: "route_map") }
            .map { annotationJson(it) })
    }
    on("POST", "app/content-annotations/sync") { call ->
        val u = call.user()
        val r = Guides.route(call.int("ownerId"))
        Guides.requireRoute(u, r)
        val saved = (call.body["annotations"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { item ->
            val id = item["id"].text()?.toLongOrNull()
            val clientId = item["clientAnnotationId"].text()
            val found = State.annotations.firstOrNull { it.userId == u.id && (it.id == id || (id == null && clientId != null && it.fields["clientAnnotationId"].text() == clientId)) }
            if (id != null && found == null) throw notFound("标注")
            val note = found ?: Annotation(State.id(), u.id, item, now()).also { State.annotations += it }
            note.also { it.fields = item; it.updatedAt = now() }
        }
        obj("items" to saved.map { annotationJson(it) })
    }
    on("DELETE", "app/content-annotations/{id}") { call ->
        val u = call.user()
        val removed = State.annotations.removeAll { it.userId == u.id && it.id == call.pathLong("id") }
        if (!removed) throw notFound("标注")
        obj("deleted" to true, "id" to call.pathLong("id"))
    }
}

private fun annotationJson(a: Annotation) = JsonObject(a.fields + mapOf("id" to j(a.id), "updatedAt" to j(a.updatedAt)))
