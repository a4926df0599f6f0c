/*
 * Shows a dialog where the user settles, item by item, how a local draft differs from the newest
 * cloud plan, then submits the merged plan or ends the draft. The user's picks live in remembered
 * state. Each recomposition passes them to Trip40DraftReconciler.review, which returns the items
 * to show and a merged target. Confirm is enabled only when safeRecordDone is true and a target
 * exists.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Three-way merge of a local draft against the latest cloud plan, chosen item by item before submitting. */
@Composable
fun Trip40DraftReconcileDialog(
    plan: Trip40Plan?,
    local: Trip40Plan,
    latest: Trip40Plan,
    safeRecordDone: Boolean = true,
    onDismiss: () -> Unit,
    onFinish: () -> Unit,
    onSubmit: (Trip40Plan) -> Unit,
) {
    // Maps item key to true (apply local) or false (keep cloud). A missing key means undecided.
    // The map resets whenever plan, local or latest changes.
    val choices = remember(plan, local, latest) { mutableStateOf(emptyMap<String, Boolean>()) }
    // Runs on every recomposition, so each tap that replaces choices.value rebuilds the items and
    // the target.
    val review = Trip40DraftReconciler.review(plan, local, latest, choices.value)
    val target = review.target
    // If the merged target matches the cloud plan, submitting would change nothing, so confirm
    // calls onFinish instead of onSubmit.
    val targetIsLatest = target != null && Trip40DraftReconciler.equivalent(target, latest)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Trip40TextButton(
                onClick = {
                    if (targetIsLatest) onFinish() else review.target?.let { onSubmit(it) }
                },
                enabled = safeRecordDone && review.target != null,
            ) { Text(if (targetIsLatest) "保留云端并结束草稿" else "确认本次提交") }
        },
        dismissButton = { Trip40TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑冲突，不能直接提交") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("以刚读取的云端行程为基础逐项选择。冲突项必须明确选择；完整草稿保留到全部修改确认完成。不同保存范围不能自动拆成多次提交。", fontSize = 13.sp)
                if (!safeRecordDone) {
                    Text("操作结果未完成安全记录，目前只能查看完整草稿；不能提交或解除锁定。")
                }
                // An empty item list means the draft's edits already appear in the cloud plan.
                if (review.choices.isEmpty()) Text("草稿中的修改已在云端，无需重复提交。")
                review.choices.forEach { choice ->
                    Column {
                        Text(choice.title + if (choice.conflict) " · 有冲突，请选择" else " · 可恢复")
                        Text("原版本：${choice.original}\n本机：${choice.local}\n云端：${choice.latest}", fontSize = 13.sp)
                        Row {
                            // Adding with + builds a new map, which triggers recomposition; a
                            // later tap on the same key overwrites the earlier pick.
                            Trip40TextButton(
                                onClick = { choices.value = choices.value + (choice.key to false) },
                            ) { Text(if (choice.useLocal == false) "✓ 保留云端" else "保留云端") }
                            Trip40TextButton(
                                onClick = { choices.value = choices.value + (choice.key to true) },
                            ) { Text(if (choice.useLocal == true) "✓ 应用本机" else "应用本机") }
                        }
                    }
                }
            }
        },
    )
}
