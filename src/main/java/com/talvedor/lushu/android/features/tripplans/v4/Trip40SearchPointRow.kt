/*
 * Renders the search list entry at a given index as a stop row. The headline and supporting text
 * come from the stop and the current search results, and the trailing content is a
 * Trip40CheckButton. Unlike Trip40SearchCandidateRow, this row always passes null as the button's
 * last argument, so no existing day is looked up.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class Trip40SearchPointRow(
    private val items: List<Any?>,
    private val results: MutableState<Trip40SearchResults>,
    private val plan: Trip40Plan,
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
        // Throws ClassCastException if that entry is not a Trip40Stop.
        val item = items[index] as Trip40Stop
        ListItem(
            headlineContent = searchStopHeadline(item),
            supportingContent = searchStopContext(item, results),
            trailingContent = Trip40CheckButton(plan, lodging, onJump, scope, source, item, forcedDay, candidate, busy, error, null),
        )
    }
}
