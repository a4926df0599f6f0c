package com.talvedor.lushu.android.features.search

import kotlin.jvm.functions.Function1

// Default content type for list items: none.
object NoContentType9 : Function1<Any, Nothing?> {
    /**
     * The argument is ignored; any item, of any type, gives null.
     */
    override fun invoke(item: Any): Nothing? = null
}
