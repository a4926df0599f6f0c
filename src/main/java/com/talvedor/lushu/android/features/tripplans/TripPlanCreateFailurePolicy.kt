/*
 * Builds the message shown when creating a plan fails.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.network.userVisibleMessage

internal object TripPlanCreateFailurePolicy {
    fun message(error: Throwable): String {
        // Trimming trailing punctuation keeps the appended sentence from doubling the marks.
        val failure = error.userVisibleMessage("生成计划失败").trimEnd('。', '.', '；', ';', '，', ',')
        return "$failure。重试前请先回到计划列表看看有没有新计划，没有再重新生成，以免重复创建。"
    }
}
