/*
 * The four access states a route can have, from free through locked.
 */
package com.talvedor.lushu.android.core.network

enum class NativeRouteAccessState {
    FREE,
    LIFETIME_MEMBER,
    ROUTE_ENTITLEMENT,
    LOCKED,
}
