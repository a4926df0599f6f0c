/*
 * A function that ignores its argument and always returns null.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanDetailNoKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
