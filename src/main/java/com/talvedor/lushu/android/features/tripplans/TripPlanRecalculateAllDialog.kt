/*
 * Shows a confirmation dialog before recalculating every route in a trip plan. The body text says
 * personal routes are replaced by the routes currently available on the device, team routes keep
 * the version the admin published, and local media is not touched. The composable keeps no
 * visibility state, so the caller decides when to show it and reacts through the two callbacks.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton

@Composable
fun RecalculateAllConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The highlighted pill in the confirm slot is the cancel action and calls onDismiss. The plain
    // text button in the dismiss slot is the only path to onConfirm. Tapping outside or pressing
    // back also calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "重新计算全部路线？",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Text(
                text = "个人路线会替换为设备当前可用路线；团队路线仍以管理员已发布版本为准。本地媒体不受影响。",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        confirmButton = {
            PtlsBrandPillButton(
                text = "取消",
                onClick = onDismiss,
                modifier = Modifier.width(96.dp),
            )
        },
        dismissButton = {
            TextButton(onClick = onConfirm) {
                Text("继续", fontWeight = FontWeight.SemiBold)
            }
        },
    )
}
