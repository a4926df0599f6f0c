/*
 * Phases returned by routeEntitlementPhase from status and remaining days.
 */
package com.talvedor.lushu.android.features.routedetail

enum class RouteEntitlementPhase {
    Unknown,
    Active,
    Expiring,
    Expired,
}
