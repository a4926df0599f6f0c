/*
 * Holds the single-character composable labels for the decrease and increase buttons, each created
 * once as an object property.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ProductSpecificationSheetLabels {
    val decreaseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u2212")
    }
    val increaseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("＋")
    }
}
