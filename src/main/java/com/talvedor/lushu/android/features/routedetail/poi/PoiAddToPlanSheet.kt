/*
 * Renders a modal bottom sheet for adding a route point to a trip plan and picks its body from the
 * view model's UiState. The caller owns all state and only hears back through the callbacks.
 * Choosing a plan calls onPickPlan, and choosing a day calls onPickDay with that state's plan and
 * candidate. The retry button calls onRetry. Both swiping the sheet away and the confirm button in
 * the added state call onDismiss. PickRow draws every selectable list row and Notice draws every
 * message-only state, so those states share one look.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.features.tripplans.TripPlanDayItem
import com.talvedor.lushu.android.features.tripplans.TripPlanItem
import com.talvedor.lushu.android.features.tripplans.TripPlanPoiCandidate
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsGhostButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** 「加入出行计划」底部面板，按状态切换内容。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoiAddToPlanSheet(
    state: PoiAddToPlanViewModel.UiState,
    poi: RoutePoiDetail,
    onPickPlan: (TripPlanItem) -> Unit,
    onPickDay: (TripPlanItem, TripPlanDayItem, TripPlanPoiCandidate) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before ModalBottomSheet takes the sheet out of composition for Hidden instead of
    // showing an empty sheet, so the Hidden branch of the when below is never reached at runtime.
    if (state is PoiAddToPlanViewModel.UiState.Hidden) return

    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping
    // half way. The sheet state is remembered so it survives recomposition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = PtlsColors.pageBackground,
    ) {
        // navigationBarsPadding keeps the bottom button clear of the system navigation bar, and
        // spacedBy(12.dp) spaces the heading, point name and state body evenly.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "加入出行计划",
                style = MaterialTheme.typography.titleLarge,
                color = PtlsColors.bodyText,
            )
            // The point's title stays under the heading in every visible state, so the user always
            // sees which point is being added.
            Text(
                text = poi.title,
                style = MaterialTheme.typography.bodyMedium,
                color = PtlsColors.secondaryText,
            )

            when (state) {
                is PoiAddToPlanViewModel.UiState.Hidden -> Unit

                is PoiAddToPlanViewModel.UiState.Loading -> Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(color = PtlsColors.brandGreen)
                }

                is PoiAddToPlanViewModel.UiState.PickPlan -> {
                    Text(
                        text = "选择一个计划",
                        style = MaterialTheme.typography.labelLarge,
                        color = PtlsColors.secondaryText,
                    )
                    // heightIn(max = 360.dp) caps the list, so a long plan list scrolls inside the
                    // sheet instead of stretching it past the screen.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        // Rows are keyed by plan id so they keep their identity when the list
                        // changes, which means ids must be unique within plans. The title falls
                        // back to routeTitle when planName is blank. In the subtitle,
                        // listOfNotNull drops a blank route title and a blank start date, and the
                        // day count always stays. For example, route "Loop", a startDate whose
                        // text before its first space is D, and dayCount 3 give "Loop · D · 3 天".
                        items(state.plans, key = { it.id }) { item ->
                            PickRow(
                                title = item.planName.ifBlank { item.routeTitle },
                                subtitle = listOfNotNull(
                                    item.routeTitle.takeIf { it.isNotBlank() },
                                    item.startDate.substringBefore(' ').takeIf { it.isNotBlank() },
                                    "${item.dayCount} 天",
                                ).joinToString(" · "),
                                onClick = { onPickPlan(item) },
                            )
                        }
                    }
                }

                is PoiAddToPlanViewModel.UiState.PickDay -> {
                    // The heading uses the same blank-name fallback to routeTitle as the plan
                    // rows, so a plan reads the same in both steps.
                    Text(
                        text = "加到「${state.plan.planName.ifBlank { state.plan.routeTitle }}」的哪一天",
                        style = MaterialTheme.typography.labelLarge,
                        color = PtlsColors.secondaryText,
                    )
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        // Each day row hands back state.plan and state.candidate unchanged along
                        // with the chosen day, so the caller gets the plan and candidate without
                        // looking them up again. A blank day title falls back to the index, so
                        // dayIndex 2 shows "第 2 天". The subtitle counts the stops the day already
                        // holds.
                        items(state.days, key = { it.id }) { day ->
                            PickRow(
                                title = day.title.ifBlank { "第 ${day.dayIndex} 天" },
                                subtitle = "已有 ${day.stops.size} 个停靠点",
                                onClick = { onPickDay(state.plan, day, state.candidate) },
                            )
                        }
                    }
                }

                is PoiAddToPlanViewModel.UiState.NotCandidate -> Notice(
                    "「${state.planName}」对应的是另一条线路，这个点位不在它的官方推荐点里，所以不能加进去。",
                )

                is PoiAddToPlanViewModel.UiState.AlreadyInPlan -> Notice(
                    "这个点位已经在「${state.planName}」里了，不用重复添加。",
                )

                is PoiAddToPlanViewModel.UiState.NoPlans -> Notice(state.message)

                is PoiAddToPlanViewModel.UiState.Failed -> Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Failed shows its message above a retry button wired to onRetry, and the
                    // sheet stays open so the user can try again.
                    Notice(state.message)
                    PtlsGhostButton(
                        onClick = onRetry,
                        text = "重试",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                is PoiAddToPlanViewModel.UiState.Added -> Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Added confirms using the plan name and day title carried in the state. The
                    // button below closes the sheet through onDismiss, the same path as swiping it
                    // away.
                    Text(
                        text = "已加入「${state.planName}」的${state.dayTitle}",
                        color = PtlsColors.okInk,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "点位已追加到这一天的末尾。路线里程需要回到计划里重新生成后才会更新。",
                        style = MaterialTheme.typography.bodySmall,
                        color = PtlsColors.secondaryText,
                    )
                    PtlsBrandPillButton(
                        onClick = onDismiss,
                        text = "知道了",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * In PickRow, clickable comes after background and before padding, so the rounded fill and the
 * touch area both cover the whole row including its inner padding.
 */
@Composable
private fun PickRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = PtlsColors.bodyText,
        )
        // A blank subtitle is skipped so that the row shows only its title, with no empty second
        // line.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = PtlsColors.secondaryText,
            )
        }
    }
}

/**
 * Notice is the shared box for message-only states: full width, a soft rounded background, 14.dp
 * inner padding and secondary text colour.
 */
@Composable
private fun Notice(message: String) {
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceSoft, RoundedCornerShape(10.dp))
            .padding(14.dp),
        color = PtlsColors.secondaryText,
    )
}
