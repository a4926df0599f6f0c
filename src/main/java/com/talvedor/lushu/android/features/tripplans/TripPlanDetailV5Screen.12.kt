package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

@Composable
private fun TripPlanChecklistTab(
    item: TripPlanItem,
    busyItemId: String?,
    state: TripPlanChecklistSyncState,
    onRetry: () -> Unit,
    model: TripPlanDetailViewModel,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        if (state.isLoading) item { LoadingIndicatorItem() }
        state.error?.let { error ->
            item {
                Column(
                    Modifier.fillMaxWidth()
                        .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(error, color = PtlsColors.error, fontSize = 12.5.sp)
                    // Retrying is only possible while no single checklist item is being synced.
                    TextButton(onClick = onRetry, enabled = busyItemId == null) { Text("重试") }
                }
            }
        }
        // The empty placeholder appears only once loading has ended without an error, so an empty
        // list mid-load or after a failure is not shown as empty.
        if (item.checklist.isEmpty() && state.isLoading.not() && state.error == null) {
            item { EmptyChecklistItem() }
        }
        // Rows are keyed by check id so row state follows the item when the list changes;
        // LazyColumn throws if two checks share an id. Every row is disabled while loading, and
        // only the row whose id equals busyItemId shows as busy.
        items(item.checklist, key = { it.id }) { check ->
            TripPlanChecklistRow(
                item = check,
                busy = check.id == busyItemId,
                enabled = state.isLoading.not(),
                onToggle = { model.toggleChecklistItem(item, check) },
            )
        }
    }
}

@Composable
private fun TripPlanInfoTab(item: TripPlanItem, onEdit: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(item.planName, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(item.routeTitle, color = PtlsColors.brandGreen)
        // The line is omitted when both counts are null, e.g. 3 people and 2 cars give "3 人 · 2
        // 车", and only 3 people gives "3 人".
        listOfNotNull(item.peopleCount?.let { "$it 人" }, item.carCount?.let { "$it 车" })
            .takeIf(List<String>::isNotEmpty)
            ?.joinToString(" · ")
            ?.let { Text(it) }
        // A blank start date shows the pending placeholder as is; otherwise the formatted date
        // gets the departure suffix.
        Text(
            item.startDate.ifBlank { "出发日期待定" }.let {
                if (item.startDate.isBlank()) {
                    it
                } else {
                    "${TripPlanDatePolicy.displayText(item.startDate)} 出发"
                }
            },
            color = PtlsColors.secondaryText,
        )
        if (item.remark.isNotBlank()) Text(item.remark, color = PtlsColors.secondaryText)
        PtlsSecondaryButton("编辑基本信息", onClick = onEdit, modifier = Modifier.fillMaxWidth())
    }
}
