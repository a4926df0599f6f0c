/*
 * Draws one photo card for a lazy photo list: a fixed-size, rounded, shadowed tile that shows the
 * selected image cropped to fill, darkens toward its bottom with a gradient, and has a small
 * camera icon in the top-right corner. The class holds the photo list and one open callback. The
 * lazy list calls invoke with each item index. Every card calls the same callback, so the tap does
 * not say which photo was chosen.
 */
package com.talvedor.lushu.android.features.routedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.VariantAsyncImage
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes

internal class PhotoSectionItem(
    private val items: List<ImageAssetSelection>,
    private val onOpen: () -> Unit,
) {
    /**
     * This is an extension on LazyItemScope, so it can serve as item content. The index must lie
     * within items, or the list lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val asset = items[index]
        run {
            // The shadow comes before the clip, so it draws outside the rounded shape instead of
            // being cut off. Clickable comes last, so its touch area and ripple follow the clipped
            // 128 by 158 dp tile.
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .height(158.dp)
                    .shadow(
                        elevation = PtlsElevation.soft,
                        shape = PtlsShapes.large,
                    )
                    .clip(PtlsShapes.large)
                    .background(PtlsColors.raisedSurface)
                    .clickable(onClick = onOpen),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop scales the image to cover the whole tile and trims the overflow. Every
                // photo gets the same fixed content description.
                VariantAsyncImage(
                    selection = asset,
                    contentDescription = "线路官方实拍",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // This box is drawn after the image, so it sits on top. Over the lower 88 dp of
                // the 158 dp tile, it fades from transparent to 55% black.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(88.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.55f),
                                ),
                            ),
                        ),
                )
                // As the last child, the icon draws above both the image and the gradient. It is
                // inset 8 dp from the top-right corner, is 15 dp in size, and is tinted 85% white.
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Camera,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(15.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }
    }
}
