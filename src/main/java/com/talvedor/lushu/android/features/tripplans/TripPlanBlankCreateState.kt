/*
 * Form state for creating a blank plan: its fields, loading and submitting flags, error message
 * and created plan id.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanBlankCreateState(
    val planName: String = "",
    val initialDays: Int = 1,
    val startDate: String = "",
    val endDate: String = "",
    val maxDays: Int? = null,
    val quotaTier: String? = null,
    val isLoadingQuota: Boolean = true,
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val createdPlanId: Long? = null,
) {
    /**
     * True only when a limit is known and initialDays has reached it. For example, maxDays 3 with
     * initialDays 3 gives true, and a null maxDays always gives false.
     */
    val atQuotaLimit: Boolean
        get() = maxDays != null && initialDays >= maxDays
}
