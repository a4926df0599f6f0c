/*
 * Holds one reservation record and derives two display values from it: whether cancelling is
 * offered, and a masked phone number.
 */
package com.talvedor.lushu.android.features.profile

import kotlin.text.take
import kotlin.text.takeLast

data class ReservationItem(
    val applyId: String,
    val kind: ReservationKind,
    val targetId: Long?,
    val title: String,
    val name: String,
    val phone: String,
    val remark: String,
    val submittedAt: String,
    val submittedAtIsUpdatedFallback: Boolean = false,
    val status: Int?,
    val statusText: String,
    val statusCode: String?,
    val payStatusCode: String?,
    val serverCanCancel: Boolean,
    val serverCanPay: Boolean = false,
    val paymentProductType: String? = null,
    val paymentProductId: String? = null,
    val quantity: Int? = null,
    val plate: String? = null,
    val vehicleType: String? = null,
    val signupDetails: List<Pair<String, String>> = emptyList()
) {
    /**
     * Cancelling needs server permission, an UNPAID pay code and a status code in the cancellable
     * set; a null code fails.
     */
    val canCancel: Boolean
        get() = serverCanCancel &&
            payStatusCode == "UNPAID" &&
            statusCode in CANCELLABLE_STATUS_CODES

    val maskedPhone: String
        get() {
            val digits = phone.filter(Char::isDigit)
            // Only 11 digits get masked, e.g. 123-4567-8901 gives 123****8901; other lengths
            // return phone unchanged.
            return if (digits.length == 11) "${digits.take(3)}****${digits.takeLast(4)}" else phone
        }
}
