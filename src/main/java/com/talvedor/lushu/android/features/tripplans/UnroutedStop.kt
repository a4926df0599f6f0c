package com.talvedor.lushu.android.features.tripplans

/** 当天已存在但未加入路线的点位。 */
data class UnroutedStop(
    val stopId: String,
    val dayId: Long,
    val title: String,
    val longitude: Double,
    val latitude: Double,
    val sortOrder: Int,
    val navigationEnabled: Boolean
)
