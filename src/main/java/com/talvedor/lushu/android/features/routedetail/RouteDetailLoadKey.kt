/*
 * Identifies one route detail load; data class equality makes any changed field a different key.
 */
package com.talvedor.lushu.android.features.routedetail

data class RouteDetailLoadKey(
    val guideId: Int,
    val isSignedIn: Boolean,
    /**
     * 会话标识戳:其值变化时 key 随之变化,触发重新加载。
     */
    val sessionIdentity: Long = 0L,
)
