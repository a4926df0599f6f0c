package com.talvedor.lushu.android.features.routedetail

import java.util.Locale

/**
 * Kilometres without the unit, one decimal at most with a trailing zero dropped: 12345 gives
 * "12.3", 12000 gives "12" and 850 gives "0.9".
 */
fun formatMetricDistanceMeters(meters: Long): String =
    String.format(Locale.ROOT, "%.1f", meters / 1_000.0).removeSuffix(".0")
