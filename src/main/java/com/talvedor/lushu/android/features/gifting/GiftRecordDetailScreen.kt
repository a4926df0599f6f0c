/*
 * Shows one gift record in detail and lets the user revoke it while it can still be revoked. The
 * screen collects the view model's annual state, calls loadRecord whenever giftId changes, shows
 * each new message as a toast, and sends a revoke through a confirmation dialog to model.revoke.
 * The shared busyKey drives loading and disabling: "detail" shows the loader, "revoke:<id>" blocks
 * back navigation and changes the button label, and any non-null key disables the revoke button.
 * The private composables below draw the hero card, the fact rows and the pending notice, and
 * primaryStatusDate picks which dated row to show.
 */
package com.talvedor.lushu.android.features.gifting

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsGhostButton
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

@Composable
fun GiftRecordDetailScreen(
    model: GiftViewModel,
    giftId: String,
    onBack: () -> Unit,
) {
    val state by model.annualState.collectAsState()
    val context = LocalContext.current
    // The selected record counts only when its giftId matches this screen's id. A record still
    // held from a gift opened earlier is treated as absent, so the screen never shows the wrong
    // gift.
    val record = state.selectedRecord?.takeIf { it.giftId == giftId }
    // The revoke key is "revoke:" followed by the id. For giftId "g1" it is "revoke:g1", so a
    // revoke running for another gift does not block back navigation here.
    val isRevoking = state.busyKey == "revoke:$giftId"
    // The flag is keyed by giftId, so the dialog starts closed again if this composable is reused
    // for a different id.
    var showConfirm by remember(giftId) { mutableStateOf(false) }

    // Swallow system back while a revoke request is in flight.
    BackHandler(enabled = isRevoking) {}

    // This runs on first composition and again only when giftId changes, not on every
    // recomposition.
    LaunchedEffect(giftId) {
        model.loadRecord(giftId)
    }
    // The effect restarts each time message changes. consumeMessage is called right after the
    // toast is shown.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            model.consumeMessage()
        }
    }
    if (showConfirm) {
        // The dialog appears only while a matching record exists and canRevoke is true. If the
        // record stops being revocable, the dialog disappears even though showConfirm stays true.
        // The confirm button closes the dialog before it calls revoke.
        record?.takeIf { it.canRevoke }?.let { current ->
            AlertDialog(
                onDismissRequest = { showConfirm = false },
                confirmButton = {
                    Button(
                        onClick = {
                            showConfirm = false
                            model.revoke(current.giftId)
                        },
                        shape = PtlsShapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PtlsColors.error.copy(alpha = 0.13f),
                            contentColor = PtlsColors.error,
                        ),
                    ) {
                        Text("确认撤回")
                    }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = { showConfirm = false },
                        shape = PtlsShapes.small,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = PtlsColors.secondaryText),
                        border = BorderStroke(1.5.dp, PtlsColors.brandPanel.copy(alpha = 0.17f)),
                    ) {
                        Text("再想想")
                    }
                },
                title = { Text("撤回这次赠送？") },
                text = { Text("撤回后朋友将无法领取这次赠送。") },
                containerColor = PtlsColors.secondaryBackground,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(PtlsColors.pageBackground),
    ) {
        PtlsTopBar(
            title = "赠送详情",
            leading = {
                IconButton(onClick = onBack, enabled = !isRevoking) {
                    PtlsFinalIcon(PtlsFinalIcon.Back, Modifier.size(24.dp), PtlsColors.bodyText)
                }
            },
        )
        // weight(1f) gives the scrolling body all the height between the top bar and the bottom
        // action bar. This keeps the revoke bar pinned to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The order of branches matters. A blank id wins first. The loader shows only while
            // busyKey is "detail" and no record has arrived. An error gets a retry button only
            // when there is no record; with a record, the error appears under the details without
            // a retry. If nothing matches, the body stays empty.
            when {
                giftId.isBlank() -> GiftErrorCard("没找到这条赠送记录，请返回重试。")
                state.busyKey == "detail" && record == null -> GiftLoading("正在加载赠送详情")
                record != null -> {
                    GiftRecordHero(record)
                    GiftRecordFacts(record)
                    if (record.canRevoke) {
                        GiftPendingNotice()
                    }
                    state.error?.let { errorMessage -> GiftErrorCard(errorMessage) }
                }
                state.error != null -> GiftErrorCard(
                    state.error.orEmpty(),
                    onRetry = { model.loadRecord(giftId) },
                )
            }
        }
        // The bottom action bar exists only for revocable records, so it disappears once a record
        // is no longer revocable.
        if (record?.canRevoke == true) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // The button is enabled only when busyKey is null, so a detail load or any revoke
                // in flight disables it. The label switches to the in-progress text only for this
                // gift's own revoke key.
                PtlsGhostButton(
                    text = if (state.busyKey == "revoke:$giftId") "正在撤回" else "撤回赠送",
                    onClick = { showConfirm = true },
                    enabled = state.busyKey == null,
                    icon = PtlsFinalIcon.Undo,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun GiftRecordHero(record: GiftRecord) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.brandPanel, RoundedCornerShape(16.dp))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(
                    PtlsColors.brandGoldLight.copy(alpha = 0.16f),
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                icon = PtlsFinalIcon.TabWelfare,
                modifier = Modifier.size(29.dp),
                tint = PtlsColors.brandGoldLight,
            )
        }
        Text(
            text = record.status.label,
            color = giftStatusColor(record.status),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = record.routeTitle,
            color = PtlsColors.inverseText,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        // Only the parts that are present are joined, with " · " between them. A category label
        // "A" with year 2024 gives "A · 2024 年度赠送"; with neither part the result is empty and the
        // fallback text below is used.
        val subtitle = listOfNotNull(
            record.category?.label,
            record.giftYear?.let { "$it 年度赠送" },
        ).joinToString(" · ")
        Text(
            text = subtitle.ifBlank { "线路赠送" },
            color = PtlsColors.inverseText.copy(alpha = 0.7f),
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun GiftRecordFacts(record: GiftRecord) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Text(
            text = "记录信息",
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        GiftRecordFactRow("当前状态", record.status.label)
        record.giftYear?.let { GiftRecordFactRow("赠送年度", it.toString()) }
        record.category?.let { GiftRecordFactRow("线路类别", it.label) }
        // The pair is split into its row label and raw date. No row is drawn when
        // primaryStatusDate returns null.
        primaryStatusDate(record)?.let { (label, date) ->
            GiftRecordFactRow(label, formatGiftDate(date))
        }
        // The entitlement expiry row appears only for claimed records that have a non-blank expiry
        // value.
        if (record.status == GiftStatus.Claimed && record.entitlementExpiresAt.isNotBlank()) {
            GiftRecordFactRow("权益截止", formatGiftDate(record.entitlementExpiresAt))
        }
    }
}

@Composable
private fun GiftRecordFactRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = PtlsColors.secondaryText, fontSize = 13.sp)
        // weight(1f) lets the value take the width left over after the label. Long values wrap and
        // stay right-aligned, with at least a 20dp gap from the label.
        Text(
            text = value,
            modifier = Modifier.weight(1f).padding(start = 20.dp),
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun GiftPendingNotice() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.warning.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("等待朋友领取", color = PtlsColors.bodyText, fontWeight = FontWeight.SemiBold)
        Text(
            text = "朋友还没领的时候才能撤回。撤回结果和额度变化，以最终结果为准。",
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
        )
    }
}

/** The one dated row a record shows for its status, or null when that date is blank. */
private fun primaryStatusDate(record: GiftRecord): Pair<String, String>? = when (record.status) {
    // Pending and expired records both show the claim deadline, taken from claimExpiresAt.
    GiftStatus.Pending, GiftStatus.Expired -> "领取截止" to record.claimExpiresAt
    GiftStatus.Claimed -> "领取时间" to record.claimedAt
    GiftStatus.Revoked -> "撤回时间" to record.revokedAt
    // Unknown yields null, and the safe call skips takeIf, so no dated row is shown for that
    // status.
    GiftStatus.Unknown -> null
}?.takeIf { it.second.isNotBlank() }
