/*
 * A dialog that tells the user a reservation slot is held while they pay. It warns that the slot
 * will be released to other users if they do not pay in time. The user can pay now or put it off.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun ReservationPaymentConfirmationDialog(
    remainingLabel: String,
    onPayNow: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remainingLabel is placed straight into the message with no spaces or units added, so the
    // caller must format it in full.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                tint = PtlsColors.brandGreen,
            )
        },
        title = { Text("预约名额已保留") },
        text = {
            Text(
                text = "系统将保留名额${remainingLabel}等待您支付。如不及时支付，名额将释放给其他用户。",
                color = PtlsColors.secondaryText,
            )
        },
        confirmButton = {
            TextButton(onClick = onPayNow) {
                // Only this button calls onPayNow. The later button and tapping outside the dialog
                // both call onDismiss, so the caller cannot tell them apart.
                Text("立即支付", color = PtlsColors.brandGreen)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后支付", color = PtlsColors.secondaryText) }
        },
    )
}
