/*
 * Viewport tile counts; ready means all expected tiles drawn and none failed.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class RouteTileDetailViewport(
    val generation: Long,
    val expected: Int,
    val drawn: Int,
    val failed: Int,
) {
    val ready: Boolean get() = expected > 0 && drawn == expected && failed == 0
}
