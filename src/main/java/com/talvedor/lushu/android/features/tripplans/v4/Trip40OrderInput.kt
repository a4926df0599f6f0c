/*
 * Pairs original and proposed plans for reordering one day under a random request id.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID

data class Trip40OrderInput(val original: Trip40Plan, val proposed: Trip40Plan, val dayId: String, val requestId: String = UUID.randomUUID().toString()) {
    /**
     * Evaluates to -1 when no day in the original plan has dayId.
     */
    val dayIndex: Int get() = original.days.indexOfFirst { it.id == dayId }
}
