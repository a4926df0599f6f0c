/*
 * Three states of the road-condition list: loading, loaded items, or failure with message and
 * offline flag.
 */
package com.talvedor.lushu.android.features.roadconditions

sealed interface RoadConditionListState {
    data object Loading : RoadConditionListState
    data class Loaded(val items: List<RoadConditionItem>) : RoadConditionListState
    data class Failed(val message: String, val isOffline: Boolean = false) : RoadConditionListState
}
