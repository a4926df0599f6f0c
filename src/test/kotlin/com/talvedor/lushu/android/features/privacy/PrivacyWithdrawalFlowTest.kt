/*
 * Runs PrivacyWithdrawalFlow with step lambdas that record their names in a shared list. Each test
 * asserts both the result and the exact order of the steps that ran.
 */
package com.talvedor.lushu.android.features.privacy

import org.junit.Assert.assertEquals
import org.junit.Test

class PrivacyWithdrawalFlowTest {
    private val steps = mutableListOf<String>()

    /**
     * signOut and clearConsent return the given flags, so a test can make either step fail. The
     * other steps always succeed.
     */
    private fun run(signedIn: Boolean, signOut: Boolean = true, clear: Boolean = true) = PrivacyWithdrawalFlow.run(
        signedIn = signedIn,
        signOut = { steps += "signOut"; signOut },
        clearConsent = { steps += "clear"; clear },
        withdrawMapConsent = { steps += "map" },
        withdrawPushConsent = { steps += "push" },
        quitApp = { steps += "quit" },
    )

    @Test
    fun withdrawalRunsInOrderAndStopsAtTheFirstFailure() {
        assertEquals(PrivacyWithdrawalFlow.Result.Done, run(signedIn = true))
        assertEquals(listOf("signOut", "clear", "map", "push", "quit"), steps)
        steps.clear()
        // A failed sign-out stops the flow at once with SIGN_OUT_FAILED.
        assertEquals(PrivacyWithdrawalFlow.Result.Failed(PrivacyWithdrawCopy.SIGN_OUT_FAILED), run(signedIn = true, signOut = false))
        assertEquals(listOf("signOut"), steps)
        steps.clear()
        // When signed out, the sign-out step is skipped, and a failed consent clear ends with
        // STORE_FAILED.
        assertEquals(PrivacyWithdrawalFlow.Result.Failed(PrivacyWithdrawCopy.STORE_FAILED), run(signedIn = false, clear = false))
        assertEquals(listOf("clear"), steps)
    }
}
