/*
 * Pairs each report type with its integer wire value and display label.
 */
package com.talvedor.lushu.android.features.roadconditions

/**
 * Wire values skip numbers, so CHARGING has ordinal 5 but wireValue 7.
 */
enum class RoadReportType(val wireValue: Int, val label: String) {
    ROAD_POINT(0, "路况点"),
    TRAVEL_POINT(1, "畅游点"),
    TOLL_POINT(2, "收费点"),
    LODGING(3, "住宿"),
    FOOD(4, "美食"),
    CHARGING(7, "充电站"),
    FUEL(9, "加油站"),
    OTHER(99, "其他")
}
