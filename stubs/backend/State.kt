// Part of the backend stand-in: the seed data it ships (seed.json, read at start) and the in-memory
// state that users create. Nothing is written to disk; a restart or reset() starts from the seed again.
package com.talvedor.lushu.backend

import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class SeedDay(val title: String, val description: String, val hours: Double, val path: List<List<Double>>, val pois: List<Long>)

@Serializable
class SeedRoute(
    val id: Int, val title: String, val subTitle: String = "", val summary: String = "", val region: String,
    val seasons: List<Int> = emptyList(), val departureCity: String, val destinationCity: String,
    val price: Double = 0.0, val free: Boolean = false, val updatedAt: String, val tags: List<String> = emptyList(),
    val days: List<SeedDay>,
)

@Serializable
class SeedPoi(val id: Long, val title: String, val type: String, val lng: Double, val lat: Double, val ele: Double = 0.0, val description: String = "")

@Serializable
class SeedComment(val poiId: Long, val nickname: String, val content: String, val createdAt: String)

@Serializable
class SeedRegion(val regionName: String, val swLat: Double, val swLng: Double, val neLat: Double, val neLng: Double)

@Serializable
class SeedDiscuss(val nickname: String, val content: String, val createdAt: String)

@Serializable
class SeedRoad(
    val id: Long, val title: String, val content: String, val type: Int = 0, val address: String = "",
    val createdAt: String, val discuss: List<SeedDiscuss> = emptyList(),
)

@Serializable
class SeedFee(val label: String, val price: String, val unit: String? = null, val max: Int = 9, val required: Boolean = false)

@Serializable
class SeedActivity(
    val id: Long, val title: String, val subTitle: String = "", val departureCity: String, val destinationCity: String,
    val startDate: String, val endDate: String, val limitPeople: Int, val tag: String = "", val purchaseNotes: String = "",
    val fees: List<SeedFee> = emptyList(), val form: JsonObject? = null,
)

@Serializable
class SeedSku(val name: String, val unitAmount: Int)

@Serializable
class SeedCommerce(
    val kind: String, val charge: String, val unitAmount: Int = 0, val appointmentRequired: Boolean = false,
    val storeId: String? = null, val terms: String, val skus: List<SeedSku> = emptyList(),
)

@Serializable
class SeedPartner(
    val id: Long, val title: String, val subTitle: String = "", val city: String = "", val tag: String = "",
    val price: Double = 0.0, val purchaseNotes: String = "", val commerce: SeedCommerce? = null,
)

@Serializable
class SeedBenefit(
    val productId: Int, val title: String, val subtitle: String = "", val category: String, val deliveryMethod: String,
    val eligibility: String, val perUserLimit: Int? = null, val requiredFields: List<String> = emptyList(),
    val usageSteps: List<String>, val coupon: JsonObject? = null, val skus: List<SeedSku> = emptyList(),
    val terms: String? = null, val tag: String? = null, val identityPurpose: String? = null,
)

@Serializable
class Seed(
    val routes: List<SeedRoute>, val pois: List<SeedPoi>, val comments: List<SeedComment> = emptyList(),
    val regions: List<SeedRegion> = emptyList(), val hotWords: List<String> = emptyList(),
    val roadConditions: List<SeedRoad> = emptyList(), val membership: JsonObject = JsonObject(emptyMap()),
    val activities: List<SeedActivity> = emptyList(), val partners: List<SeedPartner> = emptyList(),
    val benefits: List<SeedBenefit> = emptyList(), val appUpdate: JsonObject = JsonObject(emptyMap()),
    val hotelPartner: JsonObject = JsonObject(emptyMap()),
)

class User(val id: Long, val phone: String) {
    var nickname = "路书用户${phone.takeLast(4)}"
    var avatar: String? = null
    var member = false
    var memberSince: String? = null
    /** Route entitlements: route id to the first day it no longer holds (null: permanent). */
    val routes = mutableMapOf<Int, LocalDate?>()
    val createdAt: String = now()
}

