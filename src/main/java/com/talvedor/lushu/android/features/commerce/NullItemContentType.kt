package com.talvedor.lushu.android.features.commerce

// Default content type for list items: always null.
object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
