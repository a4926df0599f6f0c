/*
 * Holds one listing's signup settings: whether signup is on, its state and revision markers,
 * quantity choices, field display modes, and consent details.
 */
package com.talvedor.lushu.android.features.listings

data class SignupConfiguration(
    val enabled: Boolean,
    val state: String,
    val revision: String,
    val version: String,
    val quantities: List<SignupQuantity>,
    val plate: SignupFieldMode,
    val vehicle: SignupFieldMode,
    val identity: SignupFieldMode,
    val emergency: Boolean,
    val purpose: String?,
    val consentVersion: String?,
)
