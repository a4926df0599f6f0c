/*
 * Reusable RowScope composable lambdas, such as button content: a close text in the secondary text
 * color and a plain continue-viewing text.
 */
package com.talvedor.lushu.android.features.weblogin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.ui.theme.PtlsColors

internal object WebLoginScreenLabels {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
            color = PtlsColors.secondaryText,
        )
    }

    internal val continueViewingLabel: @Composable RowScope.() -> Unit = {
        Text("继续查看")
    }
}
