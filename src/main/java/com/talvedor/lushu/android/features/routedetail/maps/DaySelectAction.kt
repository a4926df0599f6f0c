/*
 * Turns a tap on a day into a callback: locked days fire onLockedTap, others go to onSelect.
 */
package com.talvedor.lushu.android.features.routedetail.maps

internal class DaySelectAction(
    private val day: JourneyDaySwitchDay,
    private val onLockedTap: () -> Unit,
    private val onSelect: (JourneyDaySwitchDay) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (day.locked) {
            onLockedTap()
        } else {
            onSelect(day)
        }
    }
}
