package com.talvedor.lushu.android.features.tripplans

/** Tag a list filter can hold; TRIP_PLAN is the list's own, unfiltered tag. */
enum class TripPlanTag { TRIP_PLAN }
