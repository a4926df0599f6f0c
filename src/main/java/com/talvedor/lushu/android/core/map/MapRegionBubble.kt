package com.talvedor.lushu.android.core.map

/** 区域气泡：名称、计数、坐标和选中状态。 */
data class MapRegionBubble(
  val name: String,
  val count: Int,
  val latitude: Double,
  val longitude: Double,
  val selected: Boolean = false,
)
