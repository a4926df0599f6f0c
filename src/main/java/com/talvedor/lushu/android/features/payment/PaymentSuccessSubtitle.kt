/*
 * Subtitle split into a highlighted lead and plain rest; text joins both.
 */
package com.talvedor.lushu.android.features.payment

data class PaymentSuccessSubtitle(val lead: String, val rest: String) {
    val text: String get() = lead + rest
}
