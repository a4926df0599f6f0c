/*
 * Holds a route, its guide, a session identity and the follow-up action kind.
 */
package com.talvedor.lushu.android.features.payment

data class PostPaymentRouteAction(
    val routeId: Int,
    val guideId: Int,
    val sessionIdentity: Long,
    val kind: Kind,
) {
    enum class Kind { FIRST_DAY, OFFLINE_DOWNLOAD }
}
