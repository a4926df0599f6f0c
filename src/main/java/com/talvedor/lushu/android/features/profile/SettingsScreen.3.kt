package com.talvedor.lushu.android.features.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.moderation.UgcBlockStore
import com.talvedor.lushu.android.features.terms.resourceLegalDocuments
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sheet is closed first, so if function reopens the same state, the sheet stays open.
 */
private fun closeSheetAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setSheetOpen(state, false)
    function()
}

/**
 * Closes first, then reports true; closeToggleOff is the same but reports false.
 */
private fun closeToggleOn(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    setToggleOn(state, false)
    function(true)
}

private fun closeToggleOff(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
    setToggleOff(state, false)
    function(false)
}

private fun restoreAllBlocked(
    context: Context,
    confirmOpen: MutableState<Boolean>,
    blockedCount: MutableState<Int>,
) {
    // The dialog closes before clearing, so it stays closed whether clearAll succeeds or fails.
    setRestoreDialogOpen(confirmOpen, false)
    if (UgcBlockStore.clearAll(context)) {
        // The count is read back from the store instead of being set to zero, so the UI shows what
        // the store actually holds.
        setBlockedCount(blockedCount, UgcBlockStore.count(context))
        OperationFeedbackCenter.show("已恢复显示", OperationFeedbackType.Success)
    } else {
        OperationFeedbackCenter.show("恢复失败，请重试", OperationFeedbackType.Error)
    }
}

private fun closeConfirmAndRun(function: () -> Unit, state: MutableState<Boolean>) {
    setConfirmOpen(state, false)
    function()
}

// 关闭对话框后在给定协程作用域里启动后续任务。
private fun closeAndLaunch(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    task: suspend CoroutineScope.() -> Unit,
) {
    // launch returns at once, so the dialog is already closed when task starts, and it stays
    // closed if task fails. Cancelling scope cancels task.
    setRestoreRunning(dialogOpen, false)
    scope.launch(block = task)
}

// 协议与隐私半屏：列出各协议入口，点击后先关闭半屏再打开对应文档。
@Composable
private fun ColumnScope.SettingsSheetContent(
    onUserAgreement: () -> Unit,
    onPrivacy: () -> Unit,
    legalSheetOpen: MutableState<Boolean>,
    onLegalDocument: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PtlsSpacing.xl, vertical = PtlsSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(PtlsSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("协议与隐私", color = PtlsColors.bodyText, style = MaterialTheme.typography.titleLarge)
        Text("查看用户服务协议、隐私政策及各项使用规则。", color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall)
        SettingsLegalButton("用户服务协议") {
            setLegalSheetOpen(legalSheetOpen, false)
            onUserAgreement()
        }
        SettingsLegalButton("隐私政策") {
            setLegalSheetOpen(legalSheetOpen, false)
            onPrivacy()
        }
        // Skips the first two entries of resourceLegalDocuments. With two or fewer entries, drop
        // returns an empty list and no extra rows appear.
        resourceLegalDocuments.drop(2).forEach { document ->
            SettingsLegalButton(document.title) {
                setLegalSheetOpen(legalSheetOpen, false)
                onLegalDocument(document.url)
            }
        }
    }
}

@Composable
private fun SettingsLegalButton(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = PtlsColors.bodyText,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
        )
        PtlsFinalIcon(PtlsFinalIcon.Chevron, Modifier.size(11.dp), PtlsColors.text4)
    }
}
