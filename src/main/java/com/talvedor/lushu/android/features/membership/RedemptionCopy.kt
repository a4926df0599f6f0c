/*
 * Turns a redemption outcome into user-facing Chinese text: a headline, a next-step button label
 * and a bare date. The headline checks alreadyRedeemed first and adds a validity suffix only when
 * an end date is found.
 */
package com.talvedor.lushu.android.features.membership

fun redemptionHeadline(outcome: MembershipRedemptionOutcome): String {
    val name = redemptionUnlockedName(outcome)
    if (outcome.alreadyRedeemed) {
        return if (name.isNotEmpty()) {
            "这个兑换码你已经兑换过了，「$name」已解锁"
        } else {
            "这个兑换码你已经兑换过了"
        }
    }
    // Drops any text around the date in the end timestamp. When no date is found, the suffix stays
    // empty and a membership falls back to the generic text.
    val until = redemptionDateOnly(outcome.entitlementEndAt)
    val suffix = if (until.isEmpty()) "" else "，有效至 $until"
    return when (outcome) {
        is MembershipRedemptionOutcome.Route ->
            (if (outcome.title.isNotBlank()) "兑换成功，已解锁「${outcome.title.trim()}」" else "兑换成功，线路已解锁") + suffix
        is MembershipRedemptionOutcome.Membership ->
            when {
                // A permanent membership never shows the validity suffix, even when an end date
                // exists.
                outcome.isPermanentMembershipRedemption -> "兑换成功，永久会员已生效"
                suffix.isNotEmpty() -> "兑换成功，会员已生效$suffix"
                else -> "兑换成功，会员权益已生效"
            }
    }
}

/**
 * Only route titles and the permanent membership produce a name. Other memberships give an empty
 * name, so the plain already-redeemed message is used.
 */
private fun redemptionUnlockedName(outcome: MembershipRedemptionOutcome): String =
    when (outcome) {
        is MembershipRedemptionOutcome.Route -> outcome.title.trim()
        is MembershipRedemptionOutcome.Membership ->
            if (outcome.isPermanentMembershipRedemption) "永久会员" else ""
    }

fun redemptionNextStepLabel(outcome: MembershipRedemptionOutcome): String =
    if (redemptionOpensRoute(outcome)) {
        "去看这条线路"
    } else {
        "去看看线路"
    }

fun redemptionOpensRoute(outcome: MembershipRedemptionOutcome): Boolean =
    outcome is MembershipRedemptionOutcome.Route && outcome.routeId > 0

fun redemptionDateOnly(raw: String): String = Regex("""\d{4}-\d{2}-\d{2}""").find(raw.trim())?.value.orEmpty()

/** Replaces the legacy term "激活码" with "兑换码". */
fun normalizeRedemptionWording(message: String): String {
    return message.replace("激活码", "兑换码")
}
