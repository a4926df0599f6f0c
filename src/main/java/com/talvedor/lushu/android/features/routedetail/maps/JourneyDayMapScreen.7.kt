package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Offline journey banner: a rounded, padded panel holding a title and a subtitle in a centred column.
@Composable
private fun OfflineJourneyBanner(
    title: String,
    palette: JourneyMapPalette,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // Background is applied before padding, so the 10dp inset falls inside the coloured panel.
    // Dark palettes use their raised surface and light ones the brand panel.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = if (palette.isDark) palette.raisedSurface else PtlsColors.brandPanel,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = PtlsColors.inverseText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Same inverse colour as the title at 82% alpha, so the subtitle reads as secondary
        // without a separate colour token.
        Text(
            text = subtitle,
            color = PtlsColors.inverseText.copy(alpha = 0.82f),
            fontSize = 11.sp,
        )
    }
}
