/*
 * Maps reservation kinds to display titles and wire values; fromWireValue trims and uppercases
 * input, returning null on no match.
 */
package com.talvedor.lushu.android.features.profile

enum class ReservationKind(val title: String, val wireValue: String) {
    Activity("自驾活动", "SELF_DRIVING"),
    Benefit("粉丝福利", "PARTNER_BENEFIT");

    companion object {
        fun fromWireValue(value: String?): ReservationKind? {
            val normalized = value?.trim()?.uppercase()
            return entries.singleOrNull { it.wireValue == normalized }
        }
    }
}
