/*
 * Wraps the home location click as a no-argument callback. When called, it forwards the view
 * model, the context and both mutable flags (location denied and the location primer) to
 * onLocationClick.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HomeLocationClick(
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val locationDenied: MutableState<Boolean>,
    private val showLocationPrimer: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onLocationClick(viewModel, context, locationDenied, showLocationPrimer)
    }
}
