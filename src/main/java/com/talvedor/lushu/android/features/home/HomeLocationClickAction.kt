package com.talvedor.lushu.android.features.home

/** 用户点击定位按钮时的动作。 */
internal enum class HomeLocationClickAction {
    /** 刷新位置。 */
    Locate,

    /** 跳转系统设定。 */
    OpenSettings,

    /** 展示定位授权说明。 */
    ShowPrimer,
}
