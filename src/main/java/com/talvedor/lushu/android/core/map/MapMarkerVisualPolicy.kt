/*
 * Holds marker and cluster size constants, plus pure helpers that size clusters, format their
 * counts and pick one annotation to stand for a group.
 */
package com.talvedor.lushu.android.core.map

object MapMarkerVisualPolicy {
    const val COMPACT_DIAMETER_DP = 46
    const val SELECTED_DIAMETER_DP = 56
    const val SMALL_CLUSTER_DIAMETER_DP = 48
    const val LARGE_CLUSTER_DIAMETER_DP = 56
    const val CLUSTER_LARGE_THRESHOLD = 10
    const val CLUSTER_COUNT_CAP = 20
    const val ANIMATION_DURATION_MS = 220L

    // 这是同簇标注中心点之间的最小距离：基础标记直径加上最小间隔。
    const val MINIMUM_CENTER_DISTANCE_DP =
        COMPACT_DIAMETER_DP + 6

    // 未展开时两个视觉轮廓之间保留的最小间隔。
    const val MINIMUM_PIN_GAP_DP = 6

    fun clusterDiameterDp(count: Int): Int =
        if (count >= CLUSTER_LARGE_THRESHOLD) LARGE_CLUSTER_DIAMETER_DP else SMALL_CLUSTER_DIAMETER_DP

    /**
     * Counts above 20 show "20+" and counts below 2 show "2": 25 gives "20+" and 1 gives "2".
     */
    fun clusterCountText(count: Int): String =
        if (count > CLUSTER_COUNT_CAP) "$CLUSTER_COUNT_CAP+" else count.coerceAtLeast(2).toString()

    /**
     * Prefers annotations that have a photo, then ones with a sortOrder, then the lowest
     * sortOrder, then the smallest id.
     */
    fun stableRepresentative(annotations: List<MapAnnotation>): MapAnnotation? =
        annotations.minWithOrNull(
            compareBy<MapAnnotation> { it.photoImage == null }
                .thenBy { it.sortOrder == null }
                .thenBy { it.sortOrder ?: Int.MAX_VALUE }
                .thenBy { it.id.orEmpty() }
        )
}
