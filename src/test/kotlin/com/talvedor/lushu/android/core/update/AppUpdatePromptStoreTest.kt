/*
 * Checks that dismissing the update prompt for a version code stops the automatic prompt for that
 * version only, and only for a limited time. AppUpdatePromptStore keeps its state through the
 * Robolectric application context. The test passes times in explicitly as milliseconds.
 */
package com.talvedor.lushu.android.core.update

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdatePromptStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val hour = 60L * 60L * 1000L

    @Test
    fun aDismissalQuietsThatVersionForADayOnly() {
        // A base of 1000 hours leaves room to test a time one hour before the dismissal.
        val dismissedAt = 1_000L * hour
        assertTrue(AppUpdatePromptStore.shouldAutoPrompt(context, 5, dismissedAt))
        AppUpdatePromptStore.rememberDismissed(context, 5, dismissedAt)
        assertFalse(AppUpdatePromptStore.shouldAutoPrompt(context, 5, dismissedAt + hour))
        assertTrue(AppUpdatePromptStore.shouldAutoPrompt(context, 6, dismissedAt + hour))
        // Prompts again 24 hours later, and also for a time before the dismissal, so only the
        // window after it stays quiet.
        assertTrue(AppUpdatePromptStore.shouldAutoPrompt(context, 5, dismissedAt + 24 * hour))
        assertTrue(AppUpdatePromptStore.shouldAutoPrompt(context, 5, dismissedAt - hour))
    }
}
