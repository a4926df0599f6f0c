/*
 * Holds fixed Chinese UI text as composable lambdas that screens pass straight into slots for
 * buttons, rows or lazy list items. Each lambda is created once, when the object is first used,
 * and the same instance is then reused. The receiver type decides where each one fits: RowScope
 * lambdas go in row-scoped slots such as button content, LazyItemScope lambdas go in list items,
 * and plain lambdas fit any no-argument slot.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CommerceScreenLabels {
    /**
     * Draws nothing, for slots that require row content but should stay blank.
     */
    val emptyRowContent: @Composable (RowScope.() -> Unit) = {  }
    val emptyContent: @Composable (() -> Unit) = {  }
    val backTextButton: @Composable (RowScope.() -> Unit) = {
        Text("返回")
    }
    /**
     * Shows the same text as backTextButton but is a separate instance, so the two are not equal
     * by reference.
     */
    val returnLabel: @Composable (RowScope.() -> Unit) = {
        Text("返回")
    }
    val refreshLabel: @Composable (RowScope.() -> Unit) = {
        Text("刷新")
    }
    val itemUnavailableText: @Composable (LazyItemScope.() -> Unit) = {
        Text("该商品暂时无法购买，请稍后再试")
    }
    val loadingPurchaseMethodText: @Composable (LazyItemScope.() -> Unit) = {
        Text("正在获取购买方式…")
    }
    val refetchPurchaseMethodLabel: @Composable (RowScope.() -> Unit) = {
        Text("重新获取购买方式")
    }
    val backToConfirmOrderLabel: @Composable (RowScope.() -> Unit) = {
        Text("返回确认订单")
    }
    val viewedRefillLabel: @Composable (RowScope.() -> Unit) = {
        Text("已查看，重新填写")
    }
    val reconfirmCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
    val reconfirmOrderInfoText: @Composable () -> Unit = {
        Text("重新确认订单资料")
    }
    /**
     * Tells the user to check My Orders first, and warns that resubmitting requires agreeing to
     * the current terms again and creates a new order.
     */
    val reconfirmHintText: @Composable () -> Unit = {
        Text("请先查看我的订单，确认上次提交结果。重新填写后需再次同意当前条款，提交会生成新订单。")
    }
    val myOrdersLabel: @Composable (RowScope.() -> Unit) = {
        Text("我的订单")
    }
    val viewLabel: @Composable (RowScope.() -> Unit) = {
        Text("查看")
    }
    val restoreLastOrderLabel: @Composable (RowScope.() -> Unit) = {
        Text("恢复上次订单")
    }
    /**
     * Only this text sets a style, bodyMedium; the other labels use whatever text style the slot
     * provides.
     */
    val purchaseNoticeText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "购买须知：本商品为数字内容，开通后即可查看，不适用七日无理由退货。付费内容仅支持在平头路书 App 及小程序内查看，App 支持离线下载（仅限 App 内无网查看），不提供文件导出、打印或纸质资料。一个账号同一时间仅可在一台设备登录 App。7日内且未使用的可申请退款，扣除10%手续费；已查看、已离线下载或已加入会员群即视为已使用，不予退款。华住会等合作权益为赠送权益，以合作期为准。", 
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val shippingAddressLabel: @Composable (RowScope.() -> Unit) = {
        Text("收货地址")
    }
    val noOrdersText: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "暂无订单")
    }
    val loadMoreLabel: @Composable (RowScope.() -> Unit) = {
        Text("加载更多")
    }
    val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("确认")
    }
    /**
     * Shows the same text as reconfirmCancelLabel, but is a separate instance.
     */
    val orderActionCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
    val refreshOrdersLabel: @Composable (RowScope.() -> Unit) = {
        Text("刷新订单")
    }
    val collapseDeliveryLabel: @Composable (RowScope.() -> Unit) = {
        Text("收起交付内容")
    }
}
