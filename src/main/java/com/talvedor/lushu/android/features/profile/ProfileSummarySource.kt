/*
 * Suspend contract that loads the published route count (nullable) and a token's profile summary.
 */
package com.talvedor.lushu.android.features.profile

interface ProfileSummarySource {
  suspend fun publishedRouteCount(): Int?

  suspend fun user(token: String): ProfileSummary
}
