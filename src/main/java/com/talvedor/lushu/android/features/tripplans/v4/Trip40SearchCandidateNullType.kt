/*
 * Gives every stop the same null content type, whatever its fields.
 */
package com.talvedor.lushu.android.features.tripplans.v4

object Trip40SearchCandidateNullType : Function1<Trip40Stop, Nothing?> {
    override fun invoke(item: Trip40Stop): Nothing? = null
}
