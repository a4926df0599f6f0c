/*
 * Holds the plan-creation form's inputs, its submit progress, an error with its field, and the new
 * plan id after success.
 */
package com.talvedor.lushu.android.features.tripplans

internal data class TripPlanCreateState(
    val planName: String = "",
    val startDate: String = "",
    val peopleCount: Int = 2,
    val carCount: Int = 1,
    val remark: String = "",
    val originOption: TripPlanOriginOption = TripPlanOriginOption.RouteStart,
    val endOption: TripPlanEndOption = TripPlanEndOption.RouteEnd,
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val errorField: TripPlanCreateField? = null,
    val createdPlanId: Long? = null,
) {
    /**
     * True only when both endpoints keep their route defaults, as they do in a fresh state.
     */
    val endpointsSupported: Boolean
        get() = originOption == TripPlanOriginOption.RouteStart && endOption == TripPlanEndOption.RouteEnd
}
