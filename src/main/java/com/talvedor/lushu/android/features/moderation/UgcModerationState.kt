/*
 * Compose-observable state for one list of one UGC kind. The hidden keys are loaded from
 * UgcBlockStore for the current account when the object is built. open() sets a target, and
 * report() or block() then takes it and clears it. report() copies the report text to the
 * clipboard and exposes reportText and showSupport until dismissSupport(). block() stores the key
 * and reloads hidden, so callers of visible() recompose without it.
 */
package com.talvedor.lushu.android.features.moderation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 评论/留言列表内复用的状态机：维护已屏蔽 key 集合、举报并复制、屏蔽并即时刷新。
 */
class UgcModerationState(
    private val context: Context,
    val kind: UgcKind,
    private val signedIn: Boolean
) {
    /**
     * Loaded once; afterwards only block() refreshes it, so clearing from elsewhere shows only in
     * a new instance.
     */
    var hidden: List<String> by mutableStateOf(UgcBlockStore.hiddenKeys(context, kind))
        private set

    fun <T> visible(items: List<T>, keyOf: (T) -> String): List<T> = UgcModeration.filterVisible(items, hidden, keyOf)

    var target: UgcTarget? by mutableStateOf(null)
        private set

    var showSupport: Boolean by mutableStateOf(false)
        private set

    var reportText: String? by mutableStateOf(null)
        private set

    fun open(target: UgcTarget) {
        // Empty keys are ignored because the store cannot hide them.
        if (target.key.isNotEmpty()) this.target = target
    }

    fun dismiss() {
        target = null
    }

    fun dismissSupport() {
        showSupport = false
        reportText = null
    }

    fun report() {
        val current = target ?: return
        // The target is cleared before copying, so the menu closes even when the copy fails.
        target = null
        val reportedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val text = UgcModeration.reportText(
            kind = kind,
            content = current.content,
            createdAt = current.createdAt,
            owner = current.owner,
            itemKey = current.key,
            reportedAt = reportedAt,
            signedIn = signedIn
        )
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // A missing clipboard service and a thrown exception both count as failure, and then the
        // support dialog is not shown.
        val copied = clipboard != null && runCatching {
            clipboard.setPrimaryClip(ClipData.newPlainText("内容举报", text))
        }.isSuccess
        if (!copied) {
            OperationFeedbackCenter.show(UgcModeration.REPORT_COPY_FAILED, OperationFeedbackType.Error)
            return
        }
        reportText = text
        showSupport = true
    }

    fun block() {
        val current = target ?: return
        target = null
        // Reloading from the store, rather than appending locally, keeps hidden equal to the
        // capped, deduplicated list actually saved.
        if (UgcBlockStore.hide(context, kind, current.key)) {
            hidden = UgcBlockStore.hiddenKeys(context, kind)
            OperationFeedbackCenter.show(UgcModeration.BLOCKED, OperationFeedbackType.Success)
        } else {
            OperationFeedbackCenter.show(UgcModeration.BLOCK_FAILED, OperationFeedbackType.Error)
        }
    }
}
