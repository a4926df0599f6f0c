/*
 * Profile header data combining nickname, masked mobile, optional avatar URL and membership.
 */
package com.talvedor.lushu.android.features.profile

data class ProfileSummary(
  val nickname: String,
  val maskedMobile: String,
  val avatarURL: String?,
  val membership: ProfileMembership,
)
