/*
 * Names the create-form inputs that a validation error can point at.
 */
package com.talvedor.lushu.android.features.tripplans

internal enum class TripPlanCreateField { Name, Date }
