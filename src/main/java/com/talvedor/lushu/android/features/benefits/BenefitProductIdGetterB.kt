/*
 * Reads BenefitProduct.id through a property reference; a receiver of any other type makes get
 * throw ClassCastException.
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.jvm.internal.PropertyReference1Impl

internal object BenefitProductIdGetterB : PropertyReference1Impl(BenefitProduct::class.java, "id", "getId()I", 0) {
    override fun get(receiver: Any?): Any = (receiver as BenefitProduct).id
}
