package com.talvedor.lushu.android.features.profile

/**
 * State of the account deletion flow.
 *
 * [isDeleting] gates both the acknowledgement toggle and a second submit.
 */
data class AccountDeletionState(
    val acknowledged: Boolean = false,
    val isDeleting: Boolean = false,
    val error: String? = null,
    val deleted: Boolean = false,
)
