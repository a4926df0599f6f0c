/*
 * Holds a function that returns the id of a given RoadConditionComment.
 */
package com.talvedor.lushu.android.features.roadconditions

private val RoadConditionCommentIdGetter: (RoadConditionComment) -> String = RoadConditionComment::id
