/*
 * Models a redemption result as either a route unlock or a membership grant. The shared fields let
 * callers build messages without branching, and the sealed hierarchy keeps when expressions over
 * it exhaustive.
 */
package com.talvedor.lushu.android.features.membership

/** Result of redeeming a route or membership code. */
sealed interface MembershipRedemptionOutcome {
    val productType: String
    val title: String
    val alreadyRedeemed: Boolean
    /**
     * Holds raw text. Callers keep only the first yyyy-MM-dd date found in it, so an empty or
     * date-less value yields no date.
     */
    val entitlementStartAt: String
    val entitlementEndAt: String

    /**
     * Only a routeId above zero makes the next step open this route directly.
     */
    data class Route(
        override val productType: String,
        override val title: String,
        override val alreadyRedeemed: Boolean,
        override val entitlementStartAt: String,
        override val entitlementEndAt: String,
        val routeId: Int,
    ) : MembershipRedemptionOutcome

    data class Membership(
        override val productType: String,
        override val title: String,
        override val alreadyRedeemed: Boolean,
        override val entitlementStartAt: String,
        override val entitlementEndAt: String,
        val lifetimeMemberNo: String,
    ) : MembershipRedemptionOutcome {
        /** Product type "00" is the lifetime membership, the one that never ends. */
        val isPermanentMembershipRedemption: Boolean get() = productType == "00"
    }
}
