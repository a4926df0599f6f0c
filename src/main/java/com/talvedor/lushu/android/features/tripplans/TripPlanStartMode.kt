/*
 * Names the two ways a trip plan can start: OFFICIAL or BLANK.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripPlanStartMode {
    OFFICIAL,
    BLANK,
}
