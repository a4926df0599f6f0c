package com.talvedor.lushu.android.features.routedetail

/**
 * 行程卡的正文与一行里程/驾车信息。
 */

data class JourneyCardTravelInfo(
    val narrative: String,
    val travelLine: String,
)
