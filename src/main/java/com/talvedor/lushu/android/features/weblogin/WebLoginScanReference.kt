/*
 * Wraps the controller's scan method as a plain string callback.
 */
package com.talvedor.lushu.android.features.weblogin

class WebLoginScanReference(private val controller: WebLoginController) : (String) -> Unit {
    override fun invoke(text: String) {
        controller.scan(text)
    }
}
