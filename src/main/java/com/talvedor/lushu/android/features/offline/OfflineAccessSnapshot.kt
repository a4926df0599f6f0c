/*
 * Serializable access state of one route, which OfflineAccessSnapshotParser copies from the native
 * route section, keeping accessState as the enum's name string.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.core.network.NativeExpiryContract
import kotlinx.serialization.Serializable

@Serializable
data class OfflineAccessSnapshot(
    val entitled: Boolean,
    val accessState: String,
    val entitlementType: String? = null,
    val startAt: String? = null,
    val endAt: String? = null,
    val free: Boolean,
    val expiry: NativeExpiryContract? = null
)
