package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
private fun TripPlanCoverBand(item: TripPlanItem) {
    val coverImage = item.coverImage
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(Brush.linearGradient(colors = listOf(Color(0xFF5A8F82), PtlsColors.brandMountain))),
    ) {
        // Without a cover image, the gradient alone fills the band. When there is one, it is
        // cropped to cover the whole 96.dp box.
        if (coverImage != null) {
            VariantAsyncImage(
                image = coverImage,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun TripPlanListChipView(chip: TripPlanListChip) {
    // These vals are assigned once in each branch below. Every branch must set all three, or the
    // code will not compile.
    val containerColor: Color
    val contentColor: Color
    val icon: PtlsFinalIcon
    when (chip) {
        TripPlanListChip.RouteReady -> {
            containerColor = PtlsColors.success.copy(alpha = 0.16f)
            contentColor = if (PtlsColors.isDarkTheme) PtlsColors.success else Color(0xFF3E7A5F)
            icon = PtlsFinalIcon.Check
        }
        is TripPlanListChip.Countdown -> {
            containerColor = PtlsColors.brandGreen.copy(alpha = 0.16f)
            contentColor = if (PtlsColors.isDarkTheme) PtlsColors.brandGreenLight else PtlsColors.brandGreen
            icon = PtlsFinalIcon.Clock
        }
        // Departed and Undated share the neutral surface colors and the clock icon.
        TripPlanListChip.Departed,
        TripPlanListChip.Undated -> {
            containerColor = PtlsColors.surfaceSoft
            contentColor = PtlsColors.tertiaryText
            icon = PtlsFinalIcon.Clock
        }
    }

    Row(
        modifier = Modifier
            .background(containerColor, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PtlsFinalIcon(
            icon = icon,
            modifier = Modifier.size(12.dp),
            tint = contentColor,
        )
        Text(
            text = TripPlanListPresentation.chipText(chip),
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun PlanMeta(icon: PtlsFinalIcon, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PtlsFinalIcon(
            icon = icon,
            modifier = Modifier.size(13.dp),
            tint = PtlsColors.tertiaryText,
        )
        Text(
            text = text,
            color = PtlsColors.tertiaryText,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}

/**
 * True only for a Failed state whose needsLogin is set. Every other state, including loading or
 * success, returns false. The star projection accepts any payload type.
 */
fun tripPlanListNeedsLogin(state: TripPlanLoadState<*>): Boolean = state is TripPlanLoadState.Failed && state.needsLogin
