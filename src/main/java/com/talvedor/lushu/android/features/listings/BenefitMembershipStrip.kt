package com.talvedor.lushu.android.features.listings

/**
 * 列表页顶部“会员权益卡”渲染档位。
 */
enum class BenefitMembershipStrip { Hidden, Login, Upsell, Member }
