/*
 * Carries an activity's id, title and preformatted date and progress text for starting a signup.
 */
package com.talvedor.lushu.android.features.listings

data class ActivitySignupLaunch(
    val activityId: Long,
    val activityTitle: String,
    val dateRangeText: String,
    val progressText: String,
)
