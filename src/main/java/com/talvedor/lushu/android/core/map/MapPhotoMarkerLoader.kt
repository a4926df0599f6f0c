package com.talvedor.lushu.android.core.map

import android.app.ActivityManager
import android.content.Context

/**
 * The photo-marker budget, scaled to the device. The numbers live in
 * [photoMarkerBudget], which needs no Context/ActivityManager.
 */
internal fun devicePhotoBudget(context: Context): Int {
    // Without an ActivityManager, this falls back to the lowest tier.
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return 4
    return photoMarkerBudget(am.isLowRamDevice, am.memoryClass)
}

internal fun devicePoiLabelBudget(context: Context): Int {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return 6
    return poiLabelBudget(am.isLowRamDevice, am.memoryClass)
}

/**
 * Low-RAM devices or a memory class under 128 MB get 4, under 256 MB get 6, otherwise 8.
 */
internal fun photoMarkerBudget(lowRamDevice: Boolean, memoryClassMb: Int): Int = when {
    lowRamDevice || memoryClassMb < 128 -> 4
    memoryClassMb < 256 -> 6
    else -> 8
}

/**
 * Same tiers as photoMarkerBudget, each two higher.
 */
internal fun poiLabelBudget(lowRamDevice: Boolean, memoryClassMb: Int): Int = when {
    lowRamDevice || memoryClassMb < 128 -> 6
    memoryClassMb < 256 -> 8
    else -> 10
}
