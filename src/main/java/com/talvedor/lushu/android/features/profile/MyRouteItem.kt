/*
 * Holds one route the user can access and derives display values from loosely typed entitlement
 * fields. entitlementKind classifies the route by type, status and label text in a fixed priority
 * order. isExpiring looks at the day count and status, and statusText combines both to pick a
 * single status line.
 */
package com.talvedor.lushu.android.features.profile

data class MyRouteItem(
    val guideId: Int,
    val title: String,
    val subtitle: String,
    val direction: String,
    val coverURL: String?,
    val entitlementEndDate: String?,
    val updatedAt: String,
    val accessLabel: String?,
    val entitlementType: String?,
    val entitlementStatus: String?,
    val remainingDays: Int?,
    val hasUpdate: Boolean,
) {
    /**
     * Type and status are uppercased and nulls become empty, so the matches ignore case. Gift is
     * checked before Permanent, so a route matching both counts as Gift.
     */
    val entitlementKind: RouteEntitlementKind
        get() {
            val normalizedType = entitlementType.orEmpty().uppercase()
            val normalizedStatus = entitlementStatus.orEmpty().uppercase()
            val normalizedLabel = accessLabel.orEmpty()

            return when {
                normalizedType in setOf("GIFT", "GIFTED", "ROUTE_GIFT") ||
                    normalizedLabel.contains("受赠") -> RouteEntitlementKind.Gift

                normalizedType in setOf("PERMANENT", "LIFETIME") ||
                    normalizedStatus in setOf("PERMANENT", "LIFETIME") ||
                    normalizedLabel.contains("永久") ||
                    normalizedLabel.contains("终身") -> RouteEntitlementKind.Permanent

                // Active needs both an end date and a day count to be absent. For example, no
                // type, status or label match with remainingDays 12 gives Limited.
                entitlementEndDate == null && remainingDays == null -> RouteEntitlementKind.Active
                else -> RouteEntitlementKind.Limited
            }
        }

    /**
     * The range 0..30 is inclusive, so a negative day count is not expiring unless the status is
     * EXPIRING.
     */
    val isExpiring: Boolean
        get() = (remainingDays != null && remainingDays in 0..30) ||
            entitlementStatus.orEmpty().uppercase() == "EXPIRING"

    val statusText: String
        get() = when {
            // Any non-blank accessLabel overrides every derived text below.
            !accessLabel.isNullOrBlank() -> accessLabel

            entitlementKind == RouteEntitlementKind.Gift && entitlementEndDate != null ->
                "受赠 · 有效至 $entitlementEndDate"

            entitlementKind == RouteEntitlementKind.Gift -> "受赠权益"
            entitlementKind == RouteEntitlementKind.Permanent -> "永久可用"
            entitlementKind == RouteEntitlementKind.Active -> "已解锁"

            // For example, a Limited route with remainingDays 45 and an end date falls through to
            // the end-date text.
            entitlementKind == RouteEntitlementKind.Limited &&
                remainingDays?.takeIf { isExpiring } != null ->
                "还有 ${remainingDays} 天到期"

            entitlementEndDate != null -> "有效至 $entitlementEndDate"

            // Reached only without an end date, for example a Limited route with remainingDays 45.
            remainingDays != null -> "还有 ${remainingDays} 天到期"
            !entitlementStatus.isNullOrBlank() -> entitlementStatus
            else -> "限时权益"
        }
}
