package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * This takes no callback, so it offers no action of its own.
 */
@Composable
private fun TripPlanListSignedOut() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "\u767b\u5f55\u540e\u53ef\u4ee5\u67e5\u770b\u548c\u65b0\u5efa\u51fa\u884c\u8ba1\u5212",
            color = PtlsColors.secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun TripPlanListLoginBar(onLoginClick: () -> Unit) {
    // Square corners: this shape only gives the shadow its outline.
    val barShape = androidx.compose.foundation.shape.RoundedCornerShape(0.dp)
    // Shadow comes before background so it draws outside the filled area. navigationBarsPadding
    // comes after background, so the fill reaches under the navigation bar while the text and
    // button stay above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = barShape, clip = false)
            .background(PtlsColors.secondaryBackground)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "\u8ba1\u5212\u4fdd\u5b58\u5728\u4f60\u7684\u8d26\u53f7\u91cc\uff0c\u6362\u624b\u673a\u767b\u5f55\u4e5f\u80fd\u770b\u5230",
            modifier = Modifier.fillMaxWidth(),
            color = PtlsColors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        PtlsPrimaryButton(
            text = "\u767b\u5f55 / \u6ce8\u518c",
            onClick = onLoginClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun TripPlanListBottomBar(onCreateClick: () -> Unit) {
    val barShape = androidx.compose.foundation.shape.RoundedCornerShape(0.dp)
    // This uses the same modifier chain as TripPlanListLoginBar. Keep the two in step so both bars
    // match.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 10.dp, shape = barShape, clip = false)
            .background(PtlsColors.secondaryBackground)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
    ) {
        PtlsPrimaryButton(
            text = "\u65b0\u5efa\u8ba1\u5212",
            icon = PtlsFinalIcon.Plus,
            onClick = onCreateClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Only a non-empty region or a tag other than TRIP_PLAN counts as an active filter. A null tag
 * also counts, since null differs from TRIP_PLAN.
 */
private fun tripPlanHasActiveFilter(filterRegion: String?, filterTag: TripPlanTag?): Boolean =
    !filterRegion.isNullOrEmpty() || filterTag != TripPlanTag.TRIP_PLAN
