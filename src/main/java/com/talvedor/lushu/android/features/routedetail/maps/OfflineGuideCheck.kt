/*
 * Reports whether a guide can be opened from offline storage, reducing the open result to a
 * Boolean.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application

import com.talvedor.lushu.android.features.offline.OfflineOpenResult
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程检查指定路书能否以离线方式打开。 */
internal class OfflineGuideCheck(private val application: Application) {
    suspend operator fun invoke(guideId: Int): Boolean = withContext(Dispatchers.IO) {
        // Only a Ready result counts as true; every other result gives false.
        OfflineRouteAccess.openForGuideId(application, guideId) is OfflineOpenResult.Ready
    }
}
