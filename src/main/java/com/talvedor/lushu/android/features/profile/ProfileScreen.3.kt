package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Locked-state call-to-action button: a pill, optionally full-width, with a gold
// gradient and a centred single-line label.
@Composable
private fun ProfileLockedCta(
    label: String,
    onClick: () -> Unit,
    fillWidth: Boolean,
    compact: Boolean = false,
) {
    // The outer box holds the click and Button role, and its 44dp minimum height makes the tap
    // area larger than the 38dp pill when fillWidth is false.
    Box(
        modifier = Modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // A 999dp radius is more than half of either height (46dp or 38dp), so the ends are fully
        // round. The clip comes before the background so the gradient follows that shape.
        Box(
            modifier = Modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .height(if (fillWidth) 46.dp else 38.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            PtlsColors.BrandGoldLight,
                            PtlsColors.BrandGoldEnd,
                        ),
                    ),
                )
                .padding(horizontal = if (compact) 12.dp else 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps the pill at its fixed height, so a long label is cut rather than
            // wrapped.
            Text(
                text = label,
                color = PtlsColors.ConversionText,
                fontSize = if (compact) 14.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
