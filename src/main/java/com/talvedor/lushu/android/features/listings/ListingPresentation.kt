/*
 * Turns backend listing JSON, commerce configuration and membership state into display values for
 * benefit and activity listings. mapListingItem gives benefit rows a placeholder price.
 * loadBenefitPresentation later adds the real price text and SKU options. Activities are ordered
 * or filtered by the status ActivityStatusPolicy resolves from their dates, with today passed in
 * and defaulting to the current date.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.features.commerce.CommerceCharge
import com.talvedor.lushu.android.features.commerce.CommerceConfiguration
import com.talvedor.lushu.android.features.commerce.commerceAmount
import com.talvedor.lushu.android.features.home.HomeMembershipState
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement

internal const val BENEFIT_DETAIL_ACTION = "查看详情"

/**
 * A disabled configuration gets a fixed label whatever its charge. FULL_PRICE shows the lowest
 * distinct amount among enabled SKUs, with a suffix when there is more than one. For example,
 * enabled amounts 1990, 2990 and 1990 give [1990, 2990], so 1990 is shown with the suffix. With no
 * enabled SKU, a fallback label is shown.
 */
fun benefitPriceText(configuration: CommerceConfiguration): String = if (!configuration.enabled) "暂不可购买" else when (configuration.charge) {
    CommerceCharge.FULL_PRICE -> configuration.skus.filter { it.enabled }.map { it.unitAmount }.distinct().minOrNull()
        ?.let { amount -> commerceAmount(amount.toLong()) + if (configuration.skus.filter { it.enabled }.map { it.unitAmount }.distinct().size > 1) " 起" else "" }
        ?: "暂无可购买规格"
    CommerceCharge.INTENTION_FEE -> "意向费 ${commerceAmount(configuration.unitAmount.toLong())}"
    CommerceCharge.OFFLINE_SETTLEMENT -> "线下结算"
}

/**
 * Null stays null, so no price is shown. Zero or negative gives the free label. Whole amounts drop
 * the decimals, so 12.0 becomes ¥12 and 12.5 becomes ¥12.5.
 */
fun activityPriceText(price: Double?): String? = when {
    price == null -> null
    price <= 0 -> "免费"
    else -> formatListingPrice(price)
}

private fun formatListingPrice(price: Double): String = "¥" + if (price % 1.0 == 0.0) price.toInt().toString() else price.toString()

/**
 * Returns null when no title is found or the id does not parse as a Long, so callers using
 * mapNotNull drop the row.
 */
internal fun mapListingItem(element: JsonElement, kind: ListingKind): ListingItem? {
    val title = JsonUtils.string(element, "title", "name") ?: return null
    val price = JsonUtils.double(element, "price")
    return ListingItem(
        id = JsonUtils.string(element, "id", "activityId", "partnersId")?.takeIf { it.toLongOrNull() != null } ?: return null,
        title = title,
        subtitle = JsonUtils.string(element, "subTitle", "subtitle", "address", "activityTime", "time").orEmpty(),
        coverURL = JsonUtils.string(element, "coverImgPath", "coverImg", "imgPath", "cover")?.let(ImageVariantSelector::normalizeUrl),
        priceText = when (kind) { ListingKind.Benefit -> "查看购买价格"; ListingKind.Activity -> activityPriceText(price) },
        startDate = JsonUtils.string(element, "startDate", "start_date").orEmpty(),
        endDate = JsonUtils.string(element, "endDate", "end_date").orEmpty(),
        applicantCount = JsonUtils.int(element, "applyCount", "applicantCount", "registeredCount"),
        capacity = JsonUtils.int(element, "limitPeople", "maxPeople", "capacity"),
    )
}

// ─── Activity timing ─────────────────────────────────

private fun activityStatusRank(status: ActivityStatus): Int = when (status) {
    ActivityStatus.Recruiting -> 0
    ActivityStatus.Ongoing -> 1
    ActivityStatus.Finished -> 2
}

/**
 * sortedBy is stable, so items with the same resolved status keep their input order.
 */
internal fun sortActivitiesByStatus(items: List<ListingItem>, today: LocalDate = LocalDate.now()): List<ListingItem> =
    items.sortedBy { activityStatusRank(ActivityStatusPolicy.resolve(it.startDate, it.endDate, today)) }

/**
 * With no status, all items are returned, sorted by status. With a status, only the matching items
 * are returned, in input order.
 */
internal fun visibleActivityItems(items: List<ListingItem>, status: ActivityStatus?, today: LocalDate = LocalDate.now()): List<ListingItem> {
    if (status == null) return sortActivitiesByStatus(items, today)
    return items.filter { ActivityStatusPolicy.resolve(it.startDate, it.endDate, today) == status }
}

/**
 * A signed-out user always gets Login. Membership states other than the three listed hide the
 * strip.
 */
internal fun benefitMembershipStrip(isSignedIn: Boolean, membership: HomeMembershipState): BenefitMembershipStrip =
    if (!isSignedIn) {
        BenefitMembershipStrip.Login
    } else {
        when (membership) {
            HomeMembershipState.Inactive,
            HomeMembershipState.ActiveLimited -> BenefitMembershipStrip.Upsell
            HomeMembershipState.Active -> BenefitMembershipStrip.Member
            else -> BenefitMembershipStrip.Hidden
        }
    }

internal fun benefitMembershipStripCopy(strip: BenefitMembershipStrip): BenefitMembershipStripCopy? = when (strip) {
    BenefitMembershipStrip.Hidden -> null
    BenefitMembershipStrip.Login -> BenefitMembershipStripCopy(
        title = "会员专享福利",
        subtitle = "登录后查看你的会员权益",
        action = "去登录 ›",
        clickable = true,
    )
    BenefitMembershipStrip.Upsell -> BenefitMembershipStripCopy(
        title = "会员专享福利",
        subtitle = "开通永久会员，领取会员专享福利",
        action = "去开通 ›",
        clickable = true,
    )
    BenefitMembershipStrip.Member -> BenefitMembershipStripCopy(
        title = "永久会员 · 会员福利已开通",
        subtitle = "每项福利怎么领，以卡片说明为准",
        action = null,
        clickable = false,
    )
}

/**
 * Adds the purchase side of a benefit to its detail: the price text and the SKUs to choose from.
 * When the configuration can't be read the detail stays as it is, with the default purchase label.
 */
internal suspend fun loadBenefitPresentation(
    base: ListingDetailData,
    configuration: suspend () -> CommerceConfiguration,
): ListingDetailData {
    // CancellationException is rethrown before the general catch so that coroutine cancellation
    // still propagates. Any other failure returns base unchanged.
    val loaded = try {
        configuration()
    } catch (cancelled: kotlin.coroutines.cancellation.CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        return base
    }
    // All SKUs are copied, disabled ones included with their enabled flag.
    return base.copy(
        benefitPurchaseHint = benefitPriceText(loaded),
        productOptions = BenefitProductOptions(
            revision = loaded.revision,
            skus = loaded.skus.map { BenefitSkuOption(it.skuId, it.name, it.unitAmount, it.revision, it.enabled) },
        ),
    )
}
