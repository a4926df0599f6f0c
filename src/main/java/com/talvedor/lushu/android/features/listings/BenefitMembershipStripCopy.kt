package com.talvedor.lushu.android.features.listings

/**
 * 列表页权益卡文案。
 */
data class BenefitMembershipStripCopy(
    val title: String,
    val subtitle: String,
    val action: String?,
    val clickable: Boolean,
)
