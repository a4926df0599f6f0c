/*
 * Holds a fixed Chinese label string as a compile-time constant.
 */
package com.talvedor.lushu.android.features.home.map

internal object OverviewMapCopy {
    const val SEARCH_AREA = "搜索这片区域"
}
