/*
 * Builds an optional two-part success subtitle from the target, a trimmed route title and the
 * published route count. Generic gets no subtitle.
 */
package com.talvedor.lushu.android.features.payment

/**
 * 支付成功页副标题文案。
 *
 * - 会员：会员范围内线路已解锁 · 后续实际发布的更新可查看
 * - 线路解锁：线路标题已解锁，以及其他会员免费线路数量
 * - Generic 无副标题
 */
fun paymentSuccessSubtitle(
    target: PaymentSuccessTarget,
    routeTitle: String? = null,
    publishedRouteCount: Int? = null,
): PaymentSuccessSubtitle? = when (target) {
    PaymentSuccessTarget.LifetimeMembership -> PaymentSuccessSubtitle(
        lead = "会员范围内线路",
        rest = "已解锁 · 后续实际发布的更新可查看",
    )
    is PaymentSuccessTarget.RouteUnlock -> {
        // A blank or whitespace-only title is treated the same as a missing one.
        val title = routeTitle?.trim()?.takeIf { it.isNotEmpty() }
        // The unlocked route is excluded from the count: 5 gives 4, while 1, 0 or null give no
        // count.
        val others = publishedRouteCount?.minus(1)?.takeIf { it > 0 }
        when {
            title != null && others != null -> PaymentSuccessSubtitle(
                lead = title,
                rest = "已解锁 · 其他 $others 条会员免费",
            )
            title != null -> PaymentSuccessSubtitle(
                lead = title,
                rest = "已解锁",
            )
            // With no title the lead is empty, so only the count text is shown.
            others != null -> PaymentSuccessSubtitle(
                lead = "",
                rest = "其他 $others 条会员免费",
            )
            else -> null
        }
    }
    PaymentSuccessTarget.Generic -> null
}
