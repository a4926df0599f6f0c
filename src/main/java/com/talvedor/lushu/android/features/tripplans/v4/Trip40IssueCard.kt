/*
 * Renders one issue from a lazy list as a tinted card whose text opens the issue's day and whose
 * action row comes from Trip40IssueActions. invoke casts items[index] to Trip40Issue, picks a
 * background from level, and on a text tap writes issue.day into selectedState and "day" into
 * modeState. Every other constructor value goes unchanged to Trip40IssueActions, so the card and
 * its actions share the same caller-owned MutableState objects and a write in either is seen by
 * both.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * level is fixed for the whole instance, so every issue drawn through one Trip40IssueCard gets the
 * same tint and the same level in its actions.
 */
class Trip40IssueCard(
    private val items: List<*>,
    private val level: String,
    private val selectedState: MutableState<Int>,
    private val modeState: MutableState<String>,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val planState: MutableState<Trip40Plan>,
    private val historyState: MutableState<Trip40History>,
    private val roadProvider: Trip40RoadProvider?,
    private val routing: Trip40Routing,
    private val coroutineScope: CoroutineScope,
    private val source: Trip40Catalog,
    private val onUnlock: (String) -> Unit,
    private val comparison: Trip40OrderComparison,
    private val noticeState: MutableState<String?>,
    private val noticeActionState: MutableState<String?>,
    private val reconcileDraftState: MutableState<Boolean>,
    private val localDraftState: MutableState<Boolean>,
    private val splitPreviewState: MutableState<Trip40Plan?>,
    private val dayMenuState: MutableState<Boolean>,
    private val stopMenuState: MutableState<Trip40Stop?>,
    private val searchingState: MutableState<Boolean>,
    private val lodgingState: MutableState<Boolean>,
    private val replaceStayState: MutableState<Boolean>,
    private val dismissedState: MutableState<Set<String>>,
) {
    /**
     * FlowRow belongs to the experimental layout API, so the opt-in is required.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is not a Trip40Issue throws ClassCastException.
        val issue = items[index] as Trip40Issue
        // The same day value is written into selectedState on tap and passed to the actions as d.
        val day = issue.day
        // Card tint follows the issue level: blocking, warning or neutral.
        val background = when (level) {
            "block" -> Color(0xFFFFE9E3)
            "warn" -> Color(0xFFF7EEDC)
            else -> TripCard
        }
        // background comes before padding, so the tint fills the 12dp padding area too while the
        // content is inset by it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(background, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            // Keyed on selectedState and day, so the lambda is rebuilt only when the issue's day
            // or the state object changes.
            val onClick = remember(selectedState, day) {
                {
                    selectedState.value = day
                    modeState.value = "day"
                }
            }
            // Only the text is clickable, not the whole card; heightIn keeps even a one-line issue
            // at least 44dp tall to tap.
            Text(
                text = issue.text,
                modifier = Modifier.clickable(onClick = onClick).heightIn(min = 44.dp),
                fontSize = 15.sp,
            )
            // Actions wrap onto further lines when they do not fit the card's width.
            FlowRow {
                // The section reads and writes the card's own mode state.
                Trip40IssueActions(
                    issue = issue,
                    d = day,
                    level = level,
                    server = server,
                    sync = sync,
                    selected = selectedState,
                    mode = modeState,
                    plan = planState,
                    history = historyState,
                    roadProvider = roadProvider,
                    routing = routing,
                    scope = coroutineScope,
                    source = source,
                    onUnlock = onUnlock,
                    comparison = comparison,
                    notice = noticeState,
                    noticeAction = noticeActionState,
                    reconcileDraft = reconcileDraftState,
                    localDraft = localDraftState,
                    splitPreview = splitPreviewState,
                    dayMenu = dayMenuState,
                    stopMenu = stopMenuState,
                    searching = searchingState,
                    lodging = lodgingState,
                    replaceStay = replaceStayState,
                    dismissed = dismissedState,
                )
            }
        }
    }
}
