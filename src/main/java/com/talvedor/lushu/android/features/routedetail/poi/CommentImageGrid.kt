/*
 * Lays out one fixed-size, corner-clipped thumbnail for each image URL of a comment inside a flow
 * row. Tapping a thumbnail writes the comment and that image's index into the shared preview
 * state, where any reader of that state can pick up the selection.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.Pair

internal class CommentImageGrid(
    private val comment: RoutePoiComment,
    private val previewComment: MutableState<Pair<RoutePoiComment, Int>?>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // The accessibility label counts from one, so the second of three images reads "2 / 3",
        // while its click stores the zero-based index 1.
        comment.imageUrls.forEachIndexed { imageIndex, imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = "留言配图 ${imageIndex + 1} / ${comment.imageUrls.size}",
                modifier = Modifier
                    .size(92.dp, 92.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { previewComment.value = comment to imageIndex },
                contentScale = ContentScale.Crop
            )
        }
    }
}
