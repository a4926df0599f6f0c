/*
 * Holds one immutable snapshot of an activity signup form, from contact fields and fee options to
 * submission progress and returned apply ids.
 */
package com.talvedor.lushu.android.features.listings

/**
 * Defaults describe a blank form for one person, with three empty quantity slots.
 */
data class ActivitySignupState(
    val name: String = "",
    val phone: String = "",
    val peopleCount: Int = 1,
    val remark: String = "",
    val plate: String = "",
    val vehicleType: String = "",
    val isSubmitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null,
    internal val feeOptions: List<ActivityFeeOption> = emptyList(),
    val quantities: List<String> = listOf("", "", ""),
    val configurationReady: Boolean = false,
    val frozen: Boolean = false,
    val existingApplyId: String? = null,
    val submittedApplyId: String? = null
)
