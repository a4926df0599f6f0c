/*
 * Draws one row of recommendation cards from a list that is already grouped into rows. The cards
 * share the row width evenly, and a 9 dp vertical gap follows each row.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeRouteRowContent(
    private val items: List<List<HomeRouteItem>>,
    private val onRouteClick: (Int) -> Unit,
    private val onActivityClick: (String) -> Unit,
    private val onBenefitClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, pairIndex: Int) {
        // Every card has weight 1, so two cards split the width left after their 9 dp spacing into
        // equal halves.
        val rowItems = items[pairIndex]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEach { item ->
                RecommendationCard(
                    item = item,
                    modifier = Modifier.weight(1f),
                    onClick =
                        remember(item, onRouteClick, onActivityClick, onBenefitClick) {
                            HomeRecommendClick(item, onRouteClick, onActivityClick, onBenefitClick)
                        },
                )
            }
            // Keeps a lone card at half width.
            if (rowItems.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
        // This spacer sits outside the Row, so it adds vertical space below every row, including
        // the last one.
        Spacer(modifier = Modifier.height(9.dp))
    }
}
