/*
 * Display data for one selectable route in the wizard; metrics and cover are optional and default
 * to null.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.RouteCardMetrics

data class TripPlanWizardRoute(
    val id: Int,
    val title: String,
    val subtitle: String,
    val metrics: RouteCardMetrics? = null,
    val cover: ImageAssetSelection? = null,
)
