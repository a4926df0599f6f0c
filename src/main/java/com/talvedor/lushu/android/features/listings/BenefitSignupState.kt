/*
 * Screen state for the signup form. quantityInput holds the typed text separately from the parsed
 * quantity, and both start at one.
 */
package com.talvedor.lushu.android.features.listings

data class BenefitSignupState(
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val remark: String = "",
    val quantity: Int = 1,
    val quantityInput: String = "1",
    val isSubmitting: Boolean = false,
    val submittedOrderId: String? = null,
    val existingApplyId: String? = null,
    val frozen: Boolean = false,
    val error: String? = null,
)
