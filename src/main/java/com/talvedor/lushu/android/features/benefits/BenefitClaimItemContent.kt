/*
 * Draws the lazy-list row for an index: the claim found there is shown by
 * BenefitClaimPrimaryContent inside a clickable BenefitPanel.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class BenefitClaimItemContent(
    private val items: List<BenefitClaim>,
    private val onRecord: (BenefitClaim) -> Unit,
    private val onPrimary: (BenefitClaim) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val claim = items[index]
        // Tapping the panel reports this row's claim to onRecord, while onPrimary is passed
        // unchanged to the inner content.
        BenefitPanel(
            modifier = Modifier.clickable { onRecord(claim) },
        ) { BenefitClaimPrimaryContent(claim, onPrimary) }
    }
}
