/*
 * Key function that ignores its argument and always returns null.
 */
package com.talvedor.lushu.android.features.home.map

private object OverviewRoutePanelDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
