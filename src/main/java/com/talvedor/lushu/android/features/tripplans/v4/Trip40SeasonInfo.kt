/*
 * Carries one guide's raw recommended-season text, parses it into months on every access and
 * builds a display label from it.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40SeasonInfo(
    val guideId: String,
    val title: String,
    val raw: String
) {
    val months: List<Int>? get() = Trip40Rules.parseSeason(raw)
    val label: String get() {
        // A blank title falls back to a name built from the guide id.
        val source = title.ifBlank { "线路 $guideId" }
        return "来源〈$source〉官方推荐季节：$raw"
    }
}
