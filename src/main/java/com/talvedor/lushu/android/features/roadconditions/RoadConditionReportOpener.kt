/*
 * A no-argument callback that opens moderation for one road condition comment by handing the
 * shared UgcModerationState a UgcTarget built from the comment's id, creation time and content.
 */
package com.talvedor.lushu.android.features.roadconditions

import com.talvedor.lushu.android.features.moderation.UgcModeration
import com.talvedor.lushu.android.features.moderation.UgcModerationState
import com.talvedor.lushu.android.features.moderation.UgcTarget

internal class RoadConditionReportOpener(
    private val ugc: UgcModerationState,
    private val roadComment: RoadConditionComment,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        // The item key combines the comment's id, createdAt and content; the label is "路况 "
        // followed by the constructor's id, which can differ from the comment's own id.
        ugc.open(
            UgcTarget(
                UgcModeration.itemKey(
                    roadComment.id,
                    roadComment.createdAt,
                    roadComment.content
                ),
                roadComment.content,
                roadComment.createdAt,
                "路况 $id"
            )
        )
    }
}
