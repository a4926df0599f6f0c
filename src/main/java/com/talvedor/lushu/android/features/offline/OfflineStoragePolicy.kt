/*
 * Decides whether a download of a given size may start, checking input validity, then the account
 * cap, then device space, and turns each outcome into a user message, null only for Ok.
 */
package com.talvedor.lushu.android.features.offline

internal object OfflineStoragePolicy {
    fun check(
        newBytes: Long,
        otherRoutesBytes: Long,
        deviceFreeBytes: Long,
    ): OfflineStorageCheck {
        if (newBytes < 0L || otherRoutesBytes < 0L) return OfflineStorageCheck.InvalidSize
        // Compares against the cap minus newBytes rather than adding the two, so the sum cannot
        // overflow; e.g. 4 GiB new with 7 GiB elsewhere exceeds the 10 GiB cap.
        if (newBytes > OFFLINE_ACCOUNT_CAP_BYTES || otherRoutesBytes > OFFLINE_ACCOUNT_CAP_BYTES - newBytes) {
            return OfflineStorageCheck.OverAccountCap(otherRoutesBytes)
        }
        val neededBytes = newBytes + OFFLINE_DEVICE_FREE_MARGIN_BYTES
        if (deviceFreeBytes < neededBytes) {
            return OfflineStorageCheck.InsufficientDeviceSpace(neededBytes, deviceFreeBytes)
        }
        return OfflineStorageCheck.Ok
    }

    fun message(check: OfflineStorageCheck): String? = when (check) {
        OfflineStorageCheck.Ok -> null
        OfflineStorageCheck.InvalidSize -> "暂时无法确认下载大小，请稍后重试"
        is OfflineStorageCheck.OverAccountCap ->
            "已下载内容将超过${formatOfflinePackageSize(OFFLINE_ACCOUNT_CAP_BYTES)}上限，请先在离线管理中删除不需要的线路"
        is OfflineStorageCheck.InsufficientDeviceSpace ->
            "手机剩余空间不足，还需约${formatOfflinePackageSize(check.neededBytes - check.freeBytes.coerceAtLeast(0L))}，请清理后再下载"
    }
}
