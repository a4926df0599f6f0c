/*
 * Two modes for where trip plan candidates come from.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripPlanCandidateMode {
    Official,
    MapSearch,
}
