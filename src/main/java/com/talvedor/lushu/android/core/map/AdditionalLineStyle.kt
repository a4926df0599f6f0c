package com.talvedor.lushu.android.core.map

/**
 * How RouteMapContainer draws its additional lines: DayGroups colours each by its group number
 * (RouteGroupPalette); Overview and Selection highlight the selected group and mute the rest,
 * Overview in the brand colours, Selection over a grey.
 */
enum class AdditionalLineStyle {
    DayGroups,
    Overview,
    Selection,
}
