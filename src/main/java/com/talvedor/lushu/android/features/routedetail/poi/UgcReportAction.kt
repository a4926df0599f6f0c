package com.talvedor.lushu.android.features.routedetail.poi

import com.talvedor.lushu.android.features.moderation.UgcModeration
import com.talvedor.lushu.android.features.moderation.UgcModerationState
import com.talvedor.lushu.android.features.moderation.UgcTarget

internal class UgcReportAction(
    private val ugc: UgcModerationState,
    private val comment: RoutePoiComment,
    private val detail: RoutePoiDetail
) : () -> Unit {
    override fun invoke() {
        // The key combines id, timestamp and text; the owner names the place by its detail
        // id, not the comment.
        ugc.open(
            UgcTarget(
                key = UgcModeration.itemKey(
                    comment.id,
                    comment.createdAt,
                    comment.content
                ),
                content = comment.content,
                createdAt = comment.createdAt,
                owner = "地点 ${detail.id}"
            )
        )
    }
}
