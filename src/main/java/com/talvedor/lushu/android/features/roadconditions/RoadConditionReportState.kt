/*
 * Holds the road-condition report form as one immutable value, and derives from its fields whether
 * it may be submitted.
 */
package com.talvedor.lushu.android.features.roadconditions

data class RoadConditionReportState(
    val title: String = "",
    val content: String = "",
    val type: RoadReportType = RoadReportType.ROAD_POINT,
    val images: List<RoadReportImage> = emptyList(),
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val message: String? = null
) {
    /**
     * Images need a remote path and a finished upload; an empty image list passes this check.
     */
    val canSubmit: Boolean
        get() = title.isNotBlank() &&
            content.isNotBlank() &&
            images.all { it.remotePath != null && !it.uploading } &&
            !submitting
}
