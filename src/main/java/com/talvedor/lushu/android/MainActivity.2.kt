package com.talvedor.lushu.android

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.push.GetuiBootstrap
import com.talvedor.lushu.android.core.push.PushCidRegistrar
import com.talvedor.lushu.android.core.push.PushOptInStore
import com.talvedor.lushu.android.core.update.AppUpdateConfig
import com.talvedor.lushu.android.core.update.AppUpdateFetchResult
import com.talvedor.lushu.android.core.update.AppUpdatePromptStore
import com.talvedor.lushu.android.core.update.AppUpdateService
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

private fun NavHostController.openCreatedCloudTrip(tripId: String) {
    val creationDestinationId = currentBackStackEntry?.destination?.id
    val predecessor = previousBackStackEntry?.destination
    val popDestinationId = creationDestinationId?.let {
        tripPlanCreationPopDestination(
            creationDestinationId = it,
            previousDestinationId = predecessor?.id,
            previousRoute = predecessor?.route
        )
    }
    // The inclusive pop removes the creation screen so Back from the detail skips it; with no
    // current destination nothing is popped.
    navigate("tripPlanDetail/$tripId") {
        if (popDestinationId != null) {
            popUpTo(popDestinationId) { inclusive = true }
        }
    }
}

// Fetches the update config; a check already in progress only records a manual request.
private suspend fun checkAppUpdate(
    context: Context,
    initialRefreshReady: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    requested: MutableState<Boolean>,
    config: MutableState<AppUpdateConfig?>,
    manual: Boolean
) {
    // Checks before the initial refresh are dropped, not queued.
    if (!initialRefreshReady.value) return
    if (checking.value) {
        if (manual) requested.value = true
        return
    }
    checking.value = true
    try {
        val result = AppUpdateService.fetch()
        val loadedConfig = (result as? AppUpdateFetchResult.Ready)?.config
        // requested is read after the fetch, so a manual tap made while this check ran gets
        // feedback from this result instead of starting a second fetch.
        val showResultFeedback = manual || requested.value
        // 219 is the version code of this build
        when {
            loadedConfig == null -> {
                if (showResultFeedback) {
                    OperationFeedbackCenter.show("暂时无法检查更新，请稍后重试", OperationFeedbackType.Error)
                }
            }
            !loadedConfig.hasUpdate(219) -> {
                if (showResultFeedback) {
                    OperationFeedbackCenter.show("已是最新版本", OperationFeedbackType.Success)
                }
            }
            // A manual or queued request shows the dialog even when automatic prompting for this
            // version is suppressed.
            showResultFeedback -> {
                config.value = loadedConfig
            }
            // A required update is shown whatever the prompt store says; only optional updates
            // pass through shouldAutoPrompt.
            loadedConfig.requiresUpdate(219) -> {
                config.value = loadedConfig
            }
            AppUpdatePromptStore.shouldAutoPrompt(context, loadedConfig.latestVersionCode) -> {
                config.value = loadedConfig
            }
        }
    } finally {
        // Both flags are cleared even when the fetch throws, so later checks can run; a queued
        // manual request is not retried.
        checking.value = false
        requested.value = false
    }
}

private const val PUSH_BOOTSTRAP_TAG = "PushBootstrap"

private fun setPushOptIn(context: Context, enabled: Boolean) {
    if (!PushOptInStore.setEnabled(context, enabled)) {
        OperationFeedbackCenter.show("通知设置保存失败，请重试", OperationFeedbackType.Error)
        return
    }
    if (enabled) {
        if (!GetuiBootstrap.syncOptIn(context)) {
            // Roll back the stored preference when the push SDK cannot be started
            PushOptInStore.setEnabled(context, false)
            OperationFeedbackCenter.show("暂时无法开启消息通知，请稍后再试", OperationFeedbackType.Warning)
            return
        }
        PushCidRegistrar.bindOnSignIn(context)
        return
    }
    // A failing token read must not block opting out; only the exception class is logged, and
    // unbinding goes ahead with a null session.
    val session = runCatching { TokenStore.shared(context).readToken() }
    session.exceptionOrNull()?.let {
        Log.w(PUSH_BOOTSTRAP_TAG, "Session read unavailable: ${it.javaClass.simpleName}")
    }
    PushCidRegistrar.unbindOnSignOut(context, session.getOrNull())
    // The preference is already saved as off here, so a failed sync only warns and is not rolled
    // back.
    if (!GetuiBootstrap.syncOptIn(context)) {
        OperationFeedbackCenter.show("通知已关闭；请到系统设置里检查通知权限", OperationFeedbackType.Warning)
    }
}

// Rechecks a pending WeChat payment whenever the app comes back to the foreground.
private fun DisposableEffectScope.observeWeChatPayResume(
    owner: LifecycleOwner,
    model: WeChatPayViewModel
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.recheckOnResume()
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the composition.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}
