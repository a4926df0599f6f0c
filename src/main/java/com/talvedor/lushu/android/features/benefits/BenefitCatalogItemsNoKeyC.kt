package com.talvedor.lushu.android.features.benefits

import kotlin.jvm.internal.Lambda

// Default content type: every item has none.
internal object BenefitCatalogItemsNoKeyC : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * The argument is ignored, so even a null item gets null back.
     */
    override fun invoke(item: Any?): Nothing? = null
}
