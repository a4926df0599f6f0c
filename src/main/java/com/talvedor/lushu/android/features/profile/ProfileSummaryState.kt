/*
 * Profile summary state: loading flag, summary, error message, route count and session epoch, all
 * defaulting to empty.
 */
package com.talvedor.lushu.android.features.profile

data class ProfileSummaryState(
  val loading: Boolean = false,
  val summary: ProfileSummary? = null,
  val error: String? = null,
  val publishedRouteCount: Int? = null,
  val sessionEpoch: Long? = null,
)
