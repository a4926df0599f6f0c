package com.talvedor.lushu.android.features.profile

/**
 * 订单状态筛选。`wireStatus` 是订单状态值（0待支付/1已完成/3已取消/空=全部）；
 * `title` 是界面 tab 名。
 */
enum class OrderFilter(val wireStatus: String, val title: String) {
    All("", "全部"),
    Pending("0", "待支付"),
    Completed("1", "已完成"),
    /**
     * No entry uses status 2, so no tab selects it alone.
     */
    Cancelled("3", "已取消"),
}
