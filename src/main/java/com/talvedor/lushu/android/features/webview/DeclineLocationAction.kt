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

private fun declineLocation(
    locationGate: WebLocationPermissionGate,
    request: WebLocationRequest,
    locationRequest: MutableState<WebLocationRequest?>
) {
    // The dialog closes first; the gate then answers this request id with a refusal.
    locationRequest.value = null
    locationGate.resolve(request.id, false, false, false)
}
