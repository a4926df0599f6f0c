/*
 * Turns a server hint into a payment confirmation mode and provides a two-button confirmation
 * dialog. The enums are the values other payment code picks between.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Only an exact match with WxPaymentLaunchInfo.HINT_CONFIRM_AND_OPEN selects ConfirmAndOpen. A
 * null, blank or unknown hint falls back to AutomaticOnReturn.
 */
internal fun paymentConfirmationModeFromServerHint(value: String?): PaymentConfirmationMode = when (value) {
    WxPaymentLaunchInfo.HINT_CONFIRM_AND_OPEN -> PaymentConfirmationMode.ConfirmAndOpen
    else -> PaymentConfirmationMode.AutomaticOnReturn
}

enum class PaymentActionLabelPolicy {
    ConfirmAndOpenWeChat,
    PayNow,
    RepayNow,
    Unavailable
}

enum class PaymentConfirmationMode {
    ConfirmAndOpen,
    AutomaticOnReturn
}

@Composable
fun PaymentConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog has no title or body. Tapping outside it and pressing the second button both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("确认并打开微信") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("暂不支付") } },
    )
}
