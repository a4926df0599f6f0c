/*
 * This is an immutable value for one region bubble. Data-class equality compares all five fields,
 * and selected defaults to false.
 */
package com.talvedor.lushu.android.core.map

/** 区域气泡：名称、计数、坐标和选中状态。 */
data class MapRegionBubble(
  val name: String,
  val count: Int,
  val latitude: Double,
  val longitude: Double,
  val selected: Boolean = false,
) {
  companion object {
    /** 低于此缩放级别时显示区域气泡，其后的游玩点（hideBehindRegionBubbles）隐藏。 */
    const val MAX_ZOOM = 6.2f
  }
}
