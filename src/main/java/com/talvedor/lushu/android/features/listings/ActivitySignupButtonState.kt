/*
 * Holds the label and enabled flag for an activity signup button.
 */
package com.talvedor.lushu.android.features.listings

data class ActivitySignupButtonState(
    val text: String,
    val enabled: Boolean,
)
