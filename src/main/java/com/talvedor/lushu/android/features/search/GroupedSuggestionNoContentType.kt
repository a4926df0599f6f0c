package com.talvedor.lushu.android.features.search

import kotlin.jvm.functions.Function1

// Default content type for list items: none.
object GroupedSuggestionNoContentType : Function1<Any, Nothing?> {
    /**
     * Every item maps to null, so none is distinguished by type.
     */
    override fun invoke(item: Any): Nothing? = null
}
