/*
 * Result of an offline read check: allowed, or denied with a reason.
 */
package com.talvedor.lushu.android.features.offline

internal sealed interface OfflineReadDecision {
    data object Allowed : OfflineReadDecision
    data class Denied(val reason: OfflineDenyReason) : OfflineReadDecision
}
