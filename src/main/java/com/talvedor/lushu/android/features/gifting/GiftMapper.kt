/*
 * Turns loosely shaped backend JSON into the gifting models: quota, eligible routes, gift records,
 * and the create, claim-preview and claim results. Each field is looked up under several alias
 * keys through JsonUtils. Missing optional values become empty strings, zero, false or a fixed
 * fallback title. A missing identifying field makes the mapper return null, or drops that item
 * from a list. The object holds no state. All category parsing goes through the private category
 * helper.
 */
package com.talvedor.lushu.android.features.gifting

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import java.util.Locale
import kotlinx.serialization.json.JsonElement

object GiftMapper {
    fun quota(data: JsonElement?): GiftQuota? {
        // quotaYear is the only required field. Without it the whole quota is null, while any
        // missing counter defaults to 0.
        val year = JsonUtils.int(data, "quotaYear", "quota_year") ?: return null
        return GiftQuota(
            year = year,
            lifetimeMemberNo = JsonUtils.string(data, "lifetimeMemberNo", "lifetime_member_no").orEmpty(),
            premiumTotal = JsonUtils.int(data, "premiumTotal", "premium_total") ?: 0,
            premiumUsed = JsonUtils.int(data, "premiumUsed", "premium_used") ?: 0,
            premiumRemaining = JsonUtils.int(data, "premiumRemaining", "premium_remaining") ?: 0,
            nearbyTotal = JsonUtils.int(data, "nearbyTotal", "nearby_total") ?: 0,
            nearbyUsed = JsonUtils.int(data, "nearbyUsed", "nearby_used") ?: 0,
            nearbyRemaining = JsonUtils.int(data, "nearbyRemaining", "nearby_remaining") ?: 0,
        )
    }

