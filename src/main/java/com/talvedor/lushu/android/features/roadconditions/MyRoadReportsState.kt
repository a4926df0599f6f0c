/*
 * Models the three states of the my-reports screen: loading, a loaded list, or a failure with an
 * offline flag.
 */
package com.talvedor.lushu.android.features.roadconditions

sealed interface MyRoadReportsState {
    data object Loading : MyRoadReportsState

    data class Loaded(val items: List<RoadReportItem>) : MyRoadReportsState

    data class Failed(
        val message: String,
        val isOffline: Boolean = false,
    ) : MyRoadReportsState
}
