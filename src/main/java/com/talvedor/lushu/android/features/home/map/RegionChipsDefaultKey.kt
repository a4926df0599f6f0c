/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.talvedor.lushu.android.features.home.map

private object RegionChipsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
