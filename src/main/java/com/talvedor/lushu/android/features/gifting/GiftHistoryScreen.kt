/*
 * Lists the gift records in annualState and reloads them with force whenever the screen enters
 * composition for a given view model. Loading, empty and error states sit above the records, and
 * tapping a card passes its giftId to onOpenRecord.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** This year's gift records; each opens its record detail. */
@Composable
fun GiftHistoryScreen(viewModel: GiftViewModel, onBack: () -> Unit, onOpenRecord: (String) -> Unit) {
    val state by viewModel.annualState.collectAsState()
    LaunchedEffect(viewModel) { viewModel.loadRecords(force = true) }
    GiftPage("赠送记录", onBack, giftHistoryBackIconLambda) {
        GiftError(state)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spinner does not replace the records: during a reload with records already
            // present, both are shown.
            if (state.isLoadingRecords) item { CircularProgressIndicator() }
            else if (state.records.isEmpty()) item {
                Column {
                    Text("还没有赠送记录")
                    TextButton(onClick = { viewModel.loadRecords(force = true) }) { Text("刷新") }
                }
            }
            // giftId is the item key, so ids must be unique within records, because LazyColumn
            // rejects duplicate keys.
            items(state.records, key = { it.giftId }) { record ->
                Card(Modifier.fillMaxWidth().clickable { onOpenRecord(record.giftId) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(record.routeTitle)
                        // With a null category only the status label shows; otherwise the two are
                        // joined as "category · status".
                        Text(listOfNotNull(record.category?.label, record.status.label).joinToString(" · "))
                    }
                }
            }
        }
    }
}
