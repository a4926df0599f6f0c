/*
 * Immutable web login screen state, starting by default in the scan phase with empty text.
 */
package com.talvedor.lushu.android.features.weblogin

data class WebLoginUi(
    val phase: WebLoginPhase = WebLoginPhase.SCAN,
    val code: String = "",
    val browser: String = "",
    val seconds: Long = 0,
    val message: String? = null,
    val decision: Boolean? = null,
) {
    /**
     * True only during LOADING or SUBMITTING.
     */
    val busy: Boolean get() = phase == WebLoginPhase.LOADING || phase == WebLoginPhase.SUBMITTING
}
