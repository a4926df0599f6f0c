/*
 * Lists the plan detail tabs, each paired with its Chinese display label.
 */
package com.talvedor.lushu.android.features.tripplans

internal enum class TripPlanDetailTab(val label: String) {
    Itinerary("行程"),
    Map("地图"),
    Checklist("清单"),
    Info("资料"),
}
