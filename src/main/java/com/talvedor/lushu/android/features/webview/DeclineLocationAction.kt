package com.talvedor.lushu.android.features.webview

import androidx.compose.runtime.MutableState

/** Declines the given location request through the permission gate. */
internal class DeclineLocationAction(
    private val locationGate: WebLocationPermissionGate,
    private val request: WebLocationRequest,
    private val locationRequest: MutableState<WebLocationRequest?>
) : () -> Unit {
    /**
     * Acts on the request it was built with, not on whatever locationRequest holds later.
     */
    override fun invoke() = declineLocation(locationGate, request, locationRequest)
}
