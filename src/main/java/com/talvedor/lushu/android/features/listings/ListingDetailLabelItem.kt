/*
 * Draws one label row in a lazy list as small brand-green text on a soft rounded background.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

class ListingDetailLabelItem(val items: List<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a String.
        val label = items[index] as String
                        // Background comes before padding, so the 12dp rounded pill wraps the 8dp
                        // horizontal and 5dp vertical padding rather than hugging the text.
                        Text(
                            label,
                            style = MaterialTheme.typography.labelSmall,
                            color = PtlsColors.brandGreen,
                            modifier = Modifier
                                .background(
                                    PtlsColors.surfaceSoft,
                                    RoundedCornerShape(12.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                        )
    }
}
