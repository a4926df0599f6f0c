/*
 * Shows a modal confirmation dialog before a reservation payment, built only from a
 * ReservationPaymentConfirmation value and two callbacks. The caller's density is read before the
 * dialog window opens and provided again inside it. The card then stacks a heading, an optional
 * title, a fee label, the amount, the payment method row, a note and two actions. The confirm
 * button calls onConfirm, while the later button, back press and outside taps call onDismiss. The
 * dialog never hides itself, so the caller must stop composing it when either callback fires.
 */
package com.talvedor.lushu.android.features.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun ReservationPaymentConfirmationDialog(
    confirmation: ReservationPaymentConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keep the caller's density inside the dialog window
    val density = LocalDensity.current
    // Turning off usePlatformDefaultWidth drops the platform's width limit, so the card's width
    // comes only from the modifier chain below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        CompositionLocalProvider(LocalDensity provides density) {
            // Modifier order matters here: the first padding is a margin outside the rounded
            // background, and the scroll sits inside it so the card frame stays put while content
            // scrolls. On a 360dp screen the card is 320dp wide and the content 280dp; on wide
            // screens widthIn caps the outer box at 420dp, so the card is at most 380dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(20.dp)
                    .background(PtlsColors.secondaryBackground, RoundedCornerShape(20.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
                    .testTag("reservation_checkout"),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "确认付款",
                    color = PtlsColors.bodyText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // An empty or whitespace-only title is left out entirely, so spacedBy adds no
                // blank gap for it.
                if (confirmation.title.isNotBlank()) {
                    Text(
                        text = confirmation.title,
                        color = PtlsColors.bodyText,
                        fontSize = 14.sp
                    )
                }
                // The fee label is chosen by isActivity, with one wording for activities and
                // another for benefits.
                Text(
                    text = if (confirmation.isActivity) "意向报名费" else "福利费用",
                    color = PtlsColors.secondaryText,
                    fontSize = 13.sp
                )
                // amountText is shown exactly as given, with no formatting, and the confirm button
                // reuses the same string, so both always match.
                Text(
                    text = confirmation.amountText,
                    color = PtlsColors.brandGreen,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
                // SpaceBetween keeps the method label at the left edge and its value at the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "支付方式",
                        color = PtlsColors.secondaryText,
                        fontSize = 13.sp
                    )
                    Text(
                        text = "微信支付",
                        color = PtlsColors.bodyText,
                        fontSize = 13.sp
                    )
                }
                Text(
                    text = "支付后可在“我的预约”查看进度。",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp
                )
                PtlsBrandPillButton(
                    text = "微信支付 ${confirmation.amountText}",
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("checkout_confirm")
                )
                // align works here because the button is a direct child of the Column, centring it
                // while the rest stays start-aligned.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .testTag("checkout_later")
                ) {
                    Text("稍后再说")
                }
            }
        }
    }
}
