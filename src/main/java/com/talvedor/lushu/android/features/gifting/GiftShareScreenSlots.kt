package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Single composable lambda instances used by [GiftShareScreen].
 */
internal object GiftShareScreenSlots {
    /** 分享页的返回箭头图标。 */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = PtlsColors.bodyText)
    }

    /** 确认撤回按钮的文字节点。 */
    val confirmWithdrawLabel: @Composable RowScope.() -> Unit = {
        Text("确认撤回")
    }

    /** 撤回确认对话框的取消文案。 */
    val keepGiftLabel: @Composable RowScope.() -> Unit = {
        Text("暂不撤回")
    }

    /** 撤回确认对话框的标题。 */
    val withdrawTitle: @Composable () -> Unit = {
        Text("撤回这次赠送？")
    }

    /** 撤回确认正文，提醒额度是否退回以最终结果为准。 */
    val withdrawWarningText: @Composable () -> Unit = {
        Text(
            text = "撤回后，你发出的那串领取凭证会立刻失效，朋友就领不到了。额度是否退回，以最终结果为准。"
        )
    }

    /** 离开确认对话框的确认按钮文案。 */
    val keepSendingLabel: @Composable RowScope.() -> Unit = {
        Text("继续发送")
    }

    /** 离开确认对话框的次级选项。 */
    val leaveAnywayLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "仍要离开",
            color = PtlsColors.secondaryText
        )
    }

    /** 离开确认对话框标题。 */
    val leaveTitle: @Composable () -> Unit = {
        Text("还没发出去，确定离开？")
    }

    /** 离开确认对话框正文。 */
    val leaveWarningText: @Composable () -> Unit = {
        Text("离开后这串凭证无法再次查看。这次赠送会保持「待领取」，继续占用你的年度额度，可在赠送记录里撤回。")
    }
}
