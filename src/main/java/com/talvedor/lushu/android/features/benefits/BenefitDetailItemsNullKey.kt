/*
 * Key function that ignores its input and always returns null.
 */
package com.talvedor.lushu.android.features.benefits

private object BenefitDetailItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
