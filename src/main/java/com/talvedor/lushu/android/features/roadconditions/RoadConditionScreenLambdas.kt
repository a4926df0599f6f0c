/*
 * Defines reusable composable lambdas for the road-condition screens: a comment list header, a
 * cancel label, input label and hint, a back icon and a retry label. Because each one is a
 * top-level value, it is a single shared instance rather than a new lambda for every use.
 */
package com.talvedor.lushu.android.features.roadconditions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * The LazyItemScope receiver lets this serve as a lazy list item's content, with 16dp padding
 * around the title.
 */
private val commentTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        "路况评论",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * The RowScope receiver matches a button's content slot.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
}
private val commentContentLabel: @Composable () -> Unit = { Text("评论内容") }
private val commentInputHint: @Composable () -> Unit = { Text("请输入内容") }
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = PtlsColors.bodyText)
}

private val retryButtonText: @Composable RowScope.() -> Unit = { Text("重试") }
