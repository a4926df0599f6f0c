/*
 * Lists the three outcomes tripReminderPrompt can return.
 */
package com.talvedor.lushu.android.features.tripplans

enum class TripReminderPrompt {
    None,
    PendingService,
    RequestPermission
}
