package com.talvedor.lushu.android.features.home.map

/**
 * 首页地图浏览态路线列表的稳定排序（纯函数）。
 *
 * 客户端按 guideId 固定排序即可让顺序天然稳定：
 *  - 新增项按 guideId 落位；
 *  - 更新项位置不变；
 *  - 消失项自然掉出。
 */
object HomeOverviewMapOrdering {
    /**
     * 无锚点场景的初始展示顺序：按 guideId 升序。
     */
    fun sortedByRouteId(routes: List<OverviewRouteItem>): List<OverviewRouteItem> =
        routes.sortedBy { it.guideId }

    /**
     * [incoming] 相对 [previous] 的合并：已在 [previous] 里的项原地更新（位置不变）；
     * [previous] 里有而 [incoming] 里已不存在的项直接丢弃；
     * 新增项按 guideId 落位，追加在后。[incoming] 中重复的 guideId 以首次出现为准。
     */
    fun mergeKeepingOrder(
        previous: List<OverviewRouteItem>,
        incoming: List<OverviewRouteItem>,
    ): List<OverviewRouteItem> {
        val incomingById = LinkedHashMap<Int, OverviewRouteItem>()
        // putIfAbsent keeps the first item for each guideId while keeping incoming order.
        incoming.forEach { incomingById.putIfAbsent(it.guideId, it) }
        val placed = HashSet<Int>(previous.size)
        val updated = previous.mapNotNull { item ->
            val updatedItem = incomingById[item.guideId] ?: return@mapNotNull null // 已不存在：丢，不补在末尾
            // If previous repeats a guideId, only its first position survives.
            if (!placed.add(item.guideId)) return@mapNotNull null // 防御性去重
            updatedItem
        }
        // For example, previous [3,1] and incoming [1,5,2,3] give [3,1,2,5].
        val added = incomingById.values
            .filter { it.guideId !in placed }
            .sortedBy { it.guideId }
        return updated + added
    }

    /**
     * 已选中路线、已选中地区或列表已滚离起点时，保持当前排列。
     */
    fun shouldHoldOrder(
        hasSelectedRoute: Boolean,
        hasSelectedRegion: Boolean,
        listScrolledAwayFromStart: Boolean,
    ): Boolean = hasSelectedRoute || hasSelectedRegion || listScrolledAwayFromStart
}
