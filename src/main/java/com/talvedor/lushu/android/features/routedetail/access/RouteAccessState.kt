/*
 * Bundles a route's access flags with the status, description and action texts shown for it, and
 * the companion factories derive Kind, Source and texts from a few booleans so they stay
 * consistent. preview covers users without access, and journeyAccess and freeUnlocked cover
 * granted access. entitlement checks membership first, then a free route with route entitlement,
 * and then plain route entitlement or a preview. journeyAccess and entitlement both delegate some
 * free-route cases to freeUnlocked, so those paths end in the same state.
 */
package com.talvedor.lushu.android.features.routedetail.access

/**
 * hasAccess and canCreateTripPlan vary independently: a signed-in free preview can plan trips
 * without access, and a signed-out journeyAccess result has access but cannot plan.
 */
data class RouteAccessState(
    val hasAccess: Boolean,
    val isPurchased: Boolean,
    val isMembershipUnlocked: Boolean,
    val isFreeRoute: Boolean,
    val isSignedIn: Boolean,
    val routeEntitlementEndDateText: String?,
    val canCreateTripPlan: Boolean,
    val source: Source,
    val kind: Kind,
    val statusText: String,
    val descriptionText: String,
    val actionText: String,
) {
    /**
     * Kind and Source have nearly parallel members but can differ: membership gives Source
     * MEMBERSHIP_ENTITLEMENT with Kind MEMBERSHIP, and a signed-out free preview gives Source
     * GUEST_PREVIEW with Kind FREE_PREVIEW.
     */
    enum class Kind { GUEST_PREVIEW, LOCKED_PREVIEW, FREE_PREVIEW, FREE_UNLOCKED, ROUTE_ENTITLEMENT, MEMBERSHIP, JOURNEY_ACCESS }
    enum class Source { GUEST_PREVIEW, LOCKED_PREVIEW, FREE_PREVIEW, FREE_UNLOCKED, JOURNEY_ACCESS, ROUTE_ENTITLEMENT, MEMBERSHIP_ENTITLEMENT }

    companion object {
        /**
         * Built once when the companion initializes and equal to preview(false, false): no access,
         * no trip planning, with both Kind and Source GUEST_PREVIEW.
         */
        val guestPreview: RouteAccessState = preview(isSignedIn = false, isFreeRoute = false)

        fun preview(isSignedIn: Boolean, isFreeRoute: Boolean): RouteAccessState {
            // The signed-out branch never grants access or trip planning, whatever isFreeRoute is;
            // only the kind and texts change with it.
            return if (!isSignedIn) {
                RouteAccessState(
                    hasAccess = false,
                    isPurchased = false,
                    isMembershipUnlocked = false,
                    isFreeRoute = isFreeRoute,
                    isSignedIn = false,
                    routeEntitlementEndDateText = null,
                    canCreateTripPlan = false,
                    source = Source.GUEST_PREVIEW,
                    kind = if (isFreeRoute) Kind.FREE_PREVIEW else Kind.GUEST_PREVIEW,
                    statusText = if (isFreeRoute) "\u514d\u8d39\u7ebf\u8def\u9884\u89c8" else "\u7ebf\u8def\u9884\u89c8",
                    descriptionText = if (isFreeRoute) {
                        "\u767b\u5f55\u540e\u67e5\u770b\u5f53\u524d\u514d\u8d39\u7ebf\u8def\u5185\u5bb9\u3002"
                    } else {
                        "\u767b\u5f55\u6216\u89e3\u9501\u540e\u67e5\u770b\u5b8c\u6574\u884c\u7a0b\u3001\u5730\u56fe\u548c\u653b\u7565\u3002"
                    },
                    actionText = "\u767b\u5f55\u67e5\u770b",
                )
            } else {
                // Signed in but without access: a free route can still create a trip plan, and its
                // Source and Kind are both FREE_PREVIEW; otherwise both are LOCKED_PREVIEW.
                RouteAccessState(
                    hasAccess = false,
                    isPurchased = false,
                    isMembershipUnlocked = false,
                    isFreeRoute = isFreeRoute,
                    isSignedIn = true,
                    routeEntitlementEndDateText = null,
                    canCreateTripPlan = isFreeRoute,
                    source = if (isFreeRoute) Source.FREE_PREVIEW else Source.LOCKED_PREVIEW,
                    kind = if (isFreeRoute) Kind.FREE_PREVIEW else Kind.LOCKED_PREVIEW,
                    statusText = if (isFreeRoute) "\u514d\u8d39\u7ebf\u8def" else "\u7ebf\u8def\u9884\u89c8",
                    descriptionText = if (isFreeRoute) {
                        "\u767b\u5f55\u540e\u5373\u53ef\u67e5\u770b\u5f53\u524d\u5185\u5bb9\u3002"
                    } else {
                        "\u5f53\u524d\u8d26\u53f7\u5c1a\u672a\u89e3\u9501\u672c\u6761\u7ebf\u8def\uff0c\u53ef\u5148\u67e5\u770b\u9884\u89c8\u5185\u5bb9\u3002"
                    },
                    actionText = if (isFreeRoute) "\u67e5\u770b\u5f53\u524d\u5185\u5bb9" else "\u53bb\u89e3\u9501",
                )
            }
        }

        /**
         * Grants full access, passes isPurchased through unchanged and ties trip planning to
         * isSignedIn, so journeyAccess(isSignedIn = false) has access but canCreateTripPlan is
         * false.
         */
        fun journeyAccess(
            isPurchased: Boolean = false,
            isSignedIn: Boolean = true,
            isFreeRoute: Boolean = false,
        ): RouteAccessState {
            // Free routes ignore isPurchased, because freeUnlocked always reports isPurchased
            // false.
            return if (isFreeRoute) {
                freeUnlocked(isSignedIn = isSignedIn)
            } else {
                RouteAccessState(
                    hasAccess = true,
                    isPurchased = isPurchased,
                    isMembershipUnlocked = false,
                    isFreeRoute = false,
                    isSignedIn = isSignedIn,
                    routeEntitlementEndDateText = null,
                    canCreateTripPlan = isSignedIn,
                    source = Source.JOURNEY_ACCESS,
                    kind = Kind.JOURNEY_ACCESS,
                    statusText = "\u5df2\u89e3\u9501\u5b8c\u6574\u5185\u5bb9",
                    descriptionText = "\u5f53\u524d\u8d26\u53f7\u53ef\u67e5\u770b\u5b8c\u6574\u884c\u7a0b\u3001\u5730\u56fe\u548c\u653b\u7565\u3002",
                    actionText = "\u7ee7\u7eed\u67e5\u770b",
                )
            }
        }

        /**
         * Access is granted whether or not the user is signed in; only canCreateTripPlan depends
         * on sign-in. For example, freeUnlocked(false) gives hasAccess true and canCreateTripPlan
         * false.
         */
        fun freeUnlocked(isSignedIn: Boolean): RouteAccessState {
            return RouteAccessState(
                hasAccess = true,
                isPurchased = false,
                isMembershipUnlocked = false,
                isFreeRoute = true,
                isSignedIn = isSignedIn,
                routeEntitlementEndDateText = null,
                canCreateTripPlan = isSignedIn,
                source = Source.FREE_UNLOCKED,
                kind = Kind.FREE_UNLOCKED,
                statusText = "\u514d\u8d39\u7ebf\u8def\u5df2\u5f00\u653e",
                descriptionText = "\u5f53\u524d\u8d26\u53f7\u53ef\u67e5\u770b\u8fd9\u6761\u514d\u8d39\u7ebf\u8def\u7684\u5b8c\u6574\u5185\u5bb9\u3002",
                actionText = "\u7ee7\u7eed\u67e5\u770b",
            )
        }

        /**
         * Branch order matters. Membership takes priority over everything else, so in that branch
         * isRoute only sets isPurchased, and the end date text is stored exactly as given, even
         * when empty.
         */
        fun entitlement(isRoute: Boolean, isMembership: Boolean, isFreeRoute: Boolean = false, routeEntitlementEndDateText: String? = null): RouteAccessState {
            return if (isMembership) {
                RouteAccessState(
                    hasAccess = true,
                    isPurchased = isRoute,
                    isMembershipUnlocked = true,
                    isFreeRoute = isFreeRoute,
                    isSignedIn = true,
                    routeEntitlementEndDateText = routeEntitlementEndDateText,
                    canCreateTripPlan = true,
                    source = Source.MEMBERSHIP_ENTITLEMENT,
                    kind = Kind.MEMBERSHIP,
                    statusText = "\u4f1a\u5458\u6743\u76ca\u5df2\u751f\u6548",
                    descriptionText = "\u5f53\u524d\u8d26\u53f7\u53ef\u67e5\u770b\u4f1a\u5458\u8303\u56f4\u5185\u7684\u5b8c\u6574\u7ebf\u8def\u5185\u5bb9\u3002",
                    actionText = "\u7ee7\u7eed\u67e5\u770b",
                )
            } else if (isFreeRoute && isRoute) {
                // A free route that also has route entitlement becomes the free-unlocked state,
                // and routeEntitlementEndDateText is dropped.
                freeUnlocked(isSignedIn = true)
            } else {
                // An empty end date is treated like null for the description only; the field below
                // still stores the raw value, empty string included.
                val routeEndDateText = routeEntitlementEndDateText?.takeIf { it.isNotEmpty() }
                // Without route entitlement this branch gives no access, but a free route can
                // still plan trips. For example, isRoute false with isFreeRoute true gives Source
                // and Kind FREE_PREVIEW and canCreateTripPlan true.
                RouteAccessState(
                    hasAccess = isRoute,
                    isPurchased = isRoute,
                    isMembershipUnlocked = false,
                    isFreeRoute = isFreeRoute,
                    isSignedIn = true,
                    routeEntitlementEndDateText = routeEntitlementEndDateText,
                    canCreateTripPlan = isRoute || isFreeRoute,
                    source = if (isRoute) Source.ROUTE_ENTITLEMENT else if (isFreeRoute) Source.FREE_PREVIEW else Source.LOCKED_PREVIEW,
                    kind = if (isRoute) Kind.ROUTE_ENTITLEMENT else if (isFreeRoute) Kind.FREE_PREVIEW else Kind.LOCKED_PREVIEW,
                    statusText = if (isRoute) "\u7ebf\u8def\u5df2\u89e3\u9501" else if (isFreeRoute) "\u514d\u8d39\u7ebf\u8def" else "\u7ebf\u8def\u9884\u89c8",
                    descriptionText = if (isRoute && routeEndDateText != null) {
                        "\u5f53\u524d\u8d26\u53f7\u5df2\u89e3\u9501\u672c\u6761\u7ebf\u8def\uff0c\u6709\u6548\u671f\u81f3 $routeEndDateText\u3002"
                    } else if (isRoute) {
                        "\u5f53\u524d\u8d26\u53f7\u5df2\u89e3\u9501\u672c\u6761\u7ebf\u8def\u5185\u5bb9\u3002"
                    } else if (isFreeRoute) {
                        "\u767b\u5f55\u540e\u5373\u53ef\u67e5\u770b\u5f53\u524d\u5185\u5bb9\u3002"
                    } else {
                        "\u5f53\u524d\u8d26\u53f7\u5c1a\u672a\u89e3\u9501\u672c\u6761\u7ebf\u8def\uff0c\u53ef\u5148\u67e5\u770b\u9884\u89c8\u5185\u5bb9\u3002"
                    },
                    actionText = if (isRoute) "\u7ee7\u7eed\u67e5\u770b" else "\u767b\u5f55\u67e5\u770b",
                )
            }
        }
    }
}
