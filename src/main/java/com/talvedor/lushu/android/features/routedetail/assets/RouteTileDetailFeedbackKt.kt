/*
 * Maps each detail-hint phase to a fixed Chinese message; the FAILED message asks the user to tap
 * and try again.
 */
@file:JvmName("RouteTileDetailFeedbackKt")

package com.talvedor.lushu.android.features.routedetail.assets

fun RouteTileDetailPhase.label(): String =
    when (this) {
        RouteTileDetailPhase.WAITING -> "高清细节，正在赶来…"
        RouteTileDetailPhase.SLOW -> "还在路上，请稍等一下…"
        RouteTileDetailPhase.SUCCESS -> "清楚啦，慢慢看"
        RouteTileDetailPhase.FAILED -> "这次没加载好，点我再试试"
        RouteTileDetailPhase.HIDDEN -> ""
    }
