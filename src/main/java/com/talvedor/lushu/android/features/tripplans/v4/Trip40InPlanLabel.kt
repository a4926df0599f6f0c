/*
 * Shows a text label built from inPlan plus one, so a zero-based value of 0 displays as 1.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class Trip40InPlanLabel(private val inPlan: Int) {
    @Composable
    fun RowScope.Content() {
        Text(
            "\u5df2\u5728\u7b2c ${inPlan + 1} \u5929",
        )
    }
}
