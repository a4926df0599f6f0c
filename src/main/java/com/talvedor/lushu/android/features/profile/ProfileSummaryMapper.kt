/*
 * Turns a user JSON payload into a ProfileSummary. MembershipStatusMapper supplies the effective
 * and limited flags, and a three-way choice (not effective, then limited, then lifetime) picks
 * every membership text. Each field is read through JsonUtils.string under several alternative key
 * names. Mobile-number-like values are masked before display.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.core.auth.MembershipStatusMapper
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

object ProfileSummaryMapper {
  fun user(data: JsonElement?): ProfileSummary {
    val membership = MembershipStatusMapper.from(data)
    val isEffective = membership.isEffective
    val isLimited = membership.isLimited
    val endDateText = membership.endDateText
    // A blank or missing nickname falls back to the default label. A nickname that is itself an
    // 11-digit mobile number is masked, so the raw number is never shown.
    val nickname =
      JsonUtils.string(data, "nickname", "nickName").takeUnless(String?::isNullOrBlank)
        ?.let { value -> if (PHONE_NUMBER_REGEX.matches(value)) value.maskMobile() else value }
        ?: "路书用户"
    // A missing mobile becomes an empty string, which fails the regex and stays empty.
    val mobile =
      JsonUtils.string(data, "mobile", "phone")
        .orEmpty()
        .maskMobile()
    val avatarUrl =
      JsonUtils.string(data, "avatarUrl", "avatarURL", "headImg", "headIcon")
        ?.let(ImageVariantSelector::normalizeUrl)
    // The not-effective case is checked first, so isLimited only matters for effective
    // memberships.
    val badgeText =
      when {
        !isEffective -> "普通用户"
        isLimited -> "限时会员"
        else -> "永久会员"
      }
    val titleText =
      when {
        !isEffective -> "永久会员未开通"
        isLimited -> "会员权益已开通"
        else -> "永久会员已开通"
      }
    val descriptionText =
      when {
        !isEffective -> "使用兑换码开通会员权益"
        // A limited membership with no end date falls through to the generic limited text on the
        // next line.
        isLimited && endDateText.isNotEmpty() -> "当前会员有效期至 $endDateText"
        isLimited -> "当前限时会员权益有效"
        else -> "当前账号会员权益长期有效"
      }
    val actionText = if (isEffective) "查看权益" else "立即开通"

    return ProfileSummary(
      nickname = nickname,
      maskedMobile = mobile,
      avatarURL = avatarUrl,
      membership =
        ProfileMembership(
          isEffective = isEffective,
          isLimited = isLimited,
          badgeText = badgeText,
          titleText = titleText,
          descriptionText = descriptionText,
          actionText = actionText,
          lifetimeMemberNo =
            if (isEffective && !isLimited) {
              // The member number is read only for lifetime members (effective and not limited),
              // and is otherwise left empty.
              JsonUtils.string(data, "lifetimeMemberNo", "memberNo", "lifetime_member_no").orEmpty()
            } else {
              ""
            },
          endDateText = if (isEffective && isLimited) endDateText else "",
        ),
    )
  }

  /**
   * Keeps the first 3 and last 4 digits, so 13812345678 becomes 138****5678. Strings that do not
   * match are returned unchanged.
   */
  private fun String.maskMobile(): String =
    if (PHONE_NUMBER_REGEX.matches(this)) {
      take(3) + "****" + takeLast(4)
    } else {
      this
    }

  /**
   * Matches exactly 11 digits starting with 1.
   */
  private val PHONE_NUMBER_REGEX = Regex("^1\\d{10}$")
}
