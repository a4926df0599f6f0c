package com.talvedor.lushu.android

import androidx.navigation.NavHostController

import com.talvedor.lushu.android.core.network.SessionCenter
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

import kotlinx.coroutines.flow.FlowCollector

private class PtlsAppScaffoldSessionCollector(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
) : FlowCollector<SessionCenter.Event> {
    override suspend fun emit(value: SessionCenter.Event) {
        when (value) {
            // This hint only shows a warning and never navigates.
            SessionCenter.Event.LoginNeededHint -> OperationFeedbackCenter.show(
                "该功能需要登录后使用，请先登录",
                OperationFeedbackType.Warning,
            )
            SessionCenter.Event.SessionExpired -> {
                // Feedback and the login screen appear only when onSessionExpired() returns true.
                // Otherwise the event is ignored.
                if (authViewModel.onSessionExpired()) {
                    OperationFeedbackCenter.show("登录已过期，请重新登录", OperationFeedbackType.Error)
                    openLoginAfterSessionExpired(navController)
                }
            }
        }
    }
}
