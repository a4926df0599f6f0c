/*
 * Turns a redemption JSON payload into a typed outcome: the redemption type picks a membership or
 * route result, and the shared fields are read once before that choice.
 */
package com.talvedor.lushu.android.features.membership

import com.talvedor.lushu.android.core.network.JsonUtils
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/**
 * 兑换接口返回的权益类型 → 处理结果的映射。
 *
 * 字段命名兼容 snake_case 和 camelCase，命中任一即可。
 */
internal object MembershipRedemptionMapper {

    /**
     * 类型缺失或未知，或 ROUTE 缺少 routeId 时返回 null。
     */
    fun outcome(data: JsonElement?): MembershipRedemptionOutcome? {
        // Uppercasing with Locale.ROOT lets "route" or "Route" match and avoids locale-specific
        // case rules such as the Turkish dotted i.
        val type = JsonUtils.string(data, "redemptionType", "redemption_type")
            ?.uppercase(Locale.ROOT) ?: return null
        // productType and both entitlement dates fall back to empty strings, so neither outcome
        // carries null for them.
        val productType = JsonUtils.string(data, "productType", "product_type").orEmpty()
        // An absent flag counts as not yet redeemed.
        val alreadyRedeemed = JsonUtils.bool(data, "alreadyRedeemed", "already_redeemed") ?: false
        val startAt = JsonUtils.string(data, "entitlementStartAt", "entitlement_start_at").orEmpty()
        val endAt = JsonUtils.string(data, "entitlementEndAt", "entitlement_end_at").orEmpty()
        // Only the camelCase key is tried for the title, and surrounding whitespace is dropped.
        val entitlementTitle = JsonUtils.string(data, "title").orEmpty().trim()
        return when (type) {
            "MEMBERSHIP" -> MembershipRedemptionOutcome.Membership(
                productType = productType,
                title = entitlementTitle,
                alreadyRedeemed = alreadyRedeemed,
                entitlementStartAt = startAt,
                entitlementEndAt = endAt,
                lifetimeMemberNo = JsonUtils.string(data, "lifetimeMemberNo", "lifetime_member_no").orEmpty(),
            )

            "ROUTE" -> {
                val routeId = JsonUtils.int(data, "routeId", "route_id") ?: return null
                MembershipRedemptionOutcome.Route(
                    productType = productType,
                    title = entitlementTitle,
                    alreadyRedeemed = alreadyRedeemed,
                    entitlementStartAt = startAt,
                    entitlementEndAt = endAt,
                    routeId = routeId,
                )
            }
            else -> null
        }
    }
}
