/*
 * Holds the offline management page state and keeps it in step with the stored downloaded
 * packages. The route list is loaded synchronously from OfflineDownloadedPackageStore, and asset
 * shortcuts are then probed on an IO thread and merged in. refresh reloads the list but keeps
 * in-progress deletes and the shortcuts of routes that still exist. Version checks and deletes
 * first mark the route in the state, then run in viewModelScope and write their outcome back
 * through _state.update. Both refuse duplicate requests, and version checks discard their result
 * if the session, account or package changed meanwhile.
 */
package com.talvedor.lushu.android.features.offline

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.AppDownloadPackageManifestDTO
import com.talvedor.lushu.android.core.network.DownloadPackageManifestMapper
import com.talvedor.lushu.android.core.network.NativeReadFailure
import com.talvedor.lushu.android.core.network.NativeReadResult
import com.talvedor.lushu.android.core.network.matchesDownloadRoute
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OfflineManagementViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The first state is read at construction, and shortcuts only fill in once the probe launched
     * from init completes.
     */
    private val _state = MutableStateFlow(loadState(application))
    val state: StateFlow<OfflineManagementPageState> = _state
    /**
     * Route ids with a version check in flight. A second request for the same id is ignored until
     * the first one's finally removes it.
     */
    private val activeVersionChecks = mutableSetOf<Int>()
    /**
     * Bumped at the start of every probe. A probe writes only if no later probe has started: if
     * probes 1 and 2 overlap and 1 finishes last, it sees 2 ≠ 1 and discards its result.
     */
    private var assetProbeGeneration: Long = 0

    init {
        probeAssetShortcuts()
    }

    fun refresh() {
        // loadState runs inside the update lambda, so it runs again if update retries after a
        // concurrent change.
        _state.update { currentState ->
            val loaded = loadState(getApplication())
            val validRouteIds = loaded.routes.mapTo(mutableSetOf()) { it.routeId }

            // A delete still running must keep its busy mark, and shortcuts of routes no longer
            // listed are dropped.
            loaded.copy(
                deletingRouteIds = currentState.deletingRouteIds,
                assetShortcuts = currentState.assetShortcuts.filterKeys { it in validRouteIds }
            )
        }
        // Probes again so that newly listed routes get shortcuts.
        probeAssetShortcuts()
    }

    private fun probeAssetShortcuts() {
        viewModelScope.launch {
            probeAssetShortcutsAndAwait()
        }
    }

    /**
     * Probes each listed route on the IO dispatcher, records any non-cancellation failure as None,
     * and merges the results only for routes still listed. The probe parameter replaces the
     * default OfflineAssetAvailabilityProbe call.
     */
    internal suspend fun probeAssetShortcutsAndAwait(
        probe: (Context, Int) -> OfflineAssetAvailability = { context, routeId ->
            OfflineAssetAvailabilityProbe.probe(context, routeId)
        }
    ) {
        val application = getApplication<Application>()
        assetProbeGeneration += 1
        val probeGeneration = assetProbeGeneration
        // The ids are captured before switching threads, so routes added during the probe wait for
        // the next one.
        val routeIds = _state.value.routes.map { it.routeId }
        val shortcuts = withContext(Dispatchers.IO) {
            routeIds.associateWith { routeId ->
                try {
                    probe(application, routeId)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that a cancelled scope stops the probe instead
                    // of recording None.
                    throw error
                } catch (error: Exception) {
                    OfflineAssetAvailability.None
                }
            }
        }

        // A newer probe has started meanwhile; its result wins.
        if (probeGeneration != assetProbeGeneration) {
            return
        }

        // A refresh during the probe may have removed routes, so only ids still listed are kept.
        _state.update { currentState ->
            val currentRouteIds = currentState.routes.mapTo(mutableSetOf()) { it.routeId }
            currentState.copy(
                assetShortcuts = shortcuts.filterKeys { it in currentRouteIds }
            )
        }
    }

    /**
     * Public entry point. It ignores ids not on the page and ids already being checked, and shows
     * CHECKING before the coroutine starts.
     */
    fun checkForUpdate(routeId: Int) {
        if (_state.value.routes.none { it.routeId == routeId }) {
            return
        }
        if (!activeVersionChecks.add(routeId)) {
            return
        }

        updateVersionCheck(routeId, OfflineVersionCheck.CHECKING)
        viewModelScope.launch {
            try {
                checkForUpdateAndAwait(routeId)
            } finally {
                // Runs on success, failure or cancellation, so the id can be checked again
                // afterwards.
                activeVersionChecks.remove(routeId)
            }
        }
    }

    /**
     * Checks login and account binding, fetches the online manifest, aborts with refresh if
     * anything changed during the fetch, and otherwise replaces the route's row with the outcome.
     * fetch and readToken are parameters, so callers can substitute them.
     */
    internal suspend fun checkForUpdateAndAwait(
        routeId: Int,
        fetch: suspend (Int, String) -> NativeReadResult<AppDownloadPackageManifestDTO> = ::fetchOnlineManifest,
        readToken: () -> String? = { TokenStore.shared(getApplication()).readToken() }
    ) {
        val application = getApplication<Application>()
        val offlinePackage = OfflineDownloadedPackageStore.list(application)
            .firstOrNull { it.routeId == routeId }
            ?: return
        // Only tokens starting with "APP_" count; any other token is treated as no login.
        val token = readToken()?.takeIf { it.startsWith("APP_") }
        val accountKey = OfflineAccountBinding.current(application)
        // A missing token gives LOGIN_EXPIRED. Otherwise a missing account, or a package bound to
        // another account, gives ACCOUNT_MISMATCH.
        if (token == null || accountKey == null || offlinePackage.accountKey != accountKey) {
            updateVersionCheck(
                routeId,
                if (token == null) OfflineVersionCheck.LOGIN_EXPIRED else OfflineVersionCheck.ACCOUNT_MISMATCH
            )
            return
        }

        // This also reloads the row from the stored package.
        updateVersionCheck(routeId, OfflineVersionCheck.CHECKING)
        // Any non-cancellation exception becomes a Failure with a null code, which the mapping
        // below turns into UNAVAILABLE.
        val result = try {
            fetch(routeId, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            NativeReadResult.Failure(NativeReadFailure(null, "", null, null))
        }
        // The session, account or package may have changed while fetching.
        if (readToken() != token || OfflineAccountBinding.current(application) != accountKey) {
            refresh()
            return
        }
        // The package is compared by equality with the one read before the fetch, so any change to
        // it discards this result.
        if (OfflineDownloadedPackageStore.list(application)
                .firstOrNull { it.routeId == routeId } != offlinePackage
        ) {
            refresh()
            return
        }

        val nextRoute = when (result) {
            is NativeReadResult.Success -> {
                val manifest = result.value
                // A manifest that does not match this route marks the check UNAVAILABLE instead of
                // using its version.
                if (manifest.matchesDownloadRoute(routeId)) {
                    offlinePackage.withOnlineVersion(manifest.version)
                } else {
                    offlinePackage.toManagedRoute().copy(
                        versionCheck = OfflineVersionCheck.UNAVAILABLE
                    )
                }
            }
            is NativeReadResult.Failure -> {
                // A null code or an unmapped action falls to UNAVAILABLE. Only the no-entitlement
                // and login-expired stops get their own status.
                val versionCheck = when (result.error.code?.let { offlineErrorAction(it) }) {
                    OfflineErrorAction.StopNoEntitlement -> OfflineVersionCheck.NO_ENTITLEMENT
                    OfflineErrorAction.StopLoginExpired -> OfflineVersionCheck.LOGIN_EXPIRED
                    else -> OfflineVersionCheck.UNAVAILABLE
                }
                offlinePackage.toManagedRoute().copy(versionCheck = versionCheck)
            }
        }

        // Replaces only the matching row; if a refresh has removed the route, nothing changes.
        _state.update { currentState ->
            currentState.copy(
                routes = currentState.routes.map { route ->
                    if (route.routeId == routeId) {
                        nextRoute
                    } else {
                        route
                    }
                }
            )
        }
    }

    private suspend fun fetchOnlineManifest(
        routeId: Int,
        token: String
    ): NativeReadResult<AppDownloadPackageManifestDTO> {
        return DownloadPackageManifestMapper.manifest(fetchPackageManifest(getApplication(), routeId, token))
    }

    private fun updateVersionCheck(
        routeId: Int,
        versionCheck: OfflineVersionCheck
    ) {
        // Reads the stored package again so the row shows its current data. If the package is
        // gone, the existing row is kept with only its status changed.
        val offlinePackage = OfflineDownloadedPackageStore.list(getApplication())
            .firstOrNull { it.routeId == routeId }
        _state.update { currentState ->
            currentState.copy(
                routes = currentState.routes.map { route ->
                    if (route.routeId == routeId) {
                        (offlinePackage?.toManagedRoute() ?: route).copy(
                            versionCheck = versionCheck
                        )
                    } else {
                        route
                    }
                }
            )
        }
    }

    /**
     * Ignored while this id is already deleting. The id is added before launching, so the card
     * turns busy at once.
     */
    fun onDelete(routeId: Int) {
        if (_state.value.deletingRouteIds.contains(routeId)) {
            return
        }
        _state.update { it.copy(deletingRouteIds = it.deletingRouteIds + routeId) }
        viewModelScope.launch {
            try {
                when (deleteAndAwait(routeId)) {
                    OfflinePackageDeleteResult.Deleted -> Unit
                    OfflinePackageDeleteResult.BytesPending -> {
                        // BytesPending shows a warning and RecordFailed shows an error, while
                        // Deleted shows nothing.
                        OperationFeedbackCenter.show("已删除，占用的空间稍后释放", OperationFeedbackType.Warning)
                    }
                    OfflinePackageDeleteResult.RecordFailed -> {
                        OperationFeedbackCenter.show("删除没成功，请重试", OperationFeedbackType.Error)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                OperationFeedbackCenter.show("删除没成功，请重试", OperationFeedbackType.Error)
            } finally {
                // Always clears the busy mark, including after an error or cancellation.
                _state.update { it.copy(deletingRouteIds = it.deletingRouteIds - routeId) }
            }
        }
    }

    /**
     * Deletes under OfflinePackageLifecycleLock on the IO dispatcher, then refreshes on the
     * caller's context. The refresh is skipped if deleteRoute throws.
     */
    internal suspend fun deleteAndAwait(routeId: Int): OfflinePackageDeleteResult {
        return withContext(Dispatchers.IO) {
            OfflinePackageLifecycleLock.deleteRoute(getApplication(), routeId)
        }.also { refresh() }
    }

    fun onPauseOrCancel(routeId: Int) = Unit
}

/**
 * Builds a fresh state from the stored packages and device free space. Delete marks and shortcuts
 * are not set here, which is why refresh copies them over.
 */
internal fun loadState(application: Application): OfflineManagementPageState {
    val routes = OfflineDownloadedPackageStore.list(application).map { it.toManagedRoute() }
    // totalOccupiedBytes sums each route's downloadedBytes, e.g. routes of 10, 20 and 30 bytes give 60. No
    // routes give 0.
    return OfflineManagementPageState(
        totalOccupiedBytes = routes.sumOf(OfflineManagedRoute::downloadedBytes),
        deviceFreeBytes = currentDeviceFreeBytes(),
        routes = routes,
    )
}
