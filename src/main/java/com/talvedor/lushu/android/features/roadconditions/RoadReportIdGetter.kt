/*
 * Holds a function that returns the id of a given RoadReportItem.
 */
package com.talvedor.lushu.android.features.roadconditions

private val RoadReportIdGetter: (RoadReportItem) -> String = RoadReportItem::id
