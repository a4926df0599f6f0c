/*
 * Pure decisions for loading route details: when to start a load, whether to keep shown content
 * after a failure, whether a resume should refresh, and whether a result still applies. The caller
 * holds all state, such as keys, load times and the generation number, and passes it in.
 * SSLException extends IOException, so it has to be matched before the IOException case.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.BackendFailureException
import java.io.IOException
import javax.net.ssl.SSLException
import retrofit2.HttpException

internal object RouteDetailRefreshPolicy {
    const val RESUME_REFRESH_MIN_INTERVAL_MS = 3_000L

    /**
     * Only a request for the same key as one already in flight is skipped, unless `force` is set.
     */
    fun shouldStart(
        requested: RouteDetailLoadKey,
        active: RouteDetailLoadKey?,
        requestInFlight: Boolean,
        force: Boolean
    ): Boolean = force || !requestInFlight || requested != active

    // Only plain I/O failures keep the already loaded content on screen.
    fun shouldKeepLoadedOnFailure(error: Throwable): Boolean =
        when (error) {
            is BackendFailureException,
            is HttpException,
            is SSLException -> false
            is IOException -> true
            else -> false
        }

    /**
     * With the same key, a load at 10_000 and a resume at 12_500 gives a gap of 2_500, below
     * 3_000, so there is no refresh. At 13_000 it refreshes, and a null load time always
     * refreshes.
     */
    fun shouldRefreshOnResume(
        requested: RouteDetailLoadKey,
        lastLoaded: RouteDetailLoadKey?,
        lastLoadedAtMs: Long?,
        nowMs: Long
    ): Boolean =
        requested != lastLoaded ||
            lastLoadedAtMs == null ||
            nowMs - lastLoadedAtMs >= RESUME_REFRESH_MIN_INTERVAL_MS

    // Results from an outdated request generation are discarded.
    fun shouldApply(
        requestGeneration: Long,
        currentGeneration: Long
    ): Boolean = requestGeneration == currentGeneration
}
