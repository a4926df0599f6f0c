package com.talvedor.lushu.android.features.privacy

/**
 * Pure orchestration of the consent-withdrawal steps, with all effects
 * passed in as plain functions.
 *
 * Step order:
 * 1. sign-out (when signed in),
 * 2. local clearConsent,
 * 3. collection performers (map / push),
 * 4. quitApp.
 *
 * On sign-out or clearConsent failure the error [Result] carries the in-app
 * copy for the caller to show.
 */
object PrivacyWithdrawalFlow {
    sealed interface Result {
        /** Consent cleared, performers stopped, app quitting. */
        data object Done : Result

        /** Withdrawal aborted before any collection performer ran. */
        data class Failed(val message: String) : Result
    }

    fun run(
        /** Whether the user is signed in at confirm time. */
        signedIn: Boolean,
        /** True when sign-out succeeded. */
        signOut: () -> Boolean,
        /** True when the local consent state was cleared. */
        clearConsent: () -> Boolean,
        withdrawMapConsent: () -> Unit,
        withdrawPushConsent: () -> Unit,
        quitApp: () -> Unit,
    ): Result {
        // signOut is only called when signed in. A failed sign-out returns before clearConsent, so
        // nothing is cleared yet.
        if (signedIn && !signOut()) {
            return Result.Failed(PrivacyWithdrawCopy.SIGN_OUT_FAILED)
        }
        // A failed clear returns before any performer runs, so map and push collection keep their
        // prior state.
        if (!clearConsent()) {
            return Result.Failed(PrivacyWithdrawCopy.STORE_FAILED)
        }
        // Performers run only after consent is cleared, and quitApp always comes last.
        withdrawMapConsent()
        withdrawPushConsent()
        quitApp()
        return Result.Done
    }
}
