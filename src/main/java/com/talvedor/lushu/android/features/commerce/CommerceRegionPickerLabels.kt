/*
 * Holds fixed Chinese-language composable labels for the region picker: a retry button label, a
 * message item for when there are no child regions, and a confirm button label.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CommerceRegionPickerLabels {
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
    val noChildRegionsItem: @Composable LazyItemScope.() -> Unit = {
        Text("暂无下级地区，请返回重新选择；如地区尚未收录，请联系客服。")
    }
    val confirmRegionButtonLabel: @Composable RowScope.() -> Unit = {
        Text("确定地区")
    }
}
