/*
 * Holds a trip plan as an immutable list of days with optional metadata; patch returns a copy with
 * one day transformed.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.time.LocalDate

data class Trip40Plan(
    val days: List<Trip40Day>,
    val name: String = "我的行程",
    val startDate: LocalDate? = null,
    val blankQuota: Int? = null,
    val version: String? = null,
    val localId: String? = null,
    val planId: String? = null,
    val remark: String = "",
    val coordinateContractKnown: Boolean = true
) {
    /**
     * The block runs only for the day at index, so an out-of-range index transforms no day but
     * still resets the flag on all of them. For three days and index 1, day 1 is transformed and
     * days 0 and 2 are copied unchanged apart from the flag.
     */
    fun patch(index: Int, block: (Trip40Day) -> Trip40Day) =
        copy(days = days.mapIndexed { i, day ->
            val patched = if (i == index) block(day) else day
            // Every day is copied with its fourteenth property reset to false.
            patched.copy(
                patched.component1(),
                patched.component2(),
                patched.component3(),
                patched.component4(),
                patched.component5(),
                patched.component6(),
                patched.component7(),
                patched.component8(),
                patched.component9(),
                patched.component10(),
                patched.component11(),
                patched.component12(),
                patched.component13(),
                false
            )
        })
}
