package com.talvedor.lushu.android.core.map

/** One POI that competes for the day map's pin and chip budget, with its poi_type code. */
data class PoiBudgetCandidate(
    val id: String,
    val poiType: String,
)
