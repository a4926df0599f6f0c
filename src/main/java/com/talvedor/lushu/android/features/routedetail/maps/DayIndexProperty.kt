package com.talvedor.lushu.android.features.routedetail.maps

// Property reference to JourneyDaySwitchDay.dayIndex, used as the list item key.
internal object DayIndexProperty : kotlin.jvm.internal.PropertyReference1Impl(
    JourneyDaySwitchDay::class.java,
    "dayIndex",
    "getDayIndex()I",
    0
) {
    /**
     * The cast is unchecked, so any receiver that is not JourneyDaySwitchDay throws
     * ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as JourneyDaySwitchDay).dayIndex
}
