package com.talvedor.lushu.android.features.commerce

private class CommerceRestoreAcceptTerms(controller: CommerceController) : (Boolean) -> Unit {
    private val controller: CommerceController = controller

    /**
     * Forwards accepted unchanged, so both true and false reach acceptTerms.
     */
    override fun invoke(accepted: Boolean) {
        this.controller.acceptTerms(accepted)
    }
}
