/*
 * Holds the draft choices under review and an optional target plan.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40DraftReview(val choices:List<Trip40DraftChoice>, val target:Trip40Plan?)
