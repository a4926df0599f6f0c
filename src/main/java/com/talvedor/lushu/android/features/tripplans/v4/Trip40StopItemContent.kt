/*
 * Draws a stop row as the stop's name in a Text with 8 dp padding on every side. The stop is found
 * by its index in the list passed in at construction.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class Trip40StopItemContent(
    private val items: List<Trip40Stop>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws, so the row count must match items.size.
        val stop = items[index]
        Text(
            text = stop.name,
            modifier = Modifier.padding(8.dp),
        )
    }
}
