package com.talvedor.lushu.android.features.membership

/**
 * Every field is nullable, so callers must handle each missing part separately.
 */
internal data class MembershipProductContent(
    val title: String?,
    val priceText: String?,
    val subtitle: String?,
    val purchaseNotes: String?,
)
