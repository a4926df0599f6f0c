/*
 * A closed set of outcomes for a downloaded route: a guide id, an expiry with optional date text
 * and no guide, or unavailable.
 */
package com.talvedor.lushu.android.features.offline

internal sealed interface OfflineDownloadedRouteEntry {
  data class Guide(val guideId: Int) : OfflineDownloadedRouteEntry
  data class ExpiredWithoutGuide(val expiryDateText: String?) : OfflineDownloadedRouteEntry
  data object Unavailable : OfflineDownloadedRouteEntry
}
