/*
 * Content-type function that ignores its item and always returns null.
 */
package com.talvedor.lushu.android.features.benefits

private object BenefitNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
