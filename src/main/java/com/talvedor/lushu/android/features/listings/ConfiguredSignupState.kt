/*
 * Snapshot of a signup screen: its configuration, the current draft, status flags, a message,
 * string-keyed errors and an order id.
 */
package com.talvedor.lushu.android.features.listings

data class ConfiguredSignupState(
    val config: SignupConfiguration? = null,
    val draft: ConfiguredSignupDraft = ConfiguredSignupDraft(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val message: String? = null,
    val errors: Map<String, String> = emptyMap(),
    val pending: Boolean = false,
    val orderId: String? = null,
)
