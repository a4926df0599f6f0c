package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.talvedor.lushu.android.core.config.PrivacyConsentStore

/**
 * Whether the current privacy policy and user agreement were accepted on the consent screen. The
 * answer is Compose state, so the scaffold moves on from the consent screen once they are.
 */
object PtlsLegalConsentAuthorization {
    private val accepted = mutableStateOf(false)

    fun hasAcceptedCurrentDocuments(context: Context): Boolean =
        accepted.value || PrivacyConsentStore.isAccepted(context)

    /** Stores the acceptance; false when it could not be stored, and the consent screen stays. */
    fun accept(context: Context): Boolean =
        PrivacyConsentStore.accept(context).also { if (it) accepted.value = true }
}
