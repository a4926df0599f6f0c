package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.SyncStatusBarIcons
import com.talvedor.lushu.android.ui.theme.PtlsColors

private fun selectedPlanOf(state: MutableState<TripPlanItem?>): TripPlanItem? = state.value

private fun activeIdOf(state: MutableState<Long?>): Long? = state.value

// Reloads the list when the screen resumes while the list still needs a login.
private fun DisposableEffectScope.observeLoginOnResume(
    owner: LifecycleOwner,
    model: TripPlanListViewModel,
): DisposableEffectResult {
    // Reloads only on ON_RESUME and only while the list still needs a login, so ordinary returns
    // to a loaded list start no new request.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && tripPlanListNeedsLogin(model.state.value)) {
            model.load()
        }
    }
    // The observer is removed on dispose so it stops calling load() once the screen leaves
    // composition.
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
private fun tripPlanListBody(
    onSelect: (TripPlanItem) -> Unit,
    state: State<Long?>,
    state1: MutableState<TripPlanItem?>,
    state2: MutableState<Long?>,
    plans: List<TripPlanItem>,
) {
    TripPlanListContent(
        plans = plans,
        selectedId = selectedIdOf(state),
        onSelect = onSelect,
        onLongPress = { setSelectedPlan(state1, it) },
        shareTripId = activeIdOf(state2),
        onDismissShare = { setSelectedId(state2, it) },
    )
}

private fun TripPlanListViewModel.deleteTripPlan(
    model: TripPlanItem,
    item: MutableState<TripPlanItem?>,
    display: MutableState<Long?>,
) {
    // Selection and share target are cleared before delete() so no menu or share view still points
    // at the removed plan.
    setSelectedPlan(item, null)
    setSelectedId(display, null)
    delete(model.id)
}

@Composable
fun TripPlanListTopBar(
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    SyncStatusBarIcons(PtlsColors.secondaryBackground)
    // background comes before statusBarsPadding, so the colour also fills the status bar area
    // while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground)
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Text("‹", color = PtlsColors.mutedText, fontSize = 28.sp)
        }
        // weight(1f) takes the remaining width and pushes the refresh button to the end.
        Text(
            "我的出行计划",
            color = PtlsColors.bodyText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The outer 48dp circle is the touch target and clips the ripple round. The inner 34dp
        // circle is only the tinted backdrop. The semantics supply a label, since the icon has no
        // text.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable { onRefresh() }
                .semantics { contentDescription = "刷新"; role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(PtlsColors.brandGreenLight.copy(alpha = 0.09f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                PtlsFinalIcon(PtlsFinalIcon.Refresh, Modifier.size(19.dp), planListAccent())
            }
        }
    }
}
