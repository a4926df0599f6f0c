/*
 * Claim states, each with a fixed Chinese label text.
 */
package com.talvedor.lushu.android.features.benefits

enum class BenefitClaimState(val label: String) {
    PENDING("待处理"),
    CLAIMED("已领取"),
    REJECTED("领取未成功"),
    USED("已使用"),
    NOT_YET_VALID("未生效"),
    EXPIRED("已过期"),
    UNKNOWN("结果待确认")
}
