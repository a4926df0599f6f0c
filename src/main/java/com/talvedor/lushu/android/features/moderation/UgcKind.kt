/*
 * Three content categories; changing a token detaches lists already stored under the old one.
 */
package com.talvedor.lushu.android.features.moderation

/** 内容细分类别：token 用于存储键，label 用于举报文案。 */
enum class UgcKind(val token: String, val label: String) {
    ROAD_COMMENT("road_comment", "路况评论"),
    POI_COMMENT("poi_comment", "地点留言"),
    ROAD_NOTICE("road_notice", "路况上报"),
}