class Comment(
    val id: Long, val poiId: Long, val userId: Long?, val nickname: String, val content: String, val images: List<String>,
    var status: String, val createdAt: String, val requestId: String? = null,
)
class RoadReport(
    val id: Long, val userId: Long?, val title: String, val content: String, val type: Int, val address: String,
    val images: List<String>, var status: Int, val createdAt: String, val discuss: MutableList<SeedDiscuss> = mutableListOf(),
)
class Annotation(val id: Long, val userId: Long, var fields: JsonObject, var updatedAt: String)

fun now(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun today(): LocalDate = LocalDate.now(ZoneOffset.ofHours(8))

/** Great-circle distance in metres between two [lng, lat] points. */
fun metres(a: List<Double>, b: List<Double>): Double {
    val rad = Math.PI / 180
    val dLat = (b[1] - a[1]) * rad
    val dLng = (b[0] - a[0]) * rad
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(a[1] * rad) * cos(b[1] * rad) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000 * 2 * atan2(sqrt(h), sqrt(1 - h))
}

object State {
    lateinit var seed: Seed
    lateinit var routes: Map<Int, SeedRoute>
    lateinit var pois: Map<Long, SeedPoi>
    val users = mutableMapOf<String, User>()
    val tokens = mutableMapOf<String, Long>()
    val codes = mutableMapOf<String, Pair<String, Long>>()
    val uploads = mutableMapOf<String, ByteArray>()
    val comments = mutableListOf<Comment>()
    val roads = mutableListOf<RoadReport>()
    val annotations = mutableListOf<Annotation>()
    val searches = mutableMapOf<String, Int>()
    val devices = mutableMapOf<String, Long>()
    val events = mutableSetOf<String>()
    private var nextId = 1000L
    private val random = SecureRandom()

    fun id(): Long = ++nextId

    @Synchronized
    fun load(file: File) {
        seed = BackendServer.json.decodeFromString(Seed.serializer(), file.readText())
        routes = seed.routes.associateBy { it.id }
        pois = seed.pois.associateBy { it.id }
        listOf(users, tokens, codes, uploads, searches, devices).forEach { it.clear() }
        comments.clear(); roads.clear(); annotations.clear(); events.clear()
        nextId = 100_000
        seed.comments.forEach { comments += Comment(id(), it.poiId, null, it.nickname, it.content, emptyList(), "APPROVED", it.createdAt) }
        seed.roadConditions.forEach { roads += RoadReport(it.id, null, it.title, it.content, it.type, it.address, emptyList(), 1, it.createdAt, it.discuss.toMutableList()) }
        Plans.all.clear()
        Trip40.reset()
        Commerce.reset()
    }

    fun userByToken(token: String): User? = tokens[token]?.let { id -> users.values.firstOrNull { it.id == id } }

    fun newCode(phone: String): String = "%06d".format(random.nextInt(1_000_000)).also { codes[phone] = it to System.currentTimeMillis() + 5 * 60_000 }

    /** App tokens carry the "APP_" prefix that the app's payment, sign-up and web-login checks expect. */
    fun newToken(user: User): String = "APP_" + hex(32).also { tokens["APP_$it"] = user.id }

    fun hex(length: Int): String = (1..length).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    /**
     * Stores an uploaded image and returns the relative path it is served under (/lx-images/...);
     * a comment's image is /poi-cons/<file>, served to its author only (app/poi-comments/images/<file>).
     */
    fun upload(kind: String, bytes: ByteArray): String {
        if (bytes.isEmpty()) throw badRequest("图片内容为空")
        val png = bytes.size > 4 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
        val file = "${id()}.${if (png) "png" else "jpg"}"
        return (if (kind == "comments") "/poi-cons/$file" else "uploads/$kind/$file").also { uploads[it] = bytes }
    }

    /** Grants permanent membership; only tests call it (membership is never bought through the stand-in). */
    fun grantMembership(phone: String) {
        users[phone]?.apply { member = true; memberSince = now() } ?: error("no user with phone $phone")
    }
}
