/*
 * Pairs a create-form field with the error message shown for it.
 */
package com.talvedor.lushu.android.features.tripplans

internal data class TripPlanCreateFieldError(val field: TripPlanCreateField, val message: String)
