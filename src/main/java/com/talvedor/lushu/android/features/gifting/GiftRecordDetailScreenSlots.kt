package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Single composable lambda instances used by [GiftRecordDetailScreen].
 */
internal object GiftRecordDetailScreenSlots {
    /** 详情页顶部的返回箭头图标。 */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = PtlsColors.bodyText)
    }

    /** 撤回确认按钮文案。 */
    val confirmWithdrawLabel: @Composable RowScope.() -> Unit = {
        Text("确认撤回")
    }

    /** 撤回确认对话框的取消按钮文案。 */
    val keepGiftLabel: @Composable RowScope.() -> Unit = {
        Text("暂不撤回")
    }

    /** 撤回确认对话框正文提示。 */
    val withdrawWarningText: @Composable () -> Unit = {
        Text(
            text = "撤回后，你发出的那串领取凭证会立刻失效，朋友就领不到了。额度是否退回，以最终结果为准。"
        )
    }

    /** 撤回确认对话框的标题。 */
    val withdrawTitle: @Composable () -> Unit = {
        Text("撤回这次赠送？")
    }
}
