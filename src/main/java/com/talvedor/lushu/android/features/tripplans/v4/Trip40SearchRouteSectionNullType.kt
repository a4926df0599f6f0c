/*
 * Returns a null content type for every official route in a section.
 */
package com.talvedor.lushu.android.features.tripplans.v4

object Trip40SearchRouteSectionNullType : Function1<Trip40OfficialRoute, Nothing?> {
    override fun invoke(item: Trip40OfficialRoute): Nothing? = null
}
