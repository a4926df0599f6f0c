/*
 * Length caps for trip plan remarks, with a tighter limit at creation.
 */
package com.talvedor.lushu.android.features.tripplans

const val TRIP_PLAN_REMARK_MAX = 1000
const val TRIP_PLAN_CREATE_REMARK_MAX = 120
