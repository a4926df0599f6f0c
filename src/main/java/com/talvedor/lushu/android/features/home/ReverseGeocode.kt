package com.talvedor.lushu.android.features.home

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

/** Resolves a city-level place name for [location]; null when none is found or the lookup fails. */
internal fun reverseGeocode(
    context: Context,
    location: Location,
): String? =
    runCatching {
        // Only the first result is used. Its name falls back from locality to subAdminArea to
        // adminArea, and a blank name becomes null.
        Geocoder(context, Locale.SIMPLIFIED_CHINESE)
            .getFromLocation(location.latitude, location.longitude, 1)
            ?.firstOrNull()
            ?.let { address -> address.locality ?: address.subAdminArea ?: address.adminArea }
    }.getOrNull()?.takeIf(String::isNotBlank)
