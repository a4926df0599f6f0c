/*
 * Names one preference key per first-run guide; all gathers every key, and
 * FirstRunGuideStore.reset clears that list by default.
 */
package com.talvedor.lushu.android.ui.components

object FirstRunGuideKeys {
    const val JourneyMap = "journey-map"
    const val TripPlanEditor = "trip-plan-editor"
    const val AddStop = "trip-plan-add-stop"
    const val RoutePreview = "route-preview"

    val all = listOf(JourneyMap, TripPlanEditor, AddStop, RoutePreview)
}
