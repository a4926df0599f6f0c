/*
 * Draws one search row for an item that pairs a route with a day: the day fills the headline, the
 * route the supporting line, and a look button the trailing slot. The button gets the coroutine
 * scope, the catalog and every shared state held here, so it can read and change them.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class Trip40SearchDayRow(
  private val items: List<Any?>,
  private val scope: CoroutineScope,
  private val source: Trip40Catalog,
  private val locked: MutableState<Trip40OfficialRoute?>,
  private val queryGeneration: MutableIntState,
  private val query: MutableState<String>,
  private val checked: MutableState<Set<String>>,
  private val busy: MutableState<Boolean>,
  private val expanded: MutableState<Trip40OfficialRoute?>,
  private val error: MutableState<String?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The item must be a Pair of route then day, or these casts throw.
    val route = (items[index] as Pair<*, *>).component1() as Trip40OfficialRoute
    val day = (items[index] as Pair<*, *>).component2() as Trip40Day
    ListItem(
      headlineContent = searchDayHeadline(day),
      supportingContent = searchDayRouteLine(route),
      trailingContent = searchDayLookButton(route, this.scope, source, day, locked, queryGeneration, query, checked, busy, expanded, error),
    )
  }
}
