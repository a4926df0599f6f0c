/*
 * Variants of the route dock's primary action: every variant has primaryText, LoginFree requires a
 * subtitle, and Locked's is optional.
 */
package com.talvedor.lushu.android.features.routedetail

sealed interface RouteDockSpec {
    val primaryText: String

    data class Use(override val primaryText: String) : RouteDockSpec

    data class LoginFree(
        override val primaryText: String,
        val subtitle: String,
    ) : RouteDockSpec

    data class Locked(
        override val primaryText: String,
        val subtitle: String?,
    ) : RouteDockSpec
}
