/*
 * Click handler that puts its comment and the path's position among that comment's images into the
 * shared preview state.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.runtime.MutableState

internal class MyPoiCommentPreviewClick(
    private val comment: MyPoiComment,
    private val path: String,
    private val previewState: MutableState<Pair<MyPoiComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // indexOf gives -1 if path is not in images, and the first match if a path appears more
        // than once.
        previewState.value = comment to comment.images.indexOf(path)
    }
}
