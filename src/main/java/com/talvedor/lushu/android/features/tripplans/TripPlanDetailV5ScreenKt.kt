package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

// This part draws the placeholder card shown on a trip day that has no plans yet.
@Composable
private fun BasicEmptyDay(onAddClick: () -> Unit) {
    // The 9dp spacing applies between the icon, both texts and the button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Drawn before the padding modifier, so the dashed outline spans the whole card
                // including its 24dp and 30dp padding. Dashes are 5dp on and 4dp off, at 30% of
                // the brand green.
                drawRoundRect(
                    color = PtlsColors.brandGreen.copy(alpha = 0.3f),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .padding(horizontal = 24.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 52dp circle around a 24dp icon leaves 14dp on each side. The fill uses the same green
        // as the icon tint, at 10% alpha.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(
                    color = PtlsColors.brandGreen.copy(alpha = 0.1f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                PtlsFinalIcon.PoiOutline,
                modifier = Modifier.size(24.dp),
                tint = PtlsColors.brandGreen,
            )
        }
        Text("这一天还没有安排", color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("去加点，把这一天填满", color = PtlsColors.tertiaryText, fontSize = 12.sp)
        // The card keeps no state. The add action goes straight to the caller through onAddClick.
        PtlsPrimaryButton(text = "去加点", onClick = onAddClick, icon = PtlsFinalIcon.Plus)
    }
}
