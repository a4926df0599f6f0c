/*
 * A closed set of list badges: listChip picks one per plan and chipText renders it.
 */
package com.talvedor.lushu.android.features.tripplans

/** 行程的状态角标。 */
internal sealed interface TripPlanListChip {
    /** 路线已生成。 */
    data object RouteReady : TripPlanListChip

    /** 还没有可解析的 startDate。 */
    data object Undated : TripPlanListChip

    /** 距出发天数，0 = 今天出发。 */
    data class Countdown(val days: Long) : TripPlanListChip

    data object Departed : TripPlanListChip
}
