/*
 * Models a load as in progress, loaded with a value, or failed with a message and a flag for
 * needing login.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.Immutable

sealed interface TripPlanLoadState<out T> {
    data object Loading : TripPlanLoadState<Nothing>
    @Immutable
    data class Loaded<T>(val value: T) : TripPlanLoadState<T>
    @Immutable
    data class Failed(val message: String, val needsLogin: Boolean = false) : TripPlanLoadState<Nothing>
}
