/*
 * Compares the phone a code was sent to with the phone entered now.
 */
package com.talvedor.lushu.android.features.auth

object AuthCodePhonePolicy {
    fun evaluate(codeSentToPhone: String?, currentPhone: String): AuthCodePhoneMatch = when {
        codeSentToPhone == null -> AuthCodePhoneMatch.CodeNotRequested
        // Equality is exact, so "+8613800000000" against "13800000000" gives PhoneChanged.
        codeSentToPhone != currentPhone -> AuthCodePhoneMatch.PhoneChanged
        else -> AuthCodePhoneMatch.Match
    }
}
