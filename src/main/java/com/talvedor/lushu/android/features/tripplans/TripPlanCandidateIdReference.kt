/*
 * Property reference to a candidate's id whose get casts its receiver, so a non-candidate receiver
 * throws ClassCastException.
 */
package com.talvedor.lushu.android.features.tripplans

import kotlin.jvm.internal.PropertyReference1Impl

private object TripPlanCandidateIdReference : PropertyReference1Impl(
    TripPlanPoiCandidate::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as TripPlanPoiCandidate).id
}
