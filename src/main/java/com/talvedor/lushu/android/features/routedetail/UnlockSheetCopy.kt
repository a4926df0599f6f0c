/*
 * Groups fixed Chinese copy for the unlock sheet: action labels, fallback price text, and lists of
 * what single-route and membership purchases include.
 */
package com.talvedor.lushu.android.features.routedetail

object UnlockSheetCopy {
    const val MEMBER_PRICE_FALLBACK = "查看价格"
    const val MEMBER_PER = "一次买断 · 长期可看"
    const val SINGLE_EXCLUDED = "其他线路"
    const val REFRESH_ENTITLEMENT = "刷新权益"
    const val VIEW_ORDERS = "查看我的订单"

    val singleIncluded = listOf(
        "本线路全程攻略",
        "本线路导航"
    )
    val memberIncluded = listOf(
        "会员范围内线路可查看",
        "后续实际发布的更新可查看",
        "全部攻略 / 高清图 / 一键导航"
    )
}
