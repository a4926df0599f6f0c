/*
 * Picks a reminder prompt by checking start date, then service readiness, then notification
 * permission; a missing start date or all checks passing both give None.
 */
package com.talvedor.lushu.android.features.tripplans

fun tripReminderPrompt(
    hasStartDate: Boolean,
    reminderServiceReady: Boolean,
    notificationPermissionGranted: Boolean
): TripReminderPrompt =
    when {
        !hasStartDate -> TripReminderPrompt.None
        !reminderServiceReady -> TripReminderPrompt.PendingService
        !notificationPermissionGranted -> TripReminderPrompt.RequestPermission
        else -> TripReminderPrompt.None
    }
