/*
 * Draws one trip plan row of a lazy list as a swipe-to-delete row wrapped around a plan card. The
 * caller owns the reveal state: the row reports changes through onRevealChange as a plan id or
 * null, and gets them back through revealedPlanId.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal class TripPlanListItemContent(
    private val items: List<TripPlanItem>,
    private val deletingPlanId: Long?,
    private val revealedPlanId: Long?,
    private val onRevealChange: (Long?) -> Unit,
    private val onDelete: (TripPlanItem) -> Unit,
    private val today: LocalDate,
    private val onPlanClick: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val plan = items[index]
        // While this plan is being deleted, swiping is turned off and the card is shown as
        // disabled.
        val isDeleting = deletingPlanId == plan.id
        val isRevealed = revealedPlanId != null && revealedPlanId == plan.id
        // Delete first reports this row as revealed, then hands the plan to onDelete.
        PlanSwipeToDeleteRow(
            revealed = isRevealed,
            swipeEnabled = !isDeleting,
            deleteLabel = "删除",
            onRevealChange = { revealed ->
                onRevealChange(if (revealed) plan.id else null)
            },
            onDelete = {
                onRevealChange(plan.id)
                onDelete(plan)
            }
        ) {
            TripPlanListCard(
                plan = plan,
                disabled = isDeleting,
                today = today,
                onClick = {
                    if (revealedPlanId != null && revealedPlanId == plan.id) {
                        // A tap on a revealed row closes it instead of opening the plan.
                        onRevealChange(null)
                    } else {
                        onPlanClick(plan.id)
                    }
                }
            )
        }
    }
}
