/*
 * Four location states for home; only Located carries data, a city string.
 */
package com.talvedor.lushu.android.features.home

sealed interface HomeLocationState {
    data class Located(val city: String) : HomeLocationState

    data object Locating : HomeLocationState

    data object NeedsPermission : HomeLocationState

    data object Failed : HomeLocationState
}
