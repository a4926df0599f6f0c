package com.talvedor.lushu.android.features.home

/** 主推荐角标类型：不显示 / VIP / 已解锁。 */
enum class HomeLeadBadgeKind { None, Vip, Unlocked }
