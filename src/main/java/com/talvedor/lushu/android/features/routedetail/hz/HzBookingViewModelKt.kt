/*
 * Booking may start only when nothing is loading, no consent or name popup shows, and no web URL
 * is open.
 */
@file:JvmName("HzBookingViewModelKt")

package com.talvedor.lushu.android.features.routedetail.hz

fun canStartHzBooking(state: HzBookingViewModel.UiState): Boolean =
    !state.isLoading &&
        !state.showShareConsent &&
        !state.showNamePopup &&
        state.webUrl == null
