/*
 * Reports whether a guide's downloaded content opens as ready. The check runs on the IO
 * dispatcher, so a main-thread caller is not blocked.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JourneyDayMapViewModelReadyCheck(
    private val application: Application,
) {
    suspend operator fun invoke(guideId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            JourneyDayMapViewModelReadyCheckIo(
                application = application,
                guideId = guideId
            )()
        }
    }
}
