/*
 * Turns a numeric service error code into an exception that carries a fixed user-facing message.
 * Codes 10020 and 10021 share one message, and any code not listed gets a generic retry message.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.core.network.UserFacingMessageException

class BenefitFailure(val code: Int) : UserFacingMessageException(
    when (code) {
        10020, 10021 -> "登录已失效，请重新登录"
        23903 -> "资料或价格有变化，请刷新后重新确认"
        23906 -> "当前状态不能进行该操作，请刷新"
        23907 -> "记录不存在或不属于当前账号"
        23908 -> "该商品已下架或暂不可用"
        23920 -> "福利资料暂时无法确认，请刷新重试"
        23921 -> "所需资料不符合要求，请检查后重试"
        23922 -> "请从新版福利入口操作"
        23923 -> "请阅读并同意资料用途说明"
        23924 -> "已达到领取或购买上限，请查看已有订单或福利"
        23925 -> "这项福利暂未开放"
        23926 -> "开通永久会员后可领取"
        23927 -> "优惠券已过期"
        23928 -> "需填写身份证的商品每单只能购买1份"
        else -> "福利服务暂时不可用，请稍后重试"
    },
)
