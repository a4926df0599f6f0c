/*
 * Wraps a backend business code in a user-facing exception whose message is chosen from that code.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.UserFacingMessageException

class CommerceFailure(
    val businessCode: Int,
) : UserFacingMessageException(failureMessage(businessCode))

/**
 * Codes 10020 and 10021 share one text, and any unlisted code gets the generic fallback.
 */
private fun failureMessage(businessCode: Int) = when (businessCode) {
    10020, 10021 -> "登录已失效，请重新登录"
    23901 -> "资料不完整或格式有误，请检查后重试"
    23902 -> "地址已不可用，请重新选择"
    23903 -> "资料或订单状态有变化，请刷新后重新确认"
    23904 -> "最多保存20个地址，请删除不用的地址后再添加"
    23906 -> "当前状态不能进行该操作，请刷新订单"
    23907 -> "订单不存在或不属于当前账号"
    23908 -> "该商品暂不可购买，请稍后再试"
    23910 -> "交付内容暂时无法读取，请稍后重试"
    else -> "福利服务暂时不可用，请稍后重试"
}
