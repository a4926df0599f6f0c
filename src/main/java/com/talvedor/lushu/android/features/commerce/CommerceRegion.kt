package com.talvedor.lushu.android.features.commerce

/** One province, city or district of the region table: its code and its name. */
data class CommerceRegion(val code: String, val name: String)
