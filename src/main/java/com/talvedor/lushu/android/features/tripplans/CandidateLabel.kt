/*
 * Button text for a POI candidate: it shows the already-added label when isAlreadyInPlan is true,
 * and the add label otherwise.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CandidateLabel(candidate: TripPlanPoiCandidate) {
    Text(if (candidate.isAlreadyInPlan) "已加入" else "加入")
}
