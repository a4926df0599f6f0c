package com.talvedor.lushu.android.core.push

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Placeholder for the Getui push integration.
 *
 * This build ships without the Getui SDK: only the local privacy consent state is tracked,
 * and the SDK entry points report that push is unavailable.
 */
object GetuiBootstrap {
    /** Whether a Getui app id is configured; always false in this build. */
    val isAppIdConfigured: Boolean = false

    private val _privacyAgreed = MutableStateFlow(false)

    fun unavailableReason(): String = "当前版本暂不支持消息通知"

    val privacyAgreed: StateFlow<Boolean> = _privacyAgreed

    fun isPrivacyAgreed(): Boolean = _privacyAgreed.value

    /** 写入用户同意。 */
    @Suppress("UNUSED_PARAMETER")
    fun markPrivacyAgreed(context: Context) {
        _privacyAgreed.value = true
    }

    /** Withdraws the privacy consent locally. */
    @Suppress("UNUSED_PARAMETER")
    fun withdrawPrivacy(context: Context): Boolean {
        _privacyAgreed.value = false
        return true
    }

    fun isReady(): Boolean = false

    @Suppress("UNUSED_PARAMETER")
    fun preInit(context: Context) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun syncOptIn(context: Context): Boolean = false
}
