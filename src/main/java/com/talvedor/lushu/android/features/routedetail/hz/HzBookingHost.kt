/*
 * Renders the booking overlays for a route detail screen from the view model's uiState: a
 * share-consent dialog, a loading scrim and a real-name input popup. Every button, dismiss and
 * text edit calls back into HzBookingViewModel, and the popup is drawn only from the state the
 * view model emits. Two effects turn one-shot state values (a web URL and a toast message) into a
 * call to onOpenWeb or a Toast, and then call the view model's consume methods. Pending work is
 * cancelled when this host leaves composition.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun HzBookingHost(
    viewModel: HzBookingViewModel,
    onOpenWeb: (String) -> Unit,
) {
    // Each emission of uiState recomposes the host, and that drives which overlays appear below.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on viewModel, so cancelPending runs when the host leaves composition or when a
    // different view model instance is passed in.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.cancelPending()
        }
    }

    // This one value gates both the consent dialog and the name popup, while the loading scrim
    // below is shown regardless of it.
    val huazhuAvailable = huazhuAvailable()

    // The effect restarts whenever webUrl changes. The URL handed to onOpenWeb is whatever
    // consumeWebUrl returns, not state.webUrl itself, and a null return opens nothing.
    LaunchedEffect(state.webUrl) {
        if (state.webUrl != null) {
            viewModel.consumeWebUrl()?.let(onOpenWeb)
        }
    }

    // Keyed on the message value, so the effect does not launch again while the same message stays
    // in state. consumeToast is called only after the Toast is shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }

    // A back press or outside tap and the cancel button both go to cancelShareConsent, so every
    // way of closing the dialog without confirming ends the same way.
    if (huazhuAvailable && state.showShareConsent) {
        AlertDialog(
            onDismissRequest = viewModel::cancelShareConsent,
            modifier = Modifier.testTag("hz_share_consent_dialog"),
            containerColor = PtlsColors.pageBackground,
            title = { Text("活动数据共享说明") },
            text = {
                Text(
                    "本处活动由花柱提供！当你填写实名信息并认同花柱隐私政策后，隐私数据将按花柱标准使用与存储！确定展开下一步吗？"
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmShareConsent) {
                    Text("确定共享")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelShareConsent) {
                    Text("取消")
                }
            },
        )
    }

    if (state.isLoading) {
        // Dimmed overlay that swallows touches while loading
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f))
                .clickable(enabled = false) {},
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = Color.White)
        }
    }

    if (huazhuAvailable && state.showNamePopup) {
        // Tapping the scrim outside the card dismisses the popup
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable { viewModel.cancelName() },
            contentAlignment = Alignment.Center,
        ) {
            // The disabled clickable comes after the outer padding and background but before the
            // inner 24dp padding. That gives it the whole card area, so taps on the card are kept
            // apart from the scrim's cancelName handler.
            Column(
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .background(PtlsColors.pageBackground, RoundedCornerShape(20.dp))
                    .clickable(enabled = false) {}
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "填写真实姓名",
                    style = MaterialTheme.typography.titleMedium,
                    color = PtlsColors.bodyText,
                )
                Text(
                    text = "协议价订房需实名，请补充真实姓名",
                    style = MaterialTheme.typography.bodyMedium,
                    color = PtlsColors.secondaryText,
                    textAlign = TextAlign.Center,
                )
                // The field shows only state.namePopupInput. Each keystroke goes through
                // updateNameInput, and the text appears once uiState emits it back.
                OutlinedTextField(
                    value = state.namePopupInput,
                    onValueChange = viewModel::updateNameInput,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("请输入姓名") },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight(1f), so they split the row's width equally after
                    // the 12dp gap. This cancel button and a scrim tap call the same cancelName.
                    OutlinedButton(
                        onClick = viewModel::cancelName,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("取消")
                    }
                    // submitName takes no argument; the name comes from the view model's own
                    // state, which updateNameInput fills.
                    Button(
                        onClick = viewModel::submitName,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen),
                    ) {
                        Text("提交")
                    }
                }
            }
        }
    }
}
