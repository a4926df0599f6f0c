/*
 * Fetches an optional cover image for one journey day through a shared cache keyed by guide,
 * journey type and date, with network fetches limited by a three-permit semaphore. Each call
 * builds a scope from the session identity and sign-in flag and activates it in the cache to get a
 * generation, which it uses for every lookup and store. load checks the cache before and after
 * taking a permit. It then posts to the signed-in or anonymous POI endpoint and derives the cover
 * with dayCoverFromPois.
 */
package com.talvedor.lushu.android.features.routedetail

import android.content.Context
import android.util.Log

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.ApiClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Session-scoped day cover loader. At most three requests run at once, and a result is only
 * cached and returned while its scope generation is still current.
 */
internal object JourneyDayCoverLoader {
    private val cache = JourneyDayCoverCache()
    private val gate = Semaphore(3)
    fun cached(
        guideId: Int,
        day: JourneyDayItem,
        signedIn: Boolean,
        sessionIdentity: Long,
    ): ImageAssetSelection? {
        val scope = JourneyDayCoverScope(sessionIdentity, signedIn)
        return cache.activate(scope).let { generation ->
            cache.find(scope, generation, key(guideId, day))
        }?.cover
    }

    suspend fun load(
        context: Context,
        guideId: Int,
        day: JourneyDayItem,
        signedIn: Boolean,
        sessionIdentity: Long,
    ): ImageAssetSelection? {
        // A missing or blank dateId returns null without touching the cache or the network.
        val dateId = day.dateId?.takeIf { it.isNotBlank() } ?: return null
        val cacheKey = key(guideId, day)
        val scope = JourneyDayCoverScope(sessionIdentity, signedIn)
        val generation = cache.activate(scope)
        cache.find(scope, generation, cacheKey)?.cover?.let { return it }
        return gate.withPermit {
            // Checked again after waiting for a permit, because the scope may have changed while
            // this call was queued; the next lookup catches a cover stored by another caller in
            // the meantime.
            if (!cache.isCurrent(scope, generation)) return@withPermit null
            cache.find(scope, generation, cacheKey)?.cover?.let { return@withPermit it }
            try {
                val service = ApiClient.service(context)
                // A missing journeyType defaults to 1, as it does in key, so guide 7 with date
                // "d1" gives the key "7:1:d1".
                val journeyType = day.journeyType ?: 1
                val response = if (signedIn) {
                    service.poiList(
                        buildJsonObject {
                            put("routeGuideId", guideId)
                            put("poiTypeList", buildJsonArray {})
                            put("journeyType", journeyType)
                            put("dateId", dateId)
                        },
                    )
                } else {
                    service.poiListNoLogin(
                        buildJsonObject {
                            put("routeGuideId", guideId)
                            put("poiTypeList", buildJsonArray {})
                            // The anonymous request sends journeyType as a string, while the
                            // signed-in request sends it as a number.
                            put("journeyType", journeyType.toString())
                            put("dateId", dateId)
                        },
                    )
                }
                if (!response.isSuccess) return@withPermit null
                val covered = dayCoverFromPois(response.data)
                // A result from a stale scope generation is dropped.
                if (cache.rememberIfCurrent(scope, generation, cacheKey, covered)) covered else null
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being logged as a
                // failed fetch.
                throw error
            } catch (error: Exception) {
                // Only the exception's class name is logged, and any failure other than
                // cancellation yields null.
                Log.w("JourneyDayCover", "Optional day cover failed: ${error.javaClass.simpleName}")
                null
            }
        }
    }

    private fun key(guideId: Int, day: JourneyDayItem): String =
        "$guideId:${day.journeyType ?: 1}:${day.dateId.orEmpty()}"
}
