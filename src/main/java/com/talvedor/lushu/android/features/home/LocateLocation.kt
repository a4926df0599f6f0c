/*
 * Gets the current location from currentLocation, passing the application context instead of the
 * caller's.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import android.location.Location

internal suspend fun HomeViewModel.locateLocation(context: Context): Location? = currentLocation(context.applicationContext)
