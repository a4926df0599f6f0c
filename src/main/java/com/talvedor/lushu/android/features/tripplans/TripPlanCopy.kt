/*
 * Collects user-facing Chinese message texts for trip-plan screens, with builders that splice a
 * page name or day number into the text.
 */
package com.talvedor.lushu.android.features.tripplans

internal object TripPlanCopy {
    const val ACCOUNT_CHANGED_ACTION = "账号有变化，这次操作没有完成，请返回后重新打开再试。"
    const val CONFIRM_ROUTE_ACCESS_FAILED = "暂时没能确认这条线路是否已解锁，请稍后重试"
    const val STRUCTURE_EDIT_UNAVAILABLE = "暂时不能增减天数，请稍后再试"

    fun accountChangedReopen(page: String): String = "账号有变化，请返回后重新打开$page。"

    fun dayLabel(dayIndex: Int): String = "第 $dayIndex 天"

    fun stopMovedToDay(dayIndex: Int): String =
        "已移到第 $dayIndex 天。原来那天和第 $dayIndex 天的路线都需要重新生成。"
}
