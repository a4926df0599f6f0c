/*
 * Zero-argument action that also calls controller.reconfirm when invoked.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitReconfirmActionSecond(private val controller: BenefitController) : () -> Unit {
    override fun invoke() = controller.reconfirm()
}
