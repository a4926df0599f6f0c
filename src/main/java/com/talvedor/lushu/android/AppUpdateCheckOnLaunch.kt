/*
 * Holds a Context and four Compose MutableState holders captured at construction so that an update
 * check can run later from a coroutine. run is the only entry point.
 */
package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvedor.lushu.android.core.update.AppUpdateConfig

/**
 * `PtlsAppScaffold` 里触发一次应用更新检查的挂起 lambda：把捕获的状态原样转给
 * [checkAppUpdate]，最后一个参数传 `true`。
 */
class AppUpdateCheckOnLaunch(
    private val context: Context,
    private val privacyAccepted: MutableState<Boolean>,
    private val appUpdateCheckInFlight: MutableState<Boolean>,
    private val appUpdateManualFeedbackRequested: MutableState<Boolean>,
    private val appUpdateConfig: MutableState<AppUpdateConfig?>,
) {
    /**
     * Callers must invoke this from a coroutine. The holders are passed as the same instances, so
     * any `.value` writes made inside checkAppUpdate are visible to whoever created them.
     */
    suspend fun run() {
        checkAppUpdate(
            context,
            privacyAccepted,
            appUpdateCheckInFlight,
            appUpdateManualFeedbackRequested,
            appUpdateConfig,
            true,
        )
    }
}
