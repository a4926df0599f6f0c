/*
 * Wraps CommerceController.makeDefaultOnCreate as a one-argument function that passes each Boolean
 * through unchanged.
 */
package com.talvedor.lushu.android.features.commerce

private class MakeDefaultOnCreateReference(
    private val controller: CommerceController,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        controller.makeDefaultOnCreate(value)
    }
}
