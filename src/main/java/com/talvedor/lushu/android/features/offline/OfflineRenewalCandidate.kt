package com.talvedor.lushu.android.features.offline

/** An installed package together with the account key it is bound to. */
data class OfflineRenewalCandidate(
  val accountKey: String,
  val pkg: OfflineDownloadedPackage,
)
