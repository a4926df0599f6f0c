package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Stop row like Trip40SearchPointRow, but the trailing content also receives the first day that
 * already holds this stop.
 */
class Trip40SearchCandidateRow(
    private val items: List<Any?>,
    private val plan: Trip40Plan,
    private val results: MutableState<Trip40SearchResults>,
    private val lodging: Boolean,
    private val onJump: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val source: Trip40Catalog,
    private val forcedDay: MutableState<Int?>,
    private val candidate: MutableState<Trip40Stop?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the element at this index is null or not a Trip40Stop.
        val item = items[index] as Trip40Stop
        // Only official stops are checked for a day that already holds them
        val firstDay = if (item.official) Trip40Rules.duplicateDay(plan, item) else null
        // A null firstDay means no earlier day was found, or the stop is not official.
        ListItem(
            headlineContent = searchStopHeadline(item),
            supportingContent = searchStopContext(item, results),
            trailingContent = Trip40CheckButton(plan, lodging, onJump, scope, source, item, forcedDay, candidate, busy, error, firstDay),
        )
    }
}
