/*
 * Gives each POI category a two-digit code, labels, an icon, an ARGB color, a stacking z-index and
 * whether its map label shows by default. fromCode resolves raw codes to a category, and mapLabel
 * picks the text shown beside a marker. filterOrder fixes the order in which categories are
 * listed.
 */
package com.talvedor.lushu.android.core.map

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.talvedor.lushu.android.R

enum class PoiVisualSpec(
    val code: String,
    val filterLabel: String,
    val summaryLabel: String,
    @DrawableRes val iconRes: Int,
    @ColorInt val color: Int,
    val zIndex: Float,
    val showsMapLabelByDefault: Boolean,
) {
    FreeScenic("01", "免费景点", "景点", R.drawable.ic_poi_scenic_free, 0xFF5B9479.toInt(), 40f, true),
    TicketScenic("02", "门票景点", "门票", R.drawable.ic_poi_scenic_ticket, 0xFF4F8A9F.toInt(), 40f, true),
    Stay("03", "住宿", "住宿", R.drawable.ic_poi_stay, 0xFF8E6A8A.toInt(), 30f, true),
    Food("04", "美食", "美食", R.drawable.ic_poi_food, 0xFFC9914A.toInt(), 30f, true),
    Shopping("05", "购物", "购物", R.drawable.ic_poi_shopping, 0xFFA85F78.toInt(), 20f, false),
    Charging("07", "充电", "充电", R.drawable.ic_poi_charging, 0xFF4E8A5E.toInt(), 20f, false),
    Camp("08", "自驾营地", "营地", R.drawable.ic_poi_camp, 0xFF7A6A4F.toInt(), 30f, true),
    Gas("09", "加油", "加油", R.drawable.ic_poi_gas, 0xFFB85D48.toInt(), 20f, false),
    Other("99", "其他", "其他", R.drawable.ic_poi_other, 0xFF8C857B.toInt(), 10f, false);

    /**
     * Other never gets a label, and categories hidden by default get one only when forceLabel is
     * set. A TicketScenic title gains a ticket suffix, while Shopping with forceLabel false
     * returns null.
     */
    fun mapLabel(title: String, forceLabel: Boolean): String? {
        if (this == Other) return null
        if (!showsMapLabelByDefault && !forceLabel) return null
        return if (this == TicketScenic) "$title · 门票" else title
    }

    companion object {
        val filterOrder = listOf(
            FreeScenic,
            TicketScenic,
            Stay,
            Food,
            Shopping,
            Charging,
            Camp,
            Gas,
            Other,
        )

        /**
         * The code is trimmed and left-padded to two characters before matching, so "7" and " 7 "
         * both give Charging. Any unmatched code, including a longer one such as "001", falls back
         * to Other.
         */
        fun fromCode(raw: String): PoiVisualSpec =
            when (raw.trim().padStart(2, '0')) {
                FreeScenic.code -> FreeScenic
                TicketScenic.code -> TicketScenic
                Stay.code -> Stay
                Food.code -> Food
                Shopping.code -> Shopping
                Charging.code -> Charging
                Camp.code -> Camp
                Gas.code -> Gas
                else -> Other
            }
    }
}
