/*
 * Property reference to BenefitProduct.id whose get casts the receiver and returns the Int id
 * boxed.
 */
package com.talvedor.lushu.android.features.benefits

import kotlin.jvm.internal.PropertyReference1Impl

internal object BenefitProductIdGetterA : PropertyReference1Impl(BenefitProduct::class.java, "id", "getId()I", 0) {
    override fun get(receiver: Any?): Any = (receiver as BenefitProduct).id
}
