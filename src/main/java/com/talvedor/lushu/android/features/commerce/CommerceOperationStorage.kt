package com.talvedor.lushu.android.features.commerce

/**
 * Keyed storage of pending commerce operations with compare-and-set updates.
 */
interface CommerceOperationStorage {
    /**
     * Returns null when nothing is pending under this key.
     */
    fun read(lane: String): CommercePendingOperation?

    fun compareAndSet(
        lane: String,
        expected: CommercePendingOperation?,
        value: CommercePendingOperation?,
    ): Boolean
}
