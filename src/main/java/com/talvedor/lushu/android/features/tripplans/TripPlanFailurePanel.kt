/*
 * Shows why trip-route generation failed and offers two recovery actions. The failure and the stop
 * list come in, the failure resolves a blocked-segment label against those stops, and its reason
 * text is shown below. The composable holds no state of its own. Taps only invoke the caller's
 * onRetry or onAdjust lambdas, so the caller decides what regenerating or adjusting actually does.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

// The route-generation failure panel (line / road segment reported), with re-generate / adjust stops.
@Composable
fun TripPlanFailurePanel(
    failure: TripPlanRouteFailure,
    stops: List<TripPlanPolyline.Stop>,
    onRetry: () -> Unit,
    onAdjust: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // The fill is the error color at 10% alpha and the border at 40%. Both use the same 12dp
        // rounded shape, so the outline follows the tinted corners exactly.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.error.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                .border(1.dp, PtlsColors.error.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text("路线没能生成", color = PtlsColors.error, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A null result switches to the generic "couldn't determine the segment" line instead
            // of the bold blocked-segment label.
            val segmentText = failure.segmentText(stops)
            if (segmentText != null) {
                Text("受阻路段：$segmentText", color = PtlsColors.bodyText, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("没能确定是哪一段不通", color = PtlsColors.secondaryText, fontSize = 12.sp)
            }
            Text("原因：${failure.reasonText()}", color = PtlsColors.secondaryText, fontSize = 12.sp)
        }
        // Both children take weight(1f), so after the 8dp gap each button gets exactly half the
        // row width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The clickable modifier sits before the padding, so the 14dp vertical padding is part
            // of the tap area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(PtlsColors.error, RoundedCornerShape(12.dp))
                    .clickable(onClick = onRetry)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text("重新生成", color = PtlsColors.inverseText, fontWeight = FontWeight.Bold) }
            PtlsSecondaryButton(
                text = "调整点位",
                onClick = onAdjust,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
