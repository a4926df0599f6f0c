/*
 * Possible outcomes of checking a new offline download against the account cap and the device's
 * free space.
 */
package com.talvedor.lushu.android.features.offline

internal sealed interface OfflineStorageCheck {
    data object Ok : OfflineStorageCheck
    data object InvalidSize : OfflineStorageCheck
    data class OverAccountCap(val otherRoutesBytes: Long) : OfflineStorageCheck
    data class InsufficientDeviceSpace(val neededBytes: Long, val freeBytes: Long) : OfflineStorageCheck
}
