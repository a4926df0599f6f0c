/*
 * Holds the user-facing hint that the route can be regenerated only after stops change.
 */
package com.talvedor.lushu.android.features.tripplans

const val TRIP_PLAN_UNCHANGED_HINT = "还没改动，改了点位后才能重新生成路线"
