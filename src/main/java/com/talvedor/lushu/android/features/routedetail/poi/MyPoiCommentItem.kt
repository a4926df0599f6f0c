/*
 * Draws one comment card in a lazy list: the title, status label and content as text, then, if the
 * comment allows preview, its image paths as 86 dp cropped thumbnails, three to a row. The caller
 * owns previewState and shares it across all cards. Tapping a thumbnail writes that comment and
 * the image's position into previewState, so the caller can observe it to open a preview. The card
 * looks up its comment by index in items, so the index must point into that same list.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun LazyItemScope.MyPoiCommentItem(
    index: Int,
    items: List<MyPoiComment>,
    previewState: MutableState<Pair<MyPoiComment, Int>?>,
) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val comment = items[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(comment.title, color = PtlsColors.bodyText)
        Text(comment.statusLabel, color = PtlsColors.secondaryText)
        Text(comment.content, color = PtlsColors.bodyText)
        // When canPreview is false, no thumbnails are drawn at all, not just made unclickable.
        if (comment.canPreview) {
            // chunked(3) splits, for example, 7 paths into rows of 3, 3 and 1, so the last row can
            // hold fewer thumbnails.
            comment.images.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { path ->
                        val onClick = remember(comment, path) {
                            MyPoiCommentPreviewClick(comment, path, previewState)
                        }
                        MyPoiCommentImage(
                            comment,
                            path,
                            modifier = Modifier
                                .size(86.dp)
                                .clickable(onClick = onClick),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
