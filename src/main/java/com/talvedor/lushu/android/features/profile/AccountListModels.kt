/*
 * Shared helpers for account lists: they derive route summary counts, map order product-type codes
 * to labels and decide which order codes belong to each tab section.
 */
package com.talvedor.lushu.android.features.profile

internal val CANCELLABLE_STATUS_CODES = setOf("PENDING_REVIEW", "APPROVED")

private val ROUTE_TAB_EXTRA_ORDER_TYPES = setOf("00", "01")

/**
 * A summary counts as known when the server sent a total or at least one route loaded.
 */
internal fun myRoutesSummaryKnown(items: List<MyRouteItem>, totalItems: Int?): Boolean =
    totalItems != null || items.isNotEmpty()

internal fun myRoutesSummary(items: List<MyRouteItem>, totalItems: Int?): MyRoutesSummary =
    MyRoutesSummary(
        totalUnlocked = totalItems ?: items.size,
        updated = items.count { it.hasUpdate },
        expiring = items.count { it.isExpiring },
    )

internal fun orderProductTypeText(productType: String): String? = when (productType) {
    "00" -> "会员"
    "01" -> "网盘攻略"
    "02" -> "自驾活动"
    "03" -> "四季玩法"
    "04" -> "粉丝福利"
    else -> null
}

/**
 * Section "03" also takes codes "00" and "01", and section "04" also takes every code that has no
 * label.
 */
internal fun orderInSection(code: String, section: String): Boolean = when (section) {
    "03" -> code == section || code in ROUTE_TAB_EXTRA_ORDER_TYPES
    "04" -> code == section || orderProductTypeText(code) == null
    else -> code == section
}
