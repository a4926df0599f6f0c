/*
 * Draws one search row for a stop: its headline, its context from the search results, and a check
 * button that gets the plan, lodging flag, jump callback, coroutine scope, catalog and shared
 * states.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class Trip40SearchStopRow(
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
    scope: LazyItemScope,
    index: Int,
  ) {
    val stop = items[index] as Trip40Stop
    // Computed again on each composition from the current plan, then handed to the check button.
    val duplicateDay = Trip40Rules.duplicateDay(plan, stop)
    // this.scope is the CoroutineScope field, not the LazyItemScope parameter, which goes unused.
    ListItem(
      headlineContent = searchStopHeadline(stop),
      supportingContent = searchStopContext(stop, results),
      trailingContent = Trip40CheckButton(plan, lodging, onJump, this.scope, source, stop, forcedDay, candidate, busy, error, duplicateDay),
    )
  }
}
