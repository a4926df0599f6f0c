package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * The tappable area is 38dp but the drawn circle is 32dp, so a 3dp margin on each side still
 * registers taps.
 */
private val RAIL_BUTTON = 38.dp
private val RAIL_VISUAL = 32.dp

@Composable
private fun RailButton(
    icon: PtlsFinalIcon,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // Click handling and the content description sit on the outer box, so touches and
    // accessibility services use the full 38dp area.
    Box(
        modifier = Modifier
            .size(RAIL_BUTTON)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(RAIL_VISUAL)
                .shadow(elevation = 6.dp, shape = CircleShape)
                .background(
                    color = if (selected) PtlsColors.brandGreen else Color(0xFFFBF7EF),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Selected overrides highlighted; highlighted only changes the icon tint of an
            // unselected button.
            PtlsFinalIcon(
                icon = icon,
                modifier = Modifier.size(19.dp),
                tint = if (selected) Color.White else if (highlighted) Color(0xFF948A7C) else Color(0xFF244039),
            )
        }
    }
}
