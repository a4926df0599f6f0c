/*
 * Defines eight command phases, declared from PREPARED through LEGACY_BLOCKED.
 */
package com.talvedor.lushu.android.features.tripplans.v4

enum class Trip40CommandPhase {
    PREPARED, UNKNOWN, ACKNOWLEDGED, KEY_REJECTED, BUSINESS_REJECTED, COMPLETED, ABANDONED, LEGACY_BLOCKED
}
