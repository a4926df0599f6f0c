/*
 * No-argument action that marks content as expanded; it never collapses it again.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.runtime.MutableState

internal class ExpandContentAction(
    private val contentExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        contentExpanded.value = true
    }
}
