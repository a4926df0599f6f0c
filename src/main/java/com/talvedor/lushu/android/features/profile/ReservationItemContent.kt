/*
 * Renders one reservation row in a lazy list from a fixed item snapshot. It wires the click,
 * cancel and navigate callbacks to the shared dialog state and the parent's handlers, and asks the
 * view model for the next page as the user nears the end.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class ReservationItemContent(
    private val items: List<ReservationItem>,
    private val onReservationClick: ((ReservationItem) -> Unit)?,
    private val viewModel: ReservationsViewModel,
    private val state: State<ReservationsState>,
    private val detailItem: MutableState<ReservationItem?>,
    private val cancelTarget: MutableState<ReservationItem?>,
    private val onActivityClick: (Long) -> Unit,
    private val onBenefitClick: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // True while the state's cancellingId matches this reservation's applyId, marking the row
        // busy.
        val applyingId = state.value.cancellingId == item.applyId
        val onItemClick = remember(onReservationClick, item) { ReservationClickAction(onReservationClick, item, detailItem) }
        val onCancel = remember(item) { ReservationCancelAction(item, cancelTarget) }
        val targetId = item.targetId
        // Rows without a targetId get no navigate action; otherwise activities go to
        // onActivityClick and every other kind goes to onBenefitClick.
        val onNavigate = if (targetId == null) {
            null
        } else {
            val tid = targetId
            remember(item, onActivityClick, tid, onBenefitClick) {
                {
                    if (item.kind == ReservationKind.Activity) {
                        onActivityClick(tid)
                    } else {
                        onBenefitClick(tid)
                    }
                }
            }
        }
        ReservationRow(
            item,
            applyingId,
            onItemClick,
            onCancel,
            onNavigate,
        )
        // 接近列表末尾时加载下一页
        if (index >= state.value.items.lastIndex - 2 && state.value.canLoadMore) {
            // Keyed on index, so the load fires once when a qualifying row enters composition, not
            // on every recomposition; for example, in a 10-item list row 7 qualifies because 7 >=
            // 9 - 2.
            LaunchedEffect(index) {
                viewModel.loadNextPage()
            }
        }
    }
}
