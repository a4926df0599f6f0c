/*
 * Enumerates four origin choices, visible only within this module.
 */
package com.talvedor.lushu.android.features.tripplans

internal enum class TripPlanOriginOption { RouteStart, Transit, HomeCity, Search }
