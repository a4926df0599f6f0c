/*
 * Builds a MembershipStatus from loosely shaped JSON, passing several alternative keys for each
 * field to JsonUtils. An explicit effectiveness flag takes precedence; otherwise keywords in the
 * status text decide, and a generic VIP boolean is the last fallback. The limited flag and the
 * since date are then derived from that result and from the end date.
 */
package com.talvedor.lushu.android.core.auth

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

object MembershipStatusMapper {
    fun from(data: JsonElement?): MembershipStatus {
        val memberStatus = JsonUtils.string(data, "svipStatus", "memberStatus", "vipStatus").orEmpty()
        val serverEffective = JsonUtils.bool(
            data,
            "isSvipEffective",
            "svipEffective",
            "isVipEffective",
            "vipEffective"
        )
        val permanent = memberStatus.containsAny("permanent", "lifetime", "forever", "valid_forever", "perpetual", "永久", "终身")
        val limited = memberStatus.containsAny("limited", "time_limited", "限时")
        val inactive = memberStatus.containsAny("expired", "invalid", "disabled", "none", "非会员", "过期", "失效")
        // For example, with no server flag, "expired" gives false and "permanent" gives true;
        // because inactive is tested first, "limited_expired" gives false.
        val isEffective = when {
            serverEffective != null -> serverEffective
            inactive -> false
            permanent || limited -> true
            else -> JsonUtils.bool(data, "isVip", "svip", "vip", "canAccessVip") == true
        }
        val endDateText = firstDate(
            data,
            "svipEndDate",
            "svipExpireDate",
            "svipExpireTime",
            "vipEndDate",
            "memberEndDate",
            "membershipEndDate",
            "validEndDate",
            "validUntil",
            "expiresAt",
            "expireAt",
            "expireDate",
            "expireTime",
            "endDate"
        )
        // A permanent status with an end date is not limited unless the text also contains
        // "limited"; an unknown status with any end date is.
        val isLimited = isEffective && (limited || (!permanent && endDateText.isNotEmpty()))
        // The since date is looked up only for effective, non-limited members; otherwise it stays
        // empty.
        val sinceDateText = if (isEffective && !isLimited) {
            firstDate(data, "lifetimeMemberSince", "memberSince", "joinDate", "svipStartDate", "activateTime")
        } else ""

        return MembershipStatus(
            isEffective = isEffective,
            isLimited = isLimited,
            endDateText = endDateText,
            sinceDateText = sinceDateText
        )
    }

    /**
     * Only the source is lowercased; the keywords are already lowercase or Chinese, so matching is
     * case-insensitive.
     */
    private fun String.containsAny(vararg values: String): Boolean {
        val source = lowercase()
        return values.any { source.contains(it) }
    }

    // Extracts a yyyy-MM-dd style date from the first present key, normalising separators to '-'.
    private fun firstDate(data: JsonElement?, vararg keys: String): String {
        val raw = JsonUtils.string(data, *keys)?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // Month and day may be one or two digits and are kept unpadded; a year/month/day separated
        // by slashes or dots comes back with dashes.
        val match = Regex("\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}").find(raw)
        if (match != null) return match.value.replace('/', '-').replace('.', '-')
        // With no match, the text before the first space is returned, so a plain number string is
        // kept whole.
        return raw.substringBefore(' ')
    }
}
