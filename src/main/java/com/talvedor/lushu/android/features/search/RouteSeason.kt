/*
 * Maps each season to wire integers 1 to 4 with one-character labels, and derives a season from a
 * month.
 */
package com.talvedor.lushu.android.features.search

import java.time.LocalDate

enum class RouteSeason(val wireValue: Int, val label: String) {
    Spring(1, "春"),
    Summer(2, "夏"),
    Autumn(3, "秋"),
    Winter(4, "冬");

    companion object {
        /**
         * Unknown wire values give null.
         */
        fun fromWire(value: Int): RouteSeason? {
            return entries.firstOrNull { it.wireValue == value }
        }

        /**
         * Months 12, 1 and 2, and any value outside 1..12, give Winter.
         */
        fun current(month: Int = LocalDate.now().monthValue): RouteSeason {
            return when (month) {
                in 3..5 -> Spring
                in 6..8 -> Summer
                in 9..11 -> Autumn
                else -> Winter
            }
        }
    }
}
