/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.talvedor.lushu.android.features.offline

import kotlin.jvm.internal.Lambda

internal object NoItemKey : Function1<Any?, Any?>, Lambda<Any?>(1) {
    override fun invoke(item: Any?): Any? = null
}
