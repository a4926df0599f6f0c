/*
 * Two screens feed the shared ListingList, one for activities and one for benefits, each
 * collecting its list state from ListingsViewModel and starting the first load when it enters
 * composition. The activity screen filters loaded items by a status it holds itself, while the
 * benefit screen also requests prices and picks a membership strip whose clicks go to the sign-in
 * or membership callbacks.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.home.HomeMembershipState

// 活动筛选色
private val FILTER_TONE = Color(0xFF2F7266)
// 福利封面尺寸
private val BENEFIT_COVER_SIZE = 88.dp

@Composable
fun ActivityListScreen(
    viewModel: ListingsViewModel,
    onItemClick: (String) -> Unit,
) {
    val state by viewModel.activities.collectAsState()
    // Null means no status filter; it is kept only with remember, so the choice resets when the
    // screen leaves composition or the activity is recreated.
    var status by remember { mutableStateOf<ActivityStatus?>(null) }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadActivities() }
    // The filtered items are recomputed from state.items and status on every recomposition, and
    // activities always pass the Hidden strip with a no-op click.
    ListingList(
        kind = ListingKind.Activity,
        state = state,
        items = visibleActivityItems(state.items, status),
        membershipStrip = BenefitMembershipStrip.Hidden,
        filterStatus = status,
        onFilterStatusChange = { status = it },
        onMembershipStripClick = {},
        onRetry = viewModel::retryActivities,
        onActivityClick = { onItemClick(it.id) },
        onBenefitClick = { onItemClick(it.id) },
        onLoadMore = viewModel::loadMoreActivities,
    )
}

@Composable
internal fun BenefitListScreen(
    viewModel: ListingsViewModel,
    membership: HomeMembershipState,
    onItemClick: (String) -> Unit,
    onMembershipClick: () -> Unit,
    showStrip: Boolean = true,
    onStripClick: () -> Unit = {},
) {
    val benefitsState by viewModel.benefits.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadBenefits() }
    // Prices are looked up for the loaded items; each id is asked for once.
    LaunchedEffect(benefitsState.items) { benefitsState.items.forEach { viewModel.loadBenefitPrice(it.id) } }
    // The strip is recomputed on each recomposition, so the click handler below switches on the
    // same value passed to ListingList.
    val strip = benefitMembershipStrip(showStrip, membership)
    // Benefits have no status filter, so both filter parameters are null.
    ListingList(
        kind = ListingKind.Benefit,
        state = benefitsState,
        items = benefitsState.items,
        membershipStrip = strip,
        filterStatus = null,
        onFilterStatusChange = null,
        onMembershipStripClick = {
            // Login strips ask for sign-in, upsell strips for membership; the others do nothing.
            when (strip) {
                BenefitMembershipStrip.Login -> onStripClick()
                BenefitMembershipStrip.Upsell -> onMembershipClick()
                BenefitMembershipStrip.Member, BenefitMembershipStrip.Hidden -> Unit
            }
        },
        onRetry = viewModel::retryBenefits,
        onActivityClick = { onItemClick(it.id) },
        onBenefitClick = { onItemClick(it.id) },
        onLoadMore = viewModel::loadMoreBenefits,
    )
}
