/*
 * Selects the user's default address when none is chosen yet. The effect restarts whenever the
 * address list changes, reads the current benefit state, and passes the first address flagged
 * defaultAddress to controller.edit.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.talvedor.lushu.android.features.commerce.CommerceUiState

@Composable
private fun BenefitDefaultAddressSelector(
    state: State<BenefitUiState>,
    addressState: State<CommerceUiState>,
    controller: BenefitController
) {
    LaunchedEffect(addressState.value.addresses) {
        // Returns early when shipping is already set or the state is frozen, so an existing choice
        // is not replaced. An empty list or a list with no default changes nothing.
        if (state.value.shipping != null || state.value.frozen) return@LaunchedEffect
        addressState.value.addresses.firstOrNull { it.defaultAddress }
            ?.let { controller.edit(address = it.address) }
    }
}
