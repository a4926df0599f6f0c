/*
 * Draws a POI type badge: a box of the given size filled with the spec's color. The fill uses the
 * supplied shape, or by default a rounded rectangle whose corner radius is 34% of the size, about
 * 8.2dp at the 24dp default. The spec's drawable is centered inside, tinted white, at iconSize.
 * The spec's filter label serves as its content description.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PoiTypeIcon(
    spec: PoiVisualSpec,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    iconSize: Dp = 15.dp,
    shape: Shape? = null,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                Color(spec.color),
                shape ?: RoundedCornerShape(size * 0.34f),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(spec.iconRes),
            contentDescription = spec.filterLabel,
            modifier = Modifier.size(iconSize),
            tint = Color.White,
        )
    }
}
