/*
 * Shows row text saying how many points moved into alternates, with a prompt to look.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.Trip40MovedLabel(moved: Int) {
    Text(
        "$moved 个点放进备选 · 看看",
    )
}
