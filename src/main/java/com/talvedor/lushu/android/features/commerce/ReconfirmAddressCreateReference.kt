/*
 * Wraps CommerceController.reconfirmAddressCreate as a no-argument function that calls it on every
 * invocation.
 */
package com.talvedor.lushu.android.features.commerce

private class ReconfirmAddressCreateReference(
    private val controller: CommerceController,
) : Function0<Unit> {
    override fun invoke() {
        controller.reconfirmAddressCreate()
    }
}
