/*
 * Binds a fixed index to shared selection state as a no-argument callback that reselects that
 * index on every call.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.runtime.MutableIntState

/** 将选中索引设为 [index]。 */
internal class PhotoWallSelectAction(
    private val index: Int,
    private val selectedIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedIndex.intValue = index
    }
}