    fun eligibleRoutes(data: JsonElement?): List<GiftEligibleRoute> {
        // Each item needs a routeId, a title and a recognised category. If any of them is missing,
        // return@mapNotNull drops that route and keeps the rest of the list.
        return JsonUtils.array(data).mapNotNull { item ->
            GiftEligibleRoute(
                routeId = JsonUtils.int(item, "routeId", "route_id") ?: return@mapNotNull null,
                title = JsonUtils.string(item, "title", "routeTitle", "route_title") ?: return@mapNotNull null,
                category = category(JsonUtils.string(item, "category")) ?: return@mapNotNull null,
                subtitle = JsonUtils.string(item, "subtitle", "subTitle", "sub_title").orEmpty(),
                priceFen = JsonUtils.int(item, "priceFen", "price_fen") ?: 0,
                coverImageUrl = JsonUtils.string(item, "coverImageUrl", "cover_image_url", "coverImgPath", "cover_img_path")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ImageVariantSelector.normalizeUrl(it) },
            )
        }
    }

    fun records(data: JsonElement?): List<GiftRecord> {
        // Items without a giftId map to null in record and are left out of the list.
        return JsonUtils.array(data).mapNotNull(::record)
    }

    /**
     * Only giftId is required here. giftYear, routeId and category stay nullable, and routeTitle
     * also accepts the plain "title" key before using a fixed fallback title.
     */
    fun record(data: JsonElement?): GiftRecord? {
        return GiftRecord(
            giftId = JsonUtils.string(data, "giftId", "gift_id") ?: return null,
            requestId = JsonUtils.string(data, "requestId", "request_id").orEmpty(),
            giftYear = JsonUtils.int(data, "giftYear", "gift_year"),
            status = GiftStatus.from(JsonUtils.string(data, "status")),
            category = category(JsonUtils.string(data, "category")),
            routeId = JsonUtils.int(data, "routeId", "route_id"),
            routeTitle = JsonUtils.string(data, "routeTitle", "route_title", "title") ?: "线路赠送",
            claimExpiresAt = JsonUtils.string(data, "claimExpiresAt", "claim_expires_at").orEmpty(),
            claimedAt = JsonUtils.string(data, "claimedAt", "claimed_at").orEmpty(),
            revokedAt = JsonUtils.string(data, "revokedAt", "revoked_at").orEmpty(),
            entitlementExpiresAt = JsonUtils.string(data, "entitlementExpiresAt", "entitlement_expires_at").orEmpty(),
        )
    }

    /**
     * Both giftId and routeId are required. A blank claimToken and a non-positive
     * entitlementMonths both collapse to null, and alreadyCreated is true only for an explicit
     * JSON true.
     */
    fun createResult(data: JsonElement?): GiftCreateResult? {
        return GiftCreateResult(
            giftId = JsonUtils.string(data, "giftId", "gift_id") ?: return null,
            requestId = JsonUtils.string(data, "requestId", "request_id").orEmpty(),
            status = GiftStatus.from(JsonUtils.string(data, "status")),
            category = category(JsonUtils.string(data, "category")),
            routeId = JsonUtils.int(data, "routeId", "route_id") ?: return null,
            routeTitle = JsonUtils.string(data, "routeTitle", "route_title") ?: "好友赠送线路",
            claimToken = JsonUtils.string(data, "claimToken", "claim_token")?.takeIf { it.isNotBlank() },
            claimExpiresAt = JsonUtils.string(data, "claimExpiresAt", "claim_expires_at").orEmpty(),
            entitlementMonths = JsonUtils.int(data, "entitlementMonths", "entitlement_months")?.takeIf { it > 0 },
            alreadyCreated = JsonUtils.bool(data, "alreadyCreated", "already_created") == true,
        )
    }

    /**
     * claimable counts as false when it is absent or not true, and routeId is required alongside
     * giftId.
     */
    fun claimPreview(data: JsonElement?): GiftClaimPreview? {
        return GiftClaimPreview(
            giftId = JsonUtils.string(data, "giftId", "gift_id") ?: return null,
            status = GiftStatus.from(JsonUtils.string(data, "status")),
            senderMemberNo = JsonUtils.string(data, "senderMemberNo", "sender_member_no").orEmpty(),
            category = category(JsonUtils.string(data, "category")),
            routeId = JsonUtils.int(data, "routeId", "route_id") ?: return null,
            routeTitle = JsonUtils.string(data, "routeTitle", "route_title") ?: "线路权益",
            claimExpiresAt = JsonUtils.string(data, "claimExpiresAt", "claim_expires_at").orEmpty(),
            claimable = JsonUtils.bool(data, "claimable") == true,
        )
    }

    /**
     * Unlike the other mappers, a missing routeTitle gives an empty, trimmed string here instead
     * of a fixed fallback title.
     */
    fun claimResult(data: JsonElement?): GiftClaimResult? {
        return GiftClaimResult(
            giftId = JsonUtils.string(data, "giftId", "gift_id") ?: return null,
            status = GiftStatus.from(JsonUtils.string(data, "status")),
            routeId = JsonUtils.int(data, "routeId", "route_id") ?: return null,
            routeTitle = JsonUtils.string(data, "routeTitle", "route_title").orEmpty().trim(),
            entitlementStartsAt = JsonUtils.string(data, "entitlementStartsAt", "entitlement_starts_at").orEmpty(),
            entitlementExpiresAt = JsonUtils.string(data, "entitlementExpiresAt", "entitlement_expires_at").orEmpty(),
            alreadyClaimed = JsonUtils.bool(data, "alreadyClaimed", "already_claimed") == true,
        )
    }

    /**
     * Uppercasing with Locale.ROOT avoids locale-specific case rules. For example, "premium"
     * matches an entry whose backendValue is "PREMIUM". Unmatched values give null.
     */
    private fun category(raw: String?): GiftCategory? {
        val normalized = raw?.uppercase(Locale.ROOT)
        return GiftCategory.entries.firstOrNull { it.backendValue == normalized }
    }
}
