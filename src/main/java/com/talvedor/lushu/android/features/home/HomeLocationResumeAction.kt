package com.talvedor.lushu.android.features.home

/**
 * 从系统侧回流时对位置做的动作。
 */
internal enum class HomeLocationResumeAction {
    /** 不处理。 */
    None,

    /** 重定位拿新坐标。 */
    Relocate,

    /** 权限仍不可用，标记为需要定位权限。 */
    MarkNeedsPermission,
}
