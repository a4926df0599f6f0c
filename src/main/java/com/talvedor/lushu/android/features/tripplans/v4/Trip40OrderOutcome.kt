/*
 * Result of a drive comparison: both the current and proposed drives, or a message with a default.
 */
package com.talvedor.lushu.android.features.tripplans.v4

sealed interface Trip40OrderOutcome {
    data class Ready(val current: Trip40Drive, val proposed: Trip40Drive) : Trip40OrderOutcome
    data class Unavailable(val message: String = "暂时无法比较实际道路，行程未调整") : Trip40OrderOutcome
}
