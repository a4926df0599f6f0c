/*
 * Membership display data for the profile: status flags plus the badge, title, description and
 * action texts.
 */
package com.talvedor.lushu.android.features.profile

data class ProfileMembership(
  val isEffective: Boolean,
  val isLimited: Boolean,
  val badgeText: String,
  val titleText: String,
  val descriptionText: String,
  val actionText: String,
  val lifetimeMemberNo: String,
  val endDateText: String = "",
)
