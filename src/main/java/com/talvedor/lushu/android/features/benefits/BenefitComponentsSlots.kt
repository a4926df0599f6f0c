/*
 * Holds swappable composable slots for benefit screens, one that draws nothing and one back icon.
 * Each is a public mutable var, so callers get whichever lambda is assigned when they compose.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Suppress("ObjectPropertyName", "ktlint:standard:backing-property-naming")
internal object BenefitComponentsSlots {

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var emptySlot: @Composable () -> Unit = @Composable {}

    @JvmField
    @Suppress("ktlint:compose:backing-property-naming")
    var backIcon: @Composable () -> Unit = @Composable {
        // Draws the back icon at 20 dp in the body text color.
        PtlsFinalIcon(PtlsFinalIcon.Back, Modifier.size(20.dp), PtlsColors.bodyText)
    }
}
