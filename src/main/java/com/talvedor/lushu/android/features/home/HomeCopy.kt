/*
 * Supplies the home screen's fixed Chinese copy: a subtitle, plus a membership banner whose
 * visibility and wording both depend on HomeMembershipState.
 */
package com.talvedor.lushu.android.features.home

internal fun homeSubtitleText(): String = "把全国自驾攻略装进口袋"

/**
 * Only Inactive shows the banner, and it is also the only state whose text can carry a price.
 */
internal fun homeMembershipBannerVisible(state: HomeMembershipState): Boolean = state == HomeMembershipState.Inactive

internal fun homeMembershipBannerText(
    state: HomeMembershipState,
    summary: RouteSummary?,
    offer: HomeMembershipOffer?,
): String = when (state) {
    HomeMembershipState.Syncing -> "正在确认会员状态"
    HomeMembershipState.Failed -> "没查到会员状态，点这里重试"
    HomeMembershipState.Active -> "永久会员已生效 · 会员范围内线路权益已解锁"
    HomeMembershipState.ActiveLimited -> "限时会员权益已生效"
    HomeMembershipState.Inactive -> buildString {
        append("永久会员 · 一次买断长期可看")
        // The price suffix is added only when both offer and its priceText are non-null; otherwise
        // the Inactive text ends after the base sentence.
        offer?.priceText?.let { priceText -> append(" ¥$priceText") }
    }
}
