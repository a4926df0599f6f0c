/*
 * Value holding membership effectiveness, the limited flag and display date strings.
 */
package com.talvedor.lushu.android.core.auth

data class MembershipStatus(
    val isEffective: Boolean,
    val isLimited: Boolean,
    val endDateText: String,
    val sinceDateText: String = ""
)
