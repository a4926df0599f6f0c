/*
 * Outcome of resolving the offline download account: a Ready account, or one of three reasons no
 * account is available.
 */
package com.talvedor.lushu.android.features.offline

sealed interface OfflineAccountResolution {
    data class Ready(val account: OfflineDownloadAccount) : OfflineAccountResolution
    data object SignedOut : OfflineAccountResolution
    data object InvalidPhone : OfflineAccountResolution
    data object ProfileUnavailable : OfflineAccountResolution
}
