package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvedor.lushu.android.features.tripplans.v4.Trip40NewDraftBanner
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Screen that loads the trip plan list, shows the signed-out or list state,
// and asks for confirmation before a plan is deleted.
@Composable
fun TripPlanListScreen(
    viewModel: TripPlanListViewModel,
    onPlanClick: (Long) -> Unit,
    onCreateClick: () -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
) {
    val state by viewModel.state.collectAsState()
    val deletingId by viewModel.deletingPlanId.collectAsState()
    val message by viewModel.message.collectAsState()
    val context = LocalContext.current
    var pendingDelete by remember { mutableStateOf<TripPlanItem?>(null) }
    // Held here rather than in the list content so the delete callback below can clear it together
    // with the pending dialog.
    var cancelConfirm by remember { mutableStateOf<TripPlanItem?>(null) }
    // Keyed on the view model, so the list loads once per view model instance and not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts when the lifecycle owner or view model changes. The helper gets this effect scope
    // so it can supply the onDispose cleanup.
    DisposableEffect(lifecycleOwner, viewModel) {
        tripPlanListLoginEffect(lifecycleOwner, viewModel, this)
    }
    // Keyed on the message value. Consuming it after the toast clears it, so a recomposition does
    // not show it again, while a later message relaunches the effect.
    LaunchedEffect(message) {
        message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(PtlsColors.secondaryBackground),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        TripPlanListTopBar(onBack = onBack, onRetry = { viewModel.load() })
        // One value drives the banner, the body and the bottom bar, so all three always agree on
        // signed-in or signed-out.
        val needsLogin = tripPlanListNeedsLogin(state)
        if (!needsLogin) {
            Trip40NewDraftBanner(onCreateClick)
        }
        // Weight gives the body all height left after the top bar, banner and bottom bar, which
        // keeps the bottom bar pinned to the bottom.
        Box(modifier = Modifier.weight(1f)) {
            if (needsLogin) {
                TripPlanListSignedOut()
            } else {
                StateContainer(state = state, onRetry = { viewModel.load() }) { plans ->
                    tripPlanListContent(
                        onPlanClick = onPlanClick,
                        deletingId = deletingId,
                        pending = pendingDelete,
                        onPendingChange = { pendingDelete = it },
                        cancel = cancelConfirm,
                        onCancelChange = { cancelConfirm = it },
                        plans = plans,
                    )
                }
            }
        }
        if (needsLogin) {
            TripPlanListLoginBar(onLogin = onLogin)
        } else {
            TripPlanListBottomBar(onCreateClick = onCreateClick)
        }
    }

    // The dialog is shown while a plan is pending. Tapping outside or back closes it only when no
    // delete is in flight (deletingId is null).
    pendingDelete?.let { plan ->
        Dialog(onDismissRequest = { if (deletingId == null) pendingDelete = null }) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(PtlsColors.secondaryBackground)
                    .padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "删除这个计划？",
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "「${plan.planName}」删除后无法恢复。",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, PtlsColors.error.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                            .clickable {
                                // The completion callback clears both the pending delete and any
                                // cancel confirmation, so no dialog stays open for the removed
                                // plan.
                                viewModel.deletePlan(plan.planId) {
                                    pendingDelete = null
                                    cancelConfirm = null
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PtlsFinalIcon(PtlsFinalIcon.Trash, modifier = Modifier.size(15.dp), tint = PtlsColors.errInk)
                        Text(text = "删除", color = PtlsColors.errInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    PtlsBrandPillButton(
                        text = "取消",
                        onClick = { pendingDelete = null },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

}

const val TRIP_PLAN_LIST_SIGNED_OUT_TEXT = "登录后可以查看和新建出行计划"

const val TRIP_PLAN_LIST_LOGIN_ACTION = "登录 / 注册"

const val TRIP_PLAN_LIST_LOGIN_HINT = "计划保存在你的账号里，换手机登录也能看到"
