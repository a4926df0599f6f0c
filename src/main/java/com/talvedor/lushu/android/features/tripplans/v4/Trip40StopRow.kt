/*
 * Renders one stop of a day's list as a full-width row; tapping the row opens the stop menu, and
 * its 恢复 (restore) button runs StopStatusAction for day d. Each instance holds the list and all
 * the shared plan, sync, history and notice state, and is invoked once per index inside a lazy
 * list item scope.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class Trip40StopRow(
    private val items: List<Trip40Stop>,
    private val stopMenu: MutableState<Trip40Stop?>,
    private val plan: MutableState<Trip40Plan>,
    private val d: Int,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val history: MutableState<Trip40History>,
    private val selected: MutableState<Int>,
    private val notice: MutableState<String?>,
    private val noticeAction: MutableState<String?>,
    private val reconcileDraft: MutableState<Boolean>,
    private val localDraft: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val stop = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clickable { stopMenu.value = stop },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stop.name,
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            Trip40TextButton(
                onClick = {
                    StopStatusAction(d, stop, plan, notice, noticeAction, server, sync, reconcileDraft, localDraft, history, selected).invoke()
                },
                content = { Text("恢复") },
                modifier = Modifier.testTag("trip40_restore_${stop.id}"),
            )
        }
    }
}
