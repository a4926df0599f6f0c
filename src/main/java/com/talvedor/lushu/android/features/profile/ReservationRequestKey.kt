/*
 * Identifies one reservation request by generation, kind and token.
 */
package com.talvedor.lushu.android.features.profile

data class ReservationRequestKey(
    val generation: Long,
    val kind: ReservationKind,
    val token: String? = null
)
