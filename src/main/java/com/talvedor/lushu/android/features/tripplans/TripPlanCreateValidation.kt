/*
 * Checks the create form and returns only the first problem, name before date, or null when both
 * pass.
 */
package com.talvedor.lushu.android.features.tripplans

internal object TripPlanCreateValidation {
    fun firstError(planName: String, startDate: String): TripPlanCreateFieldError? {
        if (planName.isBlank()) {
            return TripPlanCreateFieldError(TripPlanCreateField.Name, "请输入计划名称")
        }
        // A null result from the date policy means the date passes.
        val dateError = TripPlanDatePolicy.requiredError(startDate)
        return when {
            dateError != null -> TripPlanCreateFieldError(TripPlanCreateField.Date, dateError)
            else -> null
        }
    }
}
