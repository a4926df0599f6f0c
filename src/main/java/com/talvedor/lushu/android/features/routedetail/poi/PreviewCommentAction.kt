/*
 * No-argument action that records a comment and one of its image indexes as the current preview
 * selection.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class PreviewCommentAction(
    private val comment: RoutePoiComment,
    private val imageIndex: Int,
    private val previewComment: MutableState<Pair<RoutePoiComment, Int>?>
) : () -> Unit {
    override fun invoke() {
        previewComment.value = comment to imageIndex
    }
}
